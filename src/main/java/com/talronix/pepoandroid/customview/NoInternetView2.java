/*
 * Linear layout that wraps the no-internet layout and shows an error message, "No Internet
 * Connection" by default, which setErrorText can replace.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;

public class NoInternetView2 extends LinearLayout {

    private TextView errorTextView;
    private String errorText = "No Internet Connection";
    private ViewGroup parent;

    public NoInternetView2(Context context, ViewGroup parent) {
        super(context);
        this.parent = parent;
        inflateView();
    }

    private void inflateView() {
        LayoutInflater inflater = (LayoutInflater) AppGlobals.application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent only supplies layout params; the inflated view is added to this layout
        // instead.
        View noInternetView = inflater.inflate(R.layout.no_internet_layout, parent, false);
        errorTextView = (TextView) noInternetView.findViewById(R.id.errorText);
        errorTextView.setText(errorText);
        // Takes the main_layout id, so the parent can find it by that id.
        setId(R.id.main_layout);
        addView(noInternetView);
    }

    public void setErrorText(String errorText) {
        // The field is kept in step with the shown text.
        this.errorText = errorText;
        errorTextView.setText(errorText);
    }
}
