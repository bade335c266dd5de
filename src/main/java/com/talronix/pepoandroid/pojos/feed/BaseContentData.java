/*
 * Models one feed item: parseJson reads its entity type, entity id, kind, sub kind and status into
 * small classifier objects whose boolean flags the rest of the code tests instead of comparing
 * strings. getResultCode folds kind, sub kind and status into one integer, findEntityData picks
 * where the item's payload comes from, and markDeleted marks the item deleted both in memory and
 * in its stored JSON. Subclasses supply the storage through getContentEM and the activity lookup
 * through getActivityData. The classifier objects are created once per item and updated in place
 * by each parseJson call.
 */
package com.talronix.pepoandroid.pojos.feed;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.PayloadData;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.chat.MessageData;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseContentData extends BaseData {

    /**
     * Created up front so the getters return non-null objects even before parseJson runs;
     * parseJson then updates these same instances.
     */
    private Kind kind                  = new Kind("");
    private SubKind subKind            = new SubKind("");
    private EntityType entityType      = new EntityType("");
    private Status2 status             = new Status2("");

    private String entityId;
    private static String LOG_TAG = "BaseContentData";
    private static boolean debug = false;

    public SubKind getSubKind() {
        return subKind;
    }

    /**
     * Classifies the kind text; after each setValue exactly one flag is true, with null or any
     * unlisted text giving isUnknown. Comparison ignores case, so "Header" counts as a header.
     */
    public static class Kind {
        private String value;
        boolean isMessageActivity;
        boolean isPendingMessageActivity;
        boolean isUsersWidget;
        boolean isConversationsWidget;
        boolean isEngagementCard;
        boolean isHeader;
        boolean isUnknown;

        @Override
        public String toString(){
            return value;
        }

        public Kind(String value){
            setValue(value);
        }

        public void setValue(String value) {
            // Clearing every flag first keeps a reused Kind from carrying a flag over from its
            // previous value.
            reset();
            this.value = value;
            if(value == null) {
                isUnknown = true;
            } else if("message_activity".equalsIgnoreCase(value)){
                isMessageActivity = true;
            } else if("users_widget".equalsIgnoreCase(value)){
                isUsersWidget = true;
            } else if("conversations_widget".equalsIgnoreCase(value)){
                isConversationsWidget = true;
            } else if("engagement_card".equalsIgnoreCase(value)){
                isEngagementCard = true;
            } else if("pending_message_activity".equalsIgnoreCase(value)){
                isPendingMessageActivity = true;
            } else if("header".equalsIgnoreCase(value)){
                isHeader = true;
            }else {
                isUnknown = true;
            }

        }

        public boolean isMessageActivity() {
            return isMessageActivity;
        }

        public boolean isUsersWidget() {
            return isUsersWidget;
        }

        public boolean isConversationsWidget() {
            return isConversationsWidget;
        }

        public boolean isUnknown() {
            return isUnknown;
        }


        public boolean isEngagementCard() {
            return isEngagementCard;
        }

        public boolean isPendingMessageActivity() {
            return isPendingMessageActivity;
        }

        /** A header item stays first in its list; new items go below it. */
        public boolean isHeader() {
            return isHeader;
        }

        private void reset(){
            isMessageActivity = false;
            isPendingMessageActivity = false;
            isUsersWidget = false;
            isConversationsWidget = false;
            isEngagementCard = false;
            isHeader = false;
            isUnknown = false;
        }
    }

    /**
     * Classifies the sub kind text; after setValue exactly one flag is true, and null or any
     * unlisted text sets isEmpty, which getResultCode reads as "fall back to the kind".
     */
    public static class SubKind {
        private String value;
        boolean isEmpty;
        boolean isMessageActivity;
        boolean isSpotlightMessageActivity;
        boolean isQnaMessageActivity;
        boolean isSuggestedConversationsWidget;
        boolean isLiveQnaConversationsWidget;
        boolean isSuggestedUsersWidget;

        @Override
        public String toString() {
            return value;
        }

        public SubKind(String value) {
            setValue(value);
        }

        public void setValue(String value) {
            this.value = value;
            reset();
            this.value = value;
            // Null is handled like an unlisted value and reads as empty.
            if(value == null) {
                isEmpty = true;
            }
            else if("message_activity".equalsIgnoreCase(value)){
                isMessageActivity = true;
            } else if("spotlight_message_activity".equalsIgnoreCase(value)){
                isSpotlightMessageActivity = true;
            } else if("qna_message_activity".equalsIgnoreCase(value)){
                isQnaMessageActivity = true;
            } else  if("suggested_conversations_widget".equalsIgnoreCase(value)) {
                isSuggestedConversationsWidget = true;
            } else if("live_qna_conversations_widget".equalsIgnoreCase(value)){
                isLiveQnaConversationsWidget = true;
            } else  if("suggested_users_widget".equalsIgnoreCase(value)) {
                isSuggestedUsersWidget = true;
            } else {
                isEmpty = true;
            }
        }

        public boolean isEmpty() {
            return isEmpty;
        }

        public boolean isSuggestedConversationsWidget() {
            return isSuggestedConversationsWidget;
        }

        public boolean isSuggestedUsersWidget() {
            return isSuggestedUsersWidget;
        }

        public boolean isMessageActivity() {
            return isMessageActivity;
        }

        public boolean isSpotlightMessageActivity() {
            return isSpotlightMessageActivity;
        }

        public boolean isQnaMessageActivity() {
            return isQnaMessageActivity;
        }

        public boolean isLiveQnaConversationsWidget() {
            return isLiveQnaConversationsWidget;
        }

        private void reset(){
            isMessageActivity = false;
            isSpotlightMessageActivity = false;
            isQnaMessageActivity = false;
            isSuggestedConversationsWidget = false;
            isLiveQnaConversationsWidget = false;
            isSuggestedUsersWidget = false;
            isEmpty = false;
        }
    }

    // Negative codes for deleted or hidden content, otherwise a code per kind and sub kind
    public static class ResultCodeCalculator{
        /**
         * Worked cases: status "deleted" gives -1 whatever the kinds; kind message_activity with
         * an unlisted sub kind gives 1; sub kind spotlight_message_activity gives 2, or 402 when
         * the kind is pending_message_activity. A header kind, or an unknown kind with an empty
         * sub kind, gives 0.
         */
        public static int calculateResultCode(Kind kind, SubKind subKind, Status2 status){
            int result = 0;

            // Status is checked first, so a deleted or hidden item never gets a kind-based code.
            if(status.isDeleted()){
                result = -1;
            }
            else if(status.isHidden()){
                result = -2;
            }
            else if(subKind.isEmpty()){
                if(!kind.isUnknown()) {
                    if (kind.isMessageActivity()) {
                        result = 1;
                    } else if (kind.isPendingMessageActivity()){
                        result = 401;
                    } else if (kind.isConversationsWidget()) {
                        result = 101;
                    } else if (kind.isUsersWidget()) {
                        result = 201;
                    } else if (kind.isEngagementCard()) {
                        result = 301;
                    }
                }
            }
            else {
                // Only the three message sub kinds have pending variants; the widget sub kinds
                // ignore the kind entirely.
                boolean isPendingMessage = kind.isPendingMessageActivity();
                if(subKind.isMessageActivity()){
                    result = isPendingMessage ? 401 : 1;
                } else if(subKind.isQnaMessageActivity()){
                    result = isPendingMessage ? 403 : 3;
                } else if(subKind.isSpotlightMessageActivity()){
                    result = isPendingMessage ? 402 : 2;
                } else if(subKind.isSuggestedConversationsWidget()){
                    result = 102;
                } else if(subKind.isLiveQnaConversationsWidget()){
                    result = 103;
                } else if(subKind.isSuggestedUsersWidget()){
                    result = 202;
                }
            }

            return result;
        }
    }

    /**
     * Classifies the status text: null leaves all three flags false, and "deleted", "active" and
     * "hidden" each set their own flag, ignoring case.
     */
    public static class Status2 {
        private String value;
        public boolean flag = false;
        private boolean isActive;
        private boolean isDeleted;
        private boolean isHidden;

        public Status2(String value) {
            setValue(value);
        }

        public boolean isDeleted() {
            return isDeleted;
        }

        public boolean isActive() {
            return isActive;
        }

        public boolean isHidden() {
            return isHidden;
        }

        @Override
        public String toString() {
            return value;
        }

        public void setValue(String value) {
            reset();
            this.value = value;
            if(value != null){
                if("deleted".equalsIgnoreCase(value)){
                    isDeleted = true;
                } else if("active".equalsIgnoreCase(value)){
                    isActive = true;
                } else if("hidden".equalsIgnoreCase(value)){
                    isHidden = true;
                } else {
                    // Any other non-null text is treated as deleted, so getResultCode returns -1
                    // for it.
                    isDeleted = true;
                }
            }
        }

        private void reset() {
            isActive = false;
            isDeleted = false;
            isHidden = false;
        }
    }

    /**
     * Classifies the e_type text; after setValue exactly one flag is true, with null or unlisted
     * text giving isUnknown. findEntityData uses it to choose the cache lookup for items that are
     * not message activities.
     */
    public static class EntityType {
        private String value;

        boolean isFeedActivity;
        boolean isMyFeedActivity;
        boolean isUserFeedActivity;
        boolean isConversationsWidget;
        boolean isUsersWidget;
        boolean isPendingMessage;
        boolean isEngagementCard;
        boolean isUnknown;

        @Override
        public String toString(){
            return value;
        }

        public EntityType(String value){
            setValue(value);
        }

        public void setValue(String value) {
            this.value = value;
            reset();
            this.value = value;
            if(value == null) {
                isUnknown = true;
            }else if("feed_activity".equalsIgnoreCase(value)){
                isFeedActivity = true;
            } else  if("my_feed_activity".equalsIgnoreCase(value)) {
                isMyFeedActivity = true;
            } else if("conversations_widget".equalsIgnoreCase(value)){
                isConversationsWidget = true;
            } else if("users_widget".equalsIgnoreCase(value)){
                isUsersWidget = true;
            } else if("engagement_card".equalsIgnoreCase(value)){
                isEngagementCard = true;
            } else if("user_feed_activity".equalsIgnoreCase(value)){
                isUserFeedActivity = true;
            }  else if("pending_message".equalsIgnoreCase(value)) {
                isPendingMessage = true;
            } else {
                isUnknown = true;
            }
        }

        public boolean isFeedActivity() {
            return isFeedActivity;
        }

        public boolean isConversationsWidget() {
            return isConversationsWidget;
        }

        public boolean isUsersWidget() {
            return isUsersWidget;
        }

        public boolean isPendingMessage() {
            return isPendingMessage;
        }

        public boolean isEngagementCard() {
            return isEngagementCard;
        }

        private void reset(){
            isFeedActivity = false;
            isMyFeedActivity = false;
            isUserFeedActivity = false;
            isConversationsWidget = false;
            isUsersWidget = false;
            isEngagementCard = false;
            isUnknown = false;
            isPendingMessage = false;
        }
    }

    /**
     * The e_id text; findEntityData and the subclasses' activity lookups use it as the cache key.
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * The entity id from the JSON, the key of this entity's cache entry and row.
     */
    public String getId() {
        return getActionId();
    }


    public Kind getKind() {
        return kind;
    }

    public Status2 getStatus() {
        return status;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    @Override
    public void parseJson(JSONObject feedContent) {
        // The classifier objects are updated in place rather than replaced, so references taken
        // earlier through getKind and the other getters see the new values.
        super.parseJson(feedContent);
        entityType.setValue(feedContent.optString("e_type"));
        entityId            = feedContent.optString("e_id");
        kind.setValue(feedContent.optString("kind"));
        subKind.setValue(feedContent.optString("sub_kind"));
        status.setValue(feedContent.optString("status"));
    }

    /**
     * Recomputed on each call from the current classifier state, so after markDeleted it gives -1.
     */
    public int getResultCode(){
        return BaseContentData.ResultCodeCalculator.calculateResultCode(getKind(), getSubKind(), getStatus());
    }

    /**
     * Storage for this item's JSON row; markDeleted reads the row and writes it back through it.
     */
    protected abstract BaseContentEM getContentEM() ;

    public void markDeleted(){
        // The in-memory status is set first, so the object reads as deleted, and getResultCode
        // gives -1, even when no stored row is found.
        status.setValue("deleted");
        BaseContentEM fContentEM = getContentEM();
        String key = getId();
        JSONObject feedContentJSON = fContentEM.selectJSONObjectById(key);
        // With no stored row, only the in-memory status changes and an error is logged.
        if(feedContentJSON == null){
            // unexpected
            Log.e("__PAN__", "This is unexpected!");
        } else {
            try {
                feedContentJSON.put("status", "deleted");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Writes the row back even if setting the key threw, in which case it is rewritten
            // with its prior content.
            fContentEM.updateEntityJSONInDb(getId(), feedContentJSON);
        }
    }
    /**
     * The subclasses return their cached activity for message activity kinds and null for every
     * other kind.
     */
    public abstract  ActivityData getActivityData();

    /**
     * The cached message of this item's activity; null when the item has no activity (not a
     * message activity) or the message is not cached.
     */
    public MessageData getMessage() {
        ActivityData activityData = getActivityData();
        return activityData == null ? null : CachedEntityGetter.getInstance().getMessageData(activityData.getMessageId());
    }

    @Override
    public String getActionKind() {
        return getSubKind().toString();
    }

    /**
     * The kind is checked before the entity type, so a message activity always uses
     * getActivityData whatever its e_type. Other items are fetched from the shared cache by entity
     * id, and the result stays null for an unrecognized entity type or a pending message missing
     * from the cache.
     */
    public PayloadData findEntityData(){

        PayloadData activityData = null;
        CachedEntityGetter entityGetter = CachedEntityGetter.getInstance();
        BaseContentData.EntityType entityType = getEntityType();
        String entityId = getEntityId();
        BaseContentData.Kind kind = getKind();

        if(kind.isMessageActivity()){
            activityData = this.getActivityData();
        } else if(entityType.isEngagementCard()){
            activityData = entityGetter.getEngagementCardData(entityId);
        } else if(entityType.isConversationsWidget()) {
            activityData = entityGetter.getConversationsWD(entityId);
        } else if(entityType.isUsersWidget()){
            activityData = entityGetter.getUsersWD(entityId);
        } else if(entityType.isPendingMessage()){
            PendingMessage pendingMessageObject = entityGetter.getPendingMessageObject(entityId);
            // A pending message missing from the cache leaves the result null; the log line prints
            // only when the static debug flag is on.
            if(pendingMessageObject == null){
                if(debug) {
                    Log.e(LOG_TAG, "pendingMessageObject not found for entityId = " + entityId);
                }
            } else {
                activityData = pendingMessageObject.getFeedItem();
            }
        } else {
            if(debug) {
                Log.e(LOG_TAG, "getEData :: eType unrecognized! eType = " + entityType.toString());
            }
        }
        return activityData;
    }
}
