/*
 * Backs a feed RecyclerView with an ordered list of content ids that holds no duplicates.
 * Subclasses resolve each id to its BaseContentData and build the activity, spotlight and Q&A
 * views and their pending variants. getItemViewType takes the result code of an id's data,
 * onCreateViewHolder turns that code into a FeedContentView inside a FeedViewHolder, and
 * onBindViewHolder fills the view from the data and the heading and sub-heading providers. A
 * holder's view state is saved under its content data id before the holder is rebound and restored
 * when that id is bound again, so state survives recycling. setActiveState and setHiddenState
 * change the status of matching items and refresh their rows.
 */
package com.talronix.pepoandroid.helpers.adapters.feed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.talronix.pepoandroid.customview.ViewHolders.feed.FeedViewHolder;
import com.talronix.pepoandroid.customview.feed.ConversationsWidget.ConversationsWidget;
import com.talronix.pepoandroid.customview.feed.ConversationsWidget.DefaultConversationsWidget;
import com.talronix.pepoandroid.customview.feed.ConversationsWidget.QnaConversationsWidget;
import com.talronix.pepoandroid.customview.feed.EmptyFeedView;
import com.talronix.pepoandroid.customview.feed.EngagementCardView;
import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.customview.feed.HiddenMessageView;
import com.talronix.pepoandroid.customview.feed.UsersWidgets.SuggestedUsersWidget;
import com.talronix.pepoandroid.customview.feed.UsersWidgets.UsersWidget;
import com.talronix.pepoandroid.helpers.analytics.events.ScreenEvent;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.FormattedContentProvider;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.feed.ActivityData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.pepoandroid.pojos.feed.FeedActivityData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = "BaseContentAdapter";
    /**
     * Gates the verbose Log.d calls; error and warning logs are written regardless.
     */
    private static boolean debugEnabled = false;

    /**
     * Gives the sub-heading of each bound item, looked up by the data id.
     */
    private FormattedContentProvider headerListener;
    /**
     * Gives the heading of each bound item, looked up by the data id.
     */
    private FormattedContentProvider itemListener;
    private MessageContentProvider contentListener;
    /**
     * The listeners are held weakly, so the adapter does not keep them alive; an unset or
     * collected reference reads as null and is passed on as null.
     */
    private WeakReference<HiddenMessageView.HiddenMessageListener> hiddenViewListener = new WeakReference<HiddenMessageView.HiddenMessageListener>(null);

    /**
     * The list order is the display order; addContentId and prependContent keep each id unique.
     */
    private List<String> contentIds = new ArrayList<>();
    private WeakReference<FeedContentView.FeedMessageInteractionListener> viewListener = new WeakReference<FeedContentView.FeedMessageInteractionListener>(null);
    private WeakReference<FeedContentView.FeedFragmentInteractionListener> viewHolderListener = new WeakReference<FeedContentView.FeedFragmentInteractionListener>(null);


    /**
     * Saved view state keyed by content data id; saveViewState fills it and onBindViewHolder reads
     * it.
     */
    private HashMap<String, Object> viewStates = new HashMap<>();

    ScreenEvent trackingHelper = new ScreenEvent();
    private JSONObject trackingParams = new JSONObject();

    public BaseContentAdapter(List<String> contentIds) {
        // Going through setContentIds drops duplicates from the initial list.
        setContentIds(contentIds);
    }

    protected void setItemListener(FormattedContentProvider itemListener) {
        this.itemListener = itemListener;
    }

    protected void setHeaderListener(FormattedContentProvider headerListener) {
        this.headerListener = headerListener;
    }


    protected List<String> getContentIds() {
        return contentIds;
    }

    public void setContentListener(MessageContentProvider contentListener) {
        this.contentListener = contentListener;
    }

    /**
     * Clears and notifies the whole list as changed, then re-adds each id. Duplicates in the input
     * keep only their first position.
     */
    public void setContentIds(List<String> contentIds) {
        this.contentIds.clear();
        // The clear is announced before re-adding, so each re-added id then sends its own insert
        // notification.
        notifyDataSetChanged();
        for (String contentId : contentIds) {
            addContentId(contentId);
        }
    }

    public int addContentId(String contentId) {
        // An id already present is not added again, and its existing position is returned; e.g.
        // adding "b" to [a, b, c] returns 1 and notifies nothing.
        int position = this.contentIds.indexOf(contentId);
        if (position < 0) {
            this.contentIds.add(contentId);
            position = this.contentIds.size() - 1;
            notifyItemInserted(position);
        }

        return position;
    }

    @Override
    public int getItemCount() {
        return contentIds.size();
    }

    public void addContentIds(List<String> contentIds) {
        for (String contentId : contentIds) {
            addContentId(contentId);
        }
    }

    public String getContentId(int position) {
        String contentId = "";

        // Positions at or past the end give an empty id instead of throwing.
        if (position < getItemCount()) {
            contentId = contentIds.get(position);
        }


        return contentId;
    }

    public void removeContentAt(int index) {
        // Later ids shift up by one; an index outside the list throws.
        contentIds.remove(index);
        notifyItemRemoved(index);
    }

    public boolean removeContent(Object object) {
        boolean isContentRemoved = false;
        // Matched with equals, so only a String equal to a stored id is removed; anything else
        // returns false.
        int position = contentIds.indexOf(object);
        if (position >= 0) {
            removeContentAt(position);
            isContentRemoved = true;
        }
        return isContentRemoved;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (debugEnabled) Log.d(TAG, "onCreateViewHolder: viewType = " + viewType);
        FeedContentView feedContentView;
        // The codes come from the data's result code: 1–3 go to the subclass's activity, spotlight
        // and Q&A views, 401–403 to their pending versions, 101–103 to conversation widgets,
        // 201–202 to user widgets, 301 to the engagement card and -2 to the hidden-message view.
        // Any other code, including 0 for missing data, gets an EmptyFeedView.
        switch (viewType) {
            case 1:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: calling getActivityView");
                feedContentView = createActivityView(parent.getContext());
                break;
            case 2:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: calling getSpotlightActivityView");
                feedContentView = createSpotlightView(parent.getContext());
                break;
            case 3:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: calling getQNAActivityView");
                feedContentView = createQnaView(parent.getContext());
                break;
            case 301:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: creating EngagemnentCardWV ");
                feedContentView = new EngagementCardView(parent.getContext());
                break;
            case 101:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: creating ConversationsWV ");
                feedContentView = new ConversationsWidget(parent.getContext());
                break;
            case 102:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: creating SuggestedConversationsWV ");
                feedContentView = new DefaultConversationsWidget(parent.getContext());
                break;
            case 103:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: creating LiveConversationsWV ");
                feedContentView = new QnaConversationsWidget(parent.getContext());
                break;
            case 201:
                if (debugEnabled) Log.d(TAG, "onCreateViewHolder: creating UsersWV ");
                feedContentView = new UsersWidget(parent.getContext());
                break;
            case 202:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: creating SuggestedUsersWV ");
                feedContentView = new SuggestedUsersWidget(parent.getContext());
                break;
            case -2:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: creating HiddenView ");
                feedContentView = new HiddenMessageView(parent.getContext());
                break;
            case 401:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: calling getPendingMessageActivityView");
                feedContentView = createPendingActivityView(parent.getContext());
                break;
            case 402:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: calling getPendingSpotlightActivityView");
                feedContentView = createPendingSpotlightView(parent.getContext());
                break;
            case 403:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: calling getPendingQNAActivityView");
                feedContentView = createPendingQnaView(parent.getContext());
                break;
            default:
                if (debugEnabled)
                    Log.d(TAG, "onCreateViewHolder: __ERR__ : creating EmptyContentView ");
                feedContentView = new EmptyFeedView(parent.getContext());
                break;

        }
        // Every view shares the adapter's ScreenEvent but receives its own copy of the tracking
        // params.
        feedContentView.setScreenParams(trackingHelper);
        feedContentView.setBasicTrackingParams(getTrackingParams());
        RecyclerView.ViewHolder itemHolder = new FeedViewHolder(feedContentView);
        return itemHolder;
    }

    /**
     * Subclasses build the views for result codes 3, 403, 2, 402, 1 and 401, in that order.
     */
    abstract protected FeedContentView createQnaView(Context context);

    abstract protected FeedContentView createPendingQnaView(Context context);

    abstract protected FeedContentView createSpotlightView(Context context);

    abstract protected FeedContentView createPendingSpotlightView(Context context);

    abstract protected FeedContentView createActivityView(Context context);

    abstract protected FeedContentView createPendingActivityView(Context context);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String contentId = contentIds.get(position);
        BaseContentData baseContentData = getBaseContentData(contentId);
        // Missing data leaves the holder showing whatever it held before, with only an error
        // logged.
        if (baseContentData == null) {
            Log.e(TAG, String.format("BaseContentData is null having Id : %s", contentIds.get(position)));
            return;
        }
        FeedViewHolder feedViewHolder = (FeedViewHolder) holder;

        if (feedViewHolder.getFeedView() instanceof EmptyFeedView) {
            Log.w(TAG, "__ERR__ Empty View Found!");
        } else if (feedViewHolder.getFeedView() instanceof HiddenMessageView) {
            // Hidden rows get no content provider, heading, sub-heading or saved state; the status
            // flag passed to bind is set to true by setHiddenState for the message being hidden
            // and cleared by setActiveState.
            feedViewHolder.refresh();
            ((HiddenMessageView) feedViewHolder.getFeedView()).setListener(hiddenViewListener.get());
            ActivityData activityData = getFeedActivityData(baseContentData.getEntityId());
            ((HiddenMessageView) feedViewHolder.getFeedView()).bind(activityData.getMessageId(), baseContentData.getStatus().flag);
            feedViewHolder.bindFeedItem(baseContentData, null);
            Log.w(TAG, "Hidden View Found!");

        } else {
            // Saving before refresh stores the state of the item this holder showed last, under
            // that item's id, before the holder is filled with new data.
            saveViewState(feedViewHolder);
            feedViewHolder.refresh();
            String uid = baseContentData.getId();
            feedViewHolder.bindFeedItem(baseContentData, contentListener);
            // The heading and sub-heading are looked up by the data's own id, not by the content
            // id in the list.
            FormattedBaseData heading = itemListener.getContent(uid);
            if (debugEnabled) {
                Log.d(TAG, "onBindViewHolder :: \n\t baseContentData.id = " + baseContentData.getId()
                        + "\n\t heading = " + heading);
            }
            feedViewHolder.setHeading(heading);
            FormattedBaseData headerContent = headerListener.getContent(uid);
            feedViewHolder.setSubHeading(headerContent);
            feedViewHolder.setFeedMessageInteractionListener(viewListener.get());
            feedViewHolder.setFeedFragmentInteractionListener(viewHolderListener.get());

            // Null when no state was saved for this id; restoreState receives it either way.
            Object restoreStateData = viewStates.get(uid);
            feedViewHolder.restoreState(restoreStateData);
        }
    }

    abstract protected BaseContentData getBaseContentData(String contentId);

    abstract protected ActivityData getFeedActivityData(String uid);

    /**
     * Holders with no content or no state are skipped, so any state saved earlier for that id is
     * kept.
     */
    public void saveViewState(FeedViewHolder feedViewHolder) {
        BaseContentData baseContent = feedViewHolder.getContentData();
        if (baseContent != null) {
            Object stateObj = feedViewHolder.getRestoreStateData();
            String uid = baseContent.getId();
            if (uid != null && stateObj != null) {
                viewStates.put(uid, stateObj);
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        int itemViewType = 0;
        String contentId = getContentIds().get(position);
        BaseContentData baseContentData = getBaseContentData(contentId);

        if (baseContentData != null) {
            // The result code doubles as the view type; missing data gives 0, which
            // onCreateViewHolder treats as an empty view.
            itemViewType = baseContentData.getResultCode();
        }

        return itemViewType;
    }


    public void setViewListener(FeedContentView.FeedMessageInteractionListener viewListener) {
        this.viewListener = new WeakReference<>(viewListener);
    }

    public void setViewHolderListener(FeedContentView.FeedFragmentInteractionListener viewHolderListener) {
        this.viewHolderListener = new WeakReference<>(viewHolderListener);
    }

    public JSONObject getTrackingParams() {
        JSONObject copyJSON = null;
        // Round-tripping through a string gives each caller an independent copy; the result is
        // null if the params are null or fail to parse.
        if (trackingParams != null) {
            String jsonStr = trackingParams.toString();
            try {
                copyJSON = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return copyJSON;
    }

    public void setScreenData(ScreenEvent.ScreenData screenData) {
        trackingHelper.populateFrom(screenData);
    }

    /**
     * Marks the first item whose feed activity has this message id as hidden or active, clears its
     * flag, refreshes that row and stops.
     */
    public void setActiveState(long messageId, boolean isRemove) {


        List<String> contentIds = getContentIds();
        for (int i = 0; i < contentIds.size(); i++) {
            String key = contentIds.get(i);
            BaseContentData baseContentData = getBaseContentData(key);
            FeedActivityData fad = CachedEntityGetter.getInstance().getFeedActivityData(baseContentData.getEntityId());
            if (fad != null && fad.getMessageId() == messageId) {
                baseContentData.getStatus().setValue(isRemove ? "hidden" : "active");
                baseContentData.getStatus().flag = false;
                notifyItemChanged(i);
                break;
            }
        }

    }

    public void setHiddenViewListener(HiddenMessageView.HiddenMessageListener hiddenViewListener) {
        this.hiddenViewListener = new WeakReference<>(hiddenViewListener);

    }

    /**
     * Works only on items whose message belongs to the given conversation, refreshing each one it
     * changes. Hiding marks the matching message hidden with its flag set and marks every other
     * item of that conversation deleted. Unhiding marks items active up to and including the
     * match, then stops; e.g. with m1, m2 and m3 in one conversation, hiding m2 gives deleted,
     * hidden, deleted, and unhiding m2 then sets m1 and m2 active and leaves m3 deleted.
     */
    public void setHiddenState(long messageId, long conversationId, boolean isRemove) {
        List<String> contentIds = getContentIds();
        boolean messageFound = false;
        for (int i = 0; i < contentIds.size(); i++) {
            String key = contentIds.get(i);
            BaseContentData baseContentData = getBaseContentData(key);
            FeedActivityData fad = CachedEntityGetter.getInstance().getFeedActivityData(baseContentData.getEntityId());
            if (fad != null) {

                long currentMessageId = fad.getMessageId();

                if (CachedEntityGetter.getInstance().getMessageData(currentMessageId).getConversationId() == conversationId) {
                    // messageFound limits the hidden mark to the first matching item; later items
                    // with the same message id are marked deleted.
                    if (!messageFound && messageId == currentMessageId) {
                        baseContentData.getStatus().setValue(isRemove ? "hidden" : "active");
                        if (isRemove) {
                            baseContentData.getStatus().flag = true;
                            messageFound = true;
                        } else {
                            notifyItemChanged(i);
                            return;
                        }
                    } else {
                        baseContentData.getStatus().setValue(isRemove ? "deleted" : "active");
                    }
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Several positions can change at once, so the whole list is notified instead of single
     * removals.
     */
    public void removeContents(ArrayList<String> contentIds) {
        List<String> currentIds = getContentIds();
        for (String contentId : contentIds) {
            if (debugEnabled) Log.d(TAG, "contentId to be removed = " + contentId);
            currentIds.remove(contentId);
        }
        notifyDataSetChanged();
    }

    public void prependContent(String contentId) {
        if (debugEnabled)
            Log.d(TAG, "prependContentWithId triggered for contentId = " + contentId);
        List<String> contentIds = getContentIds();
        // An id already in the list is left where it is, and nothing is notified.
        if (!contentIds.contains(contentId)) {
            int position = 0;
            if (contentIds.size() > 0) {
                BaseContentData baseContentData = getBaseContentData(contentIds.get(0));
                // If the first item's data cannot be resolved, nothing is inserted.
                if (null == baseContentData) {
                    Log.w(TAG, "NOT EXPECTED :: baseContentData is null. contentId = " + contentId);
                    return;
                }
                // A header item stays on top, so new content goes right below it
                if (baseContentData.getKind().isHeader()) {
                    position = 1;
                }
            }
            contentIds.add(position, contentId);
            notifyItemInserted(position);
        }
    }

    public void refreshContent(String contentId) {
        if (debugEnabled)
            Log.d(TAG, "refreshContentWithId triggered for contentId = " + contentId);
        List<String> contentIds = getContentIds();
        // Unknown ids are ignored; a known id only gets its row rebound.
        int position = contentIds.indexOf(contentId);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void deleteContent(String contentId) {
        if (debugEnabled)
            Log.d(TAG, "deleteContentWithId triggered for contentId = " + contentId);
        List<String> contentIds = getContentIds();
        // Behaves like removeContent but ignores unknown ids without reporting a result.
        int position = contentIds.indexOf(contentId);
        if (position >= 0) {
            contentIds.remove(position);
            notifyItemRemoved(position);
        }
    }

    public int indexOfContent(String contentId) {
        return getContentIds().indexOf(contentId);
    }

    public void clearContents() {
        // Only the id list is cleared; saved view states stay in viewStates.
        contentIds.clear();
        notifyDataSetChanged();
    }
}
