/*
 * Builds the screen that collects meter readings for electricity and gas, turns them into a bill
 * through a BillCalculator, and hands the result to the host activity. The tariff setup lives in a
 * bottom sheet (parentLayout), one row per meter. When the sheet collapses, the rows are read into
 * tariffTable and stored as a bracketed chain under "A_Chaine", then CalcLayout is rebuilt with
 * one reading row per tariff. Index i of tariffTable, of parentLayout and of CalcLayout all refer
 * to the same meter, and calculate relies on that alignment. Old readings can be stored under
 * "A_Index" and put back, and the switches, gas coefficient and sud limits are kept in the "PREFS"
 * SharedPreferences.
 */
package com.meldazo.facturesonelgaz;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Listens for clicks and switch changes on its own views, and dispatches them by view id in
 * onClick and onCheckedChanged.
 */
public class MainFragment extends android.support.v4.app.Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private LinearLayout calcLayout;
    public List<String[]> primaryRows = new ArrayList<>();
    public List<String[]> secondaryRows = new ArrayList<>();
    Spinner elecSpinner, pmdSpinner, gazSpinner;
    /**
     * One row per meter: the tariff code, then the PMD for electric rows or the coefficient for
     * gas rows. Rows rebuilt by parseTariffs have a third, usually null, slot.
     */
    private String[][] tariffTable;
    EditText coefEdit;
    LinearLayout bottomSheet;
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * A single gas coefficient shared by every gas row. It is kept in step with the "s_coef"
     * preference by the gas rows' text watchers.
     */
    private String coefValue;
    LinearLayout parentLayout;
    String savedChain;
    TextView todayText, afterText;
    long daysElapsed;
    MaterialButton dateButton;
    SharedPreferences prefs;
    MaterialButton saveButton;
    /**
     * Refreshed from preferences at the start of each complete calculation, so their values
     * between calculations are not used.
     */
    boolean stChecked,dairaChecked,hpChecked;
    private SwitchCompat hpSwitch;
    private SwitchCompat sudSwitch;
    private String menageLimit;
    private String nonMenageLimit;
    private View rootView;
    /**
     * May be switched to "NM54" or "NM23" in onViewCreated when the stored kind is 1, before the
     * default chain is built.
     */
    private String defaultElecTariff = "M54";
    private String defaultGazTariff = "M23";
    /**
     * One calculator is reused for every calculation, which is why calculate clears its rows and
     * flags first.
     */
    private BillCalculator calculator = new BillCalculator();

    /**
     * The host activity must implement this: onAttach throws otherwise, and onCreateView and
     * calculate call it without a null check.
     */
    public interface ResultListener {
        void setTitle(String title);
        void showResult(List<String[]> listDataHeader, List<String[]> rowsData, String grandTotalStr, String totalAmountStr, String DFAmountStr, String THAmountStr, String timbreStr, boolean hasDiscount, boolean hasFc, String discountAmountStr, String fcAmountStr);
    }
    private ResultListener listener;

    AdView adView;

    /**
     * Serialises a table as "[a,b][c,d]". A two-column row like {"M54","6"} becomes "[M54,6,]",
     * and the trailing comma is dropped again by split in parseTariffs. Null cells are written as
     * the text "null".
     */
    private void saveTariffs(String[][] tariffs) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tariffs.length; i++) {
            builder.append('[');
            for (int j = 0; j < tariffs[i].length; j++) {
                // Only columns from index 2 on skip the separator, so a three-column row such as
                // {"1200","1300","1400"} gives "[1200,1300,1400]".
                if (j > 1) {
                    builder.append(tariffs[i][j]);
                } else {
                    builder.append(tariffs[i][j]);
                    builder.append(",");
                }
            }
            builder.append(']');
        }
        String result = builder.toString();
        // The key is chosen by reference identity: only the tariffTable field itself goes to
        // "A_Chaine", and any other array, such as the one built by saveIndexes, goes to
        // "A_Index".
        if (tariffs == tariffTable) {
            prefs.edit().putString("A_Chaine", result).apply();
        } else {
            prefs.edit().putString("A_Index", result).apply();
        }
    }

    /**
     * Appends a single-reading electric row (root id st) at the end of CalcLayout, so rows keep
     * the order of tariffTable.
     */
    private void addSimpleElecRow() {
        android.support.v4.app.FragmentActivity activity = getActivity();
        assert activity != null;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        // Inflated without attaching and then added explicitly, so the row gets CalcLayout's
        // layout params.
        View view1 = layoutInflater.inflate(R.layout.simple_tarif, calcLayout, false);
        calcLayout.addView(view1);
    }

    private void addDoubleElecRow() {
        android.support.v4.app.FragmentActivity activity = getActivity();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        View view1 = layoutInflater.inflate(R.layout.double_tarif, calcLayout, false);
        calcLayout.addView(view1);
    }

    private void addTripleElecRow() {
        android.support.v4.app.FragmentActivity activity = getActivity();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        View view1 = layoutInflater.inflate(R.layout.triple_tarif, calcLayout, false);
        calcLayout.addView(view1);
    }

    private void addSimpleGazRow() {
        android.support.v4.app.FragmentActivity activity = getActivity();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        View view1 = layoutInflater.inflate(R.layout.simple_gaz, calcLayout, false);
        calcLayout.addView(view1);
    }

    /**
     * Recreates CalcLayout from scratch, one input row per tariffTable entry, in table order. Any
     * readings typed into the old rows are lost, which is why restoreIndexes runs after it on
     * startup.
     */
    private void rebuildCalcRows() {
        calcLayout = rootView.findViewById(R.id.CalcLayout);
        calcLayout.removeAllViews();

        if (this.tariffTable != null) {
            for (int i = 0; i < tariffTable.length; i++) {
                // Tariffs 54 take one reading, 52 and 53 take two, and 51 takes three. Any code
                // not listed, which covers M23 and NM23, gets a gas row.
                switch (tariffTable[i][0]) {
                    case "M54":
                    case "NM54":
                        addSimpleElecRow();
                        break;
                    case "M51":
                    case "NM51":
                        addTripleElecRow();
                        break;
                    case "M53":
                    case "M52":
                    case "NM53":
                    case "NM52":
                        addDoubleElecRow();
                        break;
                    default:
                        addSimpleGazRow();
                        break;
                }
            }
            fillCalcLabels();
        }
    }

    /**
     * Writes a label into each CalcLayout row. It assumes child i matches tariffTable[i], as
     * rebuildCalcRows guarantees.
     */
    private void fillCalcLabels() {
        LinearLayout calcLayout = rootView.findViewById(R.id.CalcLayout);
        int rows = calcLayout.getChildCount();
        for (int i = 0; i < rows; i++) {
            StringBuilder text;
            View view = calcLayout.getChildAt(i);
            TextView textView = view.findViewById(R.id.txt_tarif);
            text = new StringBuilder();
            // Gas rows show the shared coefValue rather than their own table cell, while electric
            // rows show their stored PMD.
            if (tariffTable[i][0].equals("M23") || tariffTable[i][0].equals("NM23")) {
                text.append(getString(R.string.gaz));
                text.append(":  ").append(tariffTable[i][0]).append(" - ").append(getString(R.string.coef)).append(" ").append(coefValue);
            } else {
                text.append(getString(R.string.elc)).append(":  ").append(tariffTable[i][0]).append(" - ").append(getString(R.string.pmd))
                        .append(" ").append(tariffTable[i][1]);
            }
            textView.setText(text);
        }
    }

    /**
     * Snapshots the bottom-sheet rows into a fresh two-column tariffTable, in the order of the
     * children of parentLayout. Because addElecRow inserts at index 0 and addGazRow appends,
     * electric rows always come before gas rows in the result.
     */
    private void readTariffTable() {
        tariffTable = new String[parentLayout.getChildCount()][2];
        int count = parentLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View myLayout = parentLayout.getChildAt(i);
            String coefPmdString;
            Spinner spinner;
            // Rows are told apart by the root id of the electric layout, and anything else is read
            // as a gas row.
            if (myLayout.getId() == R.id.elec_layout) {
                spinner = myLayout.findViewById(R.id.sp_tarif_e);
                // Stores the spinner's display text, for example "6", so setPmdSelection can later
                // match it back by string.
                coefPmdString = ((Spinner) myLayout.findViewById(R.id.sp_pmd)).getSelectedItem().toString();
            } else {
                spinner = myLayout.findViewById(R.id.sp_tarif_g);
                coefPmdString = ((EditText) myLayout.findViewById(R.id.t_coef)).getText().toString();
            }
            String tariff = spinner.getSelectedItem().toString();
            tariffTable[i][0] = tariff;
            tariffTable[i][1] = coefPmdString;
        }
    }

    /**
     * Replaces tariffTable with the chain stored under "A_Chaine", so callers must save first.
     * When nothing is stored it falls back to one M54 row with PMD 6 and one M23 row with
     * coefficient 9.15.
     */
    private void buildSummaryText() {
        String chain = prefs.getString("A_Chaine", "");
        if (chain == null || chain.isEmpty()) {
            chain = "[M54,6][M23,9.15]";
        }
        tariffTable = parseTariffs(chain);
        String tariff;
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < tariffTable.length; i++) {
            tariff = tariffTable[i][0];
            switch (tariff) {
                case "M23":
                case "NM23":
                    // Gas entries print coefValue, not the coefficient stored in their own row.
                    summary.append(getString(R.string.gaz)).append(": ").append(getString(R.string.tarif)).append(" ").append(tariff).append(" ").append(getString(R.string.coef)).append(" ").append(coefValue);
                    break;
                default:
                    summary.append(getString(R.string.elec)).append(": ").append(getString(R.string.tarif)).append(" ").append(tariff).append(" ").append(getString(R.string.pmd)).append(" ").append(tariffTable[i][1]);
                    break;
            }
            // Two spaces separate consecutive rows in the summary text.
            summary.append("  ");
        }
    }

    /**
     * Reverses saveTariffs. "[M54,6,][M23,9.15,]" loses its '[' characters to give
     * "M54,6,]M23,9.15,]". Dropping the final ']' and splitting on ']' gives "M54,6," and
     * "M23,9.15,", and each of those splits on ',' into two cells.
     */
    private String[][] parseTariffs(String rawTariffs) {
        rawTariffs = rawTariffs.replace("[", "");
        // Assumes the input is non-empty and ends with ']'. An empty string has no last character
        // to drop.
        rawTariffs = rawTariffs.substring(0, rawTariffs.length() - 1);
        String[] chunks = rawTariffs.split("]");
        // Three columns so index rows of up to three readings fit. Cells past a row's own count
        // stay null.
        String[][] parsedTariffs = new String[chunks.length][3];
        for (int i = 0; i < chunks.length; i++) {
            // String.split drops trailing empty strings, so "M54," yields only {"M54"} and cell 1
            // stays null.
            String[] cells = chunks[i].split(",");
            for (int j = 0; j < cells.length; j++) {
                parsedTariffs[i][j] = cells[j];
            }
        }

        return parsedTariffs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Runs after onAttach, so listener is already set when setTitle is called below.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        assert getContext() != null;
        // Every preference key used by this fragment lives in this private "PREFS" file.
        prefs = getContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE);


        listener.setTitle(getString(R.string.app_name));
        bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        final MaterialButton calcButton = rootView.findViewById(R.id.mb_calc);
        calcButton.setOnClickListener(this);

        MaterialButton setButton = rootView.findViewById(R.id.fab_pref);
        setButton.setOnClickListener(this);

        saveButton = rootView.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);

        MaterialButton clearButton = rootView.findViewById(R.id.btnClear);
        clearButton.setOnClickListener(this);

        Configuration config = getResources().getConfiguration();
        String lang = config.locale.getLanguage();

        String admobAppId = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

        MobileAds.initialize(getActivity(), admobAppId);

        adView = rootView.findViewById(R.id.adView);
        AdRequest request = (new AdRequest.Builder()).build();

        // Start loading the ad.
        adView.loadAd(request);

        // The calculate button shrinks as the sheet opens. Collapsing the sheet is the point where
        // a changed tariff setup is committed.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View v, float offset) {
                // Offset 0 (collapsed) keeps the button at full size, 0.5 shows it at half size,
                // and 1 (expanded) hides it at scale 0.
                float finalOffset = 1.0f - offset;
                calcButton.animate().scaleX(finalOffset).scaleY(finalOffset).setDuration(0).start();
            }

            @Override
            public void onStateChanged(View v, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        // The order matters. The rows are read and saved first, because
                        // buildSummaryText reloads tariffTable from the saved chain and
                        // rebuildCalcRows builds CalcLayout from that reloaded table.
                        readTariffTable();
                        saveTariffs(tariffTable);
                        // Stored readings belong to the previous row layout. Dropping them keeps
                        // restoreIndexes from filling rows of a different setup, and the save
                        // button goes back to its save label.
                        prefs.edit().remove("A_Index").apply();
                        saveButton.setText(getString(R.string.savei));
                        buildSummaryText();
                        rebuildCalcRows();
                    }
                        break;
                    default:
                        break;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host does not implement ResultListener, since results are delivered
        // only through it.
        if (context instanceof ResultListener) {
            listener = (ResultListener) context;
        } else {
            throw new RuntimeException(context.toString() + " " + getString(R.string.msg2));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        parentLayout = rootView.findViewById(R.id.parent_layout);

        dateButton = rootView.findViewById(R.id.txtDate);
        dateButton.setOnClickListener(this);
        dateButton.setText(getString(R.string.add_date));
        todayText = rootView.findViewById(R.id.txttoday);
        afterText = rootView.findViewById(R.id.txtafter);
        // Today's date is filled in now but stays hidden until a date is picked in showDatePicker.
        setTodayDate(todayText);

        afterText.setVisibility(View.GONE);
        todayText.setVisibility(View.GONE);

        TextView strSud = rootView.findViewById(R.id.txt_sud);
        strSud.setText(Html.fromHtml("<b><big>" + getString(R.string.soutient) + "</big></b><br /><small>" + getString(R.string.regions_sud) + "</small><br />"));
        hpSwitch = rootView.findViewById(R.id.st_hp);

        // The saved state is applied before the listener is attached, so restoring it does not
        // write back to preferences or uncheck the sud switch.
        hpSwitch.setChecked(prefs.getBoolean("hp_state", false));
        hpSwitch.setOnCheckedChangeListener(this);
        hpSwitch.setText(Html.fromHtml("<b><big>" + getString(R.string.soutien_des_hauts_plateaux) + "</big></b><br /><small>" + getString(R.string.regions_hp) + "</small><br />"));
        SwitchCompat mDairaSwitch = rootView.findViewById(R.id.daira);
        mDairaSwitch.setChecked(prefs.getBoolean("d_state", false));
        mDairaSwitch.setOnCheckedChangeListener(this);
        mDairaSwitch.setText(Html.fromHtml("<b><big>" + getString(R.string.correction_de_la_taxe_d_habitation) + "</big></b><br /><small>" + getString(R.string.daira) + "</small><br />"));

        sudSwitch = rootView.findViewById(R.id.st_sud);

        sudSwitch.setChecked(prefs.getBoolean("st_state", false));
        sudSwitch.setOnCheckedChangeListener(this);

        CardView cardSet = rootView.findViewById(R.id.soutien_sud);
        cardSet.setOnClickListener(this);

        MaterialButton electricFloat = rootView.findViewById(R.id.flElec);
        MaterialButton gazFloat = rootView.findViewById(R.id.flGaz);
        electricFloat.setOnClickListener(this);
        gazFloat.setOnClickListener(this);
        // Defaults to "", which the chain-building branch below treats as no stored coefficient.
        coefValue = prefs.getString("s_coef", "");

        String pmd = prefs.getString("s_pmd", "");
        // A value of 1 selects the non-household (NM) tariff variant for the default row. Any
        // other value keeps M54 or M23.
        int gazKind = prefs.getInt("s_tgaz", 0);
        int elecKind = prefs.getInt("s_telec", 0);
        String tLine;

        savedChain = prefs.getString("A_Chaine", "");
        // These branches run only when the stored chain is empty or absent. A stored PMD alone
        // gives an electric-only chain. A stored coefficient gives an electric and a gas row. An
        // empty coefficient with no PMD falls back to the default pair and also stores 9.15.
        if (savedChain != null && savedChain.isEmpty()) {
            if (pmd != null && !pmd.isEmpty()) {
                if (elecKind == 1) {
                    defaultElecTariff = "NM54";
                }
                savedChain = "[" + defaultElecTariff + "," + pmd + "]";
            }
            if (coefValue != null) {
                if (!coefValue.isEmpty()) {
                    if (gazKind == 1) {
                        defaultGazTariff = "NM23";
                    }
                    savedChain = "[" + defaultElecTariff + "," + pmd + "]" + "[" + defaultGazTariff + "," + coefValue + "]";
                } else if (pmd == null || pmd.isEmpty()) {
                    savedChain = "[M54,6]" + "[M23,9.15]";
                    coefValue = "9.15";
                    prefs.edit().putString("s_coef", coefValue).apply();
                }
            }
        }
        // parseTariffs needs a non-empty chain here. That holds when "A_Chaine" was saved before
        // or when the branches above built one.
        tariffTable = parseTariffs(savedChain);
        // addElecRow inserts at index 0, so electric rows come out reversed among themselves. The
        // rows are still blank here, and the next loop sets them by position, so the final order
        // matches the table.
        for (int i = 0; i < tariffTable.length; i++) {
            tLine = tariffTable[i][0];
            switch (tLine) {
                case "M23":
                case "NM23":
                    addGazRow();
                    break;
                default:
                    addElecRow();
                    break;
            }
        }
        // Child i of parentLayout is paired with tariffTable[i]. This works because stored chains
        // list electric rows before gas rows, the same order the rows hold after the loop above.
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View row = parentLayout.getChildAt(i);
            tLine = tariffTable[i][0];
            String tarifPmd = tariffTable[i][1];
            switch (tLine) {
                case "M23":
                case "NM23":
                    Spinner spinnerGaz = row.findViewById(R.id.sp_tarif_g);
                    EditText coefEdit = row.findViewById(R.id.t_coef);
                    setGazTariffSelection(spinnerGaz, tLine);
                    // Setting the text fires this row's watcher, so "s_coef" and coefValue are
                    // written again with the same value.
                    coefEdit.setText(coefValue);
                    break;
                default:
                    Spinner elecSpinner = row.findViewById(R.id.sp_tarif_e);
                    Spinner pmdSpinner = row.findViewById(R.id.sp_pmd);
                    setElecTariffSelection(elecSpinner, tLine);
                    // A row parsed without a PMD passes null here, which setPmdSelection leaves
                    // unmatched.
                    setPmdSelection(pmdSpinner, tarifPmd);
                    break;
            }
        }

        // Reads the rows back and saves them, so "A_Chaine" is always stored in saveTariffs'
        // format, even when the chain was built from the defaults above.
        readTariffTable();
        saveTariffs(tariffTable);

        buildSummaryText();
        rebuildCalcRows();
        // Must follow rebuildCalcRows, because it fills the reading fields of the freshly built
        // CalcLayout rows.
        restoreIndexes();
    }

    /**
     * The positions must match the order of entries in the tarif_gaz array. Any other code leaves
     * the selection unchanged.
     */
    public void setGazTariffSelection(Spinner spinner, String tariffSelection) {
        switch (tariffSelection) {
            case "M23":
                spinner.setSelection(0);
                break;
            case "NM23":
                spinner.setSelection(1);
                break;
        }
    }

    public void setTodayDate(TextView dateText) {
        Date today = Calendar.getInstance().getTime();
        // Uses the device's default locale for the month abbreviation.
        SimpleDateFormat dayMonth = new SimpleDateFormat("dd MMM");
        String formatted = dayMonth.format(today);

        dateText.setText(formatted);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void addGazRow() {
        android.support.v4.app.FragmentActivity activity = getActivity();
        assert activity != null;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View part = null;
        if (layoutInflater != null) {
            part = layoutInflater.inflate(R.layout.new_gaz, parentLayout, false);
        }

        parentLayout.addView(part);

        if (part != null) {
            gazSpinner = part.findViewById(R.id.sp_tarif_g);
        }
        ArrayAdapter tariffAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.tarif_gaz, R.layout.mon_spin);
        tariffAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gazSpinner.setAdapter(tariffAdapter);

        ImageView mDelG = null;
        if (part != null) {
            mDelG = part.findViewById(R.id.del_g);
        }
        if (mDelG != null) {
            mDelG.setOnClickListener(this);
        }
        if (part != null) {
            coefEdit = part.findViewById(R.id.t_coef);
        }
        assert coefEdit != null;
        // A new row starts from the shared coefficient, or 9.15 when none is stored. The watcher
        // is attached afterwards, so this initial text is not written back.
        coefEdit.setText(prefs.getString("s_coef", "9.15"));
        coefEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every gas row writes to the same "s_coef" key, so the last edit wins for all gas
                // rows. calculate reads the coefficient from this key, not from the row, and the
                // gas labels show it.
                prefs.edit().putString("s_coef", editable.toString()).apply();
                coefValue = editable.toString();
            }
        });
    }

    /**
     * Turns the readings in CalcLayout into a bill. Row i is read according to its layout id and
     * billed with tariffTable[i]'s code and PMD, the totals are taken from the calculator, and the
     * result goes to listener.showResult.
     */
    @SuppressLint("DefaultLocale")
    public void calculate() {
        // The gas coefficient comes from preferences rather than from a row, so every gas row is
        // billed with the same value.
        String gazCoef = prefs.getString("s_coef", "9.15");

        LinearLayout calcLayout = rootView.findViewById(R.id.CalcLayout);
        int count = calcLayout.getChildCount();
        // The same calculator is reused across runs, so its rows, accumulators and flags are
        // cleared before anything is added.
        calculator.summaryRows.clear();
        calculator.detailRows.clear();
        calculator.reset();
        calculator.isExempt = false;
        calculator.isHousehold = false;
        calculator.isNonHouseholdGas = false;

        boolean inputComplete = true;
        boolean hasNonHouseholdTariff = false;
        // Rows are computed one by one; the first empty field stops the whole calculation
        rows:
        for (int i = 0; i < count; i++) {
            View view = calcLayout.getChildAt(i);
            // Only EditTexts exactly two levels below the row root are checked. A field nested
            // deeper or directly under the root is not checked for emptiness.
            for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {

                View myLayout = ((ViewGroup) view).getChildAt(j);
                if (myLayout instanceof ViewGroup) {
                    for (int k = 0; k < ((ViewGroup) myLayout).getChildCount(); k++) {
                        View txtEdit = ((ViewGroup) myLayout).getChildAt(k);
                        if (txtEdit instanceof EditText) {
                            EditText editText = (EditText) txtEdit;
                            if (editText.getText().toString().isEmpty()) {
                                calculator.detailRows.clear();
                                calculator.summaryRows.clear();
                                calculator.isHousehold = false;
                                inputComplete = false;
                                String message = getResources().getString(R.string.msg1);

                                Snackbar.make(rootView.findViewById(R.id.mb_calc), message, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                break rows;
                            }
                        }
                    }
                }
            }
            String tariff = "";
            double pmdAmount = 0d;
            try {
                // Assigned before the parse, so a failed PMD parse still leaves the tariff code
                // set. pmdAmount then stays 0.
                tariff = tariffTable[i][0];
                // Only the NM (non-household) electric tariffs set this flag. An M-only set leaves
                // it false.
                if (tariff.equals("NM54") || tariff.equals("NM52") || tariff.equals("NM53") || tariff.equals("NM51")) {
                    hasNonHouseholdTariff = true;
                }
                // Gas rows hold the coefficient in this cell, so pmdAmount is set from it but is
                // not used for them. The gas call below passes 1.0 instead.
                pmdAmount = Double.parseDouble(tariffTable[i][1]);
            } catch (Exception ignored) {
            }

            if (view.getId() == R.id.st) {
                EditText mSA = view.findViewById(R.id.txt_SA);
                EditText mSN = view.findViewById(R.id.txt_SN);
                calculator.resetTariffs();
                // The SN value goes first and the SA value second, and the coefficient is 1.0 for
                // electricity. Integer.valueOf throws on text that is not a whole number.
                calculator.addMonthlyTariff(tariff, Integer.valueOf(mSN.getText().toString()), Integer.valueOf(mSA.getText().toString()), calculator.getPeriod(), 1.0, pmdAmount);
            } else if (view.getId() == R.id.dt) {
                EditText idx1 = view.findViewById(R.id.ai1);
                EditText vln1 = view.findViewById(R.id.ni1);
                EditText idx2 = view.findViewById(R.id.ai2);
                EditText vln2 = view.findViewById(R.id.ni2);
                calculator.addDualReading(tariff, Integer.valueOf(vln1.getText().toString()), Integer.valueOf(vln2.getText().toString()), Integer.valueOf(idx1.getText().toString()), Integer.valueOf(idx2.getText().toString()), pmdAmount);
            } else if (view.getId() == R.id.tt) {
                EditText vlNI = view.findViewById(R.id.triple_n1);
                EditText vlNII = view.findViewById(R.id.triple_n2);
                EditText vlNIII = view.findViewById(R.id.triple_n3);
                EditText vlAI = view.findViewById(R.id.triple_a1);
                EditText vlAII = view.findViewById(R.id.triple_a2);
                EditText vlAIII = view.findViewById(R.id.triple_a3);
                calculator.addTripleReading(tariff, Integer.valueOf(vlNI.getText().toString()), Integer.valueOf(vlNII.getText().toString()), Integer.valueOf(vlNIII.getText().toString()), Integer.valueOf(vlAI.getText().toString()), Integer.valueOf(vlAII.getText().toString()), Integer.valueOf(vlAIII.getText().toString()), pmdAmount);
            } else {
                EditText sG1 = view.findViewById(R.id.SG1);
                EditText sG2 = view.findViewById(R.id.SG2);
                calculator.resetTariffs();
                // A gas row whose coefficient or readings fail to parse shows a toast instead of
                // stopping the loop, so later rows are still billed.
                if (gazCoef != null) {
                    try {
                        calculator.addMonthlyTariff(tariff, Integer.valueOf(sG2.getText().toString()), Integer.valueOf(sG1.getText().toString()), calculator.getPeriod(), Double.parseDouble(gazCoef), 1.0);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), getString(R.string.fc), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        CheckBox checkBox = rootView.findViewById(R.id.frais);
        boolean hasFc = checkBox.isChecked();
        // Uses the default locale and at most two decimals, so 3.14159 is shown as 3.14 in an
        // English locale.
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        if (inputComplete) {
            dairaChecked = prefs.getBoolean("d_state", false);
            stChecked = prefs.getBoolean("st_state", false);
            hpChecked = prefs.getBoolean("hp_state", false);
            // Either regional support switch turns on the discount display, and onCheckedChanged
            // keeps at most one of them on.
            boolean isRegionSupported = stChecked || hpChecked;
            String displayTotal = calculator.computeDisplayTotal(hasNonHouseholdTariff, hasNonHouseholdTariff, dairaChecked, stChecked, hpChecked, hasFc);
            // The arguments are positional against showResult's parameters: summary rows, detail
            // rows, the display total, the formatted total, extraFee, fixedFee, the surcharge
            // text, the discount flag, hasFc, then the formatted rebate and levy.
            listener.showResult(calculator.summaryRows, calculator.detailRows, displayTotal, calculator.getFormattedTotal(), String.valueOf(calculator.extraFee), String.valueOf(calculator.fixedFee), calculator.computeSurcharge(), isRegionSupported, hasFc, format.format(calculator.rebate), format.format(calculator.levy));
        }
        // Resets the consumption total so the next calculation starts from zero, also after a
        // calculation that an empty field stopped part-way.
        calculator.totalConsumption = 0;
    }

    /**
     * Collects the reading fields named here into a count-by-3 table (SA, ai1 and ai2, triple_a1
     * to a3, SG1) and stores it under "A_Index". It only stores when at least one value is
     * non-empty.
     */
    void saveIndexes() {
        LinearLayout calcLayout = rootView.findViewById(R.id.CalcLayout);
        int count = calcLayout.getChildCount();
        // Slots a row does not use stay null and are stored as "null". For example, a single-rate
        // row with 1200 becomes "[1200,null,null]".
        String mOptionsA[][] = new String[count][3];
        for (int i = 0; i < count; i++) {
            View view = calcLayout.getChildAt(i);
            if (view.getId() == R.id.st) {
                EditText mSA = view.findViewById(R.id.txt_SA);
                mOptionsA[i][0] = mSA.getText().toString();

            } else if (view.getId() == R.id.dt) {
                EditText idx1 = view.findViewById(R.id.ai1);
                EditText idx2 = view.findViewById(R.id.ai2);
                mOptionsA[i][0] = idx1.getText().toString();
                mOptionsA[i][1] = idx2.getText().toString();
            } else if (view.getId() == R.id.tt) {
                EditText idx1 = view.findViewById(R.id.triple_a1);
                EditText idx2 = view.findViewById(R.id.triple_a2);
                EditText idx3 = view.findViewById(R.id.triple_a3);
                mOptionsA[i][0] = idx1.getText().toString();
                mOptionsA[i][1] = idx2.getText().toString();
                mOptionsA[i][2] = idx3.getText().toString();
            } else {
                EditText ix = view.findViewById(R.id.SG1);
                mOptionsA[i][0] = ix.getText().toString();
            }
        }
        boolean saving = false;
        for (int i = 0; i < mOptionsA.length; i++) {
            for (int j = 0; j < mOptionsA[i].length; j++) {
                if (mOptionsA[i][j] != null && !mOptionsA[i][j].isEmpty()) {
                    saving = true;
                }
            }
        }
        if (saving) {
            // A fresh array, not tariffTable, so saveTariffs writes it to "A_Index". The button
            // label change is what makes the next press delete the saved readings.
            saveTariffs(mOptionsA);
            saveButton.setText(getString(R.string.deli));
        }
    }

    /**
     * Empties every EditText two levels below each CalcLayout row, using the same scan as
     * calculate. Stored readings under "A_Index" are left as they are.
     */
    void clearFields() {
        LinearLayout calcLayout = rootView.findViewById(R.id.CalcLayout);
        int count = calcLayout.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = calcLayout.getChildAt(i);
            for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                View myLayout = ((ViewGroup) view).getChildAt(j);
                if (myLayout instanceof ViewGroup) {
                    for (int k = 0; k < ((ViewGroup) myLayout).getChildCount(); k++) {
                        View txtEdit = ((ViewGroup) myLayout).getChildAt(k);
                        if (txtEdit instanceof EditText) {
                            EditText editText = (EditText) txtEdit;
                            editText.setText("");
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts readings from "A_Index" back into CalcLayout row by row, mirroring the slot layout of
     * saveIndexes. It relies on the row setup being unchanged since saving, which the
     * sheet-collapse handler ensures by deleting "A_Index".
     */
    void restoreIndexes() {
        String tLine = prefs.getString("A_Index", "");
        if (tLine != null && !tLine.isEmpty()) {
            saveButton.setText(getString(R.string.deli));
            // For a row saved as "[1200,null,null]", slot 0 holds "1200" and the other slots hold
            // the text "null", which single-rate rows ignore.
            String mOptionsA[][] = parseTariffs(tLine);

            LinearLayout calcLayout = rootView.findViewById(R.id.CalcLayout);
            int count = calcLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = calcLayout.getChildAt(i);
                if (view.getId() == R.id.st) {
                    EditText mSA = view.findViewById(R.id.txt_SA);
                    mSA.setText(mOptionsA[i][0]);
                } else if (view.getId() == R.id.dt) {
                    EditText idx1 = view.findViewById(R.id.ai1);
                    idx1.setText(mOptionsA[i][0]);
                    EditText idx2 = view.findViewById(R.id.ai2);
                    idx2.setText(mOptionsA[i][1]);
                } else if (view.getId() == R.id.tt) {
                    EditText idx1 = view.findViewById(R.id.triple_a1);
                    idx1.setText(mOptionsA[i][0]);
                    EditText idx2 = view.findViewById(R.id.triple_a2);
                    idx2.setText(mOptionsA[i][1]);
                    EditText idx3 = view.findViewById(R.id.triple_a3);
                    idx3.setText(mOptionsA[i][2]);
                } else {
                    EditText ix = view.findViewById(R.id.SG1);
                    ix.setText(mOptionsA[i][0]);
                }
            }
        }
    }

    /**
     * Expects the delete icon to be a direct child of the row root. tariffTable is only updated
     * from the remaining rows when the sheet next collapses.
     */
    public void removeRow(View v) {
        parentLayout.removeView((View) v.getParent());
    }

    /**
     * The positions must match the order of the tarif_elec array, with each M code directly
     * followed by its NM code. An unknown code leaves the selection unchanged.
     */
    public void setElecTariffSelection(Spinner spinner, String tariffSelection) {
        switch (tariffSelection) {
            case "M54":
                spinner.setSelection(0);
                break;
            case "NM54":
                spinner.setSelection(1);
                break;
            case "M53":
                spinner.setSelection(2);
                break;
            case "NM53":
                spinner.setSelection(3);
                break;
            case "M52":
                spinner.setSelection(4);
                break;
            case "NM52":
                spinner.setSelection(5);
                break;
            case "M51":
                spinner.setSelection(6);
                break;
            case "NM51":
                spinner.setSelection(7);
                break;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Each PMD string maps to its position in pmd_spin. A value with no match, or none, leaves the
     * current selection unchanged.
     */
    public void setPmdSelection(Spinner spinner, String pmdSelection) {
        // String.valueOf turns a null PMD into "null", so the switch does not throw and simply
        // finds no case.
        switch (String.valueOf(pmdSelection)) {
            case "2":
                spinner.setSelection(0);
                break;
            case "4":
                spinner.setSelection(1);
                break;
            case "6":
                spinner.setSelection(2);
                break;
            case "8":
                spinner.setSelection(3);
                break;
            case "12":
                spinner.setSelection(4);
                break;
            case "20":
                spinner.setSelection(5);
                break;
            case "40":
                spinner.setSelection(6);
                break;
            case "60":
                spinner.setSelection(7);
                break;
        }
    }

    /**
     * Lets the user pick the last reading date. The number of days back to it sets the
     * calculator's billing period and the date labels.
     */
    public void showDatePicker() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            // These are created once per dialog. currentDa holds today's date without the time,
            // and calendar1 starts as a copy of now that keeps the current time of day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
            String currentDa = simpleDateFormat.format(c.getTime());
            Calendar calendar1 = (Calendar) c.clone();

            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, monthOfYear);
                calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Integer division truncates to whole days. Picking the same day 10 days back, at
                // the same time of day, gives 864000000 ms and 10 days.
                long differenceMillis = c.getTimeInMillis() - calendar1.getTimeInMillis();
                daysElapsed = differenceMillis / DateUtils.DAY_IN_MILLIS;
                // A future date gives a negative difference and is treated as today, with 0 days.
                if (daysElapsed < 0) {
                    calendar1 = c;
                    daysElapsed = 0;
                } else if (daysElapsed > 100) {
                    // Periods longer than 100 days are clamped to 104 days
                    try {
                        // Parsing today's formatted date gives today at midnight, so after
                        // subtracting 104 days the difference from now is 104 days plus a
                        // fraction, which truncates to 104.
                        calendar1.setTime(simpleDateFormat.parse(currentDa));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    calendar1.add(Calendar.DATE, -104);
                    differenceMillis = c.getTimeInMillis() - calendar1.getTimeInMillis();
                    daysElapsed = differenceMillis / DateUtils.DAY_IN_MILLIS;
                }
                calculator.setPeriodFromDays(daysElapsed);
                String dayString;
                // Picks the unit wording by count: 0 or 1, exactly 2, 3 to 10, and more than 10
                // each use their own string.
                if (daysElapsed < 2) {
                    dayString = getResources().getString(R.string.jr1);
                } else if (daysElapsed == 2) {
                    dayString = getResources().getString(R.string.jr2);
                } else if (daysElapsed > 2 && daysElapsed <= 10) {
                    dayString = getResources().getString(R.string.jr3);
                } else {
                    dayString = getResources().getString(R.string.jr);
                }
                SimpleDateFormat dayMonth = new SimpleDateFormat("dd MMM");
                String formatted = dayMonth.format(calendar1.getTime());

                afterText.setText(formatted);
                afterText.setVisibility(View.VISIBLE);
                todayText.setVisibility(View.VISIBLE);

                dateButton.setText(daysElapsed + " " + dayString);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void addElecRow() {
        android.support.v4.app.FragmentActivity mActivity = getActivity();
        assert mActivity != null;
        LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View part = null;
        if (mInflater != null) {
            part = mInflater.inflate(R.layout.new_elec, parentLayout, false);
        }

        // Index 0 keeps every electric row above the gas rows, which the restore loop in
        // onViewCreated and the stored chain order depend on.
        parentLayout.addView(part, 0);

        if (part != null) {
            elecSpinner = part.findViewById(R.id.sp_tarif_e);
        }
        ArrayAdapter tariffAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.tarif_elec, R.layout.mon_spin);
        tariffAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        elecSpinner.setAdapter(tariffAdapter);

        if (part != null) {
            pmdSpinner = part.findViewById(R.id.sp_pmd);
        }
        ArrayAdapter pmdAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.pmd_spin, R.layout.mon_spin);
        pmdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pmdSpinner.setAdapter(pmdAdapter);
        // Position 2 is the entry setPmdSelection maps from "6", matching the default chain.
        pmdSpinner.setSelection(2);
        ImageView mDel = null;
        if (part != null) {
            mDel = part.findViewById(R.id.del_e);
        }

        if (mDel != null) {
            mDel.setOnClickListener(this);
        }
    }

    /**
     * Stores each switch state under its preference key as soon as it changes. calculate reads
     * these keys rather than the switches.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.daira:
                prefs.edit().putBoolean("d_state", isChecked).apply();
                break;
            case R.id.st_sud:
                // Sud and high-plateaux support are mutually exclusive. Unchecking the other
                // switch calls back into this method, which stores false for it.
                if (isChecked) {
                    hpSwitch.setChecked(false);
                }
                prefs.edit().putBoolean("st_state", isChecked).apply();
                break;
            case R.id.st_hp:
                if (isChecked) {
                    sudSwitch.setChecked(false);
                }
                prefs.edit().putBoolean("hp_state", isChecked).apply();
                break;
        }
    }

    /**
     * Dispatches every click of the views registered to this fragment, including the delete icons
     * of the rows.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnClear:
                clearFields();
                break;
            case R.id.btnSave:

                // The button's label holds the toggle state: with the save label it stores
                // readings, and with the other label it deletes them.
                if (saveButton.getText().equals(getString(R.string.savei))) {
                    saveIndexes();
                } else {
                    prefs.edit().remove("A_Index").apply();
                    saveButton.setText(getString(R.string.savei));
                }
                break;
            case R.id.del_g:
            case R.id.del_e:
                removeRow(view);
                break;
            case R.id.fab_pref:
                // Toggles the sheet. Collapsing it this way triggers the commit in the
                // bottom-sheet callback.
                bottomSheetBehavior.setState(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.flElec:
                addElecRow();
                break;
            case R.id.flGaz:
                addGazRow();
                break;
            case R.id.mb_calc:
                calculate();
                break;
            case R.id.txtDate:
                showDatePicker();
                break;

            case R.id.soutien_sud:
                // The stored limits default to "65" and "25" when none have been saved.
                menageLimit = prefs.getString("se_men", "65");
                nonMenageLimit = prefs.getString("se_nonm", "25");

                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.param_layout);
                dialog.setTitle(getResources().getString(R.string.st_setting));
                final EditText inputMen = dialog.findViewById(R.id.st_menage);
                final EditText inputNonMen = dialog.findViewById(R.id.st_nonmenage);
                // Not cancelable, so only the OK button below closes the dialog.
                dialog.setCancelable(false);
                inputMen.setText(menageLimit);
                inputNonMen.setText(nonMenageLimit);

                dialog.show();
                Button okBtn = dialog.findViewById(R.id.btn_ok);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field keeps the stored limit in preferences, though the
                        // in-memory field below still becomes empty.
                        if (!inputMen.getText().toString().isEmpty()) {
                            prefs.edit().putString("se_men", inputMen.getText().toString()).apply();
                        }
                        if (!inputNonMen.getText().toString().isEmpty()) {
                            prefs.edit().putString("se_nonm", inputNonMen.getText().toString()).apply();
                        }
                        menageLimit = inputMen.getText().toString();
                        nonMenageLimit = inputNonMen.getText().toString();
                        dialog.dismiss();
                    }
                });
                break;
        }

    }

    /**
     * Swaps in fresh, empty row lists on every resume and resumes the ad view.
     */
    @Override
    public void onResume() {
        super.onResume();
        primaryRows = new ArrayList<>();
        secondaryRows = new ArrayList<>();
        if (adView != null) {
            adView.resume();
        }
    }
}
