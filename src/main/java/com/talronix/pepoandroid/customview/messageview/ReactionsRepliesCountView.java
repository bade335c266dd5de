/*
 * Shows a row under a message with a reactions count label, a middle dot and a replies count
 * label, each tapped label reported to a weakly held listener. setData stores the message and
 * creates a PepoBroadcastReceiver with this view as callback, and nothing is drawn until refresh
 * rebuilds the children from messageData. The filter actions are per-message names built from the
 * message id, and a matching broadcast reloads the message from CachedEntityGetter and refreshes
 * again. The reactions label is added before the replies label because the dot is placed to the
 * right of the reactions label's id.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReactionsRepliesCountView extends RelativeLayout implements View.OnClickListener, PepoBroadcastReceiver.Callback {

    /**
     * Held weakly so this view does not keep the listener alive; once it is collected, taps are
     * ignored.
     */
    private WeakReference<OnReactionsCountClickListener> listenerRef;
    private MessageData messageData;
    private PepoBroadcastReceiver broadcastReceiver;
    private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * These keep the receiver's default id until setBroadcastReceiverIntentFilterActions replaces
     * them with per-message names, and onBroadcastReceive compares incoming actions against
     * whatever they hold.
     */
    private String replyAction = PepoBroadcastReceiver.defaultId;
    private String reactionAction = PepoBroadcastReceiver.defaultId;
    private String localReactionAction = PepoBroadcastReceiver.defaultId;
    // will show replies only if true
    private boolean showReplies = true;

    public ReactionsRepliesCountView(Context context) {
        super(context);
        layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
    }

    public ReactionsRepliesCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReactionsRepliesCountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param onReactionsCountClickListener - listener of Reactions View
     */
    public void setAllReactionsCountViewInterface(OnReactionsCountClickListener onReactionsCountClickListener) {
        listenerRef = new WeakReference<>(onReactionsCountClickListener);
    }

    /**
     * @param messageData - messageData of message
     */
    public void setData(MessageData messageData) {
        this.messageData = messageData;
        // Created after messageData is assigned, because the action names built in
        // setBroadcastReceiverIntentFilterActions read its message id.
        broadcastReceiver = new PepoBroadcastReceiver(this, getContext());
    }

    public OnReactionsCountClickListener getmListener() {
        return null != listenerRef ? listenerRef.get() : null;
    }

    private ArrayList<Long> getReplyIds(){
        // The list returned here decides in shouldShowReplies whether a replies label appears and
        // sets the lowest count createRepliesCountView will show.
        ArrayList<Long> replyIds = messageData.getRecentReplyIds();
        replyIds.remove(messageData.getPrimaryReplyId());
        return replyIds;
    }
    
    /**
     * Refreshes the reaction container views
     */
    public void refresh() {
        // Clearing first keeps repeated refreshes from stacking duplicate labels.
        removeAllViews();
        addShowAllReactionsView();
        setRepliesCountView(getReplyIds());
    }

    private void addShowAllReactionsView() {
        if (hasReactions()) {
            View showAllReactionsView = getShowAllReactionsView();
            if (showAllReactionsView != null) {
                ViewGroup.LayoutParams params = showAllReactionsView.getLayoutParams();
                // Fresh RelativeLayout params keep only the width and height, so the
                // CENTER_IN_PARENT rule from getShowAllReactionsView is dropped and the label sits
                // at the top left with a 3dp top margin.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_3);
                layoutParams.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_0);
                showAllReactionsView.setLayoutParams(layoutParams);
                addView(showAllReactionsView);
            }
        }
    }

    private boolean hasReactions() {
        return null != messageData && messageData.getReactionCount() > 0;
    }

    private View getShowAllReactionsView() {
        PepoTextView allActionView = null;
        // Returns null when there is no message or no reaction, the same test hasReactions makes.
        if (null == messageData || messageData.getReactionCount() < 1) {
            return allActionView;
        }
        allActionView = new PepoTextView(MyApplication.getInstance().getApplicationContext());
        allActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        allActionView.setTextColor(ResourceHelper.getColorValue(R.color.color_9aaaaa));
        allActionView.setTag(R.id.message_id, messageData.getMessageId());
        // Stored as a boxed Long because onClick casts the tag to long, and a tag of another boxed
        // type would throw ClassCastException there.
        allActionView.setTag(R.id.conversation_id, (long) messageData.getConversationId());

        String reactionCount = ResourceHelper.getFormattedString(R.string.x_reactions, String.valueOf(messageData.getReactionCount()));
        // A count of exactly 1 uses the singular string; any other count, such as 3, is formatted
        // into x_reactions as "3".
        allActionView.setText(messageData.getReactionCount() == 1 ? ResourceHelper.getStringValue(R.string.single_reaction) : reactionCount);
        allActionView.setGravity(Gravity.START);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ResourceHelper.getDimensionValue(R.dimen.dp_25));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        allActionView.setLayoutParams(layoutParams);
        allActionView.setMinWidth(ResourceHelper.getDimensionValue(R.dimen.dp_65));
        allActionView.setId(R.id.all_reactions);
        allActionView.setOnClickListener(this);
        return allActionView;
    }

    private boolean shouldShowReplies(ArrayList<Long> replyIds) {
        // With a primary reply id of 42, a reply count of 1 gives false and a count of 3 gives
        // true; with no primary reply (id 0) a count of 1 is enough. In every case showReplies
        // must be true and replyIds non-empty.
        return showReplies && null != messageData && replyIds.size() > 0 && ((messageData.getPrimaryReplyId() > 0 && messageData.getReplyCount() > 1) || (messageData.getPrimaryReplyId() < 1 && messageData.getReplyCount() >= 1));
    }

    private View createRepliesCountView(ArrayList<Long> replyIds) {
        View repliesView;
        int replyCount = messageData.getReplyCount();
        // The shown count never falls below the number of recent reply ids; a count of 2 with 3
        // ids shows 3.
        if (replyCount < replyIds.size()) {
            replyCount = replyIds.size();
        }
        repliesView = createRepliesView(replyCount);
        return repliesView;
    }

    private View createRepliesView(int replyCount) {
        PepoTextView repliesView = null;
        // setRepliesCountView never passes 0 here, because shouldShowReplies needs a non-empty
        // replyIds and createRepliesCountView raises the count to at least that size.
        if (replyCount <= 0) {
            return repliesView;
        }
        repliesView = new PepoTextView(MyApplication.getInstance().getApplicationContext());
        repliesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        repliesView.setTextColor(ResourceHelper.getColorValue(R.color.color_9aaaaa));
        repliesView.setId(R.id.all_replies_rl);
        // Only the message id is tagged, because the replies branch of onClick reads only that.
        repliesView.setTag(R.id.message_id, messageData.getMessageId());

        String replyCountString = ResourceHelper.getFormattedString(R.string.x_replies, String.valueOf(replyCount));
        repliesView.setText(replyCount == 1 ? ResourceHelper.getStringValue(R.string.single_reply) : replyCountString);
        repliesView.setGravity(Gravity.START);
        RelativeLayout.LayoutParams replyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ResourceHelper.getDimensionValue(R.dimen.dp_25));
        replyParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        repliesView.setLayoutParams(replyParams);
        repliesView.setMinWidth(ResourceHelper.getDimensionValue(R.dimen.dp_65));
        repliesView.setOnClickListener(this);
        return repliesView;
    }

    private View getDotView() {
        PepoTextView dotView = new PepoTextView(MyApplication.getInstance().getApplicationContext());
        dotView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        dotView.setTextColor(ResourceHelper.getColorValue(R.color.color_9aaaaa));
        dotView.setId(R.id.dot_view);
        dotView.setText(ResourceHelper.getStringValue(R.string.middle_dot));
        dotView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams dotViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dotViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        dotView.setLayoutParams(dotViewParams);
        return dotView;
    }

    private void setRepliesCountView(ArrayList<Long> replyIds) {
        if (shouldShowReplies(replyIds)) {
            View repliesView = createRepliesCountView(replyIds);
            ViewGroup.LayoutParams params = repliesView.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
            layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_3);
            layoutParams.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_0);

            // With a reactions label present, the dot goes 10dp to its right and the replies label
            // 10dp right of the dot; without one, the replies label takes the top-left slot.
            if (hasReactions()) {
                View dotView = getDotView();
                ViewGroup.LayoutParams dotParams = dotView.getLayoutParams();

                RelativeLayout.LayoutParams dotLayoutParams = new RelativeLayout.LayoutParams(dotParams.width, dotParams.height);
                dotLayoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_3);
                dotLayoutParams.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
                dotLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.all_reactions);
                dotView.setLayoutParams(dotLayoutParams);

                addView(dotView);
                layoutParams.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, dotView.getId());
            }

            repliesView.setLayoutParams(layoutParams);
            addView(repliesView);
        }
    }

    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
        // Names embed the message id, so message 77 listens for "chatIdReaction_77",
        // "chatIdLocalReaction_77" and "replyOnMessageId_77".
        reactionAction = "chatIdReaction_" + messageData.getMessageId();
        intentFilter.addAction(reactionAction);

        localReactionAction = "chatIdLocalReaction_" + messageData.getMessageId();
        intentFilter.addAction(localReactionAction);

        replyAction = "replyOnMessageId_" + messageData.getMessageId();
        intentFilter.addAction(replyAction);
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any of the three per-message actions reloads the message from the cache so the counts
        // are current, then rebuilds the labels.
        if (replyAction.equals(action) || reactionAction.equals(action) || localReactionAction.equals(action)) {
            messageData = CachedEntityGetter.getInstance().getMessageData(messageData.getMessageId());
            refresh();
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, or one already collected, taps do nothing.
        OnReactionsCountClickListener listener = getmListener();
        if (null == listener) {
            return;
        }

        switch (v.getId()) {
            case R.id.all_reactions: {
                // Tags come from the label builders; the casts unbox them as long.
                long openedMessageId = (long) v.getTag(R.id.message_id);
                long conversationId = (long) v.getTag(R.id.conversation_id);
                listener.onReactionsClick(conversationId, openedMessageId);
                break;
            }
            case R.id.all_replies_rl: {
                long messageId = (long) v.getTag(R.id.message_id);
                listener.onRepliesClick(messageId);
                break;
            }
        }
    }

    /**
     * Takes effect at the next refresh, since shouldShowReplies reads it there.
     */
    public void setShowRepliesCountView(boolean showReplies) {
        this.showReplies = showReplies;
    }

    public interface OnReactionsCountClickListener {
        void onReactionsClick(long conversationId, long messageId);

        void onRepliesClick(long messageId);
    }
}
