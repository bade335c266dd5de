/*
 * Base for Volley requests that send an optional JSON string as a UTF-8 body and leave parsing to
 * subclasses. When a JSONObject is delivered, a fixed chain runs before the listener: an error
 * display or a config refresh chosen by the success flag, DataProcessor, segmentation properties
 * for the Facebook SDK and AnalyticsTracker, then a tracking event merged from the request's and
 * response's tracking_data. Any exception ends the rest of the chain without stopping delivery.
 */
package com.talronix.pepoandroid.volley.requests;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.config.ConfigFileReader;
import com.talronix.pepoandroid.helpers.response.DataProcessor;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.talronix.pepoandroid.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Request whose body is a JSON string, just like the default
 * JsonRequest class
 * 
 */
public abstract class JsonBodyRequest<T> extends Request<T> {
	/**
	 * Formatted with Locale.US so the header never depends on the device locale; the result is
	 * application/json; charset=utf-8.
	 */
	private static final String CONTENT_TYPE_JSON = String.format(Locale.US,
			"application/json; charset=%s", "utf-8");

	private final Response.Listener<T> listener;
	/**
	 * Raw JSON text, sent as the body and parsed again at delivery to read flags such as
	 * suppress_error and tracking_data.
	 */
	private final String requestBody;
	

	/**
	 * Creates a new request with the given method.
	 * 
	 * @param method
	 *            the request method to use
	 * @param url
	 *            URL to fetch the JSON at
	 * @param requestBody
	 *            A {@link String} to post with the request. Null is allowed
	 *            and indicates no body will be posted along with request.
	 * @param listener
	 *            Listener to receive the T response
	 * @param errorListener
	 *            Error listener
	 */
	public JsonBodyRequest(int method, String url, String requestBody,
			Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
		this.requestBody = requestBody;
	}

	@Override
	protected abstract com.android.volley.Response<T> parseNetworkResponse(NetworkResponse response);

	/**
	 * Listeners get the network's error as the cause, and a 401/403 as a ClientError with its
	 * response.
	 */
	@Override
	protected VolleyError parseNetworkError(VolleyError error) {
		return new VolleyError(error instanceof AuthFailureError ? new ClientError(error.networkResponse) : error);
	}

