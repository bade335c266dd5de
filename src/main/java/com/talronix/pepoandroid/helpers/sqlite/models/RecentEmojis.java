/*
 * Keeps a recently used emoji list in the recent_emojis table and replays it into RecentEmojis2.
 * addOrUpdateRecentEmojicon either refreshes the creation timestamp of an existing row with the
 * same emoji value or inserts a new one. getCachedRecentEmojicon reads the newest rows back,
 * turning stored resource names into drawable ids.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.emoji.RecentEmojis2;
import com.talronix.pepoandroid.helpers.AppGlobals;

public class RecentEmojis {

    /**
     * emoji_value is the lookup key, emoji_resource_name the drawable entry name, and
     * creation_timestamp the last-use time in milliseconds.
     */
    public abstract static class RecentEmojiTable implements BaseColumns {
        public static final String TABLE_NAME = "recent_emojis";
        public static final String COLUMN_EMOJI_VALUE = "emoji_value";
        public static final String COLUMN_EMOJI_RESOURCE_NAME = "emoji_resource_name";
        public static final String COLUMN_CREATION_TIMESTAMP = "creation_timestamp";

    }

    /**
     * Matches on emoji value only. For a match, just creation_timestamp is refreshed and the
     * stored resource name is kept, so resourceId is used only when inserting.
     */
    public static void addOrUpdateRecentEmojicon(String emiji_value, int resourceId) {
        SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
        // Milliseconds since the epoch, stored as a double; a larger value means more recent,
        // which the DESC sort on load relies on.
        double timestamp = System.currentTimeMillis();
        String selection = RecentEmojiTable.COLUMN_EMOJI_VALUE + " = ?";
        String[] selectionArgs = { emiji_value };
        String[] projection = {
                RecentEmojiTable._ID,
                RecentEmojiTable.COLUMN_EMOJI_VALUE,
                RecentEmojiTable.COLUMN_CREATION_TIMESTAMP
        };

        Cursor cursor = db.query(
                RecentEmojiTable.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        ContentValues values = new ContentValues();
        if(cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(RecentEmojiTable._ID));
            String emoji = cursor.getString(cursor.getColumnIndex(RecentEmojiTable.COLUMN_EMOJI_VALUE));
            double timeStamp = cursor.getDouble(cursor.getColumnIndex(RecentEmojiTable.COLUMN_CREATION_TIMESTAMP));
            values.put(RecentEmojiTable.COLUMN_CREATION_TIMESTAMP, timestamp);
            String recentSelection = RecentEmojiTable._ID + " = ?";
            String[] args = { String.valueOf(id) };
            db.update(RecentEmojiTable.TABLE_NAME, values, recentSelection, args);
        } else {
            values.put(RecentEmojiTable.COLUMN_EMOJI_VALUE, emiji_value);
            // The drawable's entry name is stored instead of the numeric id, and getIdentifier
            // turns it back into an id on load, so stored rows do not depend on id values.
            values.put(RecentEmojiTable.COLUMN_EMOJI_RESOURCE_NAME, AppGlobals.application.getResources().getResourceEntryName(resourceId));
            values.put(RecentEmojiTable.COLUMN_CREATION_TIMESTAMP, timestamp);
            db.insert(RecentEmojiTable.TABLE_NAME, null, values);
        }
        cursor.close();
    }

    /**
     * Replays cached emojis, newest first, into RecentEmojiManager. The row count is capped at
     * AppGlobals.recentEmojiLimit.
     */
    public static void getCachedRecentEmojicon() {

        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
        String query = "Select * from recent_emojis order by creation_timestamp DESC limit "+ AppGlobals.recentEmojiLimit;
        Cursor cursor = db.rawQuery(query, null);

        if(cursor != null && cursor.moveToFirst()){
            try {
                do {
                    String emoji_value = cursor.getString(cursor.getColumnIndex(RecentEmojiTable.COLUMN_EMOJI_VALUE));
                    String emoji_resouce_name = cursor.getString(cursor.getColumnIndex(RecentEmojiTable.COLUMN_EMOJI_RESOURCE_NAME));
                    double creationTimestamp = cursor.getDouble(cursor.getColumnIndex(RecentEmojiTable.COLUMN_CREATION_TIMESTAMP));
                    // getIdentifier returns 0 when no drawable has that name, so such a row yields
                    // an Emoji with resource id 0.
                    int emoji_resource_id = AppGlobals.application.getResources().getIdentifier(emoji_resouce_name, "drawable", AppGlobals.application.getPackageName());
                    Emoji emoji = new Emoji(emoji_value, emoji_resource_id);
                    Log.d("Cached Reactions", emoji_resouce_name+"::"+creationTimestamp);
                    RecentEmojis2.addRecent(emoji, true);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                // An exception on any row stops the loop, so the remaining rows are not replayed.
                e.printStackTrace();
            }
        }

        cursor.close();

    }


}
