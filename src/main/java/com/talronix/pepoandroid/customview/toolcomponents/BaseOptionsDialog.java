/*
 * Builds the sheet's content in code: onCreateView makes a full-width vertical LinearLayout with a
 * white background and hands it to addOptionViews before returning it, so subclasses only fill the
 * list.
 */
package com.talronix.pepoandroid.customview.toolcomponents;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A bottom sheet listing options one under another. Subclasses add their option views to the
 * vertical list and handle their clicks.
 */
public abstract class BaseOptionsDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Called on each onCreateView with the empty list; subclasses inflate or add their rows into
     * it and register click listeners there.
     */
    abstract void addOptionViews(LinearLayout linearLayout);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setBackgroundColor(0xFFFFFFFF);
        addOptionViews(layout);
        return layout;
    }
}
