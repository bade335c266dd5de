package com.talronix.pepoandroid.customview.toolcomponents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talronix.production.R;

import java.lang.ref.WeakReference;

/**
 * Location picker of the composer: change or remove the post's location. The hosting context must
 * implement LocationBottomSheetListener.
 */
public class LocationBottomSheet extends BaseOptionsDialog {

    /**
     * Starts as a reference to null so that get() is safe before onAttach runs.
     */
    WeakReference<LocationBottomSheetListener> listenerRef = new WeakReference<LocationBottomSheetListener>(null);

    @Override
    void addOptionViews(LinearLayout linearLayout) {
        LayoutInflater.from(getContext()).inflate(R.layout.location_bottom_sheet, linearLayout, true);
        linearLayout.findViewById(R.id.change_location).setOnClickListener(this);
        linearLayout.findViewById(R.id.remove_location).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The sheet is dismissed before the listener runs. Clicks are ignored if the listener has
        // been collected.
        LocationBottomSheetListener listener = listenerRef.get();
        if (null != listener) {
            switch (v.getId()) {
                case R.id.change_location:
                    dismissAllowingStateLoss();
                    listener.onChangeLocation();
                    break;
                case R.id.remove_location:
                    dismissAllowingStateLoss();
                    listener.onRemoveLocation();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host context implements it. Otherwise it stays empty
        // and clicks are ignored.
        if (context instanceof LocationBottomSheetListener) {
            listenerRef = new WeakReference<>((LocationBottomSheetListener) context);
        }
    }

    public interface LocationBottomSheetListener {
        void onChangeLocation();

        void onRemoveLocation();
    }
}
