/*
 * Shows a fixed list of notification filter rows; each row has an icon, a label and a check mark
 * on the selected filter. The main constructor fills the filter keys in display order together
 * with their labels. getView chooses each icon by position, so the icon order is tied to that key
 * order. A row click reports the key and position to the FilterSelectionListener. The caller makes
 * the new choice visible by calling setSelectedFilter, which redraws the list.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationFiltersAdapter extends BaseAdapter {

    /**
     * Display order of the rows; it also decides which icon each key gets in getView.
     */
    private ArrayList<String> filterKeys = new ArrayList<>();
    /**
     * Compared case-insensitively with each key to decide which row shows the check mark.
     */
    private String selectedFilter;
    private FilterSelectionListener listener;
    /**
     * Read when the adapter is created, so the application object must already be set by then.
     */
    private Resources resources = AppGlobals.application.getResources();
    /**
     * Maps each key to the text shown in its row.
     */
    private HashMap<String, String> filterLabels = new HashMap<>();

    public NotificationFiltersAdapter(String filter, FilterSelectionListener listener) {
        filterKeys.add("all");
        filterLabels.put("all", "All Notifications");

        filterKeys.add("at_mention");
        filterLabels.put("at_mention", "@Mentions");

        filterKeys.add("spotlight");
        filterLabels.put("spotlight", "Spotlights");

        filterKeys.add("reactions");
        filterLabels.put("reactions", "Reactions");

        filterKeys.add("replies");
        filterLabels.put("replies", "Replies");

        filterKeys.add("invites");
        filterLabels.put("invites", "Invites");

        filterKeys.add("action_items");
        filterLabels.put("action_items", "Action Items");

        // A null filter selects the first key, "all".
        this.selectedFilter = (null == filter) ? filterKeys.get(0) : filter;
        this.listener = listener;
    }

    /**
     * Leaves the key list empty, so the list shows no rows; selectedFilter and listener stay null.
     */
    public NotificationFiltersAdapter() {}

    public String getSelectedFilter() {
        return selectedFilter;
    }

    public void setListener(FilterSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return filterKeys.size();
    }

    public String getFilterKeyAt(int position) {
        return filterKeys.get(position);
    }

    @Override
    public Object getItem(int i) {
        return getFilterKeyAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final String filterKey = getFilterKeyAt(position);

        // Reuse the recycled row view if there is one.
        View rowView = convertView;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.notification_filters_item, viewGroup, false);
        }
        TextView itemName = rowView.findViewById(R.id.item_name);
        ImageView itemImage = rowView.findViewById(R.id.item_image);
        ImageView checkboxView = rowView.findViewById(R.id.checkbox);

        // Positions 0 to 6 match the seven keys added by the main constructor. Any other position
        // keeps whatever icon the recycled row had.
        switch(position) {
            case 0:
                itemImage.setImageDrawable(resources.getDrawable(R.drawable.all_notific_filter_icon));
                break;
            case 1:
                itemImage.setImageDrawable(resources.getDrawable(R.drawable.icon));
                break;
            case 2:
                itemImage.setImageDrawable(resources.getDrawable(R.drawable.spotlight_icon_filter));
                break;
            case 3:
                itemImage.setImageDrawable(resources.getDrawable(R.drawable.smiley_icon_nc_filter));
                break;
            case 4:
                itemImage.setImageDrawable(resources.getDrawable(R.drawable.reply_icon));
                break;
            case 5:
                itemImage.setImageDrawable(resources.getDrawable(R.drawable.invite_people_icon));
                break;
            case 6:
                itemImage.setImageDrawable(resources.getDrawable(R.drawable.invites_icon_copy));
                break;
        }
        // The label comes from the key, not from the position, so it stays right if keys are
        // reordered; the icons would then no longer match.
        itemName.setText(filterLabels.get(filterKey));

        // Only one row shows the check mark. The else branch clears it on recycled rows that were
        // checked before.
        if(filterKey.equalsIgnoreCase(selectedFilter)) {
            checkboxView.setVisibility(View.VISIBLE);
        } else {
            checkboxView.setVisibility(View.GONE);
        }

        // A new handler on each bind captures this row's key and position. The listener must be
        // non-null by the time a row is clicked.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFilterSelected(filterKey, position);
            }
        });
        return rowView;
    }

    /**
     * Redraws all rows so the check mark moves to the newly selected key.
     */
    public void setSelectedFilter(String selectedFilter) {
        this.selectedFilter = selectedFilter;
        notifyDataSetChanged();
    }

    public interface FilterSelectionListener {
        void onFilterSelected(String filterKey, int position);
    }
}
