/*
 * Reads the follow relation and counts for one user from CachedEntityGetter once, at construction,
 * and exposes them through getters. When the cache has no relation or no stats, the matching
 * fields keep their defaults of false and 0.
 */
package com.talronix.pepoandroid.helpers;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.UserStats;

public class UserRelationInfo {

    /**
     * Filled from the recent activity count in the cached stats.
     */
    private int activeCount = 0;

    public void setFollowedBy(boolean followedBy) {
        this.followedBy = followedBy;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isFollowedBy() {
        return followedBy;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    private int followersCount, followingCount;

    private boolean following;
    private boolean followedBy;

    /**
     * following comes from getIsFollower and followedBy from getIsFollowee, as the cache returns
     * them; followingCount comes from getFolloweesCount.
     */
    public UserRelationInfo(int userId) {
        CachedEntityGetter cache = CachedEntityGetter.getInstance();
        FollowStatus followStatus = cache.getNullableUserRelation(userId);
        if(followStatus!=null){
            this.following = followStatus.getIsFollower();
            this.followedBy = followStatus.getIsFollowee();
        }
        UserStats userStats = cache.getNullableUserStatistics(userId);
        if(userStats != null){
            this.followersCount = userStats.getFollowersCount();
            this.followingCount = userStats.getFolloweesCount();
            this.activeCount = userStats.getRecentActivityCount();
        }
    }
}
