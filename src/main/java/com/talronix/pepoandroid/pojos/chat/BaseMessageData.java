/*
 * Parses a chat message JSON object into typed fields. Related data such as the sender,
 * conversation, stats, reactions and primary entity is not stored; it is looked up through the
 * CachedEntityGetter singleton on each call. parseJson runs the base parse first, then reads the
 * top-level fields, then the optional "content" object for text, flags, includes, attachments and
 * spotlight. Kind and sub-kind live in small mutable holders whose boolean flags are recomputed on
 * every setValue. The status string drives both the active and the deleted checks.
 */
package com.talronix.pepoandroid.pojos.chat;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.CoHostInfo;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.RawJsonData;
import com.talronix.pepoandroid.pojos.ReactionExpiry;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseMessageData extends RawJsonData {

    /**
     * Static, so each MessageData or ReplyData constructor that assigns it changes the tag for
     * every instance, not just its own.
     */
    protected static String logTag = "BaseMessageData";
    private long messageId;
    private long deviceMessageId;
    private int userId;
    private int conversationId;
    private int primaryEntityId;
    private long timestamp;
    private int position;
    /**
     * These holders are created once and then changed in place by setKind and setSubKind, so a
     * reference taken from getKind reflects later parses.
     */
    private MessageKind kind =  new MessageKind("");
    private MessageSubKind subKind = new MessageSubKind("");
    private String status = "";
    private long primaryReplyId = 0;
    private ArrayList<Long> recentReplyIds = new ArrayList<>();
    private ArrayList<String> attachments = new ArrayList<>();
    private ArrayList<String> includes = new ArrayList<>();
    private String text = "";
    private ReactionExpiry spotlight = null;
    private boolean active;
    private boolean featured;
    private boolean trending;
    private boolean hidden;
    private boolean byCoHost;
    private String taggedPlace;
    private int lastReplyPosition;
    private String defaultReaction;
    private String cachedMessageStatus;

    @Override
    public void parseJson( JSONObject jo ) {
        super.parseJson( jo );

        // The id comes from the base parse. A null or empty id becomes 0, and any other value must
        // be decimal digits or Long.parseLong throws.
        String messageId = getActionId();
        if ( messageId == null  || messageId.length() < 1 )
        {
            messageId = "0";
        }
        
        this.messageId = Long.parseLong( messageId );
        // The opt readers default missing keys: numbers become 0 and strings become "". A message
        // with no kind or status therefore gets "" for both, with no flag set.
        this.deviceMessageId = jo.optLong( "device_message_id", 0 );
        this.userId = jo.optInt( "user_id" );
        this.conversationId = jo.optInt( "conversation_id" );
        this.primaryEntityId = jo.optInt( "primary_entity_id" );
        this.timestamp = jo.optLong( "timestamp" );
        this.position = jo.optInt(  "position" );
        this.setKind( jo.optString( "kind" ) );
        this.setSubKind( jo.optString( "sub_kind" ) );
        // setStatus is used rather than a plain assignment so the active flag is recomputed; for
        // example "Active" sets it true and "deleted" sets it false.
        this.setStatus( jo.optString( "status" ) );
        this.lastReplyPosition = jo.optInt( "last_reply_position" );

        this.primaryReplyId = jo.optLong( "primary_reply_id" );
        this.setCachedMessageStatus(jo.optString("cached_message_status"));

        // When the array is absent the current list is kept, which on a first parse is the empty
        // list from the field initializer.
        JSONArray ja = jo.optJSONArray( "recent_reply_ids" );
        if ( ja != null ) {
            parseRecentReplyIds(ja);
        }

        // Without a content object, text, flags, includes, attachments and spotlight keep their
        // current values.
        JSONObject content = jo.optJSONObject( "content" );
        if ( content != null ) {
            this.text = content.optString( "text" );
            // Featured and trending count any non-zero value, while byCoHost is true only for
            // exactly 1; a value of 2 sets featured but not byCoHost.
            this.featured = content.optInt( "is_featured" ) != 0;
            this.trending = content.optInt( "is_trending" ) != 0;
            this.byCoHost = content.optInt( "by_co_host",0 ) == 1;
            this.defaultReaction = content.optString("default_reaction");
            // Unlike the other strings here, a missing tagged_place yields null rather than "".
            this.taggedPlace = content.optString( "tagged_place", null );

            ja = content.optJSONArray( "includes" );
            if ( ja != null ) {
                parseIncludes(ja);
            }

            ja = content.optJSONArray( "attachments" );
            if ( ja != null ) {
                parseAttachments(ja);
            }

            // A spotlight replaces the default_reaction just read with its own default reaction.
            // Without one, the spotlight is cleared so hasSpotlight reports false.
            JSONObject spotlight = content.optJSONObject( "spotlight" );
            if ( spotlight != null ) {
                this.spotlight = new ReactionExpiry( spotlight );
                this.defaultReaction = this.spotlight.getDefaultReaction();
            }else{
                this.spotlight = null;
            }
        }

        Log.d( logTag, "jo = " + jo );
    }

    public long getMessageId() { return messageId; }
    public long getDeviceMessageId() { return deviceMessageId; }
    public int getUserId() { return userId; }
    public int getSenderId() { return getUserId(); }

    /**
     * Looked up from the cache by userId on each call and may be null, which getUserName turns
     * into "".
     */
    public UserData getUserData() {
        return CachedEntityGetter.getInstance().getNullableUserData(userId);    }
    public String getUserName(){
        UserData userData = getUserData();
        return userData == null ? "" : userData.getFullName();
    }

    public int getConversationId() { return conversationId; }
    public ConversationData getConversationData(){
        return CachedEntityGetter.getInstance().getConversationData(conversationId);
    }

    public ConversationPermission getConversationPermission(){
        return CachedEntityGetter.getInstance().getConversationPermission( getConversationId() );
    }
    /**
     * Uses the parsed id when it is positive and otherwise falls back to the first attachment key.
     * For example, id 15 gives 15; id 0 with attachments ["42"] gives 42; id 0 with ["0"] logs and
     * gives 0; id 0 with no attachments gives 0. A non-numeric first attachment makes
     * Integer.valueOf throw.
     */
    public int getPrimaryEntityId() {
        int primaryEntityId;

        if ( this.primaryEntityId > 0 ) {
            primaryEntityId = this.primaryEntityId;
        }else {
            // fall back to the first attachment id
            String value = "0";
            ArrayList<String> aa = getAttachments();
            if ( aa.size() > 0 ) {
                value = aa.get(0);
                if ( value.equalsIgnoreCase( "0" ) ) {
                    Log.e( logTag, "primaryEntityId is not set. Need to inform backend. But message has attachment. message_id = "  + getMessageId() );
                    return 0;
                }
            }
            primaryEntityId = Integer.valueOf(value);
        }

        return primaryEntityId;
    }

    public IncludedEntityData getPrimaryEntity(){
        // Id 0 means there is no primary entity, so the cache is not queried and null is returned.
        // getPrimaryEntityKind and getPrimaryEntityKindName then give null and "".
        int id = getPrimaryEntityId();
        return id == 0 ? null : CachedEntityGetter.getInstance().getIncludedEntity(id);
    }

    public String getPrimaryEntityKindName(){
        IncludedEntityData.ContentType contentType = getPrimaryEntityKind();
        return contentType == null ? "" : contentType.toString();
    }

    public IncludedEntityData.ContentType getPrimaryEntityKind(){
        IncludedEntityData primaryEntity = getPrimaryEntity();
        return primaryEntity == null ? null : primaryEntity.getContentType();
    }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public int getPosition() { return position; }

    public MessageKind getKind() {
        return this.kind;
    }

    public void setKind( String value ) {
        this.kind.setValue( value );
    }

    public String getCachedMessageStatus() {
        return this.cachedMessageStatus;
    }
    public void setCachedMessageStatus( String str ) {
        this.cachedMessageStatus = str;
    }

    public MessageSubKind getSubKind() {
        return subKind;
    }
    public String getSubKindName() {
        return subKind.toString();
    }
    public void setSubKind( String value ) {
        this.subKind.setValue( value );
    }
    /**
     * active is stored here, while isDeleted compares the status string on each call; both
     * comparisons ignore case.
     */
    public void setStatus( String status ) {
        this.status = status;
        this.active = "active".equalsIgnoreCase( status );
    }
    public boolean isActive() { return active; }
    public boolean isDeleted() { return "deleted".equalsIgnoreCase( status ); }
    /**
     * Reads the total replies from the cached stats for this message id on each call, giving 0
     * when no stats are cached.
     */
    public int getReplyCount() {
        EntityStats s = getMessageStats();
        return s == null ? 0 : s.getTotalReplies();
    }

    public EntityStats getMessageStats(){
        return CachedEntityGetter.getInstance().getMessageStats( getMessageId() );    }
    public long getPrimaryReplyId() { return primaryReplyId; }
    public ArrayList<Long> getRecentReplyIds() { return recentReplyIds; }

    /**
     * Replaces the list rather than appending to it. Entries that are zero, negative or not
     * numeric are dropped, since optLong yields 0 for them; for example [12, 0, "x", 7] gives [12,
     * 7].
     */
    protected void parseRecentReplyIds(JSONArray ja)
    {
        int len = ja.length();
        this.recentReplyIds = new ArrayList<>();
        for ( int i = 0; i < len; i++ ) {
            long id = ja.optLong( i );
            if ( id > 0 ) {
                this.recentReplyIds.add( id );
            }
        }
    }

    public ArrayList<String> getAttachments() { return attachments; }
    /**
     * Replaces the list and keeps every entry in order without filtering; getPrimaryEntityId
     * depends on element 0 of this list.
     */
    protected void parseAttachments(JSONArray ja)
    {
        int len = ja.length();
        this.attachments = new ArrayList<>();
        for ( int i = 0; i < len; i++ ) {
            String key = ja.optString( i );
            this.attachments.add( key );
        }
    }
    public ArrayList<String> getIncludes() { return includes; }
    /**
     * Works like parseAttachments: the list is replaced and each entry is kept as a string, in
     * order.
     */
    protected void parseIncludes(JSONArray ja)
    {
        int len = ja.length();
        this.includes = new ArrayList<>();
        for ( int i = 0; i < len; i++ ) {
            String key = ja.optString( i );
            this.includes.add( key );
        }
    }

    public String getText() { return this.text; }
    public ReactionExpiry getSpotlight() { return this.spotlight; }
    public boolean hasSpotlight() { return this.spotlight != null; }
    public boolean isFeatured() { return featured; }
    public void setFeatured( boolean value ) {
        this.featured = value;
    }
    public boolean isTrending() { return trending; }
    public boolean isByCoHost() { return byCoHost; }

    /**
     * Hidden only when the conversation is cached, its co-host info is cached with at least one
     * host id, and the sender is not one of those hosts. For example, hosts [5, 9] with sender 7
     * give true; an empty host list gives false.
     */
    public boolean isHiddenFromCoHost(){
        boolean isHidden = false;
        ConversationData conversationData = getConversationData();
        if ( conversationData != null ){
            int senderId = getSenderId();
            String conversationKey = conversationData.getActionId();
            CoHostInfo coHostInfo = CachedEntityGetter.getInstance().getNullableConversationCoHostInfo( conversationKey );
            if ( coHostInfo != null && !coHostInfo.getHostIds().isEmpty() && !coHostInfo.getHostIds().contains( senderId ) ){
                isHidden = true;
            }
        }
        return isHidden;
    }


    /**
     * hidden is changed only through setHidden; parseJson never reads or resets it.
     */
    public boolean isHidden() { return hidden; }
    public void setHidden( boolean value ) {
        this.hidden = value;
    }
    public String getTaggedPlace() { return taggedPlace; }
    public void setTaggedPlace(String taggedPlace) { this.taggedPlace = taggedPlace; }
    public String getDefaultReaction() { return defaultReaction;  }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Unlike getReplyCount, this returns the total reactions from the cached stats.
     */
    public int getReactionCount() {
        EntityStats s = getMessageStats();
        return s == null ? 0 : s.getTotalReactions();
    }

    @Deprecated
    public String getLegacyUserName() {
        return this.getUserName();
    }

    /**
     * Stores the kind string and sets at most one of three flags, ignoring case; any other value
     * leaves all three flags false.
     */
    public static class MessageKind {
        private String value;
        private boolean userReply;
        private boolean systemMessage;
        private boolean content;

        public MessageKind(String value) {
        }

        public void setValue( String value ) {

            // The flags are cleared first so a new value never keeps a flag left over from an
            // earlier one.
            clearFlags();

            // Null is stored as "", so toString returns "" rather than null after any setValue
            // call.
            if ( value == null ) {
                value = "";
            }

            this.value = value;

            if ("content".equalsIgnoreCase(value)) {
                this.content = true;
            } else if ("system_message".equalsIgnoreCase(value)) {
                this.systemMessage = true;
            } else if ("user_reply".equalsIgnoreCase(value)) {
                this.userReply = true;
            }
        }

        public boolean isUserReply() { return this.userReply; }
        public boolean isSystemMessage() { return this.systemMessage; }
        public boolean isContent() { return this.content; }

        private void clearFlags() {
            userReply = false;
            systemMessage = false;
            content = false;
        }

        @Override
        public String toString() {
            return value;
        }
    }
    
    /**
     * Constructed with "" in BaseMessageData and then updated in place through setSubKind.
     */
    public static class MessageSubKind {
        private String value = "";
        private boolean post;
        private boolean question;
        private boolean info;
        private boolean widget;
        private boolean answer;
        private boolean guestPost;

        public MessageSubKind(String value) {
            setValue( value );
        }
        public boolean isPost() { return this.post; }
        /**
         * The flags are exclusive but for "guest_post", which sets the post flag too. "info" sets only
         * the info flag, and any other value leaves all of them false.
         */
        public void setValue( String value ) {
            if ( value == null ) {
                value = "";
            }

            clearFlags();

            this.value = value;
            if ("post".equalsIgnoreCase(value)) {
                this.post = true;
            } else if ("question".equalsIgnoreCase(value)) {
                this.question = true;
            } else if ("widget".equalsIgnoreCase(value)) {
                this.widget = true;
            } else if ("info".equalsIgnoreCase(value)) {
                this.info = true;
            } else if ("answer".equalsIgnoreCase(value)) {
                this.answer = true;
            } else if ("guest_post".equalsIgnoreCase(value)) {
                // a guest's post is a post too (the feed labels a post hidden from co-hosts a guest post)
                this.post = true;
                this.guestPost = true;
            }
        }

        public boolean isQuestion() { return this.question;  }
        public boolean isWidget() { return this.widget;  }
        public boolean isAnswer() { return this.answer;  }
        public boolean isGuestPost() { return this.guestPost;  }

        private void clearFlags() {
            post = false;
            question = false;
            info = false;
            widget = false;
            answer = false;
            guestPost = false;
        }

        @Override
        public String toString() {
            return value;
        }
    }

}
