/*
 * Shows the internet status layout inside a LinearLayout built for a given parent, and takes taps
 * so they do not reach views below.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;

public class NoInternetView extends LinearLayout {

    private ViewGroup parent;

    public NoInternetView(Context context, ViewGroup parent) {
        super(context);
        this.parent = parent;
        addInternetLayout();

        // setOnClickListener marks the view clickable even with a null listener, so taps on it are
        // consumed.
        this.setOnClickListener(null);
        this.setOnTouchListener(null);
    }

    /**
     * Inflate the internet status layout and add it to this view
     */
    private void addInternetLayout() {
        LayoutInflater inflater = (LayoutInflater) AppGlobals.application.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // parent supplies the layout params for the inflated root, and attachToRoot false keeps it
        // out of parent so it can be added here.
        View internetView = inflater.inflate(R.layout.internet_connected_layout, parent, false);
        this.addView(internetView);
    }


}
