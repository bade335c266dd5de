/*
 * Downloads configuration JSON from the URL given to the constructor on a background thread. Then,
 * on the UI thread, it reads the JSON's "config" object, applies it, and stores the URL and the
 * config text in shared preferences. The config is applied through parseConfig, which updates the
 * LinkConfig, TagsConfig and PostLimitsConfig singletons and several AppGlobals fields;
 * parseConfig is static and works on any config object passed to it. The fields inputStream and
 * responseBody carry the download from doInBackground to onPostExecute, and the parameters passed
 * to execute are ignored.
 */
package com.talronix.pepoandroid.helpers.config;

import android.os.AsyncTask;
import android.util.Log;

import com.talronix.pepoandroid.helpers.AppGlobals;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFileReader extends AsyncTask<String, String, Void> {
	InputStream inputStream = null;
	String responseBody = "";

	String url;

	public ConfigFileReader(String url) {
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected Void doInBackground(String... params) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = null;
			try {
				response = client.execute(request);
				inputStream = response.getEntity().getContent();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Lines are rejoined with "\n", so the body keeps its line structure; the reader's
			// buffer is 8 chars.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			inputStream.close();
			responseBody = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	protected void onPostExecute(Void result) {
		try {
			// getJSONObject throws when "config" is missing, which skips the preference writes
			// below, so the stored config stays unchanged.
			JSONObject response = new JSONObject(responseBody);
			JSONObject config = response.getJSONObject("config");
			parseConfig(config);
			AppGlobals.preferencesEditor.putString("config_file_url", this.url);
			AppGlobals.preferencesEditor.putString("config", config.toString());
			AppGlobals.preferencesEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A section missing from config is skipped, because optJSONObject returns null for it. A
	 * section that is present but lacks a required key makes getInt throw, which ends the method
	 * and leaves every later field unset. For example, if conversation_selection_signup_flow has
	 * no max_number_to_select, only minChannelsToSelect is set in that section and everything
	 * after it is skipped.
	 */
	public static void parseConfig(JSONObject config) {
		try {
			LinkConfig.getInstance().update(config);
			TagsConfig.getInstance().update(config);
			PostLimitsConfig.getInstance().update(config);
			Log.d("parseConfig: ", "Check for config files ready");
			JSONObject urls = config.optJSONObject("url_templates");
			if (urls != null) {
				AppGlobals.googleMapUrlTemplate = urls.optString("google_map_with_place_id");
			}

			JSONObject amaPosts = config.optJSONObject("ama_posts");
			if (amaPosts != null) {
				AppGlobals.pageSize = amaPosts.getInt("ama_post_min_char");
			}
			JSONObject conversationSelection = config
					.optJSONObject("conversation_selection_signup_flow");
			if (conversationSelection != null) {
				AppGlobals.minChannelsToSelect = conversationSelection
						.getInt("min_number_to_select");
				AppGlobals.maxChannelsToSelect = conversationSelection
						.getInt("max_number_to_select");
			}
			JSONObject tagSelection = config
					.optJSONObject("tag_selection_signup_flow");
			if (tagSelection != null) {
				AppGlobals.minTagsToSelect = tagSelection
						.getInt("min_number_to_select");
				AppGlobals.maxTags = tagSelection
						.getInt("max_number_to_select");
			}
			JSONObject waitTimes = config.optJSONObject("wait_times");
			if (waitTimes != null) {
				AppGlobals.followeeSuggestionWaitTime = waitTimes
						.getInt("followee_suggestion_after_signup");
			}

			JSONObject conversations = config.optJSONObject("conversations");
			if (conversations != null) {
				// Falls back to 50 when the section lacks this key.
				AppGlobals.messageListPageSize = conversations.optInt("message_list_page_size", 50);
			}

			// optLong yields 0 when the key is absent.
			AppGlobals.notificationStatusUpdateInterval = config
					.optLong("notification_status_update_duration");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
