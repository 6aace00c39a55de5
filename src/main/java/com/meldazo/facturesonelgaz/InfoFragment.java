/*
 * Shows a menu of five cards, each of which asks the host activity to open a fixed web address
 * under a localized title. The host must implement InfoListener: onAttach stores it as listener
 * and fails otherwise, onClick forwards each card tap to openPage, and onResume sets the screen
 * title through the same listener.
 */
package com.meldazo.facturesonelgaz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment containing internet sites for bill information.
 */

public class InfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity set in onAttach; every click and onResume go through it, and it is non-null
     * once attached because onAttach throws otherwise.
     */
    private InfoListener listener;

    View rootView;

    public InfoFragment() {

    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to container, since the fragment manager adds the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        CardView epayCard = rootView.findViewById(R.id.epay_card);
        epayCard.setOnClickListener(this);

        CardView consCard = rootView.findViewById(R.id.cons_card);
        consCard.setOnClickListener(this);

        CardView googleCard = rootView.findViewById(R.id.google_card);
        googleCard.setOnClickListener(this);

        CardView faceCard = rootView.findViewById(R.id.face_card);
        faceCard.setOnClickListener(this);

        CardView smsCard = rootView.findViewById(R.id.sms_card);
        smsCard.setOnClickListener(this);

        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that does not implement InfoListener stops the fragment with a
        // RuntimeException whose message ends with the msg2 string.
        if (context instanceof InfoListener) {
            listener = (InfoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " " + getString(R.string.msg2));
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id of the tapped card; an id outside the five cases does nothing,
        // and each case passes a string resource as title together with its address.
        switch (v.getId()) {
            case R.id.epay_card:
                listener.openPage(
                        getString(R.string.epaiement),
                        "https://epayement.elit.dz/payementFacture.xhtml?sd=SDC");
                break;
            case R.id.cons_card:
                listener.openPage(
                        getString(R.string.consultation),
                        "https://consulter-factures.elit.dz");
                break;
            case R.id.google_card:
                listener.openPage(
                        getString(R.string.google),
                        "https://play.google.com/store/apps/developer?id=Example+Developer");
                break;
            case R.id.face_card:
                listener.openPage(
                        getString(R.string.facebook),
                        "https://www.facebook.com/example-app-page/");
                break;
            case R.id.sms_card:
                listener.openPage(
                        getString(R.string.sms),
                        "http://www.sdc.dz/spip.php?article483");
                break;
        }
    }


    public interface InfoListener {
        void setTitle(String s);

        void openPage(String title, String url);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again each time this fragment comes back into
        // view.
        listener.setTitle(getString(R.string.inform));
    }

}
