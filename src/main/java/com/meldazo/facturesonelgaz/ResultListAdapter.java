/*
 * Adapts a list of four-column header arrays, and a map from each header to its four-column rows,
 * for an ExpandableListView. Group and child positions index straight into these structures and
 * also serve as ids. Header views reuse a ViewHolder. When a header's second column holds a dash,
 * a java.util.Timer flips that cell between the two parts every four seconds, posting through the
 * main looper. All running timers are tracked so that cancelTimers can stop them when the owning
 * view is destroyed.
 */
package com.meldazo.facturesonelgaz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Defines list item layout and data.
 */

class ResultListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String[]> groups;
    /**
     * Looked up with each group's own array object, since String[] keys compare by identity.
     */
    private HashMap<String[], List<String[]>> children;
    /**
     * The running timers of all header views, which cancelTimers stops when the list goes away.
     */
    private final List<java.util.Timer> timers = new ArrayList<>();

    ResultListAdapter(Context context, List<String[]> headers, HashMap<String[], List<String[]>> rows) {
        this.context = context;
        this.groups = headers;
        this.children = rows;

    }

    /**
     * Resolves the group's header array, then indexes the row list mapped to it.
     */
    public Object getChild(int groupPosition, int childPosititon) {
        //noinspection ConstantConditions
        return this.children.get(this.groups.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each row needs at least four strings, one per column label.
        final String[] rowValues = (String[]) getChild(groupPosition, childPosition);
        ViewHolder childHolder;
        View view = convertView;

        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a fresh view is inflated and its labels looked up; a recycled view brings its
        // holder back through the tag, which avoids findViewById on every scroll.
        if (convertView == null) {
            assert infalInflater != null;
            view = infalInflater.inflate(R.layout.list_item, null);
            childHolder = new ViewHolder();
            childHolder.firstLabel = view.findViewById(R.id.lblListItem);
            childHolder.secondLabel = view.findViewById(R.id.lblListItem2);
            childHolder.thirdLabel = view.findViewById(R.id.lblListItem3);
            childHolder.fourthLabel = view.findViewById(R.id.lblListItem4);
            view.setTag(childHolder);
        } else {
            childHolder = (ViewHolder) convertView.getTag();
        }

        childHolder.firstLabel.setText(rowValues[0]);
        childHolder.secondLabel.setText(rowValues[1]);
        childHolder.thirdLabel.setText(rowValues[2]);
        childHolder.fourthLabel.setText(rowValues[3]);

        return view;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        //noinspection ConstantConditions
        return this.children.get(this.groups.get(groupPosition)).size();
    }


    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String[] headerValues = (String[]) getGroup(groupPosition);
        ViewHolder holder;

        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {

            if (infalInflater != null) {
                convertView = infalInflater.inflate(R.layout.list_group, null);
            }

            holder = new ViewHolder();

            assert convertView != null;
            holder.firstLabel = convertView.findViewById(R.id.lblListHeader);
            holder.secondLabel = convertView.findViewById(R.id.lblListHeader2);
            holder.thirdLabel = convertView.findViewById(R.id.lblListHeader3);
            holder.fourthLabel = convertView.findViewById(R.id.lblListHeader4);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A reused header view must not keep the timer of its previous group
        if (holder.timer != null) {
            holder.timer.cancel();
            timers.remove(holder.timer);
            holder.timer = null;
        }

        int direction;
        // An Arabic locale aligns the first two header cells to END, and every other language
        // aligns them to START.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            direction = Gravity.END;
        } else {
            direction = Gravity.START;
        }
        holder.firstLabel.setGravity(direction);
        holder.secondLabel.setGravity(direction);

        holder.firstLabel.setText(headerValues[0]);
        holder.secondLabel.setText(headerValues[1]);
        holder.thirdLabel.setText(headerValues[2]);
        holder.fourthLabel.setText(headerValues[3]);

        // A "first-second" label alternates between its two parts every four seconds
        final String textToAnimate = holder.secondLabel.getText().toString();
        // For a second cell "A-B", split gives [A, B] and any third part is ignored. The cell
        // first shows A, but the task's first run at delay zero switches it to B at once; after
        // that it alternates every 4000 ms.
        if (textToAnimate.contains("-")) {
            final String[] parts = textToAnimate.split("-");
            holder.secondLabel.setText(parts[0]);
            final ViewHolder finalHolder = holder;
            // Each Timer runs its own background thread. It is stored on the holder so reuse can
            // cancel it, and in timers so cancelTimers can.
            java.util.Timer timer = new java.util.Timer();
            holder.timer = timer;
            timers.add(timer);

            timer.scheduleAtFixedRate(new java.util.TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs off the UI thread, so the text change is posted to the main
                    // looper, where views may be touched.
                    android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // Compares the shown text with the first part to pick the next one, so
                            // the toggle needs no extra state.
                            if (finalHolder.secondLabel.getText().toString().equals(parts[0])) {
                                finalHolder.secondLabel.setText(parts[1]);
                            } else {
                                finalHolder.secondLabel.setText(parts[0]);
                            }
                        }
                    });

                }
            }, 0, 4000);
        }

        return convertView;
    }

    /**
     * Called from the fragment's onDestroyView. Clearing the list leaves holders pointing at
     * cancelled timers, and getGroupView cancels them again without effect on reuse.
     */
    void cancelTimers() {
        for (java.util.Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift if the data changes, so they are not reported as
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row reports itself as selectable.
        return true;
    }

    /**
     * Caches the four labels of a header or row view, plus the header's running timer; child views
     * leave timer null.
     */
    private class ViewHolder{
        TextView firstLabel;
        TextView secondLabel;
        TextView thirdLabel;
        TextView fourthLabel;
        java.util.Timer timer;
    }
}
