/*
 * Shared persistence for feed-style content tables, whose rows carry entity_id, entity_type,
 * status and uts plus the message_id, chat_id and author_id link columns. Subclasses supply the
 * table, the entity_type value used for the first page and a warmUpCache step. getFirstPageFromDB
 * reads the newest active rows, caches them in lruCache and hands the id list to warmUpCache,
 * which may prune it in place before it is returned. removeFeedFromDB deletes rows outright, while
 * the other remove and visibility methods rewrite the status column. convertJsonToContentValues
 * fills the link columns that those removals filter on.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEMWithStringId;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed.ActivityData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseContentEM extends BaseEMWithStringId {

  /**
   * Row cap for the first-page query, kept as a string because it is concatenated straight into
   * the LIMIT clause.
   */
  private static final String NO_OF_ROWS = "10";
  private static final String TAG = "BaseContentEM";

  /**
   * Gates the debug logs written under logTag; while false, none of those Log.d calls run.
   */
  private static boolean LogMe = false;
  private static String logTag = TAG;

  public interface RemoveContentCallbackListener {

  }

  /**
   * Matched against the entity_type column when the first page is selected, so each subclass reads
   * rows of its own kind only.
   */
  protected abstract String getActivityEtype();

  /**
   * Get First Page from Database
   */

  public List<String> getFirstPageFromDB() {
    // Collects at most ten rows ordered by uts, highest first. On SQLException the ids gathered so
    // far are still warmed and returned, which may be none.
    List<String> resultList = new ArrayList<>();
    try {
      SQLiteDatabase sqLiteDatabase = AppGlobals.databaseHelper.getReadableDatabase();

      String tableName = getEntityTable().TABLE_NAME;
      String query = "SELECT * FROM " + tableName + " WHERE entity_type IN (\"" + getActivityEtype() + "\") AND status IN (\"active\") ORDER BY uts DESC LIMIT " + NO_OF_ROWS;

      Cursor cursor = sqLiteDatabase.rawQuery(query, null);
      try {

      if (cursor != null && cursor.moveToFirst()) {
        do {
          JSONObject entityJson = createEntityJsonFromDbObject(cursor);
          long authorId = cursor.getLong(cursor.getColumnIndex("author_id"));
          long messageId = cursor.getLong(cursor.getColumnIndex("message_id"));
          long conversationId = cursor.getLong(cursor.getColumnIndex("chat_id"));
          String status = cursor.getString(cursor.getColumnIndex("status"));
          // The status column overrides whatever status the row's JSON carried, so the object
          // matches the column that the remove and visibility methods rewrite.
          BaseContentData contentData = createEntityFromJSON(entityJson);
          contentData.getStatus().setValue(status);

          String contentId = contentData.getId();
          if(contentData.getStatus().isActive()){
            // Objects whose status reads active are cached under their id and added to the
            // returned list.
            lruCache.put(contentId, contentData);
            resultList.add(contentData.getId());
          }
        } while (cursor.moveToNext());
      }
      } finally {
        // Closed in finally so the cursor is released even if building an entity throws.
        if (cursor != null) {
          cursor.close();
        }
      }
    } catch (SQLException s) {
      s.printStackTrace();
    }
    Log.i(TAG, "Warming up cache:");
    // Runs after the cursor is closed. Subclasses remove ids from this same list, so the caller
    // receives the pruned list.
    warmUpCache(resultList);
    return resultList;
  }

  /**
   * Implementations get the same list object that getFirstPageFromDB returns, so any removals they
   * make change its result.
   */
  protected abstract void warmUpCache(List<String> resultList);


  public void clearAllFeeds() {
    SQLiteDatabase sqLiteDatabase = AppGlobals.databaseHelper.getReadableDatabase();
    // A null where clause deletes every row in the table before the inherited clearModelData is
    // called.
    sqLiteDatabase.delete(getEntityTable().TABLE_NAME, null, null);
    clearModelData();
  }

  @Override
  protected ContentValues convertJsonToContentValues(String entityId, JSONObject entityJson) {
    // Starts from the parent's values and adds the columns this class filters on, reading them by
    // parsing the JSON again through createEntityFromJSON.
    ContentValues contentValues = super.convertJsonToContentValues(entityId, entityJson);
    BaseContentData baseContentData = createEntityFromJSON(entityJson);
    contentValues.put("entity_id", baseContentData.getEntityId());
    contentValues.put("entity_type", baseContentData.getEntityType().toString());
    contentValues.put("status", baseContentData.getStatus().toString());

    // The link columns come from the cached message, not from the JSON. If there is no activity
    // data, or CachedEntityGetter has no message for its id, message_id, chat_id and author_id are
    // not added here, and the removals keyed on those columns read them.
    ActivityData activityData = baseContentData.getActivityData();
    if (activityData != null) {
      long messageId = activityData.getMessageId();
      MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
      if (messageData != null) {
        contentValues.put("message_id", messageData.getMessageId());
        contentValues.put("chat_id", messageData.getConversationId());
        contentValues.put("author_id", messageData.getSenderId());
      }
    }
    return contentValues;
  }

  public void removeFeedFromDB(long messageId) {
    try {
      SQLiteDatabase sqLiteDatabase = AppGlobals.databaseHelper.getReadableDatabase();
      // Deletes matching rows, unlike the other remove methods, which keep the row and set status
      // to deleted; an SQLException is printed and swallowed.
      sqLiteDatabase.delete(getEntityTable().TABLE_NAME, "message_id=" + messageId, null);
    } catch (SQLException s) {
      s.printStackTrace();
    }
  }

  public void updateConversationContentVisibility(long conversationId, boolean visibility) {
    SQLiteDatabase sqLiteDatabase = AppGlobals.databaseHelper.getReadableDatabase();

    ContentValues values = new ContentValues();
    // A true visibility writes status deleted and false writes active. Every row of the
    // conversation is rewritten, and the count is logged but not returned.
    values.put("status", visibility ? "deleted" : "active");
    int rows = sqLiteDatabase.update(getEntityTable().TABLE_NAME, values, "chat_id = " + conversationId, null);
    Log.d(TAG, "No of Conversation Rows updated :" + rows);
  }

  public void updatePostContentVisibility(long messageId, boolean visibility) {
    SQLiteDatabase sqLiteDatabase = AppGlobals.databaseHelper.getReadableDatabase();

    ContentValues values = new ContentValues();
    values.put("status", visibility ? "deleted" : "active");
    // Same mapping as the conversation variant, applied to the rows of one message id: true writes
    // deleted, false writes active.
    int rows = sqLiteDatabase.update(getEntityTable().TABLE_NAME, values, "message_id = " + messageId, null);
    Log.d(TAG, "No of Post Rows updated :" + rows);
  }

  public void removeFeedOnEid(String entityId) {
    SQLiteDatabase sqLiteDatabase = AppGlobals.databaseHelper.getReadableDatabase();

    ContentValues values = new ContentValues();
    values.put("status", "deleted");
    // The entity id is passed as a bound argument, so it is compared as given without quoting;
    // matching rows stay in the table with status deleted.
    int rows = sqLiteDatabase.update(getEntityTable().TABLE_NAME, values,"entity_id = ?", new String[]{entityId});
    Log.d(TAG, "No of Eid Rows updated :" + rows);
  }

  public void removeFeedOnConversation(String conversationId) {
    SQLiteDatabase sqLiteDatabase = AppGlobals.databaseHelper.getReadableDatabase();

    ContentValues values = new ContentValues();
    values.put("status", "deleted");
    int rows = sqLiteDatabase.update(getEntityTable().TABLE_NAME, values,"chat_id = ?", new String[]{conversationId});
    Log.d(TAG, "No of Conversation Rows updated :" + rows);
  }

  public void removeFeedOnMessage(String messageId) {
    SQLiteDatabase sqLiteDatabase = AppGlobals.databaseHelper.getReadableDatabase();

    ContentValues values = new ContentValues();
    values.put("status", "deleted");
    int rows = sqLiteDatabase.update(getEntityTable().TABLE_NAME, values,"message_id = ?", new String[]{messageId});
    Log.d(TAG, "No of Message Rows updated :" + rows);
  }

  /**
   * Marks the matching content as deleted and returns the ids of the affected entities.
   */
  public ArrayList<String> removeContentFor(String entityName, String ids) {

    // The query excludes rows already marked deleted, so calling this twice does not restamp
    // earlier removals.
    HashMap<String, JSONObject> jsonsTobeDeleted = getEntityJSONObjectsFor(entityName, ids);
    ArrayList<String> entityIdsTobeDeleted = new ArrayList<>();
    // Negative timestamp: a clock reading of 1,700,000,000,000 ms gives -1,700,000,000,000, which
    // sorts below any non-negative uts in the descending first-page order.
    double uts = -(double) System.currentTimeMillis();
    for (Object objectKey : jsonsTobeDeleted.keySet()) {
      // Every key is returned, even one whose JSON is null and so was left unedited.
      entityIdsTobeDeleted.add(objectKey.toString());
      JSONObject json = jsonsTobeDeleted.get(objectKey);
      if(json != null){
        try {
          json.put("status", "deleted");
          json.put("uts", uts);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    // The edited JSON objects are handed back through the inherited insertOrUpdateEntities in one
    // call for the whole batch.
    insertOrUpdateEntities(entityIdsTobeDeleted, jsonsTobeDeleted);
    return entityIdsTobeDeleted;
  }

  protected HashMap<String, JSONObject> getEntityJSONObjectsFor(String entityName, String ids) {
    String inSpecification;
    // Switching on a null entityName throws NullPointerException. The message, conversation and
    // user cases match a link column against a list of ids, and any other name is taken as an
    // entity_type.
    switch (entityName) {
      case "message":
        inSpecification = " WHERE message_id IN (" + toSqlIdList(ids) + ")";
        break;
      case "conversation":
        inSpecification = " WHERE chat_id IN (" + toSqlIdList(ids) + ")";
        break;
      case "user":
        inSpecification = " WHERE author_id IN (" + toSqlIdList(ids) + ")";
        break;
      default:
        // Here ids is escaped as one literal, so a value like a,b matches an entity_id equal to
        // that whole string, and entity_type must equal entityName.
        inSpecification = " WHERE entity_id IN (" + DatabaseUtils.sqlEscapeString(ids) + ") AND entity_type IN (" + DatabaseUtils.sqlEscapeString(entityName) + ")";
    }
    // Appended after the WHERE part, so each switch branch has to begin with WHERE for this AND to
    // be valid.
    String get_query = "SELECT * FROM " + getEntityTable().TABLE_NAME + inSpecification + " AND status NOT IN (\"deleted\")";

    if(LogMe){Log.d(logTag, "getRemoveContentQueryFor:: \n =====\n query = " + get_query + "\n =====\n");}

    HashMap<String, JSONObject> jsonsTobeDeleted = selectEntityJSONObjectsByQuery(get_query);

    return jsonsTobeDeleted;
  }

  /**
   * Turns a comma-separated id string into SQL list items: each token is trimmed, numeric tokens
   * are written as plain numbers and others as escaped quoted literals. Example: "12, 007,ab"
   * becomes 12,7,'ab'.
   */
  private static String toSqlIdList(String ids) {
    StringBuilder sb = new StringBuilder();
    for (String id : ids.split(",")) {
      String trimmed = id.trim();
      if (sb.length() > 0) {
        sb.append(",");
      }
      try {
        sb.append(Long.parseLong(trimmed));
      } catch (NumberFormatException e) {
        sb.append(DatabaseUtils.sqlEscapeString(trimmed));
      }
    }
    return sb.toString();
  }

  public BaseContentData insertUpdatePendingMessageContent(String entityId, JSONObject messageJson) {
    // Looks up an existing object through selectById. When none is found, a new one is built from
    // the JSON and registered with putInMemoryMap; otherwise parseJson updates the existing object
    // in place, so holders of that reference see the change.
    BaseData baseContentData = this.selectById(entityId);
    if (baseContentData == null) {
      if(LogMe){Log.d(logTag, "insertUpdatePendingMessageContent :: creating entityId = " + entityId);}
      baseContentData = createEntityFromJSON(messageJson);
      putInMemoryMap(entityId, baseContentData, messageJson);
    } else {
      if(LogMe){Log.d(logTag, "insertUpdatePendingMessageContent :: updating entityId = " + entityId);}
      baseContentData.parseJson(messageJson);
    }
    // The cast holds for newly built objects because createEntityFromJSON returns BaseContentData
    // in this class.
    return (BaseContentData) baseContentData;
  }

  /**
   * Narrowed to BaseContentData so getFirstPageFromDB and convertJsonToContentValues can read
   * status, entity type and activity data without casting.
   */
  @Override
  protected abstract BaseContentData createEntityFromJSON(JSONObject entityJson);

}
