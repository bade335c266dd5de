/*
 * Parses a user's follower, followee and recent-activity counts and turns them into uppercase
 * labels with singular or plural wording.
 */
package com.talronix.pepoandroid.pojos;

import java.util.Locale;

import org.json.JSONObject;

public class UserStats extends BaseData {
    private int followeesCount = 0;
    private int followersCount = 0;
    private int recentActivityCount = 0;

    public int getFollowersCount() {
        return followersCount;
    }

    public int getFolloweesCount() {
        return followeesCount;
    }

    public int getRecentActivityCount() {
        return recentActivityCount;
    }

    public UserStats(JSONObject data) {
        // With null input the parse is skipped and all counts stay 0.
        if (data != null) {
            parseJson(data);
        }
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        // Missing keys read as 0. An empty object is logged by the base parse but still reaches
        // these lines.
        followeesCount = data.optInt("total_followees",0);
        followersCount = data.optInt("total_followers", 0);
        recentActivityCount = data.optInt("recent_activity_count", 0);
    }

    public String getRecentActionsText()
    {
        StringBuilder builder = new StringBuilder("");
        int recentActionCount = getRecentActivityCount();
        // 3 gives "3 RECENT ACTIONS" and 1 gives "1 RECENT ACTION"; 0 or a negative count gives an
        // empty string. Locale.US keeps the digits ASCII.
        if(recentActionCount > 1)
        {
            builder.append(String.format(Locale.US,"%d RECENT ACTIONS",recentActionCount));
        }
        else if(recentActionCount == 1)
        {
            builder.append(String.format(Locale.US,"%d RECENT ACTION",recentActionCount));
        }
        return builder.toString();
    }

    public String getFollowersText()
    {
        StringBuilder builder = new StringBuilder("");
        int followerCount = getFollowersCount();
        // With no followers the label is empty; 1 gives "1 FOLLOWER" and 12 gives "12 FOLLOWERS".
        if(followerCount > 0) {
            if (followerCount > 1) {
                builder.append(String.format(Locale.US, "%d FOLLOWERS", followerCount));
            } else {
                builder.append(String.format(Locale.US, "%d FOLLOWER", followerCount));
            }
        }
        return builder.toString();
    }
}
