package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.pepoandroid.pojos.Tag;

import java.util.ArrayList;

/**
 * Rows of users (followers or followees) from the caller's id list, kept by reference. A tap on a
 * row reports the user id.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserRowViewHolder> {

    private ArrayList<Long> userIds;
    private UserListAdapterListener listener;

    public UserListAdapter(ArrayList<Long> userIds, UserListAdapterListener listener) {
        this.userIds = userIds;
        this.listener = listener;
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
    public UserRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserRowViewHolder(UserRowViewHolder.inflate(parent));
    }

    @Override
    public void onBindViewHolder(UserRowViewHolder holder, int position) {
        final long userId = userIds.get(position);
        holder.bind(userId);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserIdSelected(userId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }

    public interface UserListAdapterListener {
        void onItemSelected(int position);

        void onTagSelected(Tag tag, int position);

        void onUserIdSelected(long userId);

        Activity getHostActivity();
    }
}
