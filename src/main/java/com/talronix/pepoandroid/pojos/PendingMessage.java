/*
 * Holds one message queued for sending and turns it into the JSON shapes other code needs: the
 * stored form (toJson), the server send payload (toSendPayload), and the feed and pending-content
 * entries. toJson starts from data and, when a local media id is set, attaches that media as an
 * included entity. toSendPayload builds on toJson, swaps media URLs for processed paths, adds the
 * current user and registers the included entities with IncludedEntityModel. getEntity builds a
 * ReplyData or MessageData from the payload's message once and caches it, and getSubKind,
 * buildFeedJson and buildPendingJson read that entity. Exceptions are printed and swallowed, so
 * failures show up as fallbacks or a null payload.
 */
package com.talronix.pepoandroid.pojos;

import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.feed.PendingMessageActivityData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingMessage extends BaseData {

	private static String TAG = "PendingMsgObj";
	private static boolean DEBUG = false;

	/**
	 * The message JSON as parsed. withLocalMedia returns a copy only when media is attached;
	 * otherwise it returns this same object, so toJson then writes msg_post_options into it.
	 */
	JSONObject data;
	long conversationId;
	long messageId;
	private int localMediaId;
	private long parentMessageId;
	private int status;
	private int retrialCount;
	private String messageSource;

	boolean ready = false;

	private boolean synced = false;
	/**
	 * Defaults to "message". setMessageType updates this instance in place rather than replacing
	 * it.
	 */
	private MessageType messageType = new MessageType("message");

	/**
	 * Built once by getEntity from the send payload. getMessageEntity re-parses it from a fresh
	 * payload, but a ReplyData is never refreshed.
	 */
	private BaseMessageData messageEntity = null;
	private PendingMessageActivityData feedItem = null;

	/**
	 * Pending content ids are this prefix, "_" and the message id, e.g. message 42 gives
	 * "pending_msg_content_42".
	 */
	private static String CONTENT_PREFIX = "pending_msg_content";

	private boolean facebook = false;

	/**
	 * Keeps the raw type string plus flags. The match ignores case and sets at most one flag, so a
	 * null or unknown type leaves every flag false while toString still returns the raw value.
	 */
	public static class MessageType {

		private String type = null;
		private boolean acceptAmaPage = false;
		private boolean reply = false;
		private boolean message = false;
		private boolean question = false;

		public MessageType(String msgType) {
			setType(msgType);
		}

		@Override
		public String toString() {
			return type;
		}

		/**
		 * Needed so that switching type clears the flag set by the previous type.
		 */
		private void reset() {
			acceptAmaPage = false;
			reply = false;
			question = false;
			message = false;
		}

		public boolean isAcceptAmaPage() {
			return acceptAmaPage;
		}

		public boolean isReply() {
			return reply;
		}

		public boolean isQuestion() {
			return question;
		}

		public void setType(String type) {
			reset();
			this.type = type;

			if (type != null) {
				if ("accept_ama_page".equalsIgnoreCase(type)) {
					acceptAmaPage = true;
				} else if ("reply".equalsIgnoreCase(type)) {
					reply = true;
				} else if ("question".equalsIgnoreCase(type)) {
					question = true;
				} else if ("message".equalsIgnoreCase(type)) {
					message = true;
				}
			}
		}
	}

	public PendingMessage() {
		super();
	}

	public PendingMessage(JSONObject json) {
		super();

		parseJson(json);
	}

	@Override
	public void parseJson(JSONObject json) {
		super.parseJson(json);

		// Each getX call throws on a missing key, which ends parsing at that field and leaves
		// later fields at their previous values.
		try {
			JSONObject data = json.getJSONObject("data");
			setData(data);
			setConversationId(json.getLong("conversation_id"));
			messageId = json.getLong("id");
			setLocalMediaId(json.getInt("local_media_id"));
			setParentMessageId(json.getLong("parent_message_id"));
			setStatus(json.getInt("status"));
			setRetrialCount(json.getInt("retrial_count"));
			setMessageType(json.getString("message_type"));
			setMessageSource(json.getString("message_source"));
			// Post options are read from inside data, not from the top-level row; if they are
			// missing, facebook is false.
			parsePostOptions(data.optJSONObject("msg_post_options"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getConversationId() {
		return conversationId;
	}

	public void setConversationId(long id) {
		conversationId = id;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public boolean isReady() {
		return ready;
	}

	public JSONObject toJson() {
		// With no media, json is data itself, so addPostOptions changes the stored data as well.
		JSONObject json = withLocalMedia();
		addPostOptions(json);
		return json;
	}

	public int getLocalMediaId() {
		return localMediaId;
	}

	public void setLocalMediaId(int id) {
		this.localMediaId = id;
	}

	public long getParentMessageId() {
		return parentMessageId;
	}

	public void setParentMessageId(long id) {
		this.parentMessageId = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getRetrialCount() {
		return retrialCount;
	}

	public void setRetrialCount(int retrialCount) {
		this.retrialCount = retrialCount;
	}

	// attaches the media to the posted message
	public JSONObject withLocalMedia() {
		JSONObject json;
		// Media is attached only for a nonzero id. data is copied through its string form so these
		// edits never reach the stored object. If data has no included_entities or content object,
		// or the media lookup fails, the exception is caught and the plain data is returned.
		if (getLocalMediaId() != 0) {
			try {
				json = new JSONObject(data.toString());
				MediaItem2 localMediaInfo = CachedEntityGetter.getInstance().getLocalMediaInfo(getLocalMediaId());

				JSONArray attachments = new JSONArray();
				JSONObject materialJson = new JSONObject();
				JSONObject payloadJson = new JSONObject();

				// video
				if (localMediaInfo.getMediaType() == 2) {
					materialJson.put("content_type", "video");
					materialJson.put("player_type", "native");

					// video info
					payloadJson.put("video_url", localMediaInfo.getServerUrl());
					payloadJson.put("duration", localMediaInfo.getVideoDuration());

					// add video thumbnail info
					if (localMediaInfo.getThumbnailMediaId() != 0) {
						MediaItem2 thumbnailMedia = CachedEntityGetter.getInstance().getLocalMediaInfo(localMediaInfo.getThumbnailMediaId());
						payloadJson.put("image_url", thumbnailMedia.getServerUrl());
						payloadJson.put("width", thumbnailMedia.getWidth());
						payloadJson.put("height", thumbnailMedia.getHeight());
						payloadJson.put("heading", thumbnailMedia.getHeading());
					}
				} else {
					materialJson.put("content_type", "image");
					payloadJson.put("image_url", localMediaInfo.getServerUrl());
					payloadJson.put("width", localMediaInfo.getWidth());
					payloadJson.put("height", localMediaInfo.getHeight());
					payloadJson.put("heading", localMediaInfo.getHeading());
				}
				// Both branches use the media's server URL as the display text and link.
				payloadJson.put("display_text", localMediaInfo.getServerUrl());
				payloadJson.put("href", localMediaInfo.getServerUrl());

				materialJson.put("payload", payloadJson);

				// set the material id for included entities and attach
				String mid = String.valueOf(localMediaInfo.getMediaId());
				materialJson.put("id", mid);
				materialJson.put("uts", localMediaInfo.getUts());

				JSONObject includedEntities = json.getJSONObject("included_entities");
				includedEntities.put(mid, materialJson);
				json.put("primary_entity_id", mid);
				json.put("included_entities", includedEntities);

				// attachments
				attachments.put(mid);
				JSONObject content = json.getJSONObject("content");
				content.put("attachments", attachments);
				json.put("content", content);
				return json;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		json = data;
		return json;
	}

	public JSONObject toSendPayload() {
		JSONObject payload = null;

		String content_type;
		try {
			// toJson must yield content, included_entities and content_type, or the whole payload
			// comes back null.
			JSONObject json = toJson();

			JSONObject content = json.getJSONObject("content");
			JSONObject includedEntities = json.getJSONObject("included_entities");
			content_type = json.getString("content_type");

			payload = new JSONObject();
			JSONObject messageJson = new JSONObject();
			JSONObject users = new JSONObject();

			// message
			messageJson.put("user_id", AppGlobals.currentUser.getUserId());
			messageJson.put("conversation_id", conversationId);
			// The one local message id fills message_id, id and device_message_id.
			messageJson.put("message_id", getMessageId());
			messageJson.put("id", getMessageId());
			messageJson.put("status", "active");
			messageJson.put("device_message_id", getMessageId());
			messageJson.put("content_type", content_type);
			messageJson.put("content", content);
			// Seconds since the epoch, not milliseconds.
			messageJson.put("timestamp", System.currentTimeMillis() / 1000);
			String primaryEntityId = json.optString("primary_entity_id");
			messageJson.put("primary_entity_id", primaryEntityId);

			if (getMessageType().isReply()) {
				messageJson.put("kind", "user_reply");
			} else {
				messageJson.put("kind", "content");
			}

			if (getMessageType().isQuestion()) {
				messageJson.put("sub_kind", "question");
			} else {
				messageJson.put("sub_kind", "post");
			}

			// With a primary entity, kind is overwritten by that entity's content_type, e.g.
			// "video" or "image" as set in withLocalMedia.
			if (!TextUtils.isEmpty(primaryEntityId)) {
				JSONObject materialJson = includedEntities.getJSONObject(primaryEntityId);
				content_type = materialJson.getString("content_type");
				messageJson.put("kind", content_type);

				// materialJson is the object held inside includedEntities, so the processed paths
				// written here also appear in the payload and in what insertOrUpdateEntitiesMap
				// stores.
				if (getLocalMediaId() != 0) {
					MediaItem2 localMediaInfo = CachedEntityGetter.getInstance().getLocalMediaInfo(getLocalMediaId());
					JSONObject materialPayload = materialJson.getJSONObject("payload");

					// video
					if (localMediaInfo.getMediaType() == 2) {
						materialPayload.put("video_url", localMediaInfo.getProcessedPath());

						// add video thumbnail info
						if (localMediaInfo.getThumbnailMediaId() != 0) {
							MediaItem2 thumbnailMedia = CachedEntityGetter.getInstance().getLocalMediaInfo(localMediaInfo.getThumbnailMediaId());
							materialPayload.put("image_url", thumbnailMedia.getProcessedPath());
						}
					} else {
						materialPayload.put("image_url", localMediaInfo.getProcessedPath());
					}
				}
			}

			// user
			JSONObject user = new JSONObject();

			user.put("id", AppGlobals.currentUser.getUserId());
			user.put("profile_img", AppGlobals.currentUser.getProfileImg());
			user.put("full_name", AppGlobals.currentUser.getFullName());
			user.put("badge", AppGlobals.currentUser.getBadge());
			users.put(String.valueOf(AppGlobals.currentUser.getUserId()), user);

			// put all the payload data
			payload.put("conversation_id", conversationId);
			payload.put("users", users);
			payload.put("message", messageJson);
			payload.put("included_entities", includedEntities);

			// Runs on every call, so each payload build re-registers the entities.
			IncludedEntityModel.getInstance().insertOrUpdateEntitiesMap(includedEntities);

		} catch (Exception e) {
			e.printStackTrace();
			payload = null;
		}

		return payload;
	}

	public boolean isAcceptAmaPage() {
		return getMessageType().isAcceptAmaPage();
	}

	/**
	 * Also true when local media is attached, even with no text. A
	 * missing content or text field counts as false.
	 */
	public boolean hasTextOrMedia() {
		boolean hasTextOrMedia = getLocalMediaId() != 0;
		if (!hasTextOrMedia) {
			// Reached only with no local media, so toJson returns data itself here.
			JSONObject json = toJson();
			try {
				if (json != null) {
					JSONObject content = json.getJSONObject("content");
					String text = content.getString("text");
					hasTextOrMedia = !TextUtils.isEmpty(text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return hasTextOrMedia;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType.setType(messageType);
	}

	public String getMessageTypeName() {
		return messageType.toString();
	}

	public String getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(String messageSource) {
		this.messageSource = messageSource;
	}

	public MessageData getMessageEntity() {
		// Each call rebuilds the send payload, which also re-registers its entities, and re-parses
		// the cached entity from it. Returns null when the entity is not a MessageData.
		BaseMessageData entity = getEntity();
		if (entity != null && entity instanceof MessageData) {
			JSONObject messageJson = toSendPayload().optJSONObject("message");
			entity.parseJson(messageJson);
			return (MessageData) entity;
		}
		return null;
	}

	public BaseMessageData getEntity() {
		if (messageEntity == null) {
			messageEntity = createEntity();
		}
		return messageEntity;
	}

	private BaseMessageData createEntity() {
		MessageType msgType = getMessageType();
		// Only non-reply entities are added to MessageEntityModel.inMemoryMap, keyed by action id.
		JSONObject jsonObject = toSendPayload().optJSONObject("message");
		if (msgType.isReply()) {
			messageEntity = new ReplyData(jsonObject);
		} else {
			messageEntity = new MessageData(jsonObject);
			if (DEBUG) {
				Log.d(TAG, "Added " + messageEntity.getMessageId() + " to MessageEntityModel.inMemoryMap");
			}
			MessageEntityModel.getInstance().inMemoryMap.put(messageEntity.getActionId(), messageEntity);
		}
		return messageEntity;
	}

	public PendingMessageActivityData getFeedItem() {
		// Built once. Later changes to the message do not rebuild it.
		if (feedItem == null) {
			JSONObject feedJson = buildFeedJson();
			feedItem = new PendingMessageActivityData(feedJson);
		}
		return feedItem;
	}

	public JSONObject buildFeedJson() {
		// For message 42: the feed entry gets id "42" and feed_content_id
		// "pending_msg_content_42". buildPendingJson uses the same pair the other way round, as id
		// and e_id.
		String contentId = getPendingContentId();
		String activityId = getPendingActivityId();
		String kind = getPendingActivityKind(this);
		String subKind = getSubKind();

		JSONObject json = new JSONObject();
		try {
			json.put("id", activityId);
			json.put("uts", getUts());
			json.put("feed_content_id", contentId);
			json.put("kind", kind);
			json.put("sub_kind", subKind);
			json.put("message_id", getMessageId());
			json.put("conversation_id", getConversationId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public JSONObject buildPendingJson() {
		String contentId = getPendingContentId();
		String activityId = getPendingActivityId();
		String kind = getPendingActivityKind(this);
		String subKind = getSubKind();

		JSONObject json = new JSONObject();
		try {
			json.put("id", contentId);
			json.put("uts", getUts());
			json.put("e_id", activityId);
			json.put("e_type", "pending_message");
			json.put("kind", kind);
			json.put("sub_kind", subKind);
			json.put("status", "active");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getPendingContentId() {
		return CONTENT_PREFIX + "_" + getMessageId();
	}

	/** The pending row's own id: the feed content's e_id, by which findEntityData looks the pending message up. */
	public String getPendingActivityId() {
		return String.valueOf(getMessageId());
	}

	public String getPendingActivityKind(PendingMessage object) {
		// Ignores its argument and always returns the same kind.
		return "pending_message_activity";
	}

	public String getSubKind() {
		// Spotlight takes priority. A message hidden from the co-host or with a question sub kind
		// becomes QnA. Anything else stays "message_activity".
		MessageData entity = getMessageEntity();
		BaseMessageData.MessageSubKind msgSubKind = entity.getSubKind();
		String subKind = "message_activity";
		if (entity.hasSpotlight()) {
			subKind = "spotlight_message_activity";
		} else if (entity.isHiddenFromCoHost() || msgSubKind.isQuestion()) {
			subKind = "qna_message_activity";
			if (DEBUG && msgSubKind.isQuestion()) {
				Log.d(TAG, "_RAC_ getPendingMessageActivitySubKind :: subKind = SUBKIND_QNA_MESSAGE_ACTIVITY = qna_message_activity");
			}
		}
		return subKind;
	}

	public boolean isFacebook() {
		return facebook;
	}

	public void setFacebook(boolean facebook) {
		this.facebook = facebook;
	}

	/**
	 * Replaces any msg_post_options already present with one built from the current facebook flag.
	 */
	public void addPostOptions(JSONObject json) {
		try {
			json.put("msg_post_options", buildPostOptions());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parsePostOptions(JSONObject json) {
		// Any nonzero value counts as true. buildPostOptions writes it back as 1 or 0.
		int facebook = json != null ? json.optInt("facebook", 0) : 0;
		setFacebook(facebook != 0);
	}

	public JSONObject buildPostOptions() {
		JSONObject json = new JSONObject();
		int facebook = isFacebook() ? 1 : 0;
		try {
			json.put("facebook", facebook);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public void refreshConversation() {
		// Only ordinary messages are recorded, not accept-AMA or replies, and only when the cached
		// conversation exists and is not secret.
		if (!isAcceptAmaPage() && !this.getMessageType().isReply()) {
			ConversationData cachedConversationData = CachedEntityGetter.getInstance().getNullableConversationData(getConversationId());
			if (cachedConversationData != null && !cachedConversationData.isSecret()) {
				UserPreferences.getInstance().setLastPostedConversation(cachedConversationData.getConversationId());
			}
		}
	}

	public boolean isEditMessage() {
		// Compared ignoring case, so a null source gives false.
		return "edit_message".equalsIgnoreCase(getMessageSource());
	}


}
