/*
 * Builds a profile summary for one user id from two maps keyed by that id: the city map gives a
 * city label and a tag list, and the follower map gives a "followed by" sentence. The city label
 * comes from a cached place entity when one is found, and a display text from the response
 * overrides it. Each early return leaves the later parts empty, so a missing city entry also skips
 * the follower text.
 */
package com.talronix.pepoandroid.pojos;

import android.text.TextUtils;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responsible for parsing the profile summary data: city, tags and followed-by text
 */
public class ProfileSummary {

    private ArrayList<Tag> tags = new ArrayList<>();
    private StringBuilder followedBy = new StringBuilder();
    private String cityText;

    public long getId() {
        return id;
    }

    private  long id;

    /**
     * Instantiates a new Profile summary.
     * @param id: Id of the user whose profile summary is to be  displayed
     *
     * @param userCities    the user cities
     * @param userFollowers the user followers
     */
    public ProfileSummary(long id, JSONObject userCities, JSONObject userFollowers) {
        this.id = id;
        // A null city map returns after storing only the id; tags stay empty and cityText stays
        // null.
        if (userCities ==  null) return;
        try {

            JSONObject dataCity = userCities.optJSONObject(String.valueOf(id));
            if (dataCity ==  null) return;
            String cityId = dataCity.optString("current_city_id");
            if (!TextUtils.isEmpty(cityId)) {
                IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(cityId);
                if (includedEntityData != null) {
                    // The cast assumes the cached entity is a Place; any other type throws, and
                    // the catch below ends the whole parse.
                    city = (Place) includedEntityData.getEntity();
                    cityText = city.getShortAddress();
                }
            }
            // The response's display text wins when present; when it is absent, the short address
            // from the cached place is kept, or null if no place was found.
            cityText = dataCity.optString("current_city_display_text", cityText);

            JSONArray userTags = dataCity.optJSONArray("tag_ids");

            if (userTags != null && userTags.length() > 0) {
                for (int i = 0; i < userTags.length(); i++) {
                    int tagId = userTags.getInt(i);
                    // Tag ids the application does not know are skipped.
                    Tag tag = AppGlobals.application.getTagById(tagId);

                    if (tag != null) {
                        tags.add(tag);
                    }
                }
            }
            if (userFollowers ==  null) return;

            JSONObject followerDataCity =  userFollowers.optJSONObject(String.valueOf(id));

            if (followerDataCity ==  null) return;

            JSONArray userIds = followerDataCity.optJSONArray("user_ids");
            UserData userData;
            if (userIds != null) {
                int count = userIds.length();
                if (count > 0) {
                    followedBy.append(AppGlobals.application.getResources().getString(R.string.followed_by) +" ");
                }
                // Records where the names begin, so the first name found gets no leading comma
                // even if earlier ids were not in the cache.
                int namesStart = followedBy.length();

                for (int i = 0; i <count; i++) {
                    int userId = userIds.getInt(i);
                    userData =  CachedEntityGetter.getInstance().getNullableUserData(userId);
                    if (userData == null) continue;
                    if (followedBy.length() == namesStart) {
                        followedBy.append(userData.getFullName());
                    }
                    else {
                        followedBy.append(", " +userData.getFullName());
                    }
                }
                // Despite its name, this holds the count of friends beyond the listed ids:
                // total_friends 10 with 3 ids gives 7, and the text ends " & 7 more.".
                int totalFriends = followerDataCity.optInt("total_friends") - count;
                // With exactly one extra friend, for example a total of 4 with 3 ids, the count 1
                // fails this test and the text just ends in ".".
                if (totalFriends > 1) {
                    followedBy.append(" &");
                    followedBy.append(" " + totalFriends);
                    followedBy.append(" more.");
                }
                else if (count >0) {
                    followedBy.append(".");
                }

            }

        }catch (Exception ex) {
           ex.printStackTrace();
        }
    }

    /**
     * Gets followed by.
     *
     * @return the followed by
     */
    public StringBuilder getFollowedBy() {
        return followedBy;
    }

    /**
     * Gets city text.
     *
     * @return the city text
     */
    public String getCityText() {
        return cityText;
    }

    /**
     * Gets tags.
     *
     * @return the tags
     */
    public ArrayList<Tag> getTags() {
        return tags;
    }
    private Place city;

}
