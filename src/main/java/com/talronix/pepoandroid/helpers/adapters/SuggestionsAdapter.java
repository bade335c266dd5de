/*
 * Adds a Follow button to each row of the shared id-list adapter. A tap asks UserRequests to
 * follow that id with this adapter as the callback. A success callback marks the id followed,
 * bumps the static count and redraws that row as Following with no click action. Row taps open the
 * user's timeline. Follow state lives only in followedIds, so a new adapter starts with nothing
 * marked followed.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.view.View;

import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Suggested people to follow, from the caller's id list (kept by reference). Each row has a Follow
 * button; followedCount counts the follows that succeeded, for the onboarding summary.
 */
public class SuggestionsAdapter extends UserIdListAdapter<SuggestionsAdapter.Listener> implements UserRequests.FollowListener {

    /**
     * Static, so every instance shares it, and each constructor resets it to zero; it therefore
     * counts only the follows made since the latest adapter was built.
     */
    public static int followedCount = 0;

    private boolean isFriendsList;
    private HashSet<Long> followedIds = new HashSet<>();

    public SuggestionsAdapter(ArrayList<Long> userIds, Listener listener, boolean isFriendsList) {
        super(userIds, listener);
        this.isFriendsList = isFriendsList;
        followedCount = 0;
    }

    @Override
    void onUserClick(Listener listener, long userId) {
        listener.onTimelineSelected(userId);
    }

    @Override
    public void onBindViewHolder(UserRowViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final long userId = userIds.get(position);
        holder.primaryAction.setVisibility(View.VISIBLE);
        // Followed rows get a null click listener, which also strips any follow action a recycled
        // row carried from an earlier position.
        boolean followed = followedIds.contains(userId);
        holder.primaryAction.setText(followed ? R.string.following : R.string.follow);
        holder.primaryAction.setOnClickListener(followed ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserRequests().followUser(userId, SuggestionsAdapter.this);
            }
        });
    }

    @Override
    public void onFollowStatusChanged(long userId, boolean following) {
        // HashSet.add returns false for an id already present, so a repeated success for the same
        // user is counted once; a false following changes nothing.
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
