/*
 * Collects the content and behaviour of a small confirmation dialog and builds it on demand. The
 * constructor fills heading, body text and default OK and Cancel labels from string resources, and
 * chained setters override them. show() inflates install_app_dialog into an AppCompatDialog and
 * copies the stored values into its views. Each of the three buttons dismisses the dialog first
 * and then, if a listener is set, passes the stored payload to the matching InstallDialogListener
 * callback. Values are read only when show() runs, so settings must be made before calling it.
 */
package com.talronix.pepoandroid.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.production.R;

public class InstallDialogBuilder {

    String heading;
    /**
     * The body view shows only this spannable form; setText rebuilds it from plain text, while
     * setSpannableText replaces it without touching text.
     */
    SpannableString spannableText;
    String text;
    Context context;
    String okLabel;
    String cancelLabel;
    InstallDialogListener listener;
    /**
     * The bottom row is filled, made visible and given its click handler only when this is true.
     */
    boolean showBottom = false;
    boolean showCancel = true;
    /**
     * Handed unchanged to every listener callback; empty by default.
     */
    String payload = "";
    SpannableString bottomMessage;

    /**
     * Returns void, so unlike most setters it cannot be chained.
     */
    public void setBottomMessage(SpannableString bottomMessage) {
        this.bottomMessage = bottomMessage;
    }

    public InstallDialogBuilder setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
        return this;
    }

    public InstallDialogBuilder(String heading, String text, Context context) {
        this.heading = heading;
        this.text = text;
        spannableText = new SpannableString(text);
        this.context = context;
        okLabel = context.getResources().getString(R.string.ok);
        cancelLabel = context.getResources().getString(R.string.cancel);

    }

    public InstallDialogBuilder setOkLabel(String okLabel) {
        this.okLabel = okLabel;
        return this;
    }

    public InstallDialogBuilder setCancelLabel(String cancelLabel) {
        this.cancelLabel = cancelLabel;
        return this;
    }

    public InstallDialogBuilder setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        return this;
    }

    public InstallDialogBuilder setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public void setListener(InstallDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Chainable variant of setListener.
     */
    public InstallDialogBuilder setListener2(InstallDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public InstallDialogBuilder setHeading(String heading) {
        this.heading = heading;
        return this;
    }

    public String getHeading() {
        return heading;
    }

    public InstallDialogBuilder setSpannableText(SpannableString spannableText) {
        this.spannableText = spannableText;
        return this;
    }

    public InstallDialogBuilder setText(String text) {
        this.text = text;
        this.spannableText = new SpannableString(text);
        return this;
    }

    public void show(){
        // Without a context nothing is built or shown.
        if (context != null) {
            final Dialog dialog = new android.support.v7.app.AppCompatDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.install_app_dialog);
            // Swaps the window's default background for a transparent one, so only the inflated
            // layout draws.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView headingTv = dialog.findViewById(R.id.heading_tv);
            TextView textTv = dialog.findViewById(R.id.text_tv);
            View separator = dialog.findViewById(R.id.separator);
            LinearLayout bottomView = dialog.findViewById(R.id.bottom_view);
            // The message view is looked up inside the bottom container, not across the whole
            // dialog.
            TextView bottomMessageTv = bottomView.findViewById(R.id.message);
            // When false, the separator and bottom view keep whatever visibility the layout gives
            // them.
            if (showBottom) {
                separator.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                bottomMessageTv.setText(bottomMessage);
                bottomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissal comes before the callback, so the dialog closes whether or not
                        // a listener is set.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onBottomClick(payload);
                        }
                    }
                });
            }
            // A null or empty heading hides the heading view instead of leaving blank space.
            if (TextUtils.isEmpty(heading)) {
                headingTv.setVisibility(View.GONE);
            } else {
                headingTv.setText(heading);
                headingTv.setVisibility(View.VISIBLE);
            }
            textTv.setText(spannableText);
            //this is to make links clickable!
            textTv.setMovementMethod(LinkMovementMethod.getInstance());
            TextView cancelAction = dialog.findViewById(R.id.cancel_action);
            TextView installAction = dialog.findViewById(R.id.install_action);
            installAction.setText(okLabel);
            cancelAction.setText(cancelLabel);

            // Hiding cancel changes only visibility; its click handler is still attached below.
            if (showCancel) {
                cancelAction.setVisibility(View.VISIBLE);
            } else {
                cancelAction.setVisibility(View.GONE);
            }
            cancelAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancel(payload);
                    }
                }
            });
            installAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onInstall(payload);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Receives the builder's payload from whichever of the three actions closed the dialog.
     */
    public interface InstallDialogListener {
        void onCancel(String payload);

        void onInstall(String payload);

        void onBottomClick(String payload);
    }
}
