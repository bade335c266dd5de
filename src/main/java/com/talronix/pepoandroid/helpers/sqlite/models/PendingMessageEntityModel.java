/*
 * Keeps outgoing chat messages (drafts, queued sends and retries) in the pending_messages SQLite
 * table, one row per device message id, with the message body stored as a JSON payload in the
 * shape the post API expects. insertDraft and insertPendingMessage build that payload with
 * formatAsApiRequest and write it through insertOrUpdatePendingMessage into the base model's
 * insertOrUpdateEntities. The update methods read the cached PendingMessage from
 * CachedEntityGetter and rewrite its whole row with one field changed. The fetch methods collect
 * row ids with raw SQL and then pass them to selectEntitiesByIds. A per-chat map of pending reply
 * ids is cached lazily in memory and backs the "pending replies" label text.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.config.PostLimitsConfig;
import com.talronix.pepoandroid.helpers.postmessage.MessageSender;
import com.talronix.pepoandroid.helpers.postmessage.PostMessageService;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionLinkSpan;
import com.talronix.pepoandroid.pojos.mention.MentionSpan;
import com.talronix.pepoandroid.pojos.mention.Mentionable;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton model bound to the pending_messages table; callers reach it through getInstance.
 */
public class PendingMessageEntityModel extends BaseEntityModelWithDB {

    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static final PendingMessageEntityModel ourInstance = new PendingMessageEntityModel();

    /**
     * Maps a chat id to a map of parent message id to the list of pending reply ids under that
     * parent. getPendingRepliesOfChat fills an entry lazily, setPendingRepliesOfChat rebuilds it
     * from the database, and clearPendingReplyOfChat removes single ids without touching the
     * database.
     */
    private HashMap<Long, HashMap> pendingRepliesOfChat = new HashMap<>();

    public static PendingMessageEntityModel getInstance() {
        return ourInstance;
    }

    /**
     * Values stored in the status column. Drafts (-1) are left out of every send-queue query,
     * cancelled rows are also left out of fetchAllPendingMessages, and a cancelled reply switches
     * the reply label to the tap-to-retry text.
     */
    public static final int DRAFT_STATUS = -1;
    public static final int PENDING_STATUS = 1;
    public static final int PROCESSING_STATUS = 2;
    public static final int CANCELLED_STATUS = 3;
    public static final int POST_SUCCESSFUL_STATUS = 4;
    public static final int FAILED_STATUS = 5;

