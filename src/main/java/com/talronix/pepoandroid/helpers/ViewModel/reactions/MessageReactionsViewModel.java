/*
 * Loads the reactions on one chat message and splits the server's answer by reaction type.
 * loadFirstPage starts a ReactionsPageRequest, and its success callback hands the raw response
 * back to handleReactionResponse. That method reads data.meta.current_reaction. It either tells a
 * ReactionUsersListener there is no reaction, or passes the response to a per-reaction
 * ReactionFilterViewModel kept in the filters map. Parsed items come from the local reaction
 * cache, keeping only reactions with a positive count.
 */
package com.talronix.pepoandroid.helpers.ViewModel.reactions;

import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.request.BaseRequestViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.reactions.tasks.ReactionsPageRequest;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.pepoandroid.pojos.chat.ReactionList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReactionsViewModel extends PagedListViewModel {
    private static String LOG_TAG = "MessageReactionsVM";
    // Enables logging when a first page request is already pending.
    private static boolean firstPageInProgress = false;

    private String messageId = null;
    private String reactionFilter = null;

    ArrayList<Reaction> users = new ArrayList<Reaction>();


    @Override
    public boolean hasExtraParams() {
        return false;
    }


    @Override
    public void setExtraParams(JSONObject params) {

    }

    /**
     * When reactionFilter is null or empty, no request params are set here and the first request
     * goes out unfiltered; otherwise current_reaction is sent with it.
     */
    public MessageReactionsViewModel(String messageId, String reactionFilter){
        this.messageId = messageId;
        this.reactionFilter = reactionFilter;

        // setup default params if reaction not empty
        if (!TextUtils.isEmpty(this.reactionFilter)) {
            JSONObject params = new JSONObject();
            try {
                params.put("current_reaction", reactionFilter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.setRequestParams(params);
        }
    }
    /**
     * Converts the numeric id to its decimal text, so 42L and "42" give the same cache name and
     * the same filter view models.
     */
    public MessageReactionsViewModel(Long messageId, String reactionFilter){
        this(String.valueOf(messageId), reactionFilter);
    }


    @Override
    public String getCacheName() {
        // For message id "42" this yields "api/v1/message/42/reaction-users", the same path
        // ReactionFilterViewModel builds, so the two differ only in their request params.
        return "api/v1/message/" + this.messageId + "/reaction-users";
    }

    /**
     * Holds one filter view model per reaction string, created on first use by getOrCreateFilter
     * and kept for the life of this object, so repeated responses for the same reaction reuse the
     * same instance.
     */
    HashMap<String, ReactionFilterViewModel> filters = new HashMap<>();

    @Override
    public List getItems() {
        return this.users;
    }

    @Override
    public List parseItems(JSONArray dataArray, JSONObject dataObject){
        return getUsersWithReactions(dataArray, dataObject);
    }

    /**
     * Returns a fresh list on each call. A missing cached list gives an empty list, and reactions
     * with a count of zero or less are dropped, so counts of like 3 and wow 0 yield only like.
     */
    public ArrayList<Reaction> getUsersWithReactions(JSONArray dataArray, JSONObject dataObject) {
        ArrayList<Reaction> users = new ArrayList<Reaction>();
        // On all view we should we must get to see cached information always.
        //  What is send back in the dataObject and dataArray is not relevant.
        ReactionList reactionList = CachedEntityGetter.getInstance().getMessageReactions(messageId);
        if (reactionList != null) {
            for (Reaction reaction : reactionList.getReactions()) {
                if (reaction.getCount() > 0) {
                    users.add(reaction);
                }
            }
        }
        return users;
    }

    @Override
    public void loadFirstPage() {
        // Don't make another request as long as a first page request exists.
        if (getFirstPageRequest() != null) {
            if (MessageReactionsViewModel.firstPageInProgress) {
                Log.d(LOG_TAG, " First page request already in progress");
            }
        } else {
            // No request is pending, so a new ReactionsPageRequest is built with this view model
            // as its parent; its notifySuccess routes the reply back to handleReactionResponse.
            new ReactionsPageRequest(this);
        }
    }

    /**
     * Missing data or meta objects end the method silently. An absent or empty current_reaction
     * counts as no reaction at all. Any other value, e.g. "like", selects or creates the "like"
     * filter and hands it the whole response, not just the data part.
     */
    public void handleReactionResponse(JSONObject jsonObject) {
        JSONObject dataObject = jsonObject.optJSONObject("data");
        if (dataObject != null) {
            JSONObject metaObject = dataObject.optJSONObject("meta");
            if (metaObject != null) {
                String reactionFilter = metaObject.optString("current_reaction", "");
                if (TextUtils.isEmpty(reactionFilter)) {
                    ReactionUsersListener listener = getReactionUsersListener();
                    if (listener != null)
                        listener.onNoReaction();
                } else {
                    ReactionFilterViewModel filterViewModel = getOrCreateFilter(reactionFilter);
                    filterViewModel.loadPageWithExtras(jsonObject);
                }
            }
        }

    }


    /**
     * Returns null when no adapter listener is set or when it does not implement
     * ReactionUsersListener, so callers must check before calling onNoReaction.
     */
    public ReactionUsersListener getReactionUsersListener() {
        ReactionUsersListener listener = null;
        // Adapter listener implements 2 interfaces. Check type.
        BaseRequestViewModel.Listener adapterListener = getAdapterListener();
        if ((adapterListener != null) && (adapterListener instanceof ReactionUsersListener)) {
            listener = (ReactionUsersListener) adapterListener;
        }
        return listener;
    }

    /**
     * Lookup is by exact string, so "Like" and "like" get separate filter view models.
     */
    public ReactionFilterViewModel getOrCreateFilter(String reaction) {
        ReactionFilterViewModel filterViewModel = filters.get(reaction);
        if (filterViewModel == null) {
            filterViewModel = new ReactionFilterViewModel(messageId, reaction);
            filters.put(reaction, filterViewModel);
        }
        return filterViewModel;
    }

    public interface ReactionUsersListener extends BaseRequestViewModel.Listener {
        void onNoReaction();

    }
}
