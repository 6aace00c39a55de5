/*
 * Displays a calculated bill: an expandable table of groups and their rows, summary labels for the
 * amounts, and a banner ad. The caller passes all data through setResultData before the view
 * exists. onViewCreated then runs bindResults, which splits the flat row list into per-group
 * children and appends the amounts to the labels. It hands groups and children to a
 * ResultListAdapter with every group expanded. The adapter's header timers are cancelled in
 * onDestroyView, and the ad is paused, resumed and destroyed along with the fragment.
 */
package com.meldazo.facturesonelgaz;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment containing results from calculations.
 */


public class ResultFragment extends Fragment {

    private ResultListener listener;

    /**
     * Flags from setResultData that decide whether the discount and fc labels are shown or
     * removed.
     */
    boolean hasDiscount;
    boolean hasFc;

    ExpandableListView resultList;
    ExpandableListAdapter adapter;
    List<String[]> groups;
    /**
     * Keyed by the very String[] instances held in groups; arrays hash by identity, so lookups
     * work only with those same objects.
     */
    HashMap<String[], List<String[]>> children;
    TextView totalLabel;
    TextView globalLabel;
    TextView thLabel;
    TextView sLabel;
    TextView fcLabel;
    TextView timbreLabel;
    TextView dfLabel;
    List<String[]> rows = new ArrayList<>();

    /**
     * Amount strings from setResultData, appended as given to the label texts in bindResults.
     */
    private String totalAmount;
    private String thAmount;
    private String discountAmount;
    private String timbreAmount;
    private String dfAmount;
    private String fcAmount;

    AdView adView;

    private View rootView;

    private String grandTotal;
    /**
     * Copies made in setResultData and read by bindResults, so setResultData must run before
     * onViewCreated.
     */
    private List<String[]> groupsSource;
    private List<String[]> rowsSource;

    public ResultFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_result, container, false);

        MobileAds.initialize(getActivity(),
                "ca-app-pub-0000000000000000~0000000000");

        adView = rootView.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The header timers post to this view's labels, so they stop with it.
        ((ResultListAdapter) adapter).cancelTimers();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ResultListener) {
            listener = (ResultListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " " + getString(R.string.msg2));
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resultList = rootView.findViewById(R.id.lv_result);
        dfLabel = rootView.findViewById(R.id.txtDF);
        globalLabel = rootView.findViewById(R.id.txtGlobal);
        thLabel = rootView.findViewById(R.id.txtTH);
        timbreLabel = rootView.findViewById(R.id.txtTimb);
        totalLabel = rootView.findViewById(R.id.txtTotal);
        fcLabel = rootView.findViewById(R.id.txtFc);
        sLabel = rootView.findViewById(R.id.txtS);
        // The labels must be found before bindResults writes into them, and the groups and
        // children it builds are what the adapter receives next.
        bindResults();
        adapter = new ResultListAdapter(getContext(), groups, children);
        resultList.setAdapter(adapter);
        // Expands every group so all rows are visible without tapping the headers.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            resultList.expandGroup(i);

    }

    public void setResultData(
            List<String[]> listDataHeader,
            List<String[]> rowsData,
            String grandTotalStr,
            String totalAmountStr,
            String DFAmountStr,
            String THAmountStr,
            String timbreStr,
            boolean hasDiscount,
            boolean hasFc,
            String discountAmountStr,
            String fcAmountStr

    ) {
        // Copying into new lists keeps later adds or removes on the caller's lists out of this
        // fragment; the String[] elements themselves are shared.
        groupsSource = new ArrayList<>();
        groupsSource.addAll(listDataHeader);

        rowsSource = new ArrayList<>();
        rowsSource.addAll(rowsData);

        dfAmount = DFAmountStr;
        thAmount = THAmountStr;
        timbreAmount = timbreStr;
        grandTotal = grandTotalStr;
        totalAmount = totalAmountStr;
        this.hasDiscount = hasDiscount;
        this.hasFc = hasFc;
        fcAmount = fcAmountStr;
        discountAmount = discountAmountStr;
    }

    // An empty row closes the rows of the current group
    private void bindResults() {
        groups = new ArrayList<>();
        children = new HashMap<>();
        rows = new ArrayList<>();

        // Column-title row put first in every group's child list; the same array instance is
        // shared by all groups.
        String[] rowHeaderData = {
                getString(R.string.tr),
                getString(R.string.prix),
                getString(R.string.tva),
                getString(R.string.mo)
        };
        groups.addAll(groupsSource);

        rows.add(rowHeaderData);
        int groupId = 0;
        // Example: rows [a, b, {}, c, {}] with groups [G0, G1] give G0 → [titles, a, b] and G1 →
        // [titles, c]; rows after the last empty row are never stored.
        for (String[] row : rowsSource) {
            if (row.length != 0) {
                rows.add(row);
            } else {
                // With more empty rows than groups, groups.get throws; the message is shown as a
                // toast, and because rows is not reset, later rows keep adding to the same list.
                try {
                    children.put(groups.get(groupId), rows);
                    rows = new ArrayList<>();
                    rows.add(rowHeaderData);
                    groupId++;
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }


        // Each label keeps its layout text as a prefix; a timbre label reading L with amount 50
        // becomes "L 50.00", as the timbre, th and df labels get a fixed .00 suffix.
        totalLabel.setText(String.format("%s %s", totalLabel.getText(), totalAmount));
        globalLabel.setText(String.format("%s %s %s", globalLabel.getText(), grandTotal, getString(R.string.dz)));
        timbreLabel.setText(String.format("%s %s%s", timbreLabel.getText(), timbreAmount, ".00"));
        thLabel.setText(String.format("%s %s%s", thLabel.getText(), thAmount, ".00"));
        dfLabel.setText(String.format("%s %s%s", dfLabel.getText(), dfAmount, ".00"));
        // The discount is shown with a leading minus; when a flag is false its label is set to
        // GONE, so it takes no space in the layout.
        if (hasDiscount) {
            sLabel.setText(String.format("%s %s%s", sLabel.getText(), "- ", discountAmount));
            sLabel.setVisibility(View.VISIBLE);
        } else {
            sLabel.setVisibility(View.GONE);
        }
        if (hasFc) {
            fcLabel.setText(String.format("%s %s", fcLabel.getText(), fcAmount));
            fcLabel.setVisibility(View.VISIBLE);
        } else {
            fcLabel.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the title on each resume and keeps the banner in step with the fragment's
        // lifecycle.
        listener.setTitle(getString(R.string.simulation));
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    public interface ResultListener {

        void setTitle(String s);
    }
}
