/*
 * Shows a message's reactions as a grid with a row of action buttons under it, and rebuilds itself
 * when reaction broadcasts for that message arrive. setEntity stores the message id, creates a
 * broadcast receiver with this view as its callback, and binds the grid when the message is in the
 * entity cache. Each refresh() clears every child and re-adds the grid, an optional overflow view
 * and a new action row, all built from the grid's current cache. The stored id also names the
 * broadcast actions, and the name from setViewSourceName decides whether local reaction broadcasts
 * trigger a rebuild.
 */
package com.talronix.pepoandroid.customview.reactions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.trackable.TrackableFrameLayout;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.ReactionCache;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReactionsView extends TrackableFrameLayout implements PepoBroadcastReceiver.Callback {

    private ReactionsGridView reactionGrid;
    private String viewSourceName;
    /**
     * Both action names start as PepoBroadcastReceiver.defaultId and are replaced with per-message
     * names when the intent filter is built.
     */
    private String reactionAction = PepoBroadcastReceiver.defaultId;
    private String localReactionAction = PepoBroadcastReceiver.defaultId;
    private PepoBroadcastReceiver broadcastReceiver;
    /**
     * When false, refresh() leaves out the more-options button and pins the share button to the
     * right edge instead.
     */
    private boolean showMoreOptions = true;
    /**
     * Id of the message shown, read by refresh() for the cache lookup and by the intent filter for
     * the action names.
     */
    private long entityId;

    public MessageReactionsView(Context context, int reactionMaxLines) {
        super(context);

        setId(R.id.reactions_grid_container);
        reactionGrid = new ReactionsGridView(context, reactionMaxLines);
    }

    public void setShowMoreOptions(boolean showMoreOptions) {
        this.showMoreOptions = showMoreOptions;
    }

    public ReactionsGridView getReactionView() {
        return reactionGrid;
    }


    public void setViewSourceName(String viewSourceName) {
        this.viewSourceName = viewSourceName;
        reactionGrid.setViewSourceName(viewSourceName);
    }

    public void setMaxLines(int maxLines) {
        reactionGrid.setMaxLines(maxLines);
    }

    /**
     * entityId is stored before the receiver is created, because
     * setBroadcastReceiverIntentFilterActions builds the action names from it. The grid is bound
     * only when the message is in the entity cache, and refresh() repeats the same check.
     */
    public void setEntity(long entityId) {
        this.entityId = entityId;
        broadcastReceiver = new PepoBroadcastReceiver(this, MyApplication.getInstance().getApplicationContext());
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(entityId);
        if( messageData != null) {
            reactionGrid.bindMessage(entityId, "message");
        }
    }

    public void setLastLineBuffer(int buffer) {
        reactionGrid.setLastLineBuffer(buffer);
    }

    public void setmListener(ReactionsGridView.ReactionGridListener mListener) {
        reactionGrid.setmListener(mListener);
    }

    public void refresh() {
        // Starting from an empty container fixes the child order: the grid is child 0, followed by
        // the overflow view if any, then the action row.
        removeAllViews();

        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(entityId);
        if ( messageData != null ){
            reactionGrid.bindMessage(entityId, "message");
        }

        reactionGrid.showReactions();
        ReactionCache reactionCache = reactionGrid.getReactionViewCache();

        addFlowLayout(reactionGrid);

        // With at least one reaction, a 40dp bottom margin leaves room under the grid for the
        // action row; with none the margin is 0.
        if (reactionGrid.getReactionViewCache().getReactions().size() > 0) {
            setReactionViewLayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_40));
        } else {
            setReactionViewLayoutParams(0);
        }

        boolean refreshReactionBtn = reactionCache.hasOverflow();
        if (refreshReactionBtn) {
            // A view can have only one parent, so the overflow view is detached from any earlier
            // container before being re-added. Its existing layout params must already be
            // FrameLayout.LayoutParams for the cast below.
            View view = reactionCache.getOverflowView();

            if (view != null) {
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                lp.gravity = (Gravity.END | Gravity.BOTTOM);
                // The overflow view sits one reaction cell plus 10dp above the bottom edge; for
                // example, a 30px cell with dp_10 resolving to 20px gives a 50px margin.
                lp.bottomMargin = reactionGrid.getReactionCellHeight() + ResourceHelper.getDimensionValue(R.dimen.dp_10);
                view.setLayoutParams(lp);
                addView(view);

            } else if (getChildCount() > 1) {
                removeViewAt(1);
            }

        } else if (getChildCount() > 1) {
            removeViewAt(1);
        }


        LinearLayout add_reaction_view = (LinearLayout) reactionGrid.getAddReactionView();
        // The action row is rebuilt on every refresh and anchored at the bottom-left of this
        // frame, inside the space left by the grid's bottom margin.
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = (Gravity.START | Gravity.BOTTOM);
        relativeLayout.setLayoutParams(flp);
        relativeLayout.addView(add_reaction_view);

        relativeLayout.addView((LinearLayout)reactionGrid.getAddTextReactionView());
        relativeLayout.addView((LinearLayout)reactionGrid.getAddReplyReactionView());
        if (showMoreOptions) {
            relativeLayout.addView((LinearLayout)reactionGrid.getMoreOptionsReactionView());
        }

        // Without a cached message there is no permission object, so no share button is added.
        ConversationPermission convPermission = messageData != null ? messageData.getConversationPermission() : null;

        if (convPermission != null && convPermission.canShareMessage()) {
            LinearLayout shareLL = (LinearLayout)reactionGrid.createShareView(messageData);
            if (!showMoreOptions) {
                // Without the more-options button the share button takes the right edge
                RelativeLayout.LayoutParams updatedParams = (RelativeLayout.LayoutParams)shareLL.getLayoutParams();
                updatedParams.rightMargin = ResourceHelper.getDimensionValue(R.dimen.dp_5);
                // The share view must already carry
                // RelativeLayout.LayoutParams for the cast above to work.
                updatedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                shareLL.setLayoutParams(updatedParams);
            }
            relativeLayout.addView(shareLL);
        }

        this.addView(relativeLayout);
    }

    private void addFlowLayout(FlowLayout reactionGrid) {
        this.addView(reactionGrid);
    }

    private void setReactionViewLayoutParams(int padding) {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.setMargins(0, 0, 0, padding);
        reactionGrid.setLayoutParams(flp);
    }

    public void setSource(String filterTag) {
        reactionGrid.addTextReaction(filterTag);
        setReactionViewLayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_40));
    }

    /**
     * For entityId 42 the filter gets chatIdReaction_42 and chatIdLocalReaction_42, so only
     * broadcasts for this message match the two branches in onBroadcastReceive.
     */
    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
        reactionAction = "chatIdReaction_" + entityId;
        intentFilter.addAction(reactionAction);

        localReactionAction = "chatIdLocalReaction_" + entityId;
        intentFilter.addAction(localReactionAction);
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();

        JSONObject data = null;
        // A "data" extra that is not valid JSON is logged, and data stays null.
        try {
            data = new JSONObject(intent.getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A remote update triggers a refresh when the payload's user_id differs from the current
        // user's id, or when the broadcast has no payload at all.
        if (reactionAction.equals(action)) {
            Log.d(getClass().getName(), "ReactionUpdated");
            JSONObject payloadObject = data.optJSONObject("payload");
            if (payloadObject != null) {
                // Reactions made by the current user are already shown
                int userId = payloadObject.optInt("user_id");
                if (userId != AppGlobals.currentUser.getUserId()) {
                    refresh();
                }
            } else {
                refresh();
            }
        } else if (localReactionAction.equals(action)) {
            refreshIfSourceChanged(data);
        }
    }

    /**
     * Rebuilds only when the local change came from a view with a different source name, compared
     * without regard to case, so the originating view is skipped. setViewSourceName must have been
     * called first.
     */
    private void refreshIfSourceChanged(JSONObject data) {
        if (data != null ){
            String viewSourceName = data.optString("source");
            if( !this.viewSourceName.equalsIgnoreCase(viewSourceName)){
                refresh();
            }
        }
    }
}
