/*
 * Reads single cached entities by id from a set of entity models and casts each result to its pojo
 * type. Each getter fetches one model through its getInstance() and calls selectById. The getters
 * then come in three shapes. Fallback getters log a debug line and return
 * getPlaceholderEntityForId(id) when nothing is found. "Nullable" getters return null when nothing
 * is found or when the entity reports isPlaceholder(). Plain getters return whatever selectById
 * gives. Numeric overloads mostly delegate, either narrowing a long to int or turning the number
 * into its decimal String, so the same id can reach a model in different forms. The class keeps no
 * state beyond its own singleton.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.AlertsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationAssociationsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationExtendedDetailsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationHostsInfoEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationPermissionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationReadCountsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationRelationsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationShareInfoEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.HostInboxStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.MessageShareInfoModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.SpotlightReadCountsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.EngagementCardsEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.ConversationsWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.UsersWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageExtendedDetailsModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageFirstReplyLogEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageReactionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.ReplyEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserAssociationModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserCommonFriendsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserExtendedDetailModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserPermissionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserProfileEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserRelationsModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserStatisticsModel;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.MessageExtendedData;
import com.talronix.pepoandroid.pojos.chat.ReactionList;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.Announcement;
import com.talronix.pepoandroid.pojos.SpotlightReadCount;
import com.talronix.pepoandroid.pojos.ConversationStatus;
import com.talronix.pepoandroid.pojos.FollowerSummary;
import com.talronix.pepoandroid.pojos.UserContact;
import com.talronix.pepoandroid.pojos.SmAllowance;
import com.talronix.pepoandroid.pojos.UserProfile;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.UserStats;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;
import com.talronix.pepoandroid.pojos.uf.ExtendedTextData;
import com.talronix.pepoandroid.pojos.uf.UFActivity;
import com.talronix.pepoandroid.pojos.ChatShareInfo;
import com.talronix.pepoandroid.pojos.feed.EngagementCardData;
import com.talronix.pepoandroid.pojos.feed.FeedActivityData;
import com.talronix.pepoandroid.pojos.feed.FeedContentData;
import com.talronix.pepoandroid.pojos.feed.MyActivityContentData;
import com.talronix.pepoandroid.pojos.feed.MyActivityData;
import com.talronix.pepoandroid.pojos.feed.widget.ConversationsWidgetData;
import com.talronix.pepoandroid.pojos.feed.widget.UsersWidgetData;
import com.talronix.pepoandroid.pojos.ConversationAssociation;
import com.talronix.pepoandroid.pojos.CoHostInfo;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.MessageReadState;
import com.talronix.pepoandroid.pojos.FriendParticipantInfo;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.PendingCounts;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.MediaItem2;
import com.talronix.pepoandroid.pojos.SimpleEntity;
import com.talronix.pepoandroid.pojos.PendingMessage;

/**
 * Has no instance fields, so the shared instance carries nothing between calls; each method works
 * only through the entity model it fetches.
 */
public class CachedEntityGetter {

    /**
     * Created eagerly when the class is initialised, which the JVM does once, so getInstance()
     * needs no locking and hands every caller this same object.
     */
    private static final CachedEntityGetter ourInstance = new CachedEntityGetter();

    public static CachedEntityGetter getInstance() {
        return ourInstance;
    }

    /**
     * Private so that ourInstance stays the only instance; callers must go through getInstance().
     */
    private CachedEntityGetter() {
    }

    /**
     * Narrows the id with a plain int cast that keeps only the low 32 bits: 5L stays 5, but
     * 4294967301L also becomes 5. The String-based getNullableConversationData(long) keeps the
     * full value, so for ids beyond int range the two overloads look up different ids.
     */
    public ConversationData getConversationData(long conversationId){
        return getConversationData((int)conversationId);
    }

    /**
     * Goes through String.valueOf instead of an int cast, so the whole long reaches selectById;
     * for example 4294967301L becomes "4294967301".
     */
    public ConversationData getNullableConversationData(long conversationId){
        return getNullableConversationData(String.valueOf(conversationId));
    }

