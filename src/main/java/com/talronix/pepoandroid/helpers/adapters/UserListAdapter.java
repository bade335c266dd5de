package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;

import com.talronix.pepoandroid.pojos.Tag;

import java.util.ArrayList;

/**
 * Rows of users (followers or followees) from the caller's id list, kept by reference. A tap on a
 * row reports the user id.
 */
public class UserListAdapter extends UserIdListAdapter<UserListAdapter.UserListAdapterListener> {

    public UserListAdapter(ArrayList<Long> userIds, UserListAdapterListener listener) {
        super(userIds, listener);
    }

    public void setListener(UserListAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * A blocked user leaves the list.
     */
    public void onBlockStateChanged(int userId) {
        int index = userIds.indexOf((long) userId);
        if (index >= 0) {
            userIds.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    void onUserClick(UserListAdapterListener listener, long userId) {
        listener.onUserIdSelected(userId);
    }

    public interface UserListAdapterListener {
        void onItemSelected(int position);

        void onTagSelected(Tag tag, int position);

        void onUserIdSelected(long userId);

        Activity getHostActivity();
    }
}