    /**
     * Private so that only the singleton exists; it ties the base model's storage to the
     * pending_messages table.
     */
    private PendingMessageEntityModel() {
        setEntityTable(new EntityTable(PendingMessageTable.TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject data) {
        return new PendingMessage(data);
    }

    /**
     * The field name is not used; the whole wrapper object (id, data, conversation_id and so on)
     * is turned into column values by the base class helper.
     */
    @Override
    protected ContentValues convertJsonToContentValues(String fieldName, JSONObject data) {
        return convertWrappedJsonToContentValues(data);
    }

    /**
     * Rebuilds from one row the same wrapper shape that insertOrUpdatePendingMessage writes, so a
     * read-back entity matches a freshly written one. Any failure, such as an unparsable data
     * column, is printed and turns the whole row into null rather than a partial object.
     */
    @Override
    protected JSONObject createEntityJsonFromDbObject(Cursor cursor) {
        JSONObject entityObj = null;
        try {
            entityObj = new JSONObject();
            entityObj.put("id", cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_ID)));

            String entityString = cursor.getString(cursor.getColumnIndex(PendingMessageTable.COLUMN_DATA));
            // The data column holds the API payload as JSON text and is stored back as a nested
            // object under "data".
            JSONObject extraData = new JSONObject(entityString);
            entityObj.put("data", extraData);
            entityObj.put("local_media_id", cursor.getInt(cursor.getColumnIndex(PendingMessageTable.COLUMN_MEDIA_ID)));
            entityObj.put("conversation_id", cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_CONVERSATION_ID)));
            entityObj.put("parent_message_id", cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_PARENT_MESSAGE)));
            entityObj.put("status", cursor.getInt(cursor.getColumnIndex(PendingMessageTable.COLUMN_STATUS)));
            entityObj.put("uts", cursor.getDouble(cursor.getColumnIndex(PendingMessageTable.COLUMN_UTS)));
            entityObj.put("retrial_count", cursor.getDouble(cursor.getColumnIndex(PendingMessageTable.COLUMN_RETRIAL_COUNT)));
            entityObj.put("message_type", cursor.getString(cursor.getColumnIndex(PendingMessageTable.COLUMN_MESSAGE_TYPE)));
            entityObj.put("message_source", cursor.getString(cursor.getColumnIndex(PendingMessageTable.COLUMN_MESSAGE_CREATION_SOURCE)));

        } catch (Exception ignored) {
            ignored.printStackTrace();
            entityObj = null;
        }
        return entityObj;
    }

    /**
     * Writes one row by wrapping the payload and its metadata in the JSON shape that
     * createEntityJsonFromDbObject reads back, then hands it to insertOrUpdateEntities as a
     * one-item batch. The device message id is both the row id and the string key. Exceptions are
     * only printed, so a failed write leaves no trace for the caller.
     */
    private void insertOrUpdatePendingMessage(long deviceMsgId, JSONObject data,
                                              long conversationId, long parentMessageId, int status,
                                              int localMediaId, int retrialCount, String messageType,
                                              String createdFrom) {
        try {
            JSONObject entityData = new JSONObject();
            entityData.put("id", deviceMsgId);
            entityData.put("data", data);
            entityData.put("conversation_id", conversationId);
            entityData.put("parent_message_id", parentMessageId);
            entityData.put("local_media_id", localMediaId);
            entityData.put("status", status);
            entityData.put("retrial_count", retrialCount);
            entityData.put("message_type", messageType);
            entityData.put("message_source", createdFrom);
            // The time is refreshed on every call, so even a status-only or retry-count update
            // moves uts forward.
            entityData.put("uts", (double) System.currentTimeMillis());

            String entityId = String.valueOf(deviceMsgId);
            HashMap<String, JSONObject> dataEntityKindWise = new HashMap<>();
            dataEntityKindWise.put(entityId, entityData);

            // The base method takes the list of keys plus a map from the same string key to its
            // JSON.
            insertOrUpdateEntities(new ArrayList<String>(Arrays.asList(entityId)), dataEntityKindWise);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Saves composer content as a draft, or as a pending row when isPreviouslyQueued is true, with
     * a retry count of 0 and the subtype as the message type. The subtype must not be null:
     * equalsIgnoreCase is called on it, and the resulting NullPointerException is not caught here
     * because only JSONException is.
     */
    public void insertDraft(long deviceMessageId, long conversationId, int localMediaId, Editable content,
                            String location, String createdFrom, String subtype, String defaultEmoji,
                            ArrayList<Tag> tags, int spotlightDuration, boolean isPreviouslyQueued,
                            HashMap<String, String> entityIdMap, JSONObject msgPostOptions, long parentMsgId) {

        try {
            String startTimeStamp = null;
            String endTimeStamp = null;
            String spotlightTimer = null;
            boolean isSpotlight = false;
            if (subtype.equalsIgnoreCase("spotlight")) {
                 isSpotlight = true;
                 startTimeStamp = String.valueOf(System.currentTimeMillis());
                 // spotlightDuration is in seconds; for example, a duration of 30 puts the end
                 // 30000 ms after the start. The 1000L makes the product a long, so large
                 // durations do not overflow int.
                 endTimeStamp = String.valueOf(Long.valueOf(startTimeStamp) + spotlightDuration * 1000L);
                 spotlightTimer = String.valueOf(spotlightDuration);
            }
            // Passing true for isUseConversationDefault means that an empty defaultEmoji falls
            // back to the conversation's default reaction.
            JSONObject data = formatAsApiRequest(deviceMessageId, content, isSpotlight, spotlightTimer, defaultEmoji,
                    startTimeStamp, endTimeStamp, location, true, conversationId, subtype, tags,
                    entityIdMap, msgPostOptions);

            if (data != null) {
                insertOrUpdatePendingMessage(deviceMessageId, data, conversationId, parentMsgId, isPreviouslyQueued ? PENDING_STATUS : DRAFT_STATUS, localMediaId, 0, subtype, createdFrom);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a message built without tags, link entity mapping or post options, so link spans stay
     * as plain text and msg_post_options becomes an empty object. The message type and parent id
     * are derived from createdFrom, and the stored source is always "conversation".
     */
    public void insertPendingMessage(long deviceMessageId, long conversationId,
                                     long parentMessageId, int status, int localMediaId,
                                     Editable content, boolean isSpotlight, String expiry,
                                     String defaultEmoji, String startTimeStamp, String endTimeStamp,
                                     String location, boolean isAnonymous, String createdFrom,
                                     String subtype) {
        try {
            JSONObject data = formatAsApiRequest(deviceMessageId, content, isSpotlight, expiry,
                    defaultEmoji, startTimeStamp, endTimeStamp, location, isAnonymous,
                    conversationId, subtype, null, null, null);
            String messageType = "message";
            long parentMsgId = 0;
            // For example, createdFrom "add_reply_page" gives type "reply" and keeps
            // parentMessageId, "spotlight" gives type "spotlight" with parent 0, and any other
            // value gives "message" with parent 0, dropping the passed parent id.
            if ("message_details_page".equalsIgnoreCase(createdFrom) ||
                    "spotlightmessage_details_page".equalsIgnoreCase(createdFrom) ||
                    "add_reply_page".equalsIgnoreCase(createdFrom)) {
                messageType = "reply";
                parentMsgId = parentMessageId;
            } else if ("accept_ama_page".equalsIgnoreCase(createdFrom)) {
                messageType = createdFrom;
                parentMsgId = parentMessageId;
            } else if ("spotlight".equalsIgnoreCase(createdFrom)) {
                messageType = createdFrom;
            }
            // Because the source is fixed, rows written here never carry the 'edit_message' source
            // that lastSavedDraft filters out.
            String draftCreatedFrom = "conversation";
            insertOrUpdatePendingMessage(deviceMessageId, data, conversationId, parentMsgId,
                    status, localMediaId, 0, messageType, draftCreatedFrom);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Builds the post request. content.formatted_text keeps the raw text, while content.text has
     * mentions and resolved links replaced by entity placeholders that are listed in
     * content.includes and described in included_entities. Optional parts are spotlight data, the
     * default reaction, a tagged place and tags.
     */
    private JSONObject formatAsApiRequest(long deviceMessageId, Editable content, boolean isSpotlight,
                                          String expiry, String defaultEmoji, String startTimeStamp,
                                          String endTimeStamp, String location, boolean isUseConversationDefault,
                                          long conversationId, String subtype, ArrayList<Tag> tags,
                                          HashMap<String, String> entityIdMap, JSONObject msgPostOptions) throws JSONException {
        JSONObject postData = new JSONObject();
        JSONObject contentData = new JSONObject();
        String text;
        if (content != null) {
            text = content.toString();
        } else {
            text = "";
        }
        contentData.put("formatted_text", text);
        postData.put("content_type", "text");
        // Only a subtype equal to "question" (ignoring case) gives "question"; null, empty or any
        // other subtype gives "post".
        postData.put("sub_kind", !TextUtils.isEmpty(subtype) && subtype.equalsIgnoreCase("question") ? "question" : "post");
        postData.put("device_message_id", deviceMessageId);

        JSONObject entities = new JSONObject();
        JSONArray messageIncludes = new JSONArray();
        if (content != null) {
            // Mentions and links are replaced by entity placeholders and sent as included entities
            Editable editableText = Editable.Factory.getInstance().newEditable(content);
            MentionSpan[] userSpanArray = editableText.getSpans(0, text.length(), MentionSpan.class);
            int userCount = 0;
            for (MentionSpan span : userSpanArray) {
                userCount++;
                int start = editableText.getSpanStart(span);
                int end = editableText.getSpanEnd(span);

                // Each MentionSpan is expected to carry ChatUserData; any other mention type
                // throws ClassCastException out of this method.
                ChatUserData userData = (ChatUserData) span.getMention();

                JSONObject userJson = new JSONObject();
                userJson.put("content_type", "user");

                JSONObject payloadJson = new JSONObject();
                payloadJson.put("user_id", userData.getUser().getUserId());
                payloadJson.put("display_text", userData.getDisplayName(Mentionable.MentionDisplayMode.PARTIAL));

                userJson.put("payload", payloadJson);

                // Temporary negative id built from the current time cast to int plus a per-call
                // counter. For example, if the cast gives 1000, the second mention gets (1000 + 2)
                // * -1 = -1002, so mentions in one call get distinct ids.
                String userEntityId = String.valueOf((((int) System.currentTimeMillis()) + userCount) * -1);
                userJson.put("id", userEntityId);
                userJson.put("uts", 1);

                entities.put(userEntityId, userJson);

                // The span's start and end are read before the replace. The Editable moves the
                // remaining spans as the text length changes, so later iterations still get
                // correct offsets.
                editableText.removeSpan(span);
                editableText.replace(start, end, AppGlobals.appContext.getResources().getString(R.string.entity_string,
                        userEntityId));
                messageIncludes.put(userEntityId);
            }

            // Link spans are collected after the mentions are replaced, over the new length. A
            // link is replaced only when its visible text is a key in entityIdMap and the mapped
            // entity is in the cache; otherwise it stays as plain text and is not included.
            MentionLinkSpan[] linkSpanArr = editableText.getSpans(0, editableText.length(), MentionLinkSpan.class);
            for (MentionLinkSpan linkSpan : linkSpanArr) {
                int start = editableText.getSpanStart(linkSpan);
                int end = editableText.getSpanEnd(linkSpan);
                String linkText = editableText.subSequence(start, end).toString();
                if (entityIdMap != null && entityIdMap.containsKey(linkText)) {
                    String entityId = entityIdMap.get(linkText);
                    IncludedEntityData entityData =CachedEntityGetter.getInstance().getIncludedEntity(entityId);
                    if (entityData != null) {
                        editableText.removeSpan(linkSpan);
                        editableText.replace(start, end, AppGlobals.appContext.getResources().getString(R.string.entity_string,
                                entityId));

                        entities.put(entityData.getActionId(), entityData.getJson());
                        messageIncludes.put(entityId);
                    }
                }
            }

            // When content is null, neither text nor includes is set and only an empty
            // formatted_text is sent.
            contentData.put("text", editableText.toString());
            contentData.put("includes", messageIncludes);
        }

        // In org.json, putting a null value removes the key, so any null spotlight field is simply
        // absent from the spotlight object.
        if (isSpotlight) {
            JSONObject spotlightData = new JSONObject();
            spotlightData.put("default_reaction", defaultEmoji);
            spotlightData.put("expiry", expiry);
            spotlightData.put("start_timestamp", startTimeStamp);
            spotlightData.put("expiry_timestamp", endTimeStamp);

            contentData.put("spotlight", spotlightData);
        }

        // An explicit emoji takes precedence; otherwise the conversation's default is used if it
        // has one, and no key is written if neither exists.
        if (isUseConversationDefault) {
            if (!TextUtils.isEmpty(defaultEmoji)) {
                contentData.put("default_reaction", defaultEmoji);
            } else {
                Emoji emoji = ConversationDefaultReaction.getConversationDefaultReaction(conversationId);
                if (emoji != null) {
                    contentData.put("default_reaction", emoji.getText());
                }
            }
        }

        // The location is JSON text for a Place; malformed text throws JSONException out of this
        // method.
        if (!TextUtils.isEmpty(location)) {
            Place place = new Place(new JSONObject(location));
            JSONObject placeEntity = new JSONObject();
            placeEntity.put("content_type", "place");
            placeEntity.put("payload", place.getJson());
            // The cast applies to the time before the addition; for example, a truncated time of
            // 1000 gives the id -1010.
            String placeId = String.valueOf(((int) System.currentTimeMillis() + 10) * -1);
            placeEntity.put("id", placeId);
            placeEntity.put("uts", 1);

            entities.put(placeId, placeEntity);
            contentData.put("tagged_place", placeId);
        }

        postData.put("content", contentData);
        postData.put("included_entities", entities);

        if (tags != null && tags.size() > 0) {
            JSONArray allTagsJson = new JSONArray();
            for (Tag tag : tags) {
                allTagsJson.put(tag.getName());
            }

            postData.put("tags", allTagsJson);
        }

        // The key is always present, holding an empty object when no options are given.
        if(msgPostOptions == null)
            msgPostOptions = new JSONObject();

        postData.put("msg_post_options", msgPostOptions);

        return postData;
    }

    /**
     * Returns the ids of sendable rows (not drafts and not accept_ama_page rows) and preloads
     * those entities. With a non-zero chatId the result is empty unless the cached permission
     * exists and either allows posting or a parent thread is given. A chatId of 0 searches all
     * chats. Cancelled rows are included here.
     */
    public ArrayList<Long> fetchChatPendingMessages(long chatId, long parentMsgId) {
        ArrayList<Long> messageIds = new ArrayList<>();

        String sql;
        if(chatId != 0) {
            final ConversationPermission conversationPermission = CachedEntityGetter.getInstance().getConversationPermission(chatId);
            if(conversationPermission == null) {
                return messageIds;
            }
            if (conversationPermission.canPostMessage() || parentMsgId > 0) {
                sql = "SELECT * FROM " + PendingMessageTable.TABLE_NAME + " WHERE "
                        + PendingMessageTable.COLUMN_CONVERSATION_ID + " = " + chatId + " AND "
                        + PendingMessageTable.COLUMN_MESSAGE_TYPE + " <> 'accept_ama_page'"
                        + " AND " + PendingMessageTable.COLUMN_STATUS + " <> " + DRAFT_STATUS;
            } else {
                return messageIds;
            }
        } else {
            sql = "SELECT * FROM " + PendingMessageTable.TABLE_NAME + " WHERE "

                    + PendingMessageTable.COLUMN_MESSAGE_TYPE + " <> 'accept_ama_page'"
                    + " AND " + PendingMessageTable.COLUMN_STATUS + " <> " + DRAFT_STATUS;
        }

        // A parentMsgId of 0 or below adds no parent filter, so both top-level rows and replies
        // are returned.
        if (parentMsgId > 0 ) {
            sql += " AND " + PendingMessageTable.COLUMN_PARENT_MESSAGE + " = " + parentMsgId;
        }

        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // The cursor is closed on both branches, and an empty result skips the loop.
        if (cursor != null && cursor.moveToFirst()) {
            Log.d("fetchChatPendingMessage", cursor.getColumnIndex(PendingMessageTable.COLUMN_ID) + ": selectTask : entity with entityId " + chatId + " DB_SELECTED");
            try {
                do {
                    Long messageId = cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_ID));
                    messageIds.add(messageId);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // Copies the boxed ids into the long[] form that selectEntitiesByIds takes; the call is
        // skipped when nothing matched.
        long[] entityIds = new long[messageIds.size()];
        if (messageIds.size() > 0) {
            for (int i = 0; i < messageIds.size(); ++i) {
                entityIds[i] = messageIds.get(i);
            }
            PendingMessageEntityModel.getInstance().selectEntitiesByIds(entityIds);
        }

        return messageIds;
    }

    /**
     * Groups every reply row of a chat by parent id, with no status filter, so drafts and
     * cancelled replies are included. For example, rows (id 7, parent 3), (id 9, parent 3) and (id
     * 8, parent 5) give {3: [7, 9], 5: [8]}.
     */
    public HashMap fetchChatPendingReplies(long chatId) {
        String sql = "SELECT * FROM " + PendingMessageTable.TABLE_NAME + " WHERE "
                + PendingMessageTable.COLUMN_CONVERSATION_ID + " = " + chatId + " AND "
                + PendingMessageTable.COLUMN_MESSAGE_TYPE + " = 'reply'";

        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        HashMap<Long, ArrayList> replyIdsByParent = new HashMap<>();
        ArrayList<Long> messageIds = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            Log.d("fetchChatPendingReplies", cursor.getColumnIndex(PendingMessageTable.COLUMN_ID) + ": selectTask : entity with entityId " + chatId + " DB_SELECTED");
            try {
                do {
                    Long parentMsgId = cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_PARENT_MESSAGE));
                    ArrayList<Long> childIds;
                    if (replyIdsByParent.containsKey(parentMsgId)) {
                        childIds = replyIdsByParent.get(parentMsgId);
                    } else {
                        childIds = new ArrayList<>();
                    }
                    Long id = cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_ID));
                    messageIds.add(id);
                    childIds.add(id);
                    // Putting the list back is needed only for a new parent; for an existing
                    // parent it reinserts the same list.
                    replyIdsByParent.put(parentMsgId, childIds);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        long[] entityIds = new long[messageIds.size()];
        if (messageIds.size() > 0) {
            for (int i = 0; i < messageIds.size(); ++i) {
                entityIds[i] = messageIds.get(i);
            }
            PendingMessageEntityModel.getInstance().selectEntitiesByIds(entityIds);
        }

        return replyIdsByParent;
    }

    /**
     * Returns queued ids across all chats, or one chat when conversationId > 0, leaving out
     * drafts, cancelled rows and accept_ama_page rows. Unless fetchMsgWithLimitExhausted is true,
     * only rows with retrial_count <= 3 are kept, so a count of 3 is still returned while 4 is
     * not, even though getPendingRepliesText already shows tap-to-retry at 3.
     */
    public ArrayList<Long> fetchAllPendingMessages(long conversationId, long parentMsgId, boolean fetchMsgWithLimitExhausted) {
        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
        String sql = "SELECT * FROM " + PendingMessageTable.TABLE_NAME + " WHERE "
                + PendingMessageTable.COLUMN_MESSAGE_TYPE + " <> 'accept_ama_page'"
                + " AND " + PendingMessageTable.COLUMN_STATUS + " <> " + DRAFT_STATUS
                + " AND " + PendingMessageTable.COLUMN_STATUS + " <> " + CANCELLED_STATUS;
        if (conversationId > 0) {
            sql = "SELECT * FROM " + PendingMessageTable.TABLE_NAME + " WHERE "
                    + PendingMessageTable.COLUMN_MESSAGE_TYPE + " <> 'accept_ama_page'"
                    + " AND " + PendingMessageTable.COLUMN_STATUS + " <> " + DRAFT_STATUS
                    + " AND " + PendingMessageTable.COLUMN_STATUS + " <> " + CANCELLED_STATUS
                    + " AND " + PendingMessageTable.COLUMN_CONVERSATION_ID + " = " + conversationId;
        }
        if (parentMsgId > 0 ) {
            sql += " AND " + PendingMessageTable.COLUMN_PARENT_MESSAGE + " = " + parentMsgId;
        }
        if (!fetchMsgWithLimitExhausted){
            sql += " AND " + PendingMessageTable.COLUMN_RETRIAL_COUNT + " <= 3";
        }
        Cursor cursor = db.rawQuery(sql, null);
        ArrayList<Long> messageIds = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    messageIds.add(cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_ID)));
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        long[] entityIds = new long[messageIds.size()];
        if (messageIds.size() > 0) {
            for (int i = 0; i < messageIds.size(); ++i) {
                entityIds[i] = messageIds.get(i);
            }
            PendingMessageEntityModel.getInstance().selectEntitiesByIds(entityIds);
        }
        return messageIds;
    }

    /**
     * Returns the id of the newest draft in the chat whose message type equals enabledMessageType,
     * excluding drafts sourced from 'edit_message', or 0 when none matches. The type is bound as
     * an argument; a null type binds the string "null", because String.valueOf of a null reference
     * returns that text.
     */
    public long lastSavedDraft(long chatId, String enabledMessageType) {
        long lastMessageId = 0;
        String sql = "SELECT * FROM " + PendingMessageTable.TABLE_NAME + " WHERE "
                + PendingMessageTable.COLUMN_CONVERSATION_ID + " = " + chatId
                + " AND " + PendingMessageTable.COLUMN_STATUS + " = " + DRAFT_STATUS
                + " AND " + PendingMessageTable.COLUMN_MESSAGE_TYPE + " = ?"
                + " AND " + PendingMessageTable.COLUMN_MESSAGE_CREATION_SOURCE + " <> 'edit_message'"
                + " ORDER BY " + PendingMessageTable._ID + " DESC " + " LIMIT 1";

        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(enabledMessageType)});
        if (cursor != null && cursor.moveToFirst()) {
            Log.d("lastSavedDraft : ", cursor.getColumnIndex(PendingMessageTable.COLUMN_ID) + ": selectTask : entity with entityId " + chatId + " DB_SELECTED");
            try {
                do {
                    lastMessageId = cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_ID));
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return lastMessageId;
    }

    /**
     * Returns the newest accept_ama_page row id for this chat and parent message, whatever its
     * status, or 0 when none exists.
     */
    public long pendingAcceptAma(long chatId, long parentId) {
        long lastMessageId = 0;
        String sql = "SELECT * FROM " + PendingMessageTable.TABLE_NAME + " WHERE "
                + PendingMessageTable.COLUMN_CONVERSATION_ID + " = " + chatId
                + " AND " + PendingMessageTable.COLUMN_PARENT_MESSAGE + " = " + parentId
                + " AND " + PendingMessageTable.COLUMN_MESSAGE_TYPE + " = 'accept_ama_page'"
                + " ORDER BY " + PendingMessageTable.COLUMN_ID + " DESC " + " LIMIT 1";

        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            Log.d("fetchChatPendingMessage", cursor.getColumnIndex(PendingMessageTable.COLUMN_ID) + ": selectTask : entity with entityId " + chatId + " DB_SELECTED");
            try {
                do {
                    lastMessageId = cursor.getLong(cursor.getColumnIndex(PendingMessageTable.COLUMN_ID));
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return lastMessageId;
    }

    /**
     * Deletes rows of the given conversation whose message type equals pageName; a parentId of 0
     * deletes them for every parent. The args array is sized to the number of placeholders: slot 2
     * is filled only when the parent clause is added, and slots 0 and 1 afterwards. Neither the
     * in-memory cache nor listeners are notified.
     */
    public void deleteAllAmaForChat(long conversationId, long parentId, String pageName) {
        SQLiteDatabase database = AppGlobals.databaseHelper.getWritableDatabase();
        String whereClause = PendingMessageTable.COLUMN_CONVERSATION_ID + " = ?"
                + " AND " + PendingMessageTable.COLUMN_MESSAGE_TYPE + " = ?";

        String[] whereArgs;
        if (parentId != 0) {
            whereArgs = new String[3];
            whereClause += " AND " + PendingMessageTable.COLUMN_PARENT_MESSAGE + " = ?";
            whereArgs[2] = String.valueOf(parentId);
        } else {
            whereArgs = new String[2];
        }
        whereArgs[0] = String.valueOf(conversationId);
        whereArgs[1] = String.valueOf(pageName);
        database.delete(PendingMessageTable.TABLE_NAME, whereClause, whereArgs);

        Log.d(PendingMessageEntityModel.class.getName(), "Pending Message deleted for ama");
    }

    /**
     * Broadcasts the change by default.
     */
    public void deleteMessage(long messageId) {
        deleteMessage(messageId, true);
    }

    /**
     * The entity is read before the row is deleted, so it can still be cached and broadcast
     * afterwards. If no entity is found, the row is still deleted but nothing is cached or
     * broadcast. The broadcast carries the object's status unchanged.
     */
    public void deleteMessage(long messageId, boolean broadcast) {
        final PendingMessage pendingMessage = (PendingMessage) selectById(messageId);

        SQLiteDatabase database = AppGlobals.databaseHelper.getWritableDatabase();
        String whereClause = PendingMessageTable.COLUMN_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(messageId)};
        database.delete(PendingMessageTable.TABLE_NAME, whereClause, whereArgs);
        Log.d(PendingMessageEntityModel.class.getName(), "Pending Message deleted for " + messageId);

        if(pendingMessage != null) {
            inMemoryMap.put(pendingMessage.getActionId(), pendingMessage);
            if(broadcast) {
                MessageSender.broadcastStatus(pendingMessage);
            }
        }
    }

    /**
     * Like the other update methods, this rewrites the whole row from the cached PendingMessage,
     * with its data column taken from toJson(), changing only the given fields and refreshing uts.
     * A message that is missing from the cache causes a NullPointerException, which is not caught.
     */
    public void updateRetryCountAndStatus(long messageId, int retryCount, int status) {
        PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
        insertOrUpdatePendingMessage(pendingMessage.getMessageId(), pendingMessage.toJson(),
                pendingMessage.getConversationId(), pendingMessage.getParentMessageId(), status,
                pendingMessage.getLocalMediaId(), retryCount, pendingMessage.getMessageTypeName(),
                pendingMessage.getMessageSource());
    }

    /**
     * Changes only the retry count and keeps the cached status.
     */
    public void updateRetryCount(long messageId, int retryCount) {
        PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
        insertOrUpdatePendingMessage(pendingMessage.getMessageId(), pendingMessage.toJson(),
                pendingMessage.getConversationId(), pendingMessage.getParentMessageId(),
                pendingMessage.getStatus(), pendingMessage.getLocalMediaId(), retryCount,
                pendingMessage.getMessageTypeName(), pendingMessage.getMessageSource());
    }

    /**
     * Changes only the status and keeps the cached retry count.
     */
    public void updateStatus(long messageId, int status) {
        PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
        insertOrUpdatePendingMessage(pendingMessage.getMessageId(), pendingMessage.toJson(),
                pendingMessage.getConversationId(), pendingMessage.getParentMessageId(), status,
                pendingMessage.getLocalMediaId(), pendingMessage.getRetrialCount(),
                pendingMessage.getMessageTypeName(), pendingMessage.getMessageSource());
    }

    /**
     * Changes only the local media id of the row.
     */
    public void updateMedia(long messageId, int localMediaId) {
        PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
        insertOrUpdatePendingMessage(pendingMessage.getMessageId(), pendingMessage.toJson(),
                pendingMessage.getConversationId(), pendingMessage.getParentMessageId(),
                pendingMessage.getStatus(), localMediaId, pendingMessage.getRetrialCount(),
                pendingMessage.getMessageTypeName(), pendingMessage.getMessageSource());
    }

    /**
     * Moves the row to another conversation id; the payload is not changed.
     */
    public void updateChatId(long messageId, long conversationId) {
        PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
        insertOrUpdatePendingMessage(pendingMessage.getMessageId(), pendingMessage.toJson(),
                conversationId, pendingMessage.getParentMessageId(), pendingMessage.getStatus(),
                pendingMessage.getLocalMediaId(), pendingMessage.getRetrialCount(),
                pendingMessage.getMessageTypeName(), pendingMessage.getMessageSource());
    }

    /**
     * Sends the row asynchronously by starting PostMessageService with the id in the
     * "temp_message_id" extra, using the application context.
     */
    public void sendMessage(long pendingMessageId) {
        Intent intent = new Intent(AppGlobals.appContext.getApplicationContext(), PostMessageService.class);
        intent.putExtra("temp_message_id", pendingMessageId);
        AppGlobals.appContext.getApplicationContext().startService(intent);
    }

    /**
     * Replaces any cached grouping for the chat with a fresh database read.
     */
    public void setPendingRepliesOfChat(long chatId) {
        pendingRepliesOfChat.put(chatId, fetchChatPendingReplies(chatId));
    }

    /**
     * Reads the database only on the first request for a chat; after that, the cache is returned
     * until setPendingRepliesOfChat refreshes it.
     */
    private HashMap getPendingRepliesOfChat(long chatId) {
        if(!pendingRepliesOfChat.containsKey(chatId)) {
            setPendingRepliesOfChat(chatId);
        }
        return pendingRepliesOfChat.get(chatId);
    }

    /**
     * Removes one reply id from a parent's cached list only; the database row is not touched.
     * Long.valueOf makes this call remove(Object); a bare long would widen to remove(int index)
     * and not compile. Any exception is only printed.
     */
    public void clearPendingReplyOfChat(long chatId, long messageId, long pendingReplyId) {
        try {
            if(pendingRepliesOfChat.containsKey(chatId)) {
                HashMap hashMap = pendingRepliesOfChat.get(chatId);
                if(hashMap != null && hashMap.containsKey(messageId)) {
                    ((ArrayList)hashMap.get(messageId)).remove(Long.valueOf(pendingReplyId));
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Builds the pending-reply label for a parent message, or returns null when the parent has no
     * entry or its list is empty. Any cancelled reply, or any reply with 3 or more retries,
     * selects the tap-to-retry template; otherwise the auto-retry one is used. For example, two
     * replies with one at 3 retries gives "2 pending replies" inside the tap-to-retry text. An
     * uncached reply throws before text is set, so the method returns null.
     */
    public String getPendingRepliesText(long messageId, long chatId) {
        String text = null;
        HashMap pendingRepliesOfChat = getPendingRepliesOfChat(chatId);
        ArrayList<Long> pendingReplies;
        int stringId = R.string.will_auto_retry;
        try{
        if(pendingRepliesOfChat.containsKey(messageId)) {
            pendingReplies = (ArrayList<Long>)pendingRepliesOfChat.get(messageId);
            if(pendingReplies.size() <= 0) {
                return null;
            }
            int size = pendingReplies.size();
            for(int i = 0; i < size; i++) {
                long pendingReplyId = pendingReplies.get(i);
                PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(pendingReplyId);

                if(pendingMessage.getStatus() == CANCELLED_STATUS || pendingMessage.getRetrialCount() >= 3 ) {
                    stringId = R.string.tap_to_retry;
                    break;
                }
            }

            text = "1 pending reply";
            if(pendingReplies.size() > 1) {
                text = String.valueOf(pendingReplies.size()) + " pending replies";
            }
            text = AppGlobals.appContext.getResources().getString(
                    stringId, text);
        }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return text;
    }

    /**
     * Returns true when a posted message should get the share dialog: fewer popups shown so far
     * than the configured limit, a message that is not an edit, reply or AMA acceptance, and a
     * conversation that is not secret and allows posting. With showDialog false, it only reports
     * eligibility; the shown counter in UserPreferences increases only when a dialog is actually
     * shown.
     */
    public boolean showMessageSuccessDialog(long messageId, long cid, boolean showDialog){
        int sharePopupsShown = UserPreferences.getInstance().getMsgPostOptions();
        if(UserPreferences.getInstance().getMsgPostOptions() < PostLimitsConfig.getSharePopupCount()){
            PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
            if(pendingMessage != null) {
                if(!pendingMessage.isEditMessage() && !pendingMessage.getMessageType().isReply() && !pendingMessage.getMessageType().isAcceptAmaPage()){
                    ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(pendingMessage.getConversationId());
                    if(conversationData != null && !conversationData.isSecret() && conversationData.getPermission().canPostMessage()){
                        if(showDialog) {
                            if (pendingMessage.getMessageType().isQuestion()) {
                                DialogHelper.showQuestionPostedDialog(conversationData.getTitle(), cid);
                            } else {
                                DialogHelper.showStoryPostedDialog(conversationData.getTitle(), cid);
                            }
                            UserPreferences.getInstance().setMsgPostOptions(sharePopupsShown + 1);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Column names of the pending_messages table. COLUMN_ID ("id") holds the device message id and
     * is separate from the _ID column inherited from BaseColumns, which lastSavedDraft sorts by.
     */
    public abstract static class PendingMessageTable implements BaseColumns {
        public static final String COLUMN_ID 		            = "id";
        public static final String COLUMN_DATA 		            = "data";
        public static final String COLUMN_MEDIA_ID	            = "local_media_id";
        public static final String COLUMN_CONVERSATION_ID	    = "conversation_id";
        public static final String COLUMN_PARENT_MESSAGE	    = "parent_message_id";
        public static final String COLUMN_STATUS	            = "status";
        public static final String COLUMN_UTS	                = "uts";
        public static final String COLUMN_RETRIAL_COUNT	    = "retrial_count";
        public static final String COLUMN_MESSAGE_TYPE         = "message_type";
        public static final String COLUMN_MESSAGE_CREATION_SOURCE  = "message_source";
        public static final String TABLE_NAME = "pending_messages";
    }
}
