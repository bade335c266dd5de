/*
 * Takes an API response, pulls out its "data" object and hands each known top-level key to the
 * entity model registered for that key, which stores the entries. processResponse walks a fixed
 * list of key/model pairs in order, puts two count holders that read the whole data object among
 * them, and finishes with the content update model. processEntity does the per-key work: it skips
 * absent keys and non-object values, and when the payload carries a true data_source_node flag it
 * lets the model decide whether the payload applies before writing. The single instance has no
 * fields of its own, so nothing is kept between calls.
 */
package com.talronix.pepoandroid.helpers.response;

import android.util.Log;

import com.talronix.pepoandroid.helpers.ViewModel.ContentUpdateModel;
import com.talronix.pepoandroid.helpers.ViewModel.NotificationCountHolder;
import com.talronix.pepoandroid.helpers.ViewModel.SecretChannelsCountHolder;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModel;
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
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.ConversationsWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.UsersWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageExtendedDetailsModel;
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

import org.json.JSONObject;

public class DataProcessor {


    /**
     * Built once in the static block when the class is first loaded; the private constructor keeps
     * it the only instance.
     */
    private static final DataProcessor instance;

    static {
        instance = new DataProcessor();
    }

    public static DataProcessor getInstance() {
        return instance;
    }

    private DataProcessor() {
    }

    /**
     * Returns without doing anything when the response is null or has no "data" key; otherwise
     * every step below runs against the same data object, and models whose keys are absent are
     * skipped inside processEntity.
     */
    public void processResponse(JSONObject response) {
        if (response == null || !response.has("data"))
            return;

        JSONObject data;
        // getJSONObject throws when "data" is present but is not a JSON object, such as an array
        // or a string; the catch prints the stack trace and abandons the whole response, so no
        // model or count holder is touched.
        try {
            data = response.getJSONObject("data");
            if (data == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Logs the complete data payload at debug level, which can be large for list responses.
        Log.d("DataProcessor", "Response Data::" + data);

        // Each model is written before the ones below it in this list, so reordering these calls
        // changes which stores are already updated when a later model runs.
        processEntity(data, "included_entities", IncludedEntityModel.getInstance());

        processEntity(data, "tags", TagEntityModel.getInstance());

        // Unlike the entity models, the two count holders receive the whole data object and do
        // their own lookups, so they are called even when none of the table keys are present.
        NotificationCountHolder.getInstance().updateFromJson(data);

        SecretChannelsCountHolder.getInstance().updateFromJson(data);

        processEntity(data, "message_share_info", MessageShareInfoModel.getInstance());

        processEntity(data, "users", UserEntityModel.getInstance());

        processEntity(data, "user_statistics", UserStatisticsModel.getInstance());

        processEntity(data, "user_relations", UserRelationsModel.getInstance());

        processEntity(data, "user_conversation_associations", UserAssociationModel.getInstance());

        processEntity(data, "conversations", ConversationEntityModel.getInstance());

        processEntity(data, "conversation_extended_details", ConversationExtendedDetailsEntityModel.getInstance());

        processEntity(data, "conversation_permissions", ConversationPermissionsEntityModel.getInstance());

        processEntity(data, "conversation_relations", ConversationRelationsEntityModel.getInstance());

        processEntity(data, "conversation_read_counts", ConversationReadCountsEntityModel.getInstance());

        processEntity(data, "conversation_associations", ConversationAssociationsEntityModel.getInstance());

        processEntity(data, "conversation_stats", ConversationStatsEntityModel.getInstance());

        processEntity(data, "conversation_share_info", ConversationShareInfoEntityModel.getInstance());

        processEntity(data, "inbox_stats", HostInboxStatsEntityModel.getInstance());

        processEntity(data, "conversation_hosts_info", ConversationHostsInfoEntityModel.getInstance());

        processEntity(data, "spotlight_read_counts", SpotlightReadCountsEntityModel.getInstance());

        processEntity(data, "user_extended_details", UserExtendedDetailModel.getInstance());

        processEntity(data, "messages", MessageEntityModel.getInstance());

        processEntity(data, "replies", ReplyEntityModel.getInstance());

        processEntity(data, "message_stats", MessageStatsEntityModel.getInstance());

        processEntity(data, "message_reactions", MessageReactionsEntityModel.getInstance());

        processEntity(data, "conversations_widgets", ConversationsWEM.getInstance());

        processEntity(data, "users_widgets", UsersWEM.getInstance());

        processEntity(data, "user_profiles", UserProfileEntityModel.getInstance());

        processEntity(data, "user_common_friends", UserCommonFriendsEntityModel.getInstance());

        processEntity(data, "engagement_cards", EngagementCardsEM.getInstance());

        processEntity(data, "feed_activities", FeedActivityEM.getInstance());

        processEntity(data, "my_feed_activities", MyActivityEM.getInstance());

        processEntity(data, "user_permissions", UserPermissionsEntityModel.getInstance());

        processEntity(data, "user_feed_activities", UFActivityEM.getInstance());

        processEntity(data, "message_extended_details", MessageExtendedDetailsModel.getInstance());

        // Runs after every entity model has been handled, and like the count holders it reads from
        // the full data object.
        processContentUpdate(data);

    }

    private void processContentUpdate(JSONObject data) {
        ContentUpdateModel.getInstance().updateFromJson(data);
    }

    /**
     * Example: for data {"users": {...}, "data_source_node": true}, the users model is first asked
     * through validateEntityForCurrentUser(data), which gets the whole data object rather than the
     * users sub-object; if it answers false the users map is dropped, and when the flag is absent
     * or false no check is made.
     */
    private void processEntity(JSONObject data, String tableName, BaseEntityModel entityModel) {
        if (data.has(tableName)) {
            boolean shouldUpdate = true;
            // optBoolean falls back to false when the flag is missing, so ordinary responses skip
            // validation; when it is set, the check is repeated for every table key present.
            if (data.optBoolean("data_source_node", false)) {
                shouldUpdate = entityModel.validateEntityForCurrentUser(data);
            }
            // optJSONObject yields null when the value is not a JSON object, such as an array or
            // JSON null, and the key is then ignored without any log.
            JSONObject entityData = data.optJSONObject(tableName);

            if (shouldUpdate && entityData != null) {
                // The model receives the table's object as a whole; how existing rows are merged
                // or replaced is decided inside insertOrUpdateEntitiesMap.
                entityModel.insertOrUpdateEntitiesMap(entityData);
            }
        }
    }
}
