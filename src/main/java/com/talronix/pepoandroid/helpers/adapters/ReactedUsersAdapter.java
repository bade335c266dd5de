package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.talronix.pepoandroid.pojos.Tag;

import java.util.ArrayList;

/**
 * The users who reacted with one reaction, from the view model's id list (kept by reference; the
 * view model notifies this adapter when a page arrives). A tap on a row reports the user id (onItemClick).
 */
public class ReactedUsersAdapter extends RecyclerView.Adapter<UserRowViewHolder> implements PagedListViewModel.AdapterListener {

    private ArrayList<Long> userIds;
    private ReactedUserListener listener;

    public ReactedUsersAdapter(ArrayList<Long> userIds, ReactedUserListener listener) {
        this.userIds = userIds;
        this.listener = listener;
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
                    listener.onItemClick((int) userId); // the host opens the profile of this id (onReactionPositionSelected)
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }

    public interface ReactedUserListener {
        void onItemClick(int pos);

        void onTagSelected(Tag tag, int pos);

        void onUserSelected(long userId);

        Activity getHostActivity();
    }
}
