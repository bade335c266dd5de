/*
 * Shows the recent replies of one message as a vertical list of ReplyView rows split by lines,
 * leaving out the message's primary reply. setData must come before bindReplies: it stores the
 * message and creates a PepoBroadcastReceiver with this view as callback, which listens for an
 * action named after the message id and rebuilds the list when it arrives. Taps on a reply row or
 * on the whole container are passed with their ids to a weakly held RepliesListener.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.trackable.TrackableLinearLayout;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RepliesView extends TrackableLinearLayout implements View.OnClickListener, PepoBroadcastReceiver.Callback {

    protected MessageData messageData;
    /**
     * Held weakly so the view does not keep the listener alive; getmListener returns null when
     * none was set or it has been collected.
     */
    private WeakReference<RepliesListener> interactionListener;
    private PepoBroadcastReceiver broadcastReceiver;
    /**
     * Placeholder until setBroadcastReceiverIntentFilterActions replaces it with the per-message
     * action.
     */
    private String replyAction = PepoBroadcastReceiver.defaultId;
    /**
     * One params object shared by every ReplyView row; bindReplies rewrites its margins from the
     * overridable hooks before each use.
     */
    private LayoutParams replyLayoutParams;
    private int availableWidth;
    private final int maxLines;
    
    public RepliesView(Context context, int availableWidth) {
        this(context, availableWidth, Integer.MAX_VALUE);
    }

    public RepliesView(Context context, int availableWidth, int maxLines) {
        super(context);
        this.replyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setOrientation(VERTICAL);
        this.availableWidth = availableWidth;
        this.maxLines = maxLines;
        replyLayoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
    }

    protected int getTopMargin() {
        return ResourceHelper.getDimensionValue(R.dimen.dp_13);
    }
    
    protected int getLeftMargin() {
        return 0;
    }

    public int getAvailableWidth() {
        return availableWidth;
    }

    public ArrayList<Long> getReplyIds() {
        final ArrayList<Long> list = messageData.getRecentReplyIds();
        // Long.valueOf makes remove drop the element equal to the primary reply id rather than the
        // element at that index.
        list.remove(Long.valueOf(messageData.getPrimaryReplyId()));
        return list;
    }

    public void setData(MessageData messageData) {
        this.messageData = messageData;
        broadcastReceiver = new PepoBroadcastReceiver(RepliesView.this, getContext());
    }

    public void setBaseRepliesViewInterfactionInterface(RepliesListener listener) {
        interactionListener = new WeakReference<RepliesListener>(listener);
    }

    public RepliesListener getmListener() {
        if (interactionListener != null) {
            return interactionListener.get();
        } else {
            return null;
        }
    }

    /**
     * Starts by removing all children, so a rebuild after a broadcast does not duplicate rows, and
     * tags itself with the message id for onClick. Replies missing from the cache are skipped and
     * separators go only between rendered rows: ids 5, 7, 9 with 7 uncached give a line, 5, a
     * separator, 9, and return true. If none is cached the leading line stays but false is
     * returned.
     */
    public boolean bindReplies() {
        boolean hasReplies = false;
        removeAllViews();
        setId(R.id.replies_parent_container);
        setTag(R.id.message_id, Long.valueOf(messageData.getMessageId()));
        setOnClickListener(this);
        final ArrayList<Long> replyIds = getReplyIds();
        if (replyIds.size() > 0) {
            final View seperatorLine = getSeperatorLine();
            ViewGroup.LayoutParams seperatorParams = seperatorLine.getLayoutParams();
            RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(seperatorParams.width, seperatorParams.height);
            lineLayoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
            seperatorLine.setLayoutParams(lineLayoutParams);
            addView(seperatorLine);
            for (long replyId : replyIds) {
                ReplyData replyData = CachedEntityGetter.getInstance().getReplyData(replyId);
                if (replyData != null) {
                    // Each row is built with the application context and this view's width and
                    // line limit.
                    ReplyView replyView = new ReplyView(MyApplication.getInstance().getApplicationContext(), availableWidth, maxLines);
                    replyView.setData(replyData);
                    replyLayoutParams.topMargin = getTopMargin();
                    replyLayoutParams.leftMargin = getLeftMargin();
                    replyView.setLayoutParams(replyLayoutParams);
                    if (hasReplies) {
                        addSeparator();
                    }
                    hasReplies = true;

                    addView(replyView);
                    replyView.setOnClickListener(this);
                }
            }
        }

        return hasReplies;
    }

    /**
     * Separators between rows sit getTopMargin below the previous row, unlike the leading line's
     * fixed dp_10.
     */
    private void addSeparator() {
        final View seperatorLine = getSeperatorLine();
        ViewGroup.LayoutParams seperatorParams = seperatorLine.getLayoutParams();
        LinearLayout.LayoutParams lineLayoutParams = new LayoutParams(seperatorParams.width, seperatorParams.height);
        lineLayoutParams.topMargin = getTopMargin();
        seperatorLine.setLayoutParams(lineLayoutParams);
        addView(seperatorLine);
    }

    @Override
    public void onClick(View view) {
        RepliesListener listener = getmListener();
        if (listener != null) {
            switch (view.getId()) {
                case R.id.reply_container:
                    long replyId = (long) view.getTag(R.id.reply_id);
                    long messageId = (long) view.getTag(R.id.message_id);
                    listener.onReplyClicked(replyId, messageId);
                    break;
                case R.id.replies_parent_container:
                    listener.onRepliesContainerClicked((long) view.getTag(R.id.message_id));
                    break;
            }
        }
    }

    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
        replyAction = "replyOnMessageId_" + messageData.getMessageId();
        intentFilter.addAction(replyAction);
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Log.d(getClass().getName(), "RepliesAdded");
        if (replyAction.equals(intentAction)) {
            bindReplies();
        }
    }
    
    /**
     * Returns a new full-width line, dp_1 high; callers replace its params but keep this width and
     * height.
     */
    public View getSeperatorLine() {
        View view = new View(getContext());
        view.setBackgroundColor(ResourceHelper.getColorValue(R.color.color_7fb5e3e5));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_1)));
        return view;
    }

    public interface RepliesListener {
        void onRepliesContainerClicked(long messageId);
        void onReplyClicked(long replyId, long messageId);
    }
}
