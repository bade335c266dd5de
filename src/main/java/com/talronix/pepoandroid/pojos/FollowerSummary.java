/*
 * Builds a "followed by" sentence from a list of user ids and a total friend count, looking up
 * each id in the local entity cache and naming only the users it finds. parseJson stores the ids
 * and the total, then builds the text into a builder that getFollowedByText returns directly.
 */
package com.talronix.pepoandroid.pojos;

import android.text.TextUtils;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.production.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responsible for parsing followed by text data
 */

public class FollowerSummary extends BaseData {
    private JSONArray userIds;
    private int totalFriends;
    private StringBuilder followedByText = new StringBuilder();

    /**
     * Instantiates a new Follower summary.
     *
     * @param entityJson     the entity json
     */
    public FollowerSummary(JSONObject entityJson) {
        if (entityJson != null) {
            parseJson(entityJson);
        }
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        userIds = json.optJSONArray("user_ids");
        totalFriends = json.optInt("total_friends");
        buildFollowedByText();
    }

    private void buildFollowedByText() {
        try {
            // The builder is filled only while it is empty, so a second parseJson call keeps the
            // first text instead of appending to it.
            if (TextUtils.isEmpty(followedByText) && userIds != null) {
                int userCount = userIds.length();

                if (userCount > 0) {
                    followedByText.append(ResourceHelper.getStringValue(R.string.followed_by) + " ");
                }
                boolean nameAppended = false;
                for (int i=0;i<userCount;i++) {
                    // The cast expects each array entry to be an Integer; any other type throws
                    // and is caught below, which leaves the text partly built.
                    int userId = (Integer) userIds.get(i);
                    UserData userData = CachedEntityGetter.getInstance().getNullableUserData(userId);
                    if (userData == null) {
                        continue;
                    }
                    if (!nameAppended) {
                        followedByText.append(userData.getFullName());
                        nameAppended = true;
                    }
                    else {
                        followedByText.append(", " +userData.getFullName());
                    }
                }

                // Example: three ids with total_friends 10 give " & 7 more.", and with a total of
                // 3 the text ends in "."; users missing from the cache still count toward the
                // three even though they are not named.
                int otherUserCount = totalFriends - userCount;

                if (otherUserCount > 0) {
                    followedByText.append(" &");
                    followedByText.append(" " + otherUserCount);
                    followedByText.append(" more.");
                }
                else if (userCount >0) {
                    followedByText.append(".");
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gets followed by text.
     *
     * @return the followed by text
     */
    public StringBuilder getFollowedByText() {
        return followedByText;
    }
}
