/*
 * Singleton model for the my-activity content table. It reuses the base first-page load and then
 * checks each listed activity against the rows it depends on. warmUpCache reloads the listed
 * content ids and maps the entity id of each feed-activity content to its content id.
 * warmUpMyFeedActivities then follows the activity, message, sender and conversation lookups,
 * returning content ids whose lookups failed so that they are removed from the list. Contents of
 * other entity types stay in the list after the first check.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.PepoResultSet;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.pepoandroid.pojos.feed.MyActivityContentData;
import com.talronix.pepoandroid.pojos.feed.MyActivityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyActivityContentEM extends BaseContentEM {

  private static final String TABLE_NAME =
      "my_activity_content_table";// SQLite table name
  private static final String TAG = "MyActivityContentEM";

  private static final MyActivityContentEM ourInstance =
      new MyActivityContentEM();

  public static MyActivityContentEM getInstance() {
    return ourInstance;
  }

  private MyActivityContentEM() {
    setEntityTable(new BaseEntityModelWithDB.EntityTableWithCoreEntityIds(TABLE_NAME));
  }

  @Override
  protected String getActivityEtype() {
    // Matched against entity_type by the base first-page query, so this table's first page is read
    // from my_feed_activity rows.
    return "my_feed_activity";
  }

  @Override
  protected void warmUpCache(List<String> resultList) {
    CachedEntityGetter cachedEntityGetter = CachedEntityGetter.getInstance();

    // First remove cache entries in which content is not present.
    List<String> failIds = selectEntitiesByIds(new ArrayList<>(resultList)).getFailedIds();
    // Ids that did not reload are removed before the cache lookups below run on the rest.
    resultList.removeAll(failIds);

    Map<String, String> mfidToContentIdMap = new HashMap<>();
    // Second collect the content Ids of the activities
    for (String contentId : resultList) {
      BaseContentData.EntityType entityType =
          cachedEntityGetter.getMyActivityContentData(contentId).getEntityType();
      Log.d(TAG, entityType.toString() + "type");
      // Feed-activity contents are the ones checked further. The map goes from entity id to
      // content id, and a repeated entity id keeps the last content.
      if (entityType.isFeedActivity()) {
        String mfid = cachedEntityGetter.getMyActivityContentData(contentId).getEntityId();
        mfidToContentIdMap.put(mfid, contentId);
      }
    }

    List<String> tempFailedContentList;
    tempFailedContentList = warmUpMyFeedActivities(mfidToContentIdMap);
    // The returned content ids are removed in place, and this list is what getFirstPageFromDB
    // returns to its caller.
    resultList.removeAll(tempFailedContentList);

  }

  /**
   * Loads activities through MyActivityEM rather than FeedActivityEM. At each stage the success
   * ids are the keys of the map built for that stage, which lets failures be traced back to
   * content ids.
   */
  private List<String> warmUpMyFeedActivities(Map<String, String> mfidToContentIdMap) {
    List<String> failedContentList = new ArrayList<>();
    CachedEntityGetter cachedEntityGetter = CachedEntityGetter.getInstance();

    List<String> mfidList = new ArrayList<>(mfidToContentIdMap.keySet());
    MyActivityEM feedActivityEM = MyActivityEM.getInstance();
    PepoResultSet fTableRS =
            feedActivityEM
                    .selectEntitiesByIds(new ArrayList<>(mfidList));

    List<String> failedIds = fTableRS.getFailedIds();
    for (String failID : failedIds) {
      failedContentList.add(mfidToContentIdMap.get(failID));
      Log.w(TAG, "Content Id removed :" + mfidToContentIdMap.get(failID));
      mfidToContentIdMap.remove(failID);
    }

    List<String> messageIdList = new ArrayList<>();
    Map<String, String> mIdToContentIdMap = new HashMap<>();
    // Now find related message Ids and get message data from message table
    List<String> successIds = fTableRS.getSuccessIds();
    // Each success id is an activity id, so the activity's message id is mapped to that activity's
    // content id.
    for (String contentId : successIds) {
      MyActivityData myActivityData =
              cachedEntityGetter.getMyActivityData(contentId);
      long messageId = myActivityData.getMessageId();
      messageIdList.add(String.valueOf(messageId));
      mIdToContentIdMap.put(String.valueOf(messageId), mfidToContentIdMap.get(contentId));
    }


    PepoResultSet messageResultSet = MessageEntityModel.getInstance()
        .selectEntitiesByIds(new ArrayList<>(messageIdList));

    // A failed message records its content here, and the sender and conversation stages see only
    // messages that loaded.
    failedIds = messageResultSet.getFailedIds();
    for (String failID : failedIds) {
      failedContentList.add(mIdToContentIdMap.get(failID));
      Log.w(TAG, "Content Id removed :" + mIdToContentIdMap.get(failID));
      mIdToContentIdMap.remove(failID);
    }

    List<String> userIdList = new ArrayList<>();
    Map<String, String> uIdToContentIdMap = new HashMap<>();

    List<String> conversationIdList = new ArrayList<>();
    Map<String, String> cIdToContentIdMap = new HashMap<>();

    successIds = messageResultSet.getSuccessIds();
    for (String contentId : successIds) {
      MessageData messageData =
          cachedEntityGetter.getMessageData(contentId);

      long userId = messageData.getSenderId();
      userIdList.add(String.valueOf(userId));
      uIdToContentIdMap.put(String.valueOf(userId), mIdToContentIdMap.get(contentId));

      long conversationId = messageData.getConversationId();
      conversationIdList.add(String.valueOf(conversationId));
      cIdToContentIdMap.put(String.valueOf(conversationId), mIdToContentIdMap.get(contentId));
    }

    // lets load users from users table
    UserEntityModel userEntityModel = UserEntityModel.getInstance();
    PepoResultSet userResultSet =
        userEntityModel
            .selectEntitiesByIds(new ArrayList<>(userIdList));

    failedIds = userResultSet.getFailedIds();
    // Each failed user id is looked up in its map to find the content id to drop, and the entry is
    // then removed; the conversation loop below does the same.
    for (String failID : failedIds) {
      failedContentList.add(uIdToContentIdMap.get(failID));
      Log.w(TAG, "Content Id removed :" + uIdToContentIdMap.get(failID));
      uIdToContentIdMap.remove(failID);
    }

    // lets load conversations from conversation table
    ConversationEntityModel conversationEntityModel = ConversationEntityModel.getInstance();
    PepoResultSet conversationET =
        conversationEntityModel
            .selectEntitiesByIds(new ArrayList<>(conversationIdList));

    failedIds = conversationET.getFailedIds();
    for (String failID : failedIds) {
      failedContentList.add(cIdToContentIdMap.get(failID));
      Log.w(TAG, "Content Id removed :" + cIdToContentIdMap.get(failID));
      cIdToContentIdMap.remove(failID);
    }

    return failedContentList;
  }

  @Override
  protected MyActivityContentData createEntityFromJSON(JSONObject entityJson) {
    // Narrows the base return type to MyActivityContentData, built from each row's JSON.
    return new MyActivityContentData(entityJson);
  }
}
