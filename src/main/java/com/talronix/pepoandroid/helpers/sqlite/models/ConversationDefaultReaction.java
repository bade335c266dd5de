/*
 * Keeps a default reaction emoji per conversation in conversation_default_reactions, tagged as
 * coming from the conversation (type 1) or from the user (type 2). Writes update the newest row
 * for the conversation or insert one, and a stored user default blocks later writes of the
 * conversation type. Reads return the newest stored emoji. When nothing is stored, they fall back
 * to the conversation's own default reaction from CachedEntityGetter, unless its visibility is
 * secretly. Deletes happen only for secretly conversations.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.ConversationData;

public class ConversationDefaultReaction {

    public static abstract class ConversationDefaultReactionTable implements BaseColumns {
        public static final String TABLE_NAME = "conversation_default_reactions";
        public static final String COLUMN_CONVERSATION_ID = "conversation_id";
        public static final String COLUMN_EMOJI_VALUE = "emoji_value";
        public static final String COLUMN_EMOJI_RESOURCE = "emoji_resource";
        public static final String COLUMN_DEFAULT_TYPE = "default_type";
    }

    /**
     * Values stored in default_type. USER_DEFAULT_TYPE outranks CONVERSATION_DEFAULT_TYPE when
     * addConversationDefaultReaction decides whether to overwrite.
     */
    public static final int CONVERSATION_DEFAULT_TYPE = 1;
    public static final int USER_DEFAULT_TYPE = 2;

    /**
     * Returns without writing for conversation ids of 0 or below. Any exception, including one
     * raised by a null selectedEmoji, is printed and the write is dropped.
     */
    public static void addConversationDefaultReaction(long conversationId, Emoji selectedEmoji, int defaultType){
        if(conversationId <= 0) return;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();

            String[] projection = {
                    ConversationDefaultReactionTable._ID,
                    ConversationDefaultReactionTable.COLUMN_CONVERSATION_ID,
                    ConversationDefaultReactionTable.COLUMN_DEFAULT_TYPE
            };

            String selection = ConversationDefaultReactionTable.COLUMN_CONVERSATION_ID
                    + " = ? ";
            String[] selectionArgs = {String.valueOf(conversationId)};

            // The LIMIT is appended to the ORDER BY string because this query overload takes no
            // limit argument; together they select only the newest row by _id.
            String sortOrder = ConversationDefaultReactionTable._ID + " DESC LIMIT 1";

            cursor  = db.query(ConversationDefaultReactionTable.TABLE_NAME, projection,selection,
                    selectionArgs,null,null,sortOrder);

            ContentValues values = new ContentValues();

            values.put(ConversationDefaultReactionTable.COLUMN_CONVERSATION_ID, conversationId);
            values.put(ConversationDefaultReactionTable.COLUMN_EMOJI_VALUE, selectedEmoji.getText());
            values.put(ConversationDefaultReactionTable.COLUMN_EMOJI_RESOURCE, selectedEmoji.getResId());
            values.put(ConversationDefaultReactionTable.COLUMN_DEFAULT_TYPE, defaultType);

            // Example: if the newest row is type 2 and the call passes type 1, nothing changes. If
            // the call passes type 2, or the stored row is type 1, that row's emoji and type are
            // overwritten in place.
            if(cursor != null && cursor.moveToFirst()){
                int dbDefaultType = cursor.getInt(cursor.getColumnIndex(ConversationDefaultReactionTable.COLUMN_DEFAULT_TYPE));

                // if already one set of user default in database don't make the change
                if(dbDefaultType == USER_DEFAULT_TYPE && defaultType != USER_DEFAULT_TYPE){
                    cursor.close();
                    return;
                }

                // Only the newest row is updated; any older rows for the same conversation stay as
                // they are.
                String updateSelection = ConversationDefaultReactionTable._ID + " = ?";
                String[] updateSelectionArgs = {String.valueOf(cursor.getInt(cursor.getColumnIndex(ConversationDefaultReactionTable._ID)))};
                db.update(ConversationDefaultReactionTable.TABLE_NAME,values,updateSelection,updateSelectionArgs);
            }else {
                db.insert(ConversationDefaultReactionTable.TABLE_NAME, null, values);
            }

            cursor.close();

        } catch (Exception e){
            if (cursor != null) cursor.close();
            e.printStackTrace();
        }
    }

    /**
     * Returns null for ids of 0 or below. It also returns null when nothing is stored and the
     * conversation is unknown, is secretly, or has an empty default reaction.
     */
    public static Emoji getConversationDefaultReaction(long conversationId){
        if(conversationId <= 0) return null;

        Emoji defaultEmoji = null;
        SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();

        String selection = ConversationDefaultReactionTable.COLUMN_CONVERSATION_ID + " = ?";
        String[] selectionArgs = {String.valueOf(conversationId)};

        String sortOrder = ConversationDefaultReactionTable._ID + " DESC LIMIT 1";

        Cursor cursor = db.query(ConversationDefaultReactionTable.TABLE_NAME,null, selection,
                selectionArgs,null,null,sortOrder);

        if(cursor != null && cursor.moveToFirst()){
            String emojiValue = cursor.getString(cursor.getColumnIndex(ConversationDefaultReactionTable.COLUMN_EMOJI_VALUE));
            int emojiResource = cursor.getInt(cursor.getColumnIndex(ConversationDefaultReactionTable.COLUMN_EMOJI_RESOURCE));
            // A stored row rebuilds the emoji from both its text and its resource id; the fallback
            // below has only the text.
            defaultEmoji = new Emoji(emojiValue,emojiResource);
        }
        cursor.close();

        if(defaultEmoji == null){
            // check if conversation is not secretly
            ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData((int) conversationId);
            // A null result from getNullableConversationData skips the fallback and leaves the
            // result null.
            if(conversationData != null && !"secretly".equalsIgnoreCase(conversationData.getVisibility())) {

                // if no stored default is available fall back to the conversation's default reaction
                String emojiValue = conversationData.getDefaultReaction();
                if (!TextUtils.isEmpty(emojiValue)) {
                    defaultEmoji = new Emoji(emojiValue);
                }
            }
        }

        return defaultEmoji;
    }

    /**
     * Deletes every stored default for the conversation, but only when it is secretly. That holds
     * when the caller passes true, or, when the flag is false, when the cached conversation's
     * visibility equals secretly ignoring case. For any other conversation the call does nothing.
     */
    public static void deleteDefaultReaction(long conversationId,boolean isSecretlyChat){
        if(conversationId <= 0) return;

        try {
            if (!isSecretlyChat) {
                // check if conversation is secretly
                ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(conversationId);
                // A null conversation or a null visibility leaves the flag false, so nothing is
                // deleted.
                if(conversationData != null && conversationData.getVisibility() != null)
                    isSecretlyChat = conversationData.getVisibility().equalsIgnoreCase("secretly");
            }

            // delete default emoji  only if conversation is secretly chat
            if (isSecretlyChat) {
                SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
                String selection = ConversationDefaultReactionTable.COLUMN_CONVERSATION_ID + " = ?";
                String[] selectionArgs = {String.valueOf(conversationId)};
                db.delete(ConversationDefaultReactionTable.TABLE_NAME, selection, selectionArgs);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
