/*
 * Wraps one chat message or reply for display. Parsing takes the message object from the cache
 * when one exists, and otherwise builds a MessageData or ReplyData from the same JSON. It then
 * builds the formatted content and loads a reaction summary from the cached reactions. Nearly
 * every getter delegates to that message object, so parseJson must have set it before they are
 * used. The hidden flag and the cached message status are kept in step between this item and its
 * message object, and instances sort by timestamp.
 */
package com.talronix.pepoandroid.pojos.chat;

import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.IncludedEntityData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem extends BaseData implements Comparator{

    public interface FormattedContentListener extends com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage.MessageListener {
    }

    private long parentMessageId;
    private String cachedMessageStatus;

    /**
     * Both arguments must be MessageItem or the casts throw ClassCastException; the order is
     * ascending by timestamp.
     */
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByTimestamp(( MessageItem ) lhs,( MessageItem ) rhs );
    }

    public MessageItem( JSONObject jo ) {
        loadFromJson(jo);
    }

    public int getPosition() { return messageData.getPosition();}

    /**
     * Writes the status both here and into the message object so the two stay equal; messageData
     * must already be set.
     */
    public void setCachedMessageStatus( String str ) {
        this.cachedMessageStatus = str;
        messageData.setCachedMessageStatus( str );
    }
    /**
     * Hiding leaves the status as it is. parseJson hides the item whenever the JSON carries a
     * non-empty cached_message_status.
     */
    public void setHidden( boolean value ) {
        messageData.setHidden( value );

        // clear the cached status when the message is unhidden
        if ( ! value ) {
            setCachedMessageStatus("");
        }
    }
    public ArrayList<String> getAttachments(){
        return messageData.getAttachments();    }
    public Editable getFormattedContent() { return formattedContent; }
    public boolean hasSpotlight() { return messageData.hasSpotlight(); }
    public String getSubKindName() { return messageData.getSubKind().toString(); }

    /**
     * Any exception from parsing is caught and logged, so construction itself never fails.
     * formatContent then runs once more, and its argument is ignored.
     */
    private void loadFromJson( JSONObject jo ) {
        try {
            parseJson(jo);
            formatContent(null);
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }


    private ArrayList<Reaction> reactions = new ArrayList<>();
    private boolean pinned = false;
    private String kindLabel = "";
    private int reactionCount = 0;
    private HashMap<String, Reaction> reactionsByKey = new HashMap<>();
    private boolean flagged = false;
    /**
     * Starts as an empty placeholder so getFormattedContent returns non-null before formatContent
     * replaces it.
     */
    private com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage formattedContent = new com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage("");
    /**
     * Stays null until parseJson picks a message object.
     */
    private BaseMessageData messageData = null;

    @Override
    public void parseJson( JSONObject jo ) {
        super.parseJson( jo );

        try {
            // getLong throws when message_id is missing. That skips the rest of parsing and leaves
            // messageData null.
            Long messageId = jo.getLong("message_id");
            boolean inviteWidget = jo.optBoolean("invite_widget");
            boolean hasParent = jo.has("parent_message_id");

            // An invite widget is always built fresh from the JSON as a MessageData, even when it
            // has a parent. Otherwise a parent_message_id key marks a reply. In both other
            // branches a cached object wins, so fields come from this JSON only when nothing is
            // cached for the id.
            if ( inviteWidget ) {
                messageData = new MessageData(jo);
            } else if ( hasParent ) {
                messageData = CachedEntityGetter.getInstance().getReplyData(messageId);
                if ( messageData == null ) {
                    messageData = new ReplyData(jo);
                }
            } else {
                messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
                if ( messageData == null ) {
                    messageData = new MessageData(jo);
                }
            }

            this.parentMessageId = jo.optLong("parent_message_id");
            this.cachedMessageStatus = jo.optString("cached_message_status");
            // Must come after messageData is chosen, because setHidden writes through to it.
            if ( !TextUtils.isEmpty( this.cachedMessageStatus )) {
                setHidden(true);
            }

            if ( jo.optBoolean("invite_widget") ) {
                this.kindLabel = "invite_widget";
            }

            // content is required: getJSONObject throws when it is absent, and then reactions and
            // uts are not loaded. The object passed is not used by formatContent.
            formatContent( jo.getJSONObject( "content" ) );

            Log.d(getClass().getName(), "processMessageJson :: MessageData::" + messageId);

            // Reactions are looked up through getMessageId, which reads messageData, so this call
            // must stay after messageData is set.
            loadReactions();
            this.uts = jo.optDouble( "uts" );
        }
        catch ( JSONException ex ){
            Log.e("IMP_EXPECTION", "Check the exception below.");
            ex.printStackTrace();
        }
    }


    public long getMessageId() { return messageData.getMessageId(); }
    public int getSenderId() { return messageData.getUserId(); }
    /** Replies to this message, from the cached message stats (0 when none are cached). */
    public int getReplyCount() { return messageData.getReplyCount(); }

    /**
     * Long.compare avoids the overflow that subtracting two timestamps could cause.
     */
    public int compareByTimestamp( MessageItem goalItem, MessageItem compareToItem) {
        return Long.compare( goalItem.getTimestamp(), compareToItem.getTimestamp() );
    }

    public long getTimestamp() { return messageData.getTimestamp();}
    public String getTaggedPlace() { return messageData.getTaggedPlace(); }
    public ArrayList<String> getIncludes() { return messageData.getIncludes(); }
    public String getPrimaryEntityKind() {
        IncludedEntityData.ContentType contentType = messageData.getPrimaryEntityKind();
        return contentType == null ? "" : contentType.toString();
    }
    public IncludedEntityData getIncludedEntity() { return messageData.getPrimaryEntity(); }

    /**
     * The argument is ignored; the content is rebuilt from messageData and its placeholders are
     * replaced. With no messageData the current content is kept and only a debug line is logged.
     */
    public void formatContent(JSONObject ja) {
        if( messageData == null){
            Log.d("HERE!", "  something somethign");
        }else{
            formattedContent = new com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage( messageData, null);
            formattedContent.replacePlaceholders();
        }
    }

    /**
     * Rebuilds the summary from the cached reaction list. reactionCount sums every count, but only
     * reactions with a positive count are kept in the list. Of those, only the ones the user
     * reacted with go into the map, keyed by text. For example, counts 3, 0 and 2 give a total of
     * 5 and two listed reactions.
     */
    private void loadReactions()
    {
        // Cleared first so a repeated call never adds to an earlier total or leaves stale entries.
        this.reactionCount = 0;
        this.reactions.clear();
        this.reactionsByKey.clear();

        ReactionList reactionList = CachedEntityGetter.getInstance().getMessageReactions( getMessageId() );
        if ( reactionList != null ) {
            ArrayList<Reaction> rr = reactionList.getReactions();

            for ( int i = 0; i < rr.size(); i++ ) {
                Reaction r = rr.get( i );
                int count = r.getCount();
                this.reactionCount += count;
                if (count > 0) {
                    reactions.add(r);
                    if (r.isReactedByUser()) {
                        this.reactionsByKey.put(r.getText(), r);
                    }
                }
            }
        }
    }

}
