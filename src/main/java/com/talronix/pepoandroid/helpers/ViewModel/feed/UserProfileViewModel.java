/*
 * Runs the shared feed logic for one user against the user-profile endpoint and its own content
 * store, adding that user's id to every request. It never loads a first page from the database and
 * never clears stored content when a page replaces the list.
 */
package com.talronix.pepoandroid.helpers.ViewModel.feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFContentEM;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileViewModel extends FeedViewModel {

    private Long profileUserId = 0L;

    public Long getProfileUserId(){
        return profileUserId;
    }

    public void setProfileUserId(Long profileUserId) {
        this.profileUserId = profileUserId;
    }

    /**
     * The base constructor runs before profileUserId is set; the only override it reaches is
     * supportsPending, which is false here.
     */
    public UserProfileViewModel(Long userId){
        setProfileUserId(userId);
    }

    @Override
    protected String getApiPath() {
        return "api/v1/feed/user-profile-activity/";
    }

    @Override
    protected void mergeParams(JSONObject dest, JSONObject src) {
        // Added after the extras, so it overrides any profile_user_id they carry.
        super.mergeParams(dest, src);
        try {
            dest.put("profile_user_id", getProfileUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BaseContentEM getContentEM() {
        return UFContentEM.getInstance();
    }

    @Override
    protected void executeFetchTask() {
        // Intentionally empty.
    }

    @Override
    protected void clearFeeds() {
        // Intentionally empty.
    }
}
