/*
 * Covers everything reached from the navigation drawer and the back button, each test starting
 * from a fresh MainActivity under Robolectric. Menu items are fired through the NavigationView's
 * menu, and the looper is advanced 100 ms afterwards so fragment transactions and delayed posts
 * run before the checks. Web page checks read ShadowWebView counters. Intent checks read the
 * shadow activity's started intents after registering fake handlers with the shadow package
 * manager. The back test follows the press counter the activity keeps in PREFS.
 */
package com.meldazo.facturesonelgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

/** The drawer's items, the about dialog, the information and web pages, and the back button. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void select(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private void back() {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private Object visible() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private CharSequence title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    @Test
    public void informationCardsOpenTheirPagesInTheWebView() {
        select(R.id.nav_util);
        assertTrue(visible() instanceof InfoFragment);
        assertEquals(activity.getString(R.string.inform), title());

        activity.findViewById(R.id.cons_card).performClick();
        // The card replaces the fragment; the looper is advanced so that transaction commits
        // before the checks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(visible() instanceof WebFragment);
        assertEquals(activity.getString(R.string.consultation), title());
        ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.webpage));
        // The card's address is loaded as soon as the web page opens.
        assertEquals("https://consulter-factures.elit.dz", shadow.getLastLoadedUrl());

        // Two history entries let back and forward act; the shadow counts each call.
        shadow.pushEntryToHistory("https://consulter-factures.elit.dz");
        shadow.pushEntryToHistory("https://consulter-factures.elit.dz/page2");
        activity.findViewById(R.id.webviewBack).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        activity.findViewById(R.id.webviewForward).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        activity.findViewById(R.id.webviewReload).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.webviewReload).performClick();
        // With no active network the reload button does not reload, so the count stays at 1.
        assertEquals(1, shadow.getReloadInvocations());

        // Back returns to the information list and its title, so the web page was put on the back
        // stack.
        back();
        assertTrue(visible() instanceof InfoFragment);
        assertEquals(activity.getString(R.string.inform), title());
    }

    @Test
    public void aWebPageRebuiltWithoutItsAddressStillTakesItsButtons() {
        // The system rebuilds a fragment through its empty constructor, so no address is set.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new WebFragment(), "web").commitNow();
        activity.findViewById(R.id.webviewBack).performClick();
        activity.findViewById(R.id.webviewForward).performClick();
        activity.findViewById(R.id.webviewReload).performClick();
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webpage)).getReloadInvocations());
    }

    @Test
    public void settingsOpenAsASheetThatOkCloses() {
        select(R.id.nav_param);
        // The settings sheet is shown under the tag dialog; once it is dismissed, the manager no
        // longer finds it.
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(settings instanceof SettingsFragment);
        assertTrue(settings.getDialog().isShowing());

        settings.getDialog().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void aboutShowsTheVersionAndItsLinkOpensThePolicy() {
        select(R.id.nav_about);
        Dialog about = ShadowDialog.getLatestDialog();
        // The version text joins the version string and the app's version name with a space.
        assertEquals(activity.getString(R.string.version) + " 2.1.5",
                ((TextView) about.findViewById(R.id.txtv)).getText().toString());
        about.findViewById(R.id.link).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The link closes the dialog before opening the policy page in the web fragment.
        assertFalse(about.isShowing());
        assertTrue(visible() instanceof WebFragment);
        assertEquals(activity.getString(R.string.link1), title());

        select(R.id.nav_about);
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.dissMiss).performClick();
        // dissMiss closes the dialog without navigating anywhere.
        assertFalse(again.isShowing());
    }

    /**
     * Registers a fake activity that resolves the intent; without it, the app starts nothing for
     * mail and store, as the null checks show.
     */
    private void installAppFor(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "app.example";
        app.activityInfo.name = "App";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    @Test
    public void contactRateAndShareStartTheirIntents() {
        // No mail app is installed: nothing starts. Once one can take it, it does.
        select(R.id.nav_send);
        assertNull(shadowOf(activity).getNextStartedActivity());
        installAppFor(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:contact@app.example")));
        select(R.id.nav_send);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // No store app is installed: nothing starts. Once one can take it, it does.
        select(R.id.nav_rate);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + activity.getPackageName()));
        installAppFor(store);
        select(R.id.nav_rate);
        // Compared by data alone, since the expected intent is built separately here.
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        select(R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store query for the app's own package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + activity.getPackageName()));

        select(R.id.nav_marq);
        // Going to the calculator and back through the dashboard item puts MainFragment in the
        // container again.
        select(R.id.nav_dashboard);
        assertTrue(visible() instanceof MainFragment);
    }

    @Test
    public void backClosesCollapsesReturnsAndShowsTheInterstitialEveryFourthPress() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back();
        // No frame is drawn here, so the close slide is stepped as drawing would step it.
        for (int i = 0; i < 100; i++) {
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.findViewById(R.id.fab_pref).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        BottomSheetBehavior sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // Back with the sheet expanded collapses it instead of leaving the screen.
        back();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        select(R.id.nav_marq);
        back();
        assertTrue(visible() instanceof MainFragment);
        // After three back presses the stored counter reads 4, so the next press is the one that
        // shows the interstitial and resets it to 1.
        assertEquals(4, activity.getSharedPreferences("PREFS", 0).getInt("counter", 1));

        // The fourth press shows the interstitial and starts the count again.
        select(R.id.nav_util);
        back();
        assertTrue(visible() instanceof MainFragment);
        assertEquals(1, activity.getSharedPreferences("PREFS", 0).getInt("counter", 1));

        // On the dashboard a first press only warns; a second within 2 s would end the app.
        back();
        assertEquals(activity.getString(R.string.msg3), ShadowToast.getTextOfLatestToast());
        // The first press on the dashboard only shows the msg3 toast, and the activity keeps
        // running.
        assertFalse(activity.isFinishing());
    }
}
