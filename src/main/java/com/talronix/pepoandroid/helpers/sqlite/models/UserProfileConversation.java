/*
 * Limits a Conversation to one user's profile: every request JSON built by the parent gains
 * profile_user_id, and loading from the local database is kept off.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileConversation extends Conversation {
	private final static String TAG = "UserProfileConversation";
	private final long mUserId;

	public UserProfileConversation(final ConversationModelListener conversationModelListener, final long userId) {
		super(conversationModelListener);
		mUserId = userId;
	}

	@Override
	protected JSONObject createJsonRequest(final String filterKey, final String filterValue, final double ts) {
		final JSONObject json = super.createJsonRequest(filterKey, filterValue, ts);
		try {
			// If the put fails, the parent's JSON is still returned, without the user filter.
			json.put("profile_user_id", mUserId);
		} catch (JSONException e) {
			Log.e(TAG, "Exception while putting profile_user_id");
		}
		return json;
	}

	@Override
	public void setLoadFromDb(boolean loadFromDb) {
		// The argument is ignored, so profile conversations never switch to loading from the local
		// database.
		super.setLoadFromDb(false);
	}
}
