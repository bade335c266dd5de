/*
 * A small share popup: show() builds a fresh title-less dialog from a layout, fills in the title
 * and info text, and routes taps on its four share icons back to this object. The first tap
 * dismisses the dialog and forwards the tapped view to the registered ShareClickListener. The
 * context and the listener are both held weakly.
 */
package com.talronix.pepoandroid.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class SharePopupDialog implements View.OnClickListener {

    /**
     * Weak references let the context and listener be garbage collected even while this object
     * lives; the getters then return null.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ShareClickListener> listenerRef;

    /**
     * Only a weak reference is kept, so the caller must keep its own strong reference to the
     * listener. If the listener is collected, taps just close the dialog.
     */
    public void setListener(ShareClickListener listener) {
        this.listenerRef = new WeakReference<ShareClickListener>(listener);
    }

    public interface ShareClickListener {
        void onShareClick(View view);
    }

    private Dialog shareDialog;

    String title;
    String infoText;

    public SharePopupDialog(String title, String infoText, Context context) {
        this.title = title;
        this.infoText = infoText;
        this.contextRef = new WeakReference<>(context);
    }

    public Context getContext() {
        return (contextRef != null) ? contextRef.get() : null;
    }

    public ShareClickListener getListener() {
        return (listenerRef != null) ? listenerRef.get() : null;
    }

    /**
     * Does nothing once the context has been collected. Any earlier dialog is dismissed before a
     * new one is built, so repeated calls leave only one popup on screen.
     */
    public void show() {
        Context context = getContext();
        if (context != null) {
            if (shareDialog != null) {
                shareDialog.dismiss();
            }
            shareDialog = new Dialog(context);
            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            shareDialog.setContentView(R.layout.ama_live_share_popup);
            shareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView titleTv = (TextView) shareDialog.findViewById(R.id.qa_title);
            TextView infoTv = (TextView) shareDialog.findViewById(R.id.qa_info_text);
            // A null or empty title hides the title view entirely instead of showing a blank line.
            if (TextUtils.isEmpty(title)) {
                titleTv.setVisibility(View.GONE);
            } else {
                titleTv.setText(title);
                titleTv.setVisibility(View.VISIBLE);
            }
            infoTv.setText(infoText);
            ((ImageView) shareDialog.findViewById(R.id.whatsapp_iv)).setOnClickListener(this);
            ((ImageView) shareDialog.findViewById(R.id.facebook_iv)).setOnClickListener(this);
            ((ImageView) shareDialog.findViewById(R.id.twitter_icon)).setOnClickListener(this);
            ((ImageView) shareDialog.findViewById(R.id.share_icon)).setOnClickListener(this);

            shareDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // This runs only for icons wired in show(), so shareDialog is always set here. The dialog
        // closes first, then the tapped view is passed on, and the receiver tells the four
        // platforms apart by the view's id.
        shareDialog.dismiss();
        ShareClickListener listener = getListener();
        if (listener != null) {
            listener.onShareClick(v);
        }
    }


}