    /**
     * Requests the share info of a message; the result is passed to the callback.
     * @param messageId is input
     * @param responseCallback receives the result of the lookup
     * @return the model instance itself
     */
    public MessageShareInfoModel getMessageShareInfo(long messageId, MessageShareInfoModel.ResponseCallback responseCallback){
        // The long id is narrowed to int before selectById, so ids beyond int range wrap as in
        // getConversationData(long).
        MessageShareInfoModel dataSourceObject = MessageShareInfoModel.getInstance();
        dataSourceObject.selectById((int)messageId, responseCallback);
        return dataSourceObject;
    }

    /**
     * Fallback getter. A found entity is returned as is, even when it is a placeholder. Only a
     * null from selectById triggers the debug log and the getPlaceholderEntityForId call with the
     * same id. Use getNullableUserStatistics when the caller must tell real data from a
     * placeholder.
     */
    public UserStats getUserStatistics(int userId){
        UserStatisticsModel dataSourceObject = UserStatisticsModel.getInstance();
        // The cast assumes this model hands back UserStats; any other type fails here with
        // ClassCastException, while a null passes the cast unchanged.
        UserStats userStats = (UserStats) dataSourceObject.selectById(userId);

        if(userStats == null){
            Log.d("CachedEntityGetter","Did not find user with id = " + userId);
            // Whatever getPlaceholderEntityForId returns is passed on unchecked, so this method
            // returns null only if that call does.
            userStats = (UserStats) dataSourceObject.getPlaceholderEntityForId(userId);
        }

        return userStats;
    }

    /**
     * Returns null both when no row exists and when the found entity's isPlaceholder() is true.
     */
    public UserStats getNullableUserStatistics(int userId){
        UserStatisticsModel dataSourceObject = UserStatisticsModel.getInstance();
        UserStats userStats = (UserStats) dataSourceObject.selectById(userId);

        // The null check must come first: || short-circuits, so isPlaceholder() is never called on
        // a null result.
        if(userStats == null || userStats.isPlaceholder()){
            userStats = null;
        }

        return userStats;
    }


    /**
     * Same fallback shape as getUserStatistics, but it reads follow status from the user relations
     * model; the log text still speaks of a user.
     */
    public FollowStatus getUserRelation(int userId){
        UserRelationsModel dataSourceObject = UserRelationsModel.getInstance();
        FollowStatus userRelation = (FollowStatus) dataSourceObject.selectById(userId);

        if(userRelation == null){
            Log.d("CachedEntityGetter","Did not find user with id = " + userId);
            userRelation = (FollowStatus) dataSourceObject.getPlaceholderEntityForId(userId);
        }

        return userRelation;
    }

    /**
     * Also null when isPlaceholder() is true, so a non-null result has passed both checks.
     */
    public FollowStatus getNullableUserRelation(int userId){
        UserRelationsModel dataSourceObject = UserRelationsModel.getInstance();
        FollowStatus userRelation = (FollowStatus) dataSourceObject.selectById(userId);

        if(userRelation == null || userRelation.isPlaceholder()){
            userRelation  = null;
        }

        return userRelation;
    }


    /**
     * Fallback getter for the user entity. Unlike getNullableUserData, it passes on a stored
     * placeholder, and when nothing is stored it asks the model for one.
     */
    public UserData getUserData(int userId){
        UserEntityModel dataSourceObject = UserEntityModel.getInstance();
        UserData userData = (UserData) dataSourceObject.selectById(userId);

        if(userData == null){
            Log.d("CachedEntityGetter","Did not find user with id = " + userId);
            userData = (UserData) dataSourceObject.getPlaceholderEntityForId(userId);
        }

        return userData;
    }

    /**
     * Converts to the decimal String, for example 42 becomes "42", so all three
     * getNullableUserData overloads end in the same String lookup.
     */
    public UserData getNullableUserData(int userId){
        return getNullableUserData(String.valueOf(userId));
    }

    /**
     * Keeps the full long value, unlike the int casts used by overloads such as
     * getConversationData(long).
     */
    public UserData getNullableUserData(long userId){
        return getNullableUserData(String.valueOf(userId));
    }

    /**
     * Returns null if nothing is found or if isPlaceholder() is true.
     */
    public UserData getNullableUserData(String userId){
        UserEntityModel dataSourceObject = UserEntityModel.getInstance();
        UserData userData = (UserData) dataSourceObject.selectById(userId);

        if(userData == null || userData.isPlaceholder()){
            userData = null;
        }

        return userData;
    }


