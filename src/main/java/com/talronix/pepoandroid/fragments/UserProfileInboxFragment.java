package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.os.Bundle;

import com.talronix.pepoandroid.helpers.sqlite.models.Conversation;
import com.talronix.pepoandroid.helpers.sqlite.models.UserProfileConversation;

/**
 * Shows one user's profile feed: ViewFeedFragment, with its conversation built as a
 * UserProfileConversation for the user id taken from the arguments.
 */
public class UserProfileInboxFragment extends ViewFeedFragment {

    private long userId;

    public static UserProfileInboxFragment newInstance(String category, long userId){
        UserProfileInboxFragment fragment = new UserProfileInboxFragment();
        fragment.setCategory(category);
        fragment.resolveTitle();
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The user id is read before the superclass attach runs, so it is set before
        // createConversation is used; until then it is 0.
        userId = getArguments().getLong("user_id");
        super.onAttach(context);
    }

    @Override
    protected String resolveTitle(){
        return super.resolveTitle();
    }

    @Override
    protected Conversation createConversation(Conversation.ConversationModelListener listener){
        return new UserProfileConversation(listener, userId);
    }

    @Override
    protected boolean supportsPullToRefresh() {
        // Pull-to-refresh is turned off for this feed.
        return false;
    }

}
