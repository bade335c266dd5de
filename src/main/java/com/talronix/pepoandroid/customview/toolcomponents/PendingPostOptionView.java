/*
 * A dialog that lists three actions for a pending post (resend it, resend all, delete it) and
 * reports the choice to its host. onAttach requires the host context to implement
 * PendingPostListener and keeps it weakly. Each click dismisses the dialog before calling the
 * listener. The single-post callbacks receive pendingPostId, which the caller sets through
 * setPendingPostId beforehand and which is 0 if never set.
 */
package com.talronix.pepoandroid.customview.toolcomponents;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class PendingPostOptionView extends BaseOptionsDialog {
    /**
     * Starts as an empty reference, so get() returns null before onAttach and onClick does
     * nothing.
     */
    WeakReference<PendingPostListener> listenerRef = new WeakReference<PendingPostListener>(null);

    @Override
    void addOptionViews(LinearLayout linearLayout) {
        // resend view
        TextView resendView = new PepoTextView(getContext());
        resendView.setId(R.id.resend);
        resendView.setText(R.string.resend);
        resendView.setTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
        resendView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_50));
        resendView.setLayoutParams(lp);
        resendView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        resendView.setPadding(ResourceHelper.getDimensionValue(R.dimen.dp_10), 0, 0, 0);
        resendView.setOnClickListener(this);
        linearLayout.addView(resendView);

        // resend all view
        TextView resendAllView = new PepoTextView(getContext());
        resendAllView.setId(R.id.resend_all);
        resendAllView.setText(R.string.resend_all);
        resendAllView.setTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
        resendAllView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lp = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_50));
        resendAllView.setLayoutParams(lp);
        resendAllView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        resendAllView.setPadding(ResourceHelper.getDimensionValue(R.dimen.dp_10), 0, 0, 0);
        resendAllView.setOnClickListener(this);
        linearLayout.addView(resendAllView);

        // delete view
        TextView deleteView = new PepoTextView(getContext());
        deleteView.setId(R.id.delete);
        deleteView.setText(R.string.delete);
        // The delete row uses a different color resource from the two resend rows.
        deleteView.setTextColor(ResourceHelper.getColorValue(R.color.color_d0011b));
        deleteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lp = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_50));
        deleteView.setLayoutParams(lp);
        deleteView.setPadding(ResourceHelper.getDimensionValue(R.dimen.dp_10), 0, 0, 0);
        deleteView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        deleteView.setOnClickListener(this);
        linearLayout.addView(deleteView);
    }

    @Override
    public void onClick(View v) {
        // The listener is checked once, but each case calls get() again after dismissing.
        if (null != listenerRef.get()) {
            switch (v.getId()) {
                case R.id.resend:
                    // Dismissing with state loss allowed still works after the host has saved its
                    // state, and the dialog closes before the host acts on the choice.
                    dismissAllowingStateLoss();
                    listenerRef.get().onResend(pendingPostId);
                    break;
                case R.id.resend_all:
                    dismissAllowingStateLoss();
                    listenerRef.get().onResendAll();
                    break;
                case R.id.delete:
                    dismissAllowingStateLoss();
                    listenerRef.get().onDelete(pendingPostId);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An attach to any other context fails immediately, so every later click can assume a host
        // listener was provided.
        if (context instanceof PendingPostListener) {
            listenerRef = new WeakReference<>((PendingPostListener) context);
        } else {
            throw new RuntimeException("OnFragmentInteractionListener of PendingPostOptionView not implemented ");
        }
    }

    public interface PendingPostListener {
        void onResend(long pendingPostId);

        void onDelete(long pendingPostId);

        void onResendAll();
    }

    /**
     * Defaults to 0, which is what onResend and onDelete receive if setPendingPostId is never
     * called.
     */
    private long pendingPostId = 0L;

    public void setPendingPostId(long pendingPostId) {
        this.pendingPostId = pendingPostId;
    }
}
