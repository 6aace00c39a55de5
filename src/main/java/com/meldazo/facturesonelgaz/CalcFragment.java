/*
 * Computes the consumption between two meter readings, and its price, as the user types. The three
 * input fields share one TextWatcher, and each edit that leaves all three filled runs
 * updateDifference, which writes the unit difference and the amount into two text views. The host
 * activity must implement ToolbarTitleListener; onAttach checks this and onResume uses it to set
 * the toolbar title. A banner ad is loaded with the view and is paused, resumed and destroyed
 * along with the fragment.
 */
package com.meldazo.facturesonelgaz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;

public class CalcFragment extends Fragment implements
        TextWatcher{

    /**
     * Kept from onCreateView so that onViewCreated can look up the input and result views in the
     * same inflated layout.
     */
    private View rootView;
    private EditText oldReadingInput,newReadingInput;
    private TextView amountView,priceInput,differenceView;
    private AdView adView;
    /**
     * Host activity, set in onAttach, which runs before onResume calls it.
     */
    private CalcFragment.ToolbarTitleListener titleListener;

    FirebaseAnalytics analytics;

    /**
     * Callback the host provides so this fragment can set the shared toolbar's title.
     */
    public interface ToolbarTitleListener {
        void setTitle(String title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_calc, container, false);
        analytics = FirebaseAnalytics.getInstance(getContext());
        MobileAds.initialize(getActivity(), "YOUR_ADMOB_APP_ID");
        adView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @SuppressLint("DefaultLocale")
    public void updateDifference(int vanc, int vn, double prix) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        int diff;
        String sanc = String.valueOf(vanc);
        String snouv = String.valueOf(vn);
        if (vn < vanc) {
            // A shorter new reading after an old one starting with 9 means the meter rolled over.
            boolean overlap = true;
            overlap = overlap & (snouv.length() < sanc.length());
            // Old readings of three digits or fewer never count as a rollover.
            overlap = overlap & (sanc.length() > 3);
            overlap = overlap & (sanc.charAt(0) == '9');
            if (overlap) {
                // The new reading is padded with n zeros after a leading 1, so it has one digit
                // more than the old reading. For example, old 9850 and new 120 give n = 1 and "10"
                // + "120" = 10120, so the difference is 270.
                int n = sanc.length() - snouv.length();
                StringBuilder sb = new StringBuilder("1");
                for (int i = 0; i < n; i++) {
                    sb.append("0");
                }
                String s = sb.append(snouv).toString();
                vn = Integer.parseInt(s);
            } else {
                vn = vanc;
            }
        }
        diff = vn - vanc;
        double amount = (diff) * prix;
        // The priced difference is then multiplied by 1.19. With a difference of 270 and a price
        // of 4.0, 1080 becomes 1285.2, shown as "1285.20" in the default locale's format.
        amount *= 1.19;
        differenceView
                .setText(String.valueOf(diff));
        amountView
                .setText(String.format("%.2f", amount));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time if the host can't take title updates, and puts the host's string
        // form in the message.
        if (!(context instanceof ToolbarTitleListener)) {
            throw new RuntimeException(context.toString() + " "
                    + getString(R.string.msg2));
        }
        titleListener = (ToolbarTitleListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        oldReadingInput = rootView.findViewById(R.id.txt_anc);
        newReadingInput = rootView.findViewById(R.id.txt_nouv);
        amountView = rootView.findViewById(R.id.btn_mont);
        priceInput = rootView.findViewById(R.id.txt_prix);
        differenceView = rootView.findViewById(R.id.txtdif);
        // The fragment itself is the watcher for all three fields, so an edit in any one of them
        // recomputes from the current text of all three.
        priceInput.addTextChangedListener(this);
        oldReadingInput.addTextChangedListener(this);
        newReadingInput.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recomputes only once all three fields are non-empty and read as numbers. Until then the
        // previous result stays on screen.
        if ((!newReadingInput.getEditableText().toString().isEmpty()) &&
                (!priceInput.getEditableText().toString().isEmpty()) &&
                (!oldReadingInput.getEditableText().toString().isEmpty())
                ) {
            try {
                updateDifference(Integer.parseInt(oldReadingInput.getEditableText().toString()), Integer.parseInt(newReadingInput.getEditableText().toString()), Double.parseDouble(priceInput.getEditableText().toString()));
            } catch (NumberFormatException e) {
                // A lone "." or a reading too long for an int.
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onPause() {
        // Each ad call checks for null in case no ad view was set.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back whenever this fragment is shown again.
        titleListener.setTitle(getString(R.string.marqueur));
        analytics.setCurrentScreen(getActivity(), "CurrentScreen: " + this.getClass().getSimpleName(), null);
        if (adView != null) {
            adView.resume();
        }
    }

}