	@Override
	protected void deliverResponse(T response) {
		// Responses that are not a JSONObject skip both the side effects and the listener.
		if (response instanceof JSONObject) {
			try {
				JSONObject jsonResponse = (JSONObject) response;
				// A null body parses as an empty object, so the opt lookups below fall back to
				// false or 0 and the tracking step is skipped.
				JSONObject mRequestJson = requestBody == null ? new JSONObject() : new JSONObject(requestBody);
				
				Log.d(this.getClass().getName(), "mRequestBody::" + requestBody + "::"+jsonResponse.getBoolean("success"));
			
				// On failure, err.display_text is shown with the request's top_margin unless
				// suppress_error is set; a missing err object throws and is caught below, skipping
				// all later steps.
				if (!jsonResponse.getBoolean("success")) {
					boolean suppressError = mRequestJson.optBoolean("suppress_error");
					int topMargin = mRequestJson.optInt("top_margin");
					if(!suppressError) {
						CommonUtils.showErrorToast(jsonResponse.getJSONObject("err").getString("display_text"), topMargin);
					}
				} else {
					// Defaults to empty, so any config_file_url triggers a read when none was
					// stored; nothing here writes the preference.
					String previousConfigFileUrl = AppGlobals.preferences.getString("config_file_url", "");
					if (jsonResponse.has("config_file_url")) {
						Log.d("JSONReq", "CONFIG_FILE_URL = "+jsonResponse.get("config_file_url"));
						String configFileUrl = jsonResponse.getString("config_file_url");
						if (!previousConfigFileUrl.equals(configFileUrl)) {
							new ConfigFileReader(configFileUrl).executeOnExecutor(AppGlobals.taskExecutor);
						}
					}
				}

				DataProcessor.getInstance().processResponse(jsonResponse);
				if (jsonResponse.has("segmentation_data")) {
					JSONObject segmentationData = jsonResponse
							.getJSONObject("segmentation_data");
					// Required once segmentation_data exists; without it getJSONObject throws and
					// tracking is skipped too.
					JSONObject fbSegmentationPropertiesObject = segmentationData
							.getJSONObject("fb_user_segmentation");
					String userId = fbSegmentationPropertiesObject
							.optString("user_id");

					if (!TextUtils.isEmpty(userId)) {
						if (TextUtils.isEmpty(AppEventsLogger.getUserID())
								|| !AppEventsLogger.getUserID()
										.equalsIgnoreCase(userId))
							/*
							 * Hand the user ID over to the Facebook SDK
							 * when it differs from the one already set.
							 */
							AppEventsLogger.setUserID(userId);

					}
					if (segmentationData.has("common")) {
						JSONObject segmentationProperties = segmentationData
								.getJSONObject("common");
						// Common keys only fill gaps: fb {a:1} with common {a:2, b:3} gives {a:1,
						// b:3}. The fb object lives inside the response, so the listener sees the
						// merged keys.
						Iterator<?> keys = segmentationProperties.keys();
						String currentKey = null;
						while (keys.hasNext()) {
							currentKey = (String) keys.next();
							if (!fbSegmentationPropertiesObject
									.has(currentKey)) {
								fbSegmentationPropertiesObject.put(currentKey,
										segmentationProperties
												.get(currentKey));
							}
						}
					}
					AnalyticsTracker.setUserProperties(fbSegmentationPropertiesObject);
				}
				
				// A request asking for tracking must carry event_name and tracking_data with
				// screen and ref_screen; if one is missing it throws and no event is sent.
				if (mRequestJson.has("tracking_data")) {
					String eventName = mRequestJson.getString("event_name");
					JSONObject jTrackingParams = mRequestJson.getJSONObject("tracking_data");
					String screenName = jTrackingParams.getString("screen");
					String refScreen = jTrackingParams.getString("ref_screen");
					
					JSONObject jDefaultParams = jsonResponse.optJSONObject("tracking_data");
					if (jDefaultParams != null) {
						String defEventName = jDefaultParams.optString("event");
						// A different server event replaces the request's and discards its params.
						// Example: request like with {screen:s}, response {event:share, x:1} gives
						// share with {x:"1", screen:s}.
						if (!TextUtils.isEmpty(defEventName) && !defEventName.equalsIgnoreCase(eventName)) {
							jTrackingParams = new JSONObject();
							eventName = defEventName;
						}
						Iterator<?> keys = jDefaultParams.keys();
						String currentKey = null;
						while (keys.hasNext()) {
							currentKey = (String) keys.next();
							if ("event".equalsIgnoreCase(currentKey)) {
								continue;
							}
							jTrackingParams.put(currentKey, jDefaultParams.getString(currentKey));
						}
					}

					// Backfilled from the request when the params lack them; an empty ref_screen
					// is left out.
					if (!jTrackingParams.has("screen")) {
						jTrackingParams.put("screen", screenName);
					}
					if (!jTrackingParams.has("ref_screen") && !TextUtils.isEmpty(refScreen)) {
						jTrackingParams.put("ref_screen", refScreen);
					}
					JSONObject jEvent = new JSONObject();
					jEvent.put("event_name", eventName);
					jEvent.put("params", jTrackingParams);
					AnalyticsTracker.trackEventJson(jEvent);
				}
				
			} catch (Exception e) {
				// Failures are only printed, so the listener below still receives the response.
				e.printStackTrace();
			}
			
			if(listener!=null)
				listener.onResponse(response);
		}
	}

	@Override
	public String getPostBodyContentType() {
		// The older Volley post-body methods delegate here, so both paths send the same bytes and
		// type.
		return this.getBodyContentType();
	}

	@Override
	public byte[] getPostBody() {
		return this.getBody();
	}

	@Override
	public String getBodyContentType() {
		return CONTENT_TYPE_JSON;
	}

	@Override
	public byte[] getBody() {
		try {
			// Null means no body is sent, matching a null requestBody in the constructor.
			return requestBody == null ? null : requestBody.getBytes("utf-8");
		} catch (UnsupportedEncodingException uee) {
			VolleyLog.d("Unsupported Encoding while trying to get the bytes of %s using %s",
					requestBody, "utf-8");
			return null;
		}
	}
}
