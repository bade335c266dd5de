/*
 * Shows a list of places in a list view, each row with a main name and an optional vicinity line.
 * The adapter works directly on the list handed to its constructor, so clear and addPlace change
 * the caller's list too.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talronix.pepoandroid.pojos.Place;
import com.talronix.production.R;

import java.util.ArrayList;

public class PlacesAdapter extends BaseAdapter {
    /**
     * The constructor stores the given list itself, and the count and rows read from it on each
     * call.
     */
    private ArrayList<Place> places = null;
    private PlacesListener listener = null;

    public PlacesAdapter(ArrayList<Place> places, PlacesListener listener) {
        this.places = places;
        this.listener = listener;
    }

    public void setListener(PlacesListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    public Place getPlace(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getPlace(position);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final Place place = getPlace(position);
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.places_list_item, parent, false);
        }

        TextView locationText = (TextView) rowView.findViewById(R.id.location_display_name);
        TextView vicinityText = (TextView) rowView.findViewById(R.id.location_vicinity);
        String displayText2 = place.getDisplayText2();
        // When the second display text is null or empty, the short address is shown instead.
        locationText.setText(TextUtils.isEmpty(displayText2) ? place.getShortAddress() : displayText2);
        // The vicinity line is hidden rather than left blank when there is no vicinity, so a
        // reused row never shows an older place's vicinity.
        if (!TextUtils.isEmpty(place.getVicinity())) {
            vicinityText.setText(place.getVicinity());
            vicinityText.setVisibility(View.VISIBLE);
        } else {
            vicinityText.setVisibility(View.GONE);
        }
        rowView.findViewById(R.id.white_overlay);
        return rowView;
    }

    public void clear() {
        places.clear();
        notifyDataSetChanged();
    }

    /**
     * No change is reported here, so the list only shows new places after the caller notifies the
     * adapter.
     */
    public void addPlace(Place place) {
        places.add(place);
    }



    public interface PlacesListener {

    }
}
