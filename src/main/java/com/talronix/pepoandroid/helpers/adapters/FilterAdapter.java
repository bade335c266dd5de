/*
 * Serves a fixed list of four notification filters to a list view, each row showing a display
 * label and a check mark on the selected filter. Option keys are kept apart from their labels so
 * "Ignored" is shown as "Declined" while callers still work with the key. Tapping a row passes the
 * option key and row index to the FilterListener, and the caller updates the check mark through
 * setSelected.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterAdapter extends BaseAdapter {
    private ArrayList<String> options = new ArrayList<>();
    /**
     * Maps each option key to its shown text; all keys map to themselves except "Ignored".
     */
    private HashMap<String, String> labels = new HashMap<>();
    private String selected = null;
    private FilterListener listener = null;

    public FilterAdapter(String selected, FilterListener listener) {
        options.add("All");
        labels.put("All", "All");
        options.add("Pending");
        labels.put("Pending", "Pending");
        options.add("Accepted");
        labels.put("Accepted", "Accepted");

        options.add("Ignored");
        labels.put("Ignored", "Declined");


        // A null starting selection falls back to the first option, "All".
        this.selected = selected == null ? options.get(0) : selected;
        this.listener = listener;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    public String getOption(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getOption(position);
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final String option = getOption(position);
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.notification_filters_item, parent, false);
        }

        TextView name = (TextView) rowView.findViewById(R.id.item_name);
        ImageView image = (ImageView) rowView.findViewById(R.id.item_image);
        ImageView checkbox = (ImageView) rowView.findViewById(R.id.checkbox);

        // The shared row layout has an image slot that filter rows never use.
        image.setVisibility(View.GONE);
        name.setText(labels.get(option));

        // Matching ignores case, so a selection of "pending" checks the "Pending" row.
        if (option.equalsIgnoreCase(selected))
            checkbox.setVisibility(View.VISIBLE);
        else
            checkbox.setVisibility(View.GONE);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the tap; the check mark moves only after setSelected and a redraw.
                listener.select(option, position);
            }
        });
        return rowView;
    }

    /**
     * Does not notify the adapter, so rows drawn earlier keep their old check mark until the list
     * is redrawn.
     */
    public void setSelected(String filter) {
        selected = filter;
    }

    /**
     * Returns null for any key outside the four options.
     */
    public String getLabel(String option) {
        return labels.get(option);
    }



    public interface FilterListener {
        void select(String option, int position);
    }
}
