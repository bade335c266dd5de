package com.talronix.pepoandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A dimmed full-screen layer over the home content. It takes every touch, so nothing beneath
 * reacts until it is popped off the back stack.
 */
public class OverlayFragment extends Fragment {

    public static OverlayFragment newInstance() {
        return new OverlayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0x99000000);
        view.setClickable(true);
        return view;
    }
}
