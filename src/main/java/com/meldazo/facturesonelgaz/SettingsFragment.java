/*
 * Shows a bottom sheet with a banner ad and a close button that dismisses it. onCreateView loads
 * the ad and opens the PREFS shared preferences in private mode, storing them in prefs. The ad is
 * paused, resumed and destroyed with the fragment's lifecycle.
 */
package com.meldazo.facturesonelgaz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Objects;

/**
 * A bottom sheet fragment with settings.
 */

public class SettingsFragment extends BottomSheetDialogFragment {

    /**
     * Opened in onCreateView; requireNonNull throws if the fragment has no context at that point.
     */
    SharedPreferences prefs;

    AdView adView;

    View rootView;

    public SettingsFragment() {

    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_param, container, false);

        // The ads SDK is initialized before the banner below requests its first ad.
        MobileAds.initialize(getActivity(),
                "ca-app-pub-0000000000000000~0000000000");

        adView = rootView.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        prefs = Objects.requireNonNull(getContext()).getSharedPreferences(
                "PREFS", Context.MODE_PRIVATE);

        MaterialButton closeButton = rootView.findViewById(R.id.btn_ok);
        // The button only closes the sheet; dismiss removes this dialog fragment.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // adView stays null if the view was never created, which is why each lifecycle callback
        // checks it.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }
}
