/*
 * Runs the dashboard end to end under Robolectric. Every test starts MainActivity and drives
 * MainFragment's tariff sheet, reading fields, date picker, regional switches and estimate button,
 * checking both the views and the SharedPreferences file named PREFS. Calling start() a second
 * time builds a new activity over the same preferences, which is how restoring tariffs, options
 * and readings is proven. The estimate tests follow control from the calc button into
 * ResultFragment and back, and check that its label timers end when that screen closes.
 */
package com.meldazo.facturesonelgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The dashboard's jobs, run from the app's start: MainActivity shows MainFragment at once. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private MainActivity activity;

    /**
     * Assigns the field as well as returning it, so after a restart every helper reads the new
     * activity's views.
     */
    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Clicks, then lets the posted work and a layout pass run. */
    private void click(int id) {
        view(id).performClick();
        // Advancing the looper clock 100 ms also runs messages posted with a delay up to that
        // long.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the name must match the file the app writes, or every check
        // would read only defaults.
        return activity.getSharedPreferences("PREFS", 0);
    }

    private ViewGroup rows(int id) {
        return view(id);
    }

    /** Moves the bottom sheet with fab_pref and lets its settling animation finish. */
    private void toggleSheet() {
        click(R.id.fab_pref);
        // Two seconds of looper time lets the sheet finish settling; asserting earlier could see
        // an intermediate state.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void tariffsEditedInTheSheetRebuildTheReadingRowsAndAreRestored() {
        start();
        ViewGroup sheet = rows(R.id.parent_layout);
        // With nothing stored yet, one electric and one gas row are built, with PMD 6 and
        // coefficient 9.15 preselected.
        assertEquals(2, sheet.getChildCount());
        assertEquals("M54", ((Spinner) sheet.getChildAt(0).findViewById(R.id.sp_tarif_e)).getSelectedItem());
        assertEquals("6", ((Spinner) sheet.getChildAt(0).findViewById(R.id.sp_pmd)).getSelectedItem());
        assertEquals("M23", ((Spinner) sheet.getChildAt(1).findViewById(R.id.sp_tarif_g)).getSelectedItem());
        assertEquals("9.15", ((EditText) sheet.getChildAt(1).findViewById(R.id.t_coef)).getText().toString());
        // Before any edit the first reading row has id st; after the edit below it is tt.
        assertEquals(R.id.st, rows(R.id.CalcLayout).getChildAt(0).getId());
        assertEquals(2, rows(R.id.CalcLayout).getChildCount());

        toggleSheet();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(view(R.id.bottom_sheet)).getState());
        // The new electric row is inserted at index 0, so the original rows shift down by one.
        click(R.id.flElec);
        View added = sheet.getChildAt(0);
        ((Spinner) added.findViewById(R.id.sp_tarif_e)).setSelection(6);
        ((Spinner) added.findViewById(R.id.sp_pmd)).setSelection(4);
        // Deletes the original M54 row, now at index 1, which leaves the gas row at index 1.
        sheet.getChildAt(1).findViewById(R.id.del_e).performClick();
        ((EditText) sheet.getChildAt(1).findViewById(R.id.t_coef)).setText("10");
        click(R.id.flGaz);
        ((Spinner) sheet.getChildAt(2).findViewById(R.id.sp_tarif_g)).setSelection(1);
        // Closing the sheet stores the rows in A_Chaine and rebuilds the reading rows, one per
        // tariff.
        toggleSheet();

        // Each row is stored as [tariff,PMD or coefficient,] in the sheet's order.
        assertEquals("[M51,12,][M23,10,][NM23,10,]", prefs().getString("A_Chaine", ""));
        ViewGroup readings = rows(R.id.CalcLayout);
        assertEquals(3, readings.getChildCount());
        assertEquals(R.id.tt, readings.getChildAt(0).getId());
        assertEquals("Électricité:  M51 - PMD 12", ((TextView) readings.getChildAt(0).findViewById(R.id.txt_tarif)).getText().toString());
        assertEquals("Gaz:  NM23 - Coef. 10", ((TextView) readings.getChildAt(2).findViewById(R.id.txt_tarif)).getText().toString());

        // A new activity over the same preferences rebuilds all three sheet rows from A_Chaine.
        start();
        assertEquals(3, rows(R.id.parent_layout).getChildCount());
        assertEquals("M51", ((Spinner) rows(R.id.parent_layout).getChildAt(0).findViewById(R.id.sp_tarif_e)).getSelectedItem());
        assertEquals(R.id.tt, rows(R.id.CalcLayout).getChildAt(0).getId());
        assertEquals(3, rows(R.id.CalcLayout).getChildCount());
    }

    @Test
    public void withEveryTariffRowRemovedTheNextStartBuildsAnElectricRowAndAGasRow() {
        start();
        ViewGroup sheet = rows(R.id.parent_layout);
        toggleSheet();
        sheet.getChildAt(1).findViewById(R.id.del_g).performClick();
        sheet.getChildAt(0).findViewById(R.id.del_e).performClick();
        toggleSheet();
        // Removing every row stores an empty string rather than dropping the key, so a null
        // default would fail here.
        assertEquals("", prefs().getString("A_Chaine", null));

        // The stored coefficient brings a gas row; the electric row, with no stored PMD, keeps
        // its spinner's PMD.
        start();
        // The rebuilt default rows are saved again at once, so A_Chaine no longer holds the empty
        // string.
        assertEquals("[M54,6,][M23,9.15,]", prefs().getString("A_Chaine", ""));
    }

    @Test
    public void pickedDateSetsTheDayCountAndThePeriod() {
        start();
        click(R.id.txtDate);
        // The click opens the picker at once, and getLatestDialog hands it to the test to drive.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar then = Calendar.getInstance();
        // Thirty days back puts the count in the one-month band.
        then.add(Calendar.DATE, -30);
        picker.updateDate(then.get(Calendar.YEAR), then.get(Calendar.MONTH), then.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("30 jours", text(R.id.txtDate));
        assertEquals(View.VISIBLE, view(R.id.txtafter).getVisibility());
        assertEquals(new SimpleDateFormat("dd MMM").format(then.getTime()), text(R.id.txtafter));
        assertEquals(new SimpleDateFormat("dd MMM").format(Calendar.getInstance().getTime()), text(R.id.txttoday));

        // 30 days is a one-month period: the housing tax is 50 once, not the default 3 × 50.
        fillDefaultReadings();
        click(R.id.mb_calc);
        assertEquals("Taxe d'habitation : 50.00", text(R.id.txtTH));
    }

    @Test
    public void regionalOptionsPersistAndSouthAndHighPlateauxExcludeEachOther() {
        start();
        SwitchCompat sud = view(R.id.st_sud);
        SwitchCompat hp = view(R.id.st_hp);
        sud.setChecked(true);
        ((SwitchCompat) view(R.id.daira)).setChecked(true);
        assertTrue(prefs().getBoolean("st_state", false));
        hp.setChecked(true);
        assertFalse(sud.isChecked());
        // Turning on st_hp unchecks st_sud, and that listener writes false to st_state, so each
        // switch keeps its own key in step.
        assertFalse(prefs().getBoolean("st_state", true));
        assertTrue(prefs().getBoolean("hp_state", false));

        click(R.id.soutien_sud);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText menage = dialog.findViewById(R.id.st_menage);
        // With nothing stored the dialog opens prefilled with 65 and 25.
        assertEquals("65", menage.getText().toString());
        assertEquals("25", ((EditText) dialog.findViewById(R.id.st_nonmenage)).getText().toString());
        menage.setText("70");
        dialog.findViewById(R.id.btn_ok).performClick();
        // Ok stores both fields, including the untouched one, and dismisses the dialog.
        assertFalse(dialog.isShowing());
        assertEquals("70", prefs().getString("se_men", ""));
        assertEquals("25", prefs().getString("se_nonm", ""));

        start();
        assertTrue(((SwitchCompat) view(R.id.st_hp)).isChecked());
        assertFalse(((SwitchCompat) view(R.id.st_sud)).isChecked());
        assertTrue(((SwitchCompat) view(R.id.daira)).isChecked());
    }

    @Test
    public void savedReadingsComeBackAndClearEmptiesTheFields() {
        start();
        type(R.id.txt_SA, "1000");
        type(R.id.SG1, "100");
        click(R.id.btnSave);
        // Once readings are stored the button shows the deli string; it shows savei again after
        // clearing.
        assertEquals(activity.getString(R.string.deli), text(R.id.btnSave));

        start();
        assertEquals("1000", text(R.id.txt_SA));
        assertEquals("100", text(R.id.SG1));
        // Restoring the readings also restores the button's saved state.
        assertEquals(activity.getString(R.string.deli), text(R.id.btnSave));
        type(R.id.txt_SN, "1300");
        click(R.id.btnClear);
        assertEquals("", text(R.id.txt_SA));
        assertEquals("", text(R.id.txt_SN));
        assertEquals("", text(R.id.SG1));

        click(R.id.btnSave);
        assertEquals(activity.getString(R.string.savei), text(R.id.btnSave));
        // Saving with every field empty removes A_Index instead of storing empty values.
        assertNull(prefs().getString("A_Index", null));
    }

    private void fillDefaultReadings() {
        type(R.id.txt_SA, "1000");
        type(R.id.txt_SN, "1300");
        type(R.id.SG1, "100");
        type(R.id.SG2, "200");
    }

    /** The threads of the result headers' timers that are alive now. */
    private static List<Thread> timerThreads() {
        // java.util.Timer names its threads Timer- followed by a number; the list taken before and
        // after shows which ones the result screen started.
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void estimateOpensTheResultScreenAndBackReturns() throws Exception {
        start();
        fillDefaultReadings();
        // Threads already alive are excluded later, so timers from earlier screens are not
        // counted.
        List<Thread> before = timerThreads();
        click(R.id.mb_calc);

        assertTrue(visible() instanceof ResultFragment);
        assertEquals(activity.getString(R.string.simulation), ((Toolbar) view(R.id.toolbar)).getTitle());
        ExpandableListView list = view(R.id.lv_result);
        // One group per tariff: the electric row and the gas row.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("M54", ((String[]) list.getExpandableListAdapter().getGroup(0))[0]);
        assertEquals("300 kwh", ((String[]) list.getExpandableListAdapter().getGroup(0))[1]);
        // Five children under M54, matching the five detail rows the calculator adds for that
        // tariff.
        assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));
        // Third tier row: quantity 125 in column 0, its amount 569.38 in column 3.
        String[] tier = (String[]) list.getExpandableListAdapter().getChild(0, 2);
        assertEquals("125", tier[0]);
        assertEquals("569.38", tier[3]);
        assertEquals("Montant hors timbre : 1,644.73", text(R.id.txtTotal));
        assertEquals("Droits fixes : 50.00", text(R.id.txtDF));
        assertEquals("Taxe d'habitation : 150.00", text(R.id.txtTH));
        assertEquals("Droit de timbre : 17.00", text(R.id.txtTimb));
        // Only the duty is added to the amount before stamp (1,644.73 + 17 = 1,661.73), so that
        // amount already includes the fixed fees and housing tax.
        assertEquals("Total à payer : 1,661.73 DA", text(R.id.txtGlobal));
        assertEquals(View.GONE, view(R.id.txtS).getVisibility());

        // The gas group's "m3-th" label turns from the volume to the energy.
        list.collapseGroup(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TextView gasLabel = list.getChildAt(list.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(1))).findViewById(R.id.lblListHeader2);
        // The label changes on a timer thread, so the loop sleeps real time and idles the looper
        // to run what the timer posts, for up to 50 × 20 ms = 1 s.
        for (int i = 0; i < 50 && !gasLabel.getText().toString().equals("915 th"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // 915 th is (200 − 100) m3 × 9.15, the gas use times the default coefficient.
        assertEquals("915 th", gasLabel.getText().toString());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(visible() instanceof MainFragment);
        // The closed screen's label timers stop with it.
        List<Thread> started = timerThreads();
        // Only the timers the result screen started remain once the threads alive before are
        // removed.
        started.removeAll(before);
        for (Thread thread : started) {
            // Waits up to a second per thread for it to end after the result screen closes.
            thread.join(1000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void anEmptyReadingShowsMsg1AndNoResult() {
        start();
        type(R.id.txt_SA, "1000");
        type(R.id.txt_SN, "1300");
        type(R.id.SG1, "100");
        click(R.id.mb_calc);
        // The estimate stops on the dashboard when any reading is empty.
        assertTrue(visible() instanceof MainFragment);
        // The snackbar's text view is found through the design library's id.
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.msg1), snackbar.getText().toString());

        // The stopped attempt leaves nothing behind: 300 kWh still earn the 50 extra fee, not 100.
        type(R.id.SG2, "200");
        click(R.id.mb_calc);
        assertEquals("Droits fixes : 50.00", text(R.id.txtDF));
    }

    @Test
    public void aReadingTooLongForAnIntIsCutToNineDigits() {
        start();
        fillDefaultReadings();
        type(R.id.txt_SN, "12345678901");
        // The field keeps nine digits, which always fit in an int, whose maximum has ten.
        assertEquals("123456789", text(R.id.txt_SN));
        click(R.id.mb_calc);
        assertTrue(visible() instanceof ResultFragment);
    }

    private Object visible() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
