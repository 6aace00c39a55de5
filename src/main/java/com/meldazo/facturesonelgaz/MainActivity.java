/*
 * Hosts the app's screens in one fragment container, switched from a navigation drawer, and acts
 * as the callback target for its fragments: it sets their toolbar title, shows results and opens
 * web pages for them. MainFragment, ResultFragment and WebFragment are created once in onCreate
 * and reused, so showResult and openPage load data into the kept instance before swapping it in.
 * The calculator and info screens are built fresh on each visit. Back presses are counted across
 * launches in shared preferences to pace an interstitial ad, and a second press within two seconds
 * on the main screen quits.
 */
package com.meldazo.facturesonelgaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CalcFragment.ToolbarTitleListener,
        InfoFragment.InfoListener, MainFragment.ResultListener, ResultFragment.ResultListener, WebFragment.WebListener {
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * Reused for the activity's whole life. The drawer and back handlers swap this same instance
     * back in, and onBackPressed reads its bottom-sheet state.
     */
    private MainFragment mainFragment;
    private ResultFragment resultFragment;
    private WebFragment webFragment;
    private InterstitialAd interstitialAd;
    SharedPreferences prefs;
    /**
     * True for 2000 ms after a back press on the main screen. A second press in that window exits.
     */
    private boolean backPressedOnce;
    FirebaseAnalytics analytics;
    /**
     * Rebuilt before each analytics event, so no parameters carry over from one event to the next.
     */
    Bundle eventParams;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These prefs hold the back-press counter, so the count carries over between launches.
        prefs = this.getSharedPreferences("PREFS", MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // The interstitial is requested here in advance, and onBackPressed shows it only once
        // isLoaded reports it ready.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest.Builder adRequest = new AdRequest.Builder();
        interstitialAd.loadAd(adRequest.build());
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            // Requesting again on close keeps an ad ready for the next time the back counter
            // reaches 4.
            @Override
            public void onAdClosed() {
                // Load a fresh interstitial.
                AdRequest.Builder adRequest = new AdRequest.Builder();
                interstitialAd.loadAd(adRequest.build());
            }

        });

        mainFragment = new MainFragment();
        resultFragment = new ResultFragment();
        webFragment = new WebFragment();

        // Set the Toolbar as ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Context.getDrawable(int) needs API 21, so older devices keep the default overflow icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setOverflowIcon(getDrawable(R.drawable.ic_overflow));
        }
        setSupportActionBar(toolbar);

        // Navigation Drawer.
        drawerLayout = findViewById(R.id.drawer_layout);
        // Links the toolbar's navigation button to the drawer; the subclass also hears every
        // drawer state change.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                hideKeyboard();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toolbar's drawer icon to whether the drawer is open or closed right now.
        drawerToggle.syncState();
        navigationView = findViewById(R.id.nav_view);

        View hView = navigationView.getHeaderView(0);
        navigationView.setNavigationItemSelectedListener(this);
        TextView nav_user = hView.findViewById(R.id.textViewName);
        // The header's name text gets a font loaded from the app's assets.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/abc.ttf");
        nav_user.setTypeface(face);
        // Show the MainFragment first.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.fragment_container, mainFragment, "main").commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.nav_dashboard:
                eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "dash");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
                getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_ENTER_MASK)
                        .replace(R.id.fragment_container, mainFragment, "main").commit();
                break;

            case R.id.nav_marq:
                eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "calc");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
                // A new CalcFragment each visit, so it keeps no state from an earlier visit.
                getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_ENTER_MASK)
                        .replace(R.id.fragment_container, new CalcFragment(), "calc").commit();

                break;

            case R.id.nav_util:
                eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "3");
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "info");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
                getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_ENTER_MASK)
                        .replace(R.id.fragment_container, new InfoFragment(), "info").commit();
                break;

            case R.id.nav_param:
                eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "4");
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "dialog");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
                // Any settings dialog already tagged "dialog" is removed in the same transaction
                // before the new one is shown. The back stack entry lets a back press pop that
                // transaction.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                SettingsFragment myDialog = new SettingsFragment();
                myDialog.show(ft, "dialog");
                break;

            case R.id.nav_exit:
                // finish closes the activity, and System.exit then ends the whole process.
                finish();
                System.exit(0);
                break;

            case R.id.nav_send:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@app.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // Starts only when some installed app resolves the mailto intent, so startActivity
                // never meets an unhandled intent here.
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(intent);
                }
                break;

            case R.id.nav_rate:
                eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "12");
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "rate");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
                // Opens this package's store page through a market URI, and does nothing when no
                // installed app resolves it.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent rate = new Intent(Intent.ACTION_VIEW, uri);
                if (getPackageManager().queryIntentActivities(rate, 0).size() > 0) {
                    startActivity(rate);
                }
                break;

            case R.id.nav_share:
                eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "10");
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "share");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                // The shared text is built from this app's package name.
                intent.putExtra(Intent.EXTRA_TEXT, "Découvrez l'application à: https://play.google.com/store/apps/details?id=" + getPackageName());
                intent.setType("text/plain");
                startActivity(intent);
                break;

            case R.id.nav_about:
                eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "11");
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "about");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
                showAboutDialog();
                break;

        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds the about dialog from a layout. The version string is appended to the text already in
     * txtv. Tapping the link text opens the policy page in the WebFragment and closes the dialog,
     * and the image button only closes it.
     */
    private void showAboutDialog() {
        // Final so the click listeners below can dismiss it.
        final Dialog dial = new Dialog(MainActivity.this);
        dial.setContentView(R.layout.about_app);
        dial.setTitle(getResources().getString(R.string.about));
        dial.setCancelable(true);
        TextView textView = dial.findViewById(R.id.txtv);
        textView.setText(String.format("%s %s", textView.getText(), "2.1.5"));
        ImageButton imgDismiss = dial.findViewById(R.id.dissMiss);
        TextView poli = dial.findViewById(R.id.link);
        poli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(getString(R.string.link1), "https://privacy.example/policy");
                dial.dismiss();
            }
        });
        dial.show();
        imgDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dial.dismiss();
            }
        });
    }

    // Used to set Toolbar text
    @Override
    public void setTitle(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    @Override
    public void showResult(List<String[]> listDataHeader, List<String[]> rowsData, String grandTotalStr, String totalAmountStr, String DFAmountStr, String THAmountStr, String timbreStr, boolean hasDiscount, boolean hasFc, String discountAmountStr, String fcAmountStr) {
        resultFragment.setResultData(listDataHeader, rowsData, grandTotalStr, totalAmountStr, DFAmountStr, THAmountStr, timbreStr, hasDiscount, hasFc, discountAmountStr, fcAmountStr);
        eventParams = new Bundle();
        eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "7");
        eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "result_from_main");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.fragment_container, resultFragment, "result").addToBackStack("MainFragment").commit();
    }

    @Override
    public void openPage(String title, String link) {
        // setPageData takes the link first and the title second, the reverse of this method's
        // parameter order.
        webFragment.setPageData(link, title);
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.fragment_container, webFragment, "web").addToBackStack("MainFragment").commit();
    }

    /**
     * Needs a focused view for its window token, so it does nothing when no view is focused or the
     * input service is missing.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment visFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        eventParams = new Bundle();
        eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "5");
        eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "back_button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
        // The counter defaults to 1 when absent. Presses take it from 1 to 2 to 3 to 4, and the
        // next press at 4 shows the ad and resets it to 1. If the ad isn't loaded yet, the counter
        // stays at 4, so each later press tries again.
        int res = prefs.getInt("counter", 1);
        if (res >= 4) {

            // Show the interstitial every fourth back press, once it is ready.

            if (interstitialAd.isLoaded()) {
                interstitialAd.show();

                res = 1;
                prefs.edit().putInt("counter", res).apply();
            }
        } else {
            res += 1;
            prefs.edit().putInt("counter", res).apply();

        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (visFragment instanceof MainFragment) {
                // On the main screen an expanded bottom sheet is collapsed first. Back counts
                // toward exiting only when the sheet is in any other state.
                if (mainFragment.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    mainFragment.bottomSheetBehavior
                            .setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    // A second press while the flag is still set ends the app the same way as the
                    // exit menu item.
                    if (backPressedOnce) {
                        finish();
                        System.exit(0);
                    }
                    backPressedOnce = true;
                    Toast.makeText(this, getResources().getString(R.string.msg3), Toast.LENGTH_SHORT).show();

                    // Clears the flag after 2000 ms, so two presses further apart than that just
                    // show the toast again.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 2000);
                }
            } else if (visFragment instanceof ResultFragment || visFragment instanceof WebFragment) {
                // Result and web screens were added with a back stack entry, so the default
                // handling pops back to the previous screen.
                super.onBackPressed();
            } else {
                eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, "8");
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "main_from_back");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
                // Calculator, info and any other screen in the container go straight back to the
                // kept MainFragment, with no back stack entry.
                getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_ENTER_MASK)
                        .replace(R.id.fragment_container, mainFragment, "main").commit();
            }

        }
    }


}
