/*
 * Caches feed JSON per view in the visual_feeds SQLite table and reads it back in pages for
 * display. addUpdateVisualFeed upserts one feed keyed by feed id and view name, and getFeeds pages
 * through those rows by pagination timestamp. Deletion works either for a whole view or for one
 * feed, and the single-feed delete first broadcasts a removal intent.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisualFeed {

	/**
	 * The sorting_key argument is both the JSON field read as the pagination timestamp and the
	 * value stored alongside the row, so getFeeds can return it. A missing id, uts or sorting
	 * field throws, and the exception is caught, so that feed is skipped silently.
	 */
	public static void addUpdateVisualFeed(JSONObject feed, final String viewName, final String sorting_key, JSONObject statsJSON) {
		try {
			String feedId = feed.getString("id");
			double paginationTS = feed.getDouble(sorting_key);
			double updatedTS = feed.getDouble("uts");
			String feedData = feed.toString();

			ContentValues cv = new ContentValues();
			cv.put(VisualFeedTable.COLUMN_FEED_DATA, feedData);
			cv.put(VisualFeedTable.COLUMN_PAGINATION_TIMESTAMP, paginationTS);
			cv.put(VisualFeedTable.COLUMN_FEED_UPDATED_TIMESTAMP, updatedTS);
			cv.put(VisualFeedTable.COLUMN_FEED_SORTING_KEY, sorting_key);

			final SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
			Cursor c = db.query(VisualFeedTable.TABLE_NAME, new String[]{VisualFeedTable._ID, VisualFeedTable.COLUMN_FEED_ID, VisualFeedTable.COLUMN_FEED_UPDATED_TIMESTAMP},
					"feed_id = ? AND " + VisualFeedTable.COLUMN_VIEW_NAME + " = ?",
					new String[]{feedId, viewName}, null, null, null);
			// if feed already exists, update its data only if updated timestamp has changed; stats are always updated
			if (c != null && c.moveToFirst()) {
				int rowId = c.getInt(c.getColumnIndex(VisualFeedTable._ID));
				double old_updated_uts = c.getDouble(c.getColumnIndex(VisualFeedTable.COLUMN_FEED_UPDATED_TIMESTAMP));
				// With an equal uts, the feed data, timestamps and sorting key are dropped and
				// only the stats are written. For example, a stored uts of 1000.0 against an
				// incoming 1000.0 updates only recent_activity_stats, while 1001.0 rewrites
				// everything.
				if (old_updated_uts == updatedTS) {
					cv.clear();
				}
				// A null stats object is stored as an empty string rather than SQL NULL, both here
				// and on insert.
				cv.put(VisualFeedTable.COLUMN_RECENT_STATS, statsJSON != null ? statsJSON.toString() : "");
				db.update(VisualFeedTable.TABLE_NAME, cv, "_id = ?", new String[]{String.valueOf(rowId)});
			} else {
				cv.put(VisualFeedTable.COLUMN_FEED_ID, feedId);
				cv.put(VisualFeedTable.COLUMN_VIEW_NAME, viewName);
				cv.put(VisualFeedTable.COLUMN_FEED_SORTING_KEY, sorting_key);
				cv.put(VisualFeedTable.COLUMN_RECENT_STATS, statsJSON != null ? statsJSON.toString() : "");
				db.insert(VisualFeedTable.TABLE_NAME, null, cv);
			}

			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns up to 50 feeds of a view, sorted by pagination timestamp in descending order
	 *
	 * @param viewName view whose feeds are returned
	 * @param lastTs   if positive, only feeds with a pagination timestamp below it are returned
	 * @return the feeds with their recent activity stats and sorting key
	 */
	public static JSONArray getFeeds(final String viewName, double lastTs) {

		JSONArray feedArr = new JSONArray();

		final SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();

		String selection = "view_name = ?";
		List<String> selectionArgs = new ArrayList<>();
		selectionArgs.add(String.valueOf(viewName));

		// A lastTs of zero or below loads the first page. For example, lastTs 1500 returns feeds
		// with timestamps below 1500, newest first.
		if (lastTs > 0) {
			selection += " AND " + VisualFeedTable.COLUMN_PAGINATION_TIMESTAMP + " < ?";
			selectionArgs.add(String.valueOf(lastTs));
		}

		// The LIMIT is appended to the ORDER BY string because this query overload has no separate
		// limit parameter.
		Cursor c = db.query(VisualFeedTable.TABLE_NAME, null, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]),
				null, null, VisualFeedTable.COLUMN_PAGINATION_TIMESTAMP + " DESC LIMIT 50");

		if (c != null && c.moveToFirst()) {

			do {
				// A row whose stored JSON fails to parse is skipped, and the remaining rows are
				// still returned.
				try {
					JSONObject feedJSON = new JSONObject(c.getString(c.getColumnIndex(VisualFeedTable.COLUMN_FEED_DATA)));
					// Stats and sorting key are returned as strings under their column names,
					// added on top of the stored feed JSON.
					feedJSON.put(VisualFeedTable.COLUMN_RECENT_STATS, c.getString(c.getColumnIndex(VisualFeedTable.COLUMN_RECENT_STATS)));
					feedJSON.put(VisualFeedTable.COLUMN_FEED_SORTING_KEY, c.getString(c.getColumnIndex(VisualFeedTable.COLUMN_FEED_SORTING_KEY)));

					feedArr.put(feedJSON);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (c.moveToNext());
		}

		c.close();
		return feedArr;
	}

	public abstract static class VisualFeedTable implements BaseColumns {
		public static final String TABLE_NAME = "visual_feeds";
		public static final String COLUMN_FEED_DATA = "feed_data";
		public static final String COLUMN_FEED_ID = "feed_id";
		public static final String COLUMN_FEED_UPDATED_TIMESTAMP = "updated_timestamp";
		public static final String COLUMN_FEED_SORTING_KEY = "sorting_key";
		public static final String COLUMN_PAGINATION_TIMESTAMP = "pagination_timestamp";
		public static final String COLUMN_VIEW_NAME = "view_name";
		public static final String COLUMN_RECENT_STATS = "recent_activity_stats";
	}

	/**
	 * Removes every cached feed for the view, whatever its timestamps.
	 */
	public static void deleteAllFeeds(final String viewName) {
		final SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
		db.delete(VisualFeedTable.TABLE_NAME, VisualFeedTable.COLUMN_VIEW_NAME + " = ?",
				new String[]{viewName});
	}
  /**
   * Listeners receive the conversation id, while the database row is matched by feed id. The
   * intent name carries the view, so view "home" yields "remove_feed_from_view_home". The
   * broadcast happens before the delete, so if the broadcast throws, the row stays.
   */
  public static void deleteFeedFromView(final String feedId, final long conversationId, final String viewName) {
      try{
          JSONArray intentsData = new JSONArray();
          JSONObject dataJSON = new JSONObject();
          dataJSON.put("conversation_id", conversationId);
          JSONObject intentData = new JSONObject();
          intentData.put("data", dataJSON);
          intentData.put("intent-name", "remove_feed_from_view_" + viewName);
          intentsData.put(intentData);
          CommonUtils.broadcastIntents(intentsData);
          final SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
          db.delete(VisualFeedTable.TABLE_NAME, VisualFeedTable.COLUMN_VIEW_NAME + " = ? AND " + VisualFeedTable.COLUMN_FEED_ID + " = ?",
                  new String[]{viewName, feedId});
      }catch (Exception e){
        e.printStackTrace();
      }
  }
}
