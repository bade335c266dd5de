/*
 * Shows a no-results message by inflating no_results_view and adding it as this RelativeLayout's
 * child, with a setter for its error text. The constructor stores the parent only so inflation can
 * build layout params suited to it.
 */
package com.talronix.pepoandroid.customview.emptystate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;

public class NoResultsView extends RelativeLayout {

    private ViewGroup parent;

    private TextView errorTextView;

    public String errorText = "";

    /**
     * Keeps the public field and the shown text in step; errorTextView is bound during
     * construction, so this works right after the constructor returns.
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText;
        this.errorTextView.setText(errorText);
    }

    public NoResultsView(Context context, ViewGroup parent){
        super(context);
        this.parent = parent;
        inflateView();
    }

    private void inflateView() {
        LayoutInflater linflater = (LayoutInflater) AppGlobals.application.getSystemService(AppGlobals.application.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so parent only supplies layout params and gains no child; addView
        // below attaches the result to this view instead.
        View view = linflater.inflate(R.layout.no_results_view,parent,false);
        errorTextView = (TextView) view.findViewById(R.id.error_text);
        addView(view);
    }
}
