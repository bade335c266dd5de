package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;

import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.talronix.pepoandroid.pojos.Tag;

import java.util.ArrayList;

/**
 * The users who reacted with one reaction, from the view model's id list (kept by reference; the
 * view model notifies this adapter when a page arrives). A tap on a row reports the user id (onItemClick).
 */
public class ReactedUsersAdapter extends UserIdListAdapter<ReactedUsersAdapter.ReactedUserListener> implements PagedListViewModel.AdapterListener {

    public ReactedUsersAdapter(ArrayList<Long> userIds, ReactedUserListener listener) {
        super(userIds, listener);
    }

    @Override
    void onUserClick(ReactedUserListener listener, long userId) {
        listener.onItemClick((int) userId); // the host opens the profile of this id (onReactionPositionSelected)
    }

    public interface ReactedUserListener {
        void onItemClick(int pos);

        void onTagSelected(Tag tag, int pos);

        void onUserSelected(long userId);

        Activity getHostActivity();
    }
}
