/*
 * Shows a message's reactions limited to one line, with a toggle that lets the grid show
 * everything, and a two-button action row below. It registers as the grid's listener and forwards
 * add, text-reaction and expand/collapse events to a ReactionListener held only weakly.
 * setEntityId binds the grid and creates a broadcast receiver with this view as its callback.
 * refresh() rebuilds all children from the grid's cache, and reaction broadcasts for the message
 * call it again.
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
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleLineReactionsView extends FrameLayout implements ReactionsGridView.ReactionGridListener, PepoBroadcastReceiver.Callback {

    private ReactionsGridView reactionGrid;
    /**
     * True while collapsed, the opposite of the flag last passed to
     * reactionGrid.setShowEverything. It starts true, so the first toggle expands.
     */
    private boolean showEverything = true;

    /**
     * Held weakly so this view does not keep the listener alive; getmListener returns null if none
     * was set or it has been collected.
     */
    private WeakReference<ReactionListener> listenerRef;

    private String reactionAction = PepoBroadcastReceiver.defaultId;
    private String localReactionAction = PepoBroadcastReceiver.defaultId;
    private PepoBroadcastReceiver broadcastReceiver;
    private String viewSourceName;
    private long entityId;

    public interface ReactionListener {
        void onReactionAdded(long fakeMessageId);

        void onReactionRemoved(long fakeMessageId);

        void onExpanded(long id);

        void onCollapsed(long id);
    }

    public SingleLineReactionsView(Context context, int maxLineCnt) {
        super(context);

        setId(R.id.reactions_grid_container);
        // The grid is limited to one line right after construction, and this view registers as its
        // listener.
        reactionGrid = new ReactionsGridView(context, maxLineCnt);
        reactionGrid.setMaxLines(1);
        reactionGrid.setmListener(this);
    }

    public void setmListener(ReactionListener mListener) {
        listenerRef = new WeakReference<>(mListener);
    }

    public ReactionListener getmListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    public void setViewSourceName(String viewSourceName) {
        this.viewSourceName = viewSourceName;
        reactionGrid.setViewSourceName(viewSourceName);
    }

    public void setMaxLines(int maxLines) {
        reactionGrid.setMaxLines(maxLines);
    }

    /**
     * Unlike MessageReactionsView, the grid is bound without checking the entity cache. entityId
     * is set before the receiver is created, because the intent filter's action name is built from
     * it.
     */
    public void setEntityId(long entityId) {
        this.entityId = entityId;
        reactionGrid.bindMessage(entityId, "message");
        broadcastReceiver = new PepoBroadcastReceiver(this, MyApplication.getInstance().getApplicationContext());
    }

    public void setLastLineBuffer(int buffer) {
        reactionGrid.setLastLineBuffer(buffer);
    }

    public void refresh() {
        // Clearing first puts the grid at child 0 and any overflow view at child 1.
        removeAllViews();
        reactionGrid.showReactions();
        addFlowLayout(reactionGrid);
        // Any non-null overflow view is shown, with no separate overflow check. It is detached
        // from any earlier parent, since a view can have only one, and its params must already be
        // FrameLayout.LayoutParams.
        View view = reactionGrid.getReactionViewCache().getOverflowView();
        if (view != null) {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.gravity = (Gravity.END | Gravity.BOTTOM);
            lp.bottomMargin = reactionGrid.getReactionCellHeight() + ResourceHelper.getDimensionValue(R.dimen.dp_10);
            view.setLayoutParams(lp);
            addView(view);
        } else if (getChildCount() > 1) {
            removeViewAt(1);
        }


        // Only the add-reaction and add-text-reaction buttons go into this action row.
        LinearLayout add_reaction_view = (LinearLayout) reactionGrid.getAddReactionView();
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = (Gravity.START | Gravity.BOTTOM);
        relativeLayout.setLayoutParams(flp);
        relativeLayout.addView(add_reaction_view);
        relativeLayout.addView((LinearLayout)reactionGrid.getAddTextReactionView());
        this.addView(relativeLayout);
    }

    private void addFlowLayout(FlowLayout reactionGrid) {
        // The bottom margin is one reaction height plus 10dp. getDimension returns a float, which
        // the cast truncates: 20.5 becomes 20.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leave room below the grid for the add-reaction row
        flp.setMargins(0, 0, 0, ResourceHelper.getDimensionValue(R.dimen.reaction_min_heigth) + (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10));
        reactionGrid.setLayoutParams(flp);
        this.addView(reactionGrid);
    }

    public void setSource(String filterTag) {
        reactionGrid.addTextReaction(filterTag);
        // When the list is expanded (showEverything false), adding a text reaction reports
        // onExpanded again with the grid's entity id.
        if (!showEverything) {
            if (getmListener() != null) getmListener().onExpanded(reactionGrid.getEntityId());
        }
    }

    @Override
    public void onShowAllReactions(long id) {
        // Toggles between the collapsed single line and the full reaction list
        if (showEverything) {
            showEverything = false;
            // Trace: starting from true, the first call sets the grid to show everything and
            // reports onExpanded. The next call restores the single line and reports onCollapsed.
            reactionGrid.setShowEverything(true);
            if (getmListener() != null) getmListener().onExpanded(id);
        } else {
            showEverything = true;
            reactionGrid.setShowEverything(false);
            if (getmListener() != null) getmListener().onCollapsed(id);
        }
    }

    @Override
    public void onAddReaction(long id) {
        if (getmListener() != null) getmListener().onReactionAdded(id);
    }

    @Override
    public void onAddTextReaction(long id) {
        // Text-reaction taps from the grid reach the listener as onReactionRemoved.
        if (getmListener() != null) getmListener().onReactionRemoved(id);
    }

    @Override
    public void onAddReply(long id) {

    }

    @Override
    public void onAddMoreOptions(long id) {

    }

    @Override
    public void onShareStarted() {

    }

    @Override
    public void onShareFinished() {

    }

    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
        // Only the remote reaction action is added, for entityId 42 "chatIdReaction_42".
        // localReactionAction keeps its initial value.
        reactionAction = "chatIdReaction_" + entityId;
        intentFilter.addAction(reactionAction);
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();

        JSONObject data = null;
        try {
            // Invalid JSON in the "data" extra is logged, and data stays null.
            data = new JSONObject(intent.getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (reactionAction.equals(action)) {
            Log.d(getClass().getName(), "ReactionUpdated");
            // Refreshes for updates made by other users, or when the broadcast carries no payload.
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
     * Rebuilds only when the reported source differs, ignoring case, from the name given to
     * setViewSourceName, which must have been called first.
     */
    private void refreshIfSourceChanged(JSONObject data) {
        if (data != null) {
            String viewSourceName = data.optString("source");
            if (!this.viewSourceName.equalsIgnoreCase(viewSourceName)) {
                refresh();
            }
        }
    }
}
