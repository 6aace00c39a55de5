/*
 * Drives the meter calculator screen under Robolectric. Each test starts MainActivity, opens the
 * calculator through the drawer menu, types into the old reading, new reading and price fields,
 * and reads back the difference and amount views. Assertions placed right after setText show the
 * screen recomputes on each text change, with no button press. The rollover and bad-input cases
 * check that the difference never goes negative and that unparsable input leaves the last result
 * shown.
 */
package com.meldazo.facturesonelgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The meter calculator, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CalcFragmentTest {
    private MainActivity activity;

    @Before
    public void openFromTheDrawer() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling before the menu action lets the startup fragment commit first; the second idle
        // lets the calculator replace it.
        ShadowLooper.idleMainLooper();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_marq, 0);
        ShadowLooper.idleMainLooper();
    }

    private void enter(String old, String current, String price) {
        ((EditText) activity.findViewById(R.id.txt_anc)).setText(old);
        ((EditText) activity.findViewById(R.id.txt_nouv)).setText(current);
        ((EditText) activity.findViewById(R.id.txt_prix)).setText(price);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void differenceAndAmountFollowEachEdit() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof CalcFragment);
        assertEquals(activity.getString(R.string.marqueur), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        enter("1000", "1300", "5");
        assertEquals("300", text(R.id.txtdif));
        // 300 × 5 = 1500 is shown as 1785.00, that is 1500 × 1.19, and the next edit keeps the
        // same ratio: 2000 × 1.19 = 2380.00.
        assertEquals("1785.00", text(R.id.btn_mont));

        ((EditText) activity.findViewById(R.id.txt_nouv)).setText("1400");
        assertEquals("400", text(R.id.txtdif));
        assertEquals("2380.00", text(R.id.btn_mont));

        // While a field is empty, or not yet a number, the last result stays.
        ((EditText) activity.findViewById(R.id.txt_prix)).setText("");
        assertEquals("400", text(R.id.txtdif));
        assertEquals("2380.00", text(R.id.btn_mont));
        ((EditText) activity.findViewById(R.id.txt_prix)).setText(".");
        assertEquals("2380.00", text(R.id.btn_mont));
        // An 11-digit reading no longer parses, so the difference from the last valid inputs, 400,
        // stays.
        enter("1000", "12345678901", "5");
        assertEquals("400", text(R.id.txtdif));
    }

    @Test
    public void aRolledOverMeterCountsOnAndAnyOtherLowerReadingCountsZero() {
        enter("9850", "120", "1");
        // 9850 → 120 rolls over a four-digit meter: 10000 − 9850 + 120 = 270.
        assertEquals("270", text(R.id.txtdif));

        enter("500", "400", "1");
        // 500 → 400 is not a rollover, so both the difference and the amount come out as zero.
        assertEquals("0", text(R.id.txtdif));
        assertEquals("0.00", text(R.id.btn_mont));

        // Three digits are too few for a rollover.
        enter("950", "20", "1");
        assertEquals("0", text(R.id.txtdif));
    }
}
