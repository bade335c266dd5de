package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Suggested people to follow, from the caller's id list (kept by reference). Each row has a Follow
 * button; followedCount counts the follows that succeeded, for the onboarding summary.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter<UserRowViewHolder> implements UserRequests.FollowListener {

    public static int followedCount = 0;

    private ArrayList<Long> userIds;
    private Listener listener;
    private boolean isFriendsList;
    private HashSet<Long> followedIds = new HashSet<>();

    public SuggestionsAdapter(ArrayList<Long> userIds, Listener listener, boolean isFriendsList) {
        this.userIds = userIds;
        this.listener = listener;
        this.isFriendsList = isFriendsList;
        followedCount = 0;
    }

    @Override
    public UserRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserRowViewHolder(UserRowViewHolder.inflate(parent));
    }

    @Override
    public void onBindViewHolder(UserRowViewHolder holder, int position) {
        final long userId = userIds.get(position);
        holder.bind(userId);
        holder.primaryAction.setVisibility(View.VISIBLE);
        boolean followed = followedIds.contains(userId);
        holder.primaryAction.setText(followed ? R.string.following : R.string.follow);
        holder.primaryAction.setOnClickListener(followed ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserRequests().followUser(userId, SuggestionsAdapter.this);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimelineSelected(userId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }

    @Override
    public void onFollowStatusChanged(long userId, boolean following) {
        if (following && followedIds.add(userId)) {
            followedCount++;
            notifyItemChanged(userIds.indexOf(userId));
        }
    }

    @Override
    public void onUnfollowStatusChanged(long userId, boolean failed) {
    }

    public interface Listener {
        void onItemSelected(int position);

        void onTimelineSelected(long timelineId);

        void onTagSelected(Tag tag, int position);

        Activity getHostActivity();
    }
}
