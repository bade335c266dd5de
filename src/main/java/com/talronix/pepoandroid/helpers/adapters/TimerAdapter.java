/*
 * Offers a list of timer durations in seconds to a list view, each with a spoken label and a clock
 * label, and tracks which one is selected. The durations depend on the type string: "spotlight"
 * gets nine choices from 15 minutes to 1 day, any other type gets five up to 4 hours. populate
 * rebuilds the three collections from the type, and setType or the three-argument constructor must
 * run it before rows can show. Row taps report the duration to the TimerListener and then mark it
 * selected.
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

public class TimerAdapter extends BaseAdapter {
    /**
     * Row order of durations in seconds, e.g. 900 for 15 minutes.
     */
    private ArrayList<Integer> durations = new ArrayList<>();
    /**
     * Long labels such as "1 hour", keyed by seconds.
     */
    private HashMap<Integer, String> labels = new HashMap<>();
    /**
     * Clock texts as hours, minutes and seconds, e.g. 86400 maps to "24:00:00".
     */
    private HashMap<Integer, String> clockLabels = new HashMap<>();
    /**
     * A value not among the durations leaves no row checked.
     */
    private int selectedSeconds;
    private TimerListener listener = null;
    private String type = null;

    /**
     * type is set first because populate reads it to choose the durations.
     */
    public TimerAdapter(int selectedSeconds, String type, TimerListener listener) {
        this.type = type;
        populate();
        setSelected(selectedSeconds);
        this.listener = listener;
    }

    /**
     * Leaves all lists empty, so the count is 0 until setType fills them.
     */
    public TimerAdapter() {

    }

    private void populate() {
        // Clearing first keeps a second call from doubling the rows.
        durations.clear();
        labels.clear();
        clockLabels.clear();
        // The type match ignores case, so "Spotlight" also gets the long list.
        if (type.equalsIgnoreCase("spotlight")) {
            durations.add(15 * 60);
            labels.put(15 * 60, "15 minutes");
            clockLabels.put(15 * 60, "00:15:00");

            durations.add(30 * 60);
            labels.put(30 * 60, "30 minutes");
            clockLabels.put(30 * 60, "00:30:00");

            durations.add(60 * 60);
            labels.put(60 * 60, "1 hour");
            clockLabels.put(60 * 60, "01:00:00");

            durations.add(2 * 60 * 60);
            labels.put(2 * 60 * 60, "2 hours");
            clockLabels.put(2 * 60 * 60, "02:00:00");

            durations.add(4 * 60 * 60);
            labels.put(4 * 60 * 60, "4 hours");
            clockLabels.put(4 * 60 * 60, "04:00:00");

            durations.add(6 * 60 * 60);
            labels.put(6 * 60 * 60, "6 hours");
            clockLabels.put(6 * 60 * 60, "06:00:00");

            durations.add(8 * 60 * 60);
            labels.put(8 * 60 * 60, "8 hours");
            clockLabels.put(8 * 60 * 60, "08:00:00");

            durations.add(16 * 60 * 60);
            labels.put(16 * 60 * 60, "16 hours");
            clockLabels.put(16 * 60 * 60, "16:00:00");

            durations.add(24 * 60 * 60);
            labels.put(24 * 60 * 60, "1 day");
            clockLabels.put(24 * 60 * 60, "24:00:00");

        } else {

            // Any type other than "spotlight" gets only the first five durations.
            durations.add(15 * 60);
            labels.put(15 * 60, "15 minutes");
            clockLabels.put(15 * 60, "00:15:00");

            durations.add(30 * 60);
            labels.put(30 * 60, "30 minutes");
            clockLabels.put(30 * 60, "00:30:00");

            durations.add(60 * 60);
            labels.put(60 * 60, "1 hour");
            clockLabels.put(60 * 60, "01:00:00");

            durations.add(2 * 60 * 60);
            labels.put(2 * 60 * 60, "2 hours");
            clockLabels.put(2 * 60 * 60, "02:00:00");

            durations.add(4 * 60 * 60);
            labels.put(4 * 60 * 60, "4 hours");
            clockLabels.put(4 * 60 * 60, "04:00:00");

        }
    }

    @Override
    public int getCount() {
        return durations.size();
    }

    public String getKey(int position) {
        // Durations are handed out as strings, e.g. position 2 gives "3600".
        return String.valueOf(durations.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getKey(position);
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        // The string key is parsed back to seconds to look up the label and compare with the
        // selection.
        final int duration = Integer.parseInt(getKey(position));
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.spotlight_timer_list_item, parent, false);
        }

        TextView name = (TextView) rowView.findViewById(R.id.item_name);
        ImageView checkbox = (ImageView) rowView.findViewById(R.id.checkbox);

        name.setText(labels.get(duration));
        // Selection is matched by seconds, not by row index.
        if (duration == (selectedSeconds))
            checkbox.setVisibility(View.VISIBLE);
        else
            checkbox.setVisibility(View.GONE);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener, if set, is called before the selection changes.
                // setSelected then notifies to redraw the checkboxes.
                if (listener != null)
                    listener.onTimerSelected(duration, position);
                setSelected(duration);
            }
        });
        return rowView;
    }

    /**
     * Rebuilds the durations without notifying the adapter, so a shown list stays stale until a
     * redraw such as setSelected.
     */
    public void setType(String type) {
        this.type = type;
        populate();
    }

    /**
     * Notifies the adapter so every row redraws its check mark.
     */
    public void setSelected(int seconds) {
        this.selectedSeconds = seconds;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selectedSeconds;
    }

    /**
     * Returns null for seconds not in the current list, e.g. 24 hours when the type is not
     * "spotlight".
     */
    public String getClockText(int key) {
        return clockLabels.get(key);
    }

    public String getLabel(int key) {
        return labels.get(key);
    }

    public interface TimerListener {
        void onTimerSelected(int updatedSeconds, int position);
    }
}
