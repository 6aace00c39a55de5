/*
 * Checks the app's entry path under Robolectric. The package manager resolves the launcher intent,
 * and the test builds the activity that intent names and runs it through its lifecycle. It then
 * confirms the dashboard fragment and the toolbar title. Because the activity is built from the
 * intent's class name rather than from MainActivity directly, the test depends on what the
 * manifest declares as the launcher.
 */
package com.meldazo.facturesonelgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android's launcher does: the launcher intent of the package, then its activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsMainActivityOnTheDashboard() throws Exception {
        // The package manager returns null when no activity in the package carries the launcher
        // category, so the next line would then fail with a NullPointerException rather than an
        // assertion.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.meldazo.facturesonelgaz");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = (MainActivity) Robolectric
                .buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
        // setup() runs create, start and resume; idling the main looper then lets posted fragment
        // work run before the container is inspected.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof MainFragment);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
    }
}
