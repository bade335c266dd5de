package com.talronix.pepoandroid.helpers.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * User rows from the caller's id list, kept by reference; a tap reports the row's user id to the
 * current listener (of the type L its callers use) through onUserClick.
 */
abstract class UserIdListAdapter<L> extends RecyclerView.Adapter<UserRowViewHolder> {

    final ArrayList<Long> userIds;
    L listener;

    UserIdListAdapter(ArrayList<Long> userIds, L listener) {
        this.userIds = userIds;
        this.listener = listener;
    }

    abstract void onUserClick(L listener, long userId);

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
                    onUserClick(listener, userId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }
}