    /**
     * Reads a ConversationStatus from the user association model, keyed by user id, with the usual
     * log-and-placeholder fallback on null.
     */
    public ConversationStatus getUserAssociationData(int userId){
        UserAssociationModel dataSourceObject = UserAssociationModel.getInstance();
        ConversationStatus association = (ConversationStatus) dataSourceObject.selectById(userId);

        if(association == null){
            Log.d("CachedEntityGetter","Did not find user with id = " + userId);
            association = (ConversationStatus) dataSourceObject.getPlaceholderEntityForId(userId);
        }

        return association;
    }


    /**
     * Null when there is no row or when isPlaceholder() is true.
     */
    public ConversationStatus getNullableUserAssociationData(int userId){
        UserAssociationModel dataSourceObject = UserAssociationModel.getInstance();
        ConversationStatus association = (ConversationStatus) dataSourceObject.selectById(userId);

        if(association == null || association.isPlaceholder()){
            association  = null;
        }

        return association;
    }



    /**
     * Int implementation that getConversationData(long) reaches after narrowing. The id goes to
     * selectById as an int, not in the String form the nullable overloads use.
     */
    public ConversationData getConversationData(int conversationId){
        ConversationEntityModel dataSourceObject = ConversationEntityModel.getInstance();
        ConversationData conversationData = (ConversationData) dataSourceObject.selectById(conversationId);

        if(conversationData == null){
            Log.d("CachedEntityGetter","Did not find conversation with id = " + conversationId);
            conversationData = (ConversationData) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return conversationData;
    }

    /**
     * The int id is widened into the String overload; for example 7 becomes "7".
     */
    public ConversationData getNullableConversationData(int conversationId){
        return getNullableConversationData(String.valueOf(conversationId));
    }

    /**
     * Null when there is no row or when isPlaceholder() is true.
     */
    public ConversationData getNullableConversationData(String conversationId){
        ConversationEntityModel dataSourceObject = ConversationEntityModel.getInstance();
        ConversationData conversationData = (ConversationData) dataSourceObject.selectById(conversationId);

        if(conversationData == null || conversationData.isPlaceholder()){
            conversationData = null;
        }

        return conversationData;
    }

    /**
     * Narrows to int, so values past Integer.MAX_VALUE wrap before the lookup, as described for
     * getConversationData(long).
     */
    public ConversationAssociation getConversationAssociation(long conversationId){
        return getConversationAssociation((int)conversationId);
    }

    /**
     * Fallback getter: a null from selectById is logged and replaced by the model's placeholder. A
     * stored placeholder is returned without any isPlaceholder() check.
     */
    public ConversationAssociation getConversationAssociation(int conversationId){
        ConversationAssociationsEntityModel dataSourceObject = ConversationAssociationsEntityModel.getInstance();
        ConversationAssociation association = (ConversationAssociation) dataSourceObject.selectById(conversationId);

        if(association == null){
            Log.d("CachedEntityGetter","Did not find ConversationAssociation with id = " + conversationId);
            association = (ConversationAssociation) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return association;
    }


    /**
     * Same int narrowing as the other long-to-int overloads; the low 32 bits become the lookup
     * key.
     */
    public ConversationExtendedDetail getConversationExtendedDetail(long conversationId){
        return getConversationExtendedDetail((int)conversationId);
    }

    /**
     * Same fallback shape as getConversationAssociation, reading the extended details model.
     */
    public ConversationExtendedDetail getConversationExtendedDetail(int conversationId){
        ConversationExtendedDetailsEntityModel dataSourceObject = ConversationExtendedDetailsEntityModel.getInstance();
        ConversationExtendedDetail extendedDetail = (ConversationExtendedDetail) dataSourceObject.selectById(conversationId);


        if(extendedDetail == null){
            Log.d("CachedEntityGetter","Did not find ConversationExtendedDetail with id = " + conversationId);
            extendedDetail = (ConversationExtendedDetail) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return extendedDetail;
    }


    /**
     * Widens int to long, which never loses data, then hands off to the long overload. Most pairs
     * here go the other way and narrow long to int.
     */
    public CoHostInfo getConversationCoHostInfo(int conversationId){
        return getConversationCoHostInfo((long)conversationId);
    }


    /**
     * Reuses the nullable lookup instead of calling selectById itself. The path is long, then
     * String via String.valueOf, then selectById, and only a null from that chain triggers the
     * placeholder.
     */
    public CoHostInfo getConversationCoHostInfo(long conversationId){
        // Fetched here only for the placeholder fallback; the lookup itself runs through
        // getNullableConversationCoHostInfo.
        ConversationHostsInfoEntityModel dataSourceObject = ConversationHostsInfoEntityModel.getInstance();
        // The nullable variant applies no isPlaceholder() filter. Any stored row is returned here without a
        // placeholder.
        CoHostInfo coHostInfo = getNullableConversationCoHostInfo(conversationId);

        if(coHostInfo == null){
            Log.d("CachedEntityGetter","Did not find ConversationCoHostInfo with id = " + conversationId);
            coHostInfo = (CoHostInfo) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return coHostInfo;
    }

    /**
     * Decimal String conversion with no narrowing; for example 12L becomes "12".
     */
    public CoHostInfo getNullableConversationCoHostInfo(long conversationId){
        return getNullableConversationCoHostInfo(String.valueOf(conversationId));
    }

    /**
     * Unlike the other nullable getters, this one does not check isPlaceholder(). A found row always comes
     * back as is.
     */
    public CoHostInfo getNullableConversationCoHostInfo(String conversationId){
        ConversationHostsInfoEntityModel dataSourceObject = ConversationHostsInfoEntityModel.getInstance();
        CoHostInfo coHostInfo = (CoHostInfo) dataSourceObject.selectById(conversationId);

        return coHostInfo;
    }

    /**
     * Narrows to int before the lookup, so the permission and any placeholder are keyed by the
     * wrapped value.
     */
    public ConversationPermission getConversationPermission(long conversationId){
        return getConversationPermission((int)conversationId);
    }

    /**
     * Fallback getter for conversation permissions. The same log-and-placeholder shape repeats for
     * the read counts, relations, share info and statistics getters below, each against its own
     * model.
     */
    public ConversationPermission getConversationPermission(int conversationId){
        ConversationPermissionsEntityModel dataSourceObject = ConversationPermissionsEntityModel.getInstance();
        ConversationPermission permission = (ConversationPermission) dataSourceObject.selectById(conversationId);

        if(permission == null){
            Log.d("CachedEntityGetter","Did not find ConversationPermission with id = " + conversationId);
            permission = (ConversationPermission) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return permission;
    }

    /**
     * Long-to-int narrowing, as for the other conversation overloads.
     */
    public MessageReadState getConversationReadCount(long conversationId){
        return getConversationReadCount((int)conversationId);
    }

    /**
     * The read-counts model is expected to yield MessageReadState; any other type fails at the
     * cast.
     */
    public MessageReadState getConversationReadCount(int conversationId){
        ConversationReadCountsEntityModel dataSourceObject = ConversationReadCountsEntityModel.getInstance();
        MessageReadState readState = (MessageReadState) dataSourceObject.selectById(conversationId);

        if(readState == null){
            Log.d("CachedEntityGetter","Did not find ConversationReadCount with id = " + conversationId);
            readState = (MessageReadState) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return readState;
    }

    /**
     * Long-to-int narrowing before the relation lookup.
     */
    public FriendParticipantInfo getConversationRelation(long conversationId){
        return getConversationRelation((int)conversationId);
    }

    public FriendParticipantInfo getConversationRelation(int conversationId){
        ConversationRelationsEntityModel dataSourceObject = ConversationRelationsEntityModel.getInstance();
        FriendParticipantInfo relation = (FriendParticipantInfo) dataSourceObject.selectById(conversationId);

        if(relation == null){
            Log.d("CachedEntityGetter","Did not find ConversationRelation with id = " + conversationId);
            relation = (FriendParticipantInfo) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return relation;
    }

    /**
     * Long-to-int narrowing before the share info lookup.
     */
    public ChatShareInfo getChatShareInfo(long conversationId){
        return getChatShareInfo((int)conversationId);
    }

    public ChatShareInfo getChatShareInfo(int conversationId){
        ConversationShareInfoEntityModel dataSourceObject = ConversationShareInfoEntityModel.getInstance();
        ChatShareInfo shareInfo = (ChatShareInfo) dataSourceObject.selectById(conversationId);

        if(shareInfo == null){
            Log.d("CachedEntityGetter","Did not find ChatShareInfo with id = " + conversationId);
            shareInfo = (ChatShareInfo) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return shareInfo;
    }

    /**
     * Long-to-int narrowing before the statistics lookup.
     */
    public PostStats getConversationStatistics(long conversationId){
        return getConversationStatistics((int)conversationId);
    }

    public PostStats getConversationStatistics(int conversationId){
        ConversationStatsEntityModel dataSourceObject = ConversationStatsEntityModel.getInstance();
        PostStats statistics = (PostStats) dataSourceObject.selectById(conversationId);

        if(statistics == null){
            Log.d("CachedEntityGetter","Did not find ConversationStatistics with id = " + conversationId);
            statistics = (PostStats) dataSourceObject.getPlaceholderEntityForId(conversationId);
        }

        return statistics;
    }

    /**
     * Narrows the item id to int, so the lookup and any placeholder use the wrapped value.
     */
    public PendingCounts getHostInboxStats(long itemId) {
        return getHostInboxStats((int) itemId);
    }

    /**
     * Fallback getter for host inbox counts. It pairs with getNullableHostInboxStats below, which
     * filters out placeholders instead.
     */
    public PendingCounts getHostInboxStats(int itemId) {
        HostInboxStatsEntityModel dataSourceObject = HostInboxStatsEntityModel.getInstance();
        PendingCounts itemData = (PendingCounts) dataSourceObject.selectById(itemId);

        if (itemData == null) {
            Log.d("CachedEntityGetter", "Did not find HostInboxStats with id = " + itemId);
            itemData = (PendingCounts) dataSourceObject.getPlaceholderEntityForId(itemId);
        }

        return itemData;
    }

    /**
     * Narrows to int before the nullable int overload, unlike the String route taken by
     * getNullableUserData(long).
     */
    public PendingCounts getNullableHostInboxStats(long itemId) {
        return getNullableHostInboxStats((int) itemId);
    }

    /**
     * Null when there is no row or when isPlaceholder() is true.
     */
    public PendingCounts getNullableHostInboxStats(int itemId) {
        HostInboxStatsEntityModel dataSourceObject = HostInboxStatsEntityModel.getInstance();
        PendingCounts itemData = (PendingCounts) dataSourceObject.selectById(itemId);

        if (itemData == null || itemData.isPlaceholder()) {
            itemData = null;
        }

        return itemData;
    }

    /**
     * Long-to-int narrowing before the spotlight lookup.
     */
    public SpotlightReadCount getSpotlightReadCount(long itemId){
        return getSpotlightReadCount((int)itemId);
    }

    /**
     * Plain lookup with no log and no placeholder, so the caller receives null whenever selectById
     * does and must check for it.
     */
    public SpotlightReadCount getSpotlightReadCount(int itemId){
        SpotlightReadCountsEntityModel dataSourceObject = SpotlightReadCountsEntityModel.getInstance();
        SpotlightReadCount itemData = (SpotlightReadCount) dataSourceObject.selectById(itemId);

        return itemData;
    }

    /**
     * Long-to-int narrowing before the tag lookup.
     */
    public Tag getTag(long tagId){
        return getTag((int)tagId);
    }

    /**
     * No placeholder fallback: a missing tag is logged and returned as null. The selectById result
     * is assigned without a cast, so this model's selectById is declared to return Tag.
     */
    public Tag getTag(int tagId){
        TagEntityModel dataSourceObject = TagEntityModel.getInstance();
        Tag itemData = dataSourceObject.selectById(tagId);

        if(itemData == null){
            Log.d("CachedEntityGetter","Did not find Tag with id = " + tagId);
            itemData = null;
        }

        return itemData;
    }


    /**
     * The long overload, named in the singular, narrows to int and delegates to
     * getUserExtendedDetails.
     */
    public UserContact getUserExtendedDetail(long userId){
        return getUserExtendedDetails((int)userId);
    }


    /**
     * Returns null after a debug log when nothing is found; no placeholder is requested.
     */
    public UserContact getUserExtendedDetails(int userId){
        UserExtendedDetailModel dataSourceObject = UserExtendedDetailModel.getInstance();
        UserContact itemData = (UserContact) dataSourceObject.selectById(userId);

        if(itemData == null){
            Log.d("CachedEntityGetter","Did not find UserExtendedDetail with id = " + userId);
            itemData = null;
        }

        return itemData;
    }
    /**
     * Fallback getter for locally stored media. It takes int ids only and follows the
     * log-and-placeholder pattern.
     */
    public MediaItem2 getLocalMediaInfo(int id){
        MediaLocalEntityModel dataSourceObject = MediaLocalEntityModel.getInstance();
        MediaItem2 itemData = (MediaItem2) dataSourceObject.selectById(id);

        if(itemData == null){
            Log.d("CachedEntityGetter","Did not find LocalMediaObject with id = " + id);
            itemData = (MediaItem2) dataSourceObject.getPlaceholderEntityForId(id);
        }

        return itemData;
    }

    /**
     * Plain lookup: the numeric id goes to selectById as a long, with no int narrowing and no null
     * handling.
     */
    public PendingMessage getPendingMessageObject(long _id) {
        PendingMessageEntityModel dataSourceObject = PendingMessageEntityModel.getInstance();
        PendingMessage objectData = (PendingMessage) dataSourceObject.selectById(_id);
        return objectData;
    }

    /**
     * Second key for the same model: the client id String is handed to selectById unchanged,
     * separately from the long overload.
     */
    public PendingMessage getPendingMessageObject(String clientId) {
        PendingMessageEntityModel dataSourceObject = PendingMessageEntityModel.getInstance();
        PendingMessage objectData = (PendingMessage) dataSourceObject.selectById(clientId);
        return objectData;
    }

    /**
     * Dispatches on kind, ignoring case. "reply" or "REPLY" reads ReplyData, "message" reads
     * MessageData, and any other value returns null. kind must not be null, since equalsIgnoreCase
     * is called on it and would throw NullPointerException.
     */
    public BaseMessageData getBaseMessageData(long messageId, String kind) {
        if (kind.equalsIgnoreCase("reply")) {
            return getReplyData(messageId);
        } else if (kind.equalsIgnoreCase("message")) {
            return getMessageData(messageId);
        }
        return null;
    }

    /**
     * Long ids go to the String overload via String.valueOf, for example 99L becomes "99"; the
     * lookup result, null included, reaches the caller unchanged.
     */
    public MessageData getMessageData(long _id) {
        return getMessageData(String.valueOf(_id));
    }

    public MessageData getMessageData(String _id) {
        MessageEntityModel dataSourceObject = MessageEntityModel.getInstance();
        MessageData objectData = (MessageData) dataSourceObject.selectById(_id);
        return objectData;
    }

    public MessageExtendedData getMessageExtendedData(long id){
        return getMessageExtendedData(String.valueOf(id));
    }

    /**
     * Plain getter with the same shape as getMessageData: no null check and no placeholder.
     */
    public MessageExtendedData getMessageExtendedData(String id){
        MessageExtendedDetailsModel dataSourceObject = MessageExtendedDetailsModel.getInstance();
        MessageExtendedData objectData = (MessageExtendedData) dataSourceObject.selectById(id);
        return objectData;
    }

    public ReplyData getReplyData(long _id) {
        return getReplyData(String.valueOf(_id));
    }

    /**
     * The String id is passed straight through; getBaseMessageData reaches this through the long
     * overload.
     */
    public ReplyData getReplyData(String _id) {
        ReplyEntityModel dataSourceObject = ReplyEntityModel.getInstance();
        ReplyData objectData = (ReplyData) dataSourceObject.selectById(_id);
        return objectData;
    }

    /**
     * Unlike its neighbours, this passes the long id straight to selectById without a String
     * conversion.
     */
    public EntityStats getMessageStats(long _id) {
        MessageStatsEntityModel dataSourceObject = MessageStatsEntityModel.getInstance();
        EntityStats objectData = (EntityStats) dataSourceObject.selectById(_id);
        return objectData;
    }

    public ReactionList getMessageReactions(long _id) {
        return getMessageReactions(String.valueOf(_id));
    }

    public ReactionList getMessageReactions(String _id) {
        MessageReactionsEntityModel dataSourceObject = MessageReactionsEntityModel.getInstance();
        ReactionList objectData = (ReactionList) dataSourceObject.selectById(_id);
        return objectData;
    }

    /**
     * The String overload does the lookup; the long and int overloads below first convert their
     * ids to decimal Strings.
     */
    public IncludedEntityData getIncludedEntity(String _id) {
        IncludedEntityModel dataSourceObject = IncludedEntityModel.getInstance();
        IncludedEntityData objectData = (IncludedEntityData) dataSourceObject.selectById(_id);
        return objectData;
    }

    public IncludedEntityData getIncludedEntity(long _id) {
        return getIncludedEntity(String.valueOf(_id));
    }

    public IncludedEntityData getIncludedEntity(int _id) {
        return getIncludedEntity(String.valueOf(_id));
    }

    /**
     * The feed getters from here through getEngagementCardData take String ids only and return the
     * selectById result unchecked, so any null from selectById reaches the caller.
     */
    public FeedContentData getFeedContentData(String _id) {
        FeedContentEM dataSourceObject = FeedContentEM.getInstance();
        FeedContentData objectData = (FeedContentData) dataSourceObject.selectById(_id);
        return objectData;
    }


    public FeedActivityData getFeedActivityData(String _id) {
        FeedActivityEM dataSourceObject = FeedActivityEM.getInstance();
        FeedActivityData objectData = (FeedActivityData) dataSourceObject.selectById(_id);
        return objectData;
    }

    public MyActivityContentData getMyActivityContentData(String _id) {
        MyActivityContentEM dataSourceObject = MyActivityContentEM.getInstance();
        MyActivityContentData objectData = (MyActivityContentData) dataSourceObject.selectById(_id);
        return objectData;
    }

    public MyActivityData getMyActivityData(String _id) {
        MyActivityEM dataSourceObject = MyActivityEM.getInstance();
        MyActivityData objectData = (MyActivityData) dataSourceObject.selectById(_id);
        return objectData;
    }

    public ExtendedTextData getUFContentData(String _id) {
        UFContentEM dataSourceObject = UFContentEM.getInstance();
        ExtendedTextData objectData = (ExtendedTextData) dataSourceObject.selectById(_id);
        return objectData;
    }

    public UFActivity getUFActivityData(String _id) {
        UFActivityEM dataSourceObject = UFActivityEM.getInstance();
        UFActivity objectData = (UFActivity) dataSourceObject.selectById(_id);
        return objectData;
    }

    public UsersWidgetData getUsersWD(String _id) {
        UsersWEM dataSourceObject = UsersWEM.getInstance();
        UsersWidgetData objectData = (UsersWidgetData) dataSourceObject.selectById(_id);
        return objectData;
    }

    public ConversationsWidgetData getConversationsWD(String _id) {
        ConversationsWEM dataSourceObject = ConversationsWEM.getInstance();
        ConversationsWidgetData objectData = (ConversationsWidgetData) dataSourceObject.selectById(_id);
        return objectData;
    }

    public EngagementCardData getEngagementCardData(String _id) {
        EngagementCardsEM dataSourceObject = EngagementCardsEM.getInstance();
        EngagementCardData objectData = (EngagementCardData) dataSourceObject.selectById(_id);
        return objectData;
    }

    /**
     * The profile, permissions and common-friends getters take String ids and do no null or
     * placeholder handling.
     */
    public UserProfile getUserProfileData(String _id) {
        UserProfileEntityModel dataSourceObject = UserProfileEntityModel.getInstance();
        UserProfile objectData = (UserProfile) dataSourceObject.selectById(_id);
        return objectData;
    }

    public SmAllowance getUserPermissions(String _id) {
        UserPermissionsEntityModel dataSourceObject = UserPermissionsEntityModel.getInstance();
        SmAllowance objectData = (SmAllowance) dataSourceObject.selectById(_id);
        return objectData;
    }

    public FollowerSummary getUserCommonFriends(String _id) {
        UserCommonFriendsEntityModel dataSourceObject = UserCommonFriendsEntityModel.getInstance();
        FollowerSummary objectData = (FollowerSummary) dataSourceObject.selectById(_id);
        return objectData;
    }

    /**
     * The long id is passed directly to selectById, and the result is cast to SimpleEntity without
     * checks.
     */
    public SimpleEntity getMessageFirstReplyLog(long _id) {
        MessageFirstReplyLogEntityModel dataSourceObject = MessageFirstReplyLogEntityModel.getInstance();
        SimpleEntity objectData = (SimpleEntity) dataSourceObject.selectById(_id);
        return objectData;
    }

    /**
     * Plain lookup that returns an Announcement from the alerts model, with the long id passed
     * unconverted.
     */
    public Announcement getAlertInfo(long _id) {
        AlertsEntityModel dataSourceObject = AlertsEntityModel.getInstance();
        Announcement objectData = (Announcement) dataSourceObject.selectById(_id);
        return objectData;
    }

}
