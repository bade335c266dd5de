package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.production.R;

import java.lang.ref.WeakReference;

/**
 * <p>popup for ama view</p>
 */
public class AmaPopupView extends RelativeLayout implements View.OnTouchListener {

    // layout view
    private RelativeLayout rootView;
    // views
    private TextView titleView, infoTextView, goLiveButton;
    private ImageView closeButton;

    // interface callback
    public interface AmaPopupListener {

        void onGoLiveClicked();

        void onCloseClicked();
    }

    // listener
    private WeakReference<AmaPopupListener> listenerRef;

    // whether the go live texts and button are shown
    private boolean canGoLiveFromHere = false;

    /**
     * parameterized constructor
     *
     * @param context context used to inflate the popup layout
     */
    public AmaPopupView(Context context) {
        super(context);
        // Inflated with attachToRoot false, so the layout is not added to this view. Callers take
        // root_view from getView() and place it themselves, and every child is looked up from
        // rootView.
        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.ama_information_popup, this, false)
                .findViewById(R.id.root_view);
        titleView = rootView.findViewById(R.id.qa_title);
        infoTextView = rootView.findViewById(R.id.qa_info_text);
        goLiveButton = rootView.findViewById(R.id.qa_go_live_button);
        // onTouch always returns true, so touches on the popup body are consumed and do not reach
        // views underneath.
        rootView.setOnTouchListener(this);
        goLiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is held weakly and may already be gone, so each click checks it for
                // null.
                AmaPopupListener listener = getmListener();
                if (null != listener) {
                    listener.onGoLiveClicked();
                }
            }
        });
        closeButton = rootView.findViewById(R.id.close_iv);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AmaPopupListener listener = getmListener();
                if (null != listener) {
                    listener.onCloseClicked();
                }
            }
        });
    }

    /**
     * set the go live texts and button if enabled and return view.
     *
     * @return the popup's root view
     */
    public RelativeLayout getView() {

        // set text or go live button should display
        if (canGoLiveFromHere) {
            // Only the true case changes anything. Otherwise the texts and button visibility stay
            // as inflated, so setCanGoLiveFromHere must be called before getView().
            titleView.setText(getContext().getResources().getText(R.string.ama_title_text_with_live));
            infoTextView.setText(getContext().getResources().getText(R.string.ama_info_text_with_live));
            goLiveButton.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * sets whether the popup shows the go live texts and button.
     *
     * @param canGoLiveFromHere true to show the go live texts and button
     */
    public void setCanGoLiveFromHere(boolean canGoLiveFromHere) {
        this.canGoLiveFromHere = canGoLiveFromHere;
    }

    public AmaPopupListener getmListener() {
        // Null when no listener was ever set or when its referent has been collected.
        return null != listenerRef ? listenerRef.get() : null;
    }

    public void setmListener(AmaPopupListener mListener) {
        // Only a weak reference is kept, so the caller must hold the listener strongly elsewhere
        // or clicks silently stop reaching it.
        this.listenerRef = new WeakReference<>(mListener);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // don't do anything. just consume event
        return true;
    }
}
