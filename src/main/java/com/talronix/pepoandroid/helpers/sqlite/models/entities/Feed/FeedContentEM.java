/*
 * Singleton model for the main feed table. After the base class loads the first page, it checks
 * each listed content item against the tables it depends on and drops the items that cannot be
 * shown. warmUpCache sorts content ids by entity type into four maps keyed by entity id. Each
 * warm-up helper then loads those ids from its own entity model and returns the content ids whose
 * lookups failed. Feed activities go through a longer chain: activity rows give message ids,
 * messages give sender and conversation ids, and a failure at any stage removes the content.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.ConversationsWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.UsersWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.PepoResultSet;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.pepoandroid.pojos.feed.FeedActivityData;
import com.talronix.pepoandroid.pojos.feed.FeedContentData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FeedContentEM extends BaseContentEM {

  private static final String TABLE_NAME = "feed_table";// SQLite table name
  private static final String TAG = "FeedContentEM";

  /**
   * Created eagerly at class initialization; the private constructor leaves this as the instance
   * that getInstance returns.
   */
  private static final FeedContentEM ourInstance = new FeedContentEM();

  public static FeedContentEM getInstance() {
    return ourInstance;
  }

  private FeedContentEM() {
    // Uses the same EntityTableWithCoreEntityIds descriptor as MyActivityContentEM.
    BaseEntityModelWithDB.EntityTableWithCoreEntityIds entityTable = new BaseEntityModelWithDB.EntityTableWithCoreEntityIds(TABLE_NAME);
    setEntityTable(entityTable);
  }

  @Override
  protected String getActivityEtype() {
    // Used by the base class's first-page query, which reads rows whose entity_type equals this
    // value.
    return "feed_activity";
  }

  @Override
  protected void warmUpCache(List<String> resultList) {

    CachedEntityGetter cachedEntityGetter = CachedEntityGetter.getInstance();

    // First remove cache entries in which content is not present.
    List<String> failIds = selectEntitiesByIds(new ArrayList<>(resultList)).getFailedIds();
    // The content ids themselves are reloaded first, so the type lookups through
    // CachedEntityGetter below run for ids that loaded.
    resultList.removeAll(failIds);

    // Each map goes from the entity id stored in a content item to that content id. If two
    // contents share an entity id, the later one replaces the earlier in the map.
    Map<String, String> fidToContentIdMap = new HashMap<>();
    Map<String, String> conversationContentMap = new HashMap<>();
    Map<String, String> engagementCardIdToContentIdMap = new HashMap<>();
    Map<String, String> userWidgetContentMap = new HashMap<>();
    // Second seggregate content Ids in case of UsersWidget, ConversationWidget, EngagementCard
    // and for all the activities,
    for (String contentId : resultList) {
      // Types that match none of the four checks go into no map, so their ids are never removed by
      // the later steps.
      BaseContentData.EntityType entityType =
          cachedEntityGetter.getFeedContentData(contentId).getEntityType();
      Log.d(TAG, entityType.toString() + "type");
      if (entityType.isFeedActivity()) {
        String fid = cachedEntityGetter.getFeedContentData(contentId).getEntityId();
        fidToContentIdMap.put(fid, contentId);
      } else if (entityType.isConversationsWidget()) {
        String eid = cachedEntityGetter.getFeedContentData(contentId).getEntityId();
        conversationContentMap.put(eid, contentId);
      } else if (entityType.isEngagementCard()) {
        String engagementCardId = cachedEntityGetter.getFeedContentData(contentId).getEntityId();
        engagementCardIdToContentIdMap.put(engagementCardId, contentId);
      } else if (entityType.isUsersWidget()) {
        String eid = cachedEntityGetter.getFeedContentData(contentId).getEntityId();
        userWidgetContentMap.put(eid, contentId);
      }
    }

    List<String> tempFailedContentList;
    // Each helper returns content ids, not entity ids, so they can be removed straight from
    // resultList. A content id reported by more than one stage is harmless, because removeAll
    // simply finds it already gone.
    tempFailedContentList = warmUpFeedActivities(fidToContentIdMap);
    resultList.removeAll(tempFailedContentList);

    tempFailedContentList = warmUpConversationWidget(conversationContentMap);
    resultList.removeAll(tempFailedContentList);

    tempFailedContentList = warmUpEngagementCard(engagementCardIdToContentIdMap);
    resultList.removeAll(tempFailedContentList);

    tempFailedContentList = warmUpUserWidget(userWidgetContentMap);
    resultList.removeAll(tempFailedContentList);
  }

  /**
   * Loads the user widget entities through UsersWEM and maps each failed widget id back to its
   * content id; the engagement card and conversation widget helpers below do the same with their
   * own models.
   */
  private List<String> warmUpUserWidget(Map<String, String> userWidgetContentMap) {
    List<String> failedContentList = new ArrayList<>();
    List<String> userWidgetList = new ArrayList<>(userWidgetContentMap.keySet());
    UsersWEM usersWEM = UsersWEM.getInstance();
    List<String> failedIds = usersWEM.selectEntitiesByIds(new ArrayList<>(userWidgetList))
        .getFailedIds();
    for (String failID : failedIds) {
      failedContentList.add(userWidgetContentMap.get(failID));
      Log.w(TAG, "warmUpUserWidget :: Content Id removed :" + userWidgetContentMap.get(failID));
    }
    return failedContentList;
  }

  private List<String> warmUpEngagementCard(Map<String, String> engagementCardIdToContentIdMap) {
    List<String> failedContentList = new ArrayList<>();
    List<String> engCardIdList = new ArrayList<>(engagementCardIdToContentIdMap.keySet());
    EngagementCardsEM engCardEM = EngagementCardsEM.getInstance();
    List<String> failedIds = engCardEM.selectEntitiesByIds(new ArrayList<>(engCardIdList))
        .getFailedIds();
    for (String failID : failedIds) {
      failedContentList.add(engagementCardIdToContentIdMap.get(failID));
      Log.w(TAG, "warmUpEngagementCard :: Content Id removed :" + engagementCardIdToContentIdMap.get(failID));
    }
    return failedContentList;
  }

  private List<String> warmUpConversationWidget(Map<String, String> conversationContentMap) {
    List<String> failedContentList = new ArrayList<>();
    List<String> conListEids = new ArrayList<>(conversationContentMap.keySet());
    ConversationsWEM conversationsWEM = ConversationsWEM.getInstance();
    List<String> failedIds = conversationsWEM.selectEntitiesByIds(new ArrayList<>(conListEids))
        .getFailedIds();
    for (String failID : failedIds) {
      failedContentList.add(conversationContentMap.get(failID));
      Log.w(TAG, "warmUpConversationWidget :: Content Id removed :" + conversationContentMap.get(failID));
    }
    return failedContentList;
  }

  /**
   * Walks the dependency chain for feed activities and collects the content ids whose activity,
   * message, sender or conversation could not be loaded. Example: activity f1 for content c1
   * points to message 42; if message 42 fails, c1 is returned and the user and conversation stages
   * never see it.
   */
  private List<String> warmUpFeedActivities(Map<String, String> fidToContentIdMap) {
    List<String> failedContentList = new ArrayList<>();
    CachedEntityGetter cachedEntityGetter = CachedEntityGetter.getInstance();

    List<String> fidList = new ArrayList<>(fidToContentIdMap.keySet());
    FeedActivityEM faEM = FeedActivityEM.getInstance();
    PepoResultSet fTableRS =
        faEM
            .selectEntitiesByIds(new ArrayList<>(fidList));

    List<String> failedIds = fTableRS.getFailedIds();
    for (String failID : failedIds) {
      failedContentList.add(fidToContentIdMap.get(failID));
      Log.w(TAG, "warmUpFeedActivities :: Content Id removed :" + fidToContentIdMap.get(failID));
      fidToContentIdMap.remove(failID);
    }

    List<String> messageIdList = new ArrayList<>();
    Map<String, String> mIdToContentIdMap = new HashMap<>();
    // Now find related message Ids and get message data from message table
    List<String> successIds = fTableRS.getSuccessIds();
    // Success ids here are activity ids, the keys of fidToContentIdMap, so each activity is
    // fetched from the cache by that id and its message id is mapped to the same content id.
    for (String contentId : successIds) {
      FeedActivityData activityData =
          cachedEntityGetter.getFeedActivityData(contentId);
      long messageId = activityData.getMessageId();
      messageIdList.add(String.valueOf(messageId));
      mIdToContentIdMap.put(String.valueOf(messageId), fidToContentIdMap.get(contentId));
    }


    PepoResultSet messageResultSet = MessageEntityModel.getInstance()
        .selectEntitiesByIds(new ArrayList<>(messageIdList));

    // A failed message records its content id here, so later stages handle content whose message
    // loaded and nothing else.
    failedIds = messageResultSet.getFailedIds();
    for (String failID : failedIds) {
      failedContentList.add(mIdToContentIdMap.get(failID));
      Log.w(TAG, "warmUpFeedActivities :: Content Id removed :" + mIdToContentIdMap.get(failID));
      mIdToContentIdMap.remove(failID);
    }

    List<String> userIdList = new ArrayList<>();
    Map<String, List<String>> uIdToContentIdMap = new HashMap<>();

    // Conversation ids can repeat across messages too, so this map also keeps a list per
    // conversation, filled by addContentId.
    List<String> conversationIdList = new ArrayList<>();
    Map<String, List<String>> cIdToContentIdMap = new HashMap<>();

    successIds = messageResultSet.getSuccessIds();
    // Success ids from the message stage are message ids, which are the keys of mIdToContentIdMap.
    for (String contentId : successIds) {
      MessageData messageData =
          cachedEntityGetter.getMessageData(contentId);

      long userId = messageData.getSenderId();
      userIdList.add(String.valueOf(userId));
      // Keyed by user id, so messages with the same sender share one entry that holds every
      // content id.
      addContentId(uIdToContentIdMap, String.valueOf(userId), mIdToContentIdMap.get(contentId));

      long conversationId = messageData.getConversationId();
      conversationIdList.add(String.valueOf(conversationId));
      addContentId(cIdToContentIdMap, String.valueOf(conversationId), mIdToContentIdMap.get(contentId));
    }

    // lets load users from users table
    UserEntityModel userEntityModel = UserEntityModel.getInstance();
    PepoResultSet userResultSet =
        userEntityModel
            .selectEntitiesByIds(new ArrayList<>(userIdList));

    // Example: contents c1 and c2 whose messages were both sent by user 5 sit in one list under 5,
    // so if user 5 fails, both are returned.
    failedIds = userResultSet.getFailedIds();
    for (String failID : failedIds) {
      // A failed id can be listed more than once, and its entry is removed after the first.
      if (uIdToContentIdMap.containsKey(failID)) failedContentList.addAll(uIdToContentIdMap.get(failID));
      Log.w(TAG, "UserEntityModel : Content Id removed :" + uIdToContentIdMap.get(failID));
      uIdToContentIdMap.remove(failID);
    }

    // lets load conversations from conversation table
    ConversationEntityModel conversationEntityModel = ConversationEntityModel.getInstance();
    PepoResultSet conversationET =
        conversationEntityModel
            .selectEntitiesByIds(new ArrayList<>(conversationIdList));

    // Conversations are checked for every message that loaded, even one whose sender already
    // failed, so a content id can appear here a second time.
    failedIds = conversationET.getFailedIds();
    for (String failID : failedIds) {
      // A failed id can be listed more than once, and its entry is removed after the first.
      if (cIdToContentIdMap.containsKey(failID)) failedContentList.addAll(cIdToContentIdMap.get(failID));
      Log.w(TAG, "ConversationEntityModel : Content Id removed :" + cIdToContentIdMap.get(failID));
      cIdToContentIdMap.remove(failID);
    }

    return failedContentList;
  }

  /**
   * Appends contentId to the list stored under key and creates the list on first use, so repeated
   * keys accumulate instead of overwriting.
   */
  private static void addContentId(Map<String, List<String>> map, String key, String contentId) {
    List<String> ids = map.get(key);
    if (ids == null) {
      ids = new ArrayList<>();
      map.put(key, ids);
    }
    ids.add(contentId);
  }

  @Override
  protected FeedContentData createEntityFromJSON(JSONObject entityJson) {
    // Narrows the base return type to FeedContentData, built from each row's JSON.
    return new FeedContentData(entityJson);
  }
}
