/*
 * Holds one notification from a JSON feed and builds its display text as Android spans. parse
 * reads the header fields through the constructor, then reads the optional ids, looks up the
 * message and reply objects in maps the caller supplies, loads tags for user_tags_update, collects
 * reactions and user ids, and finally formats the heading. formatText swaps each {{key}}
 * placeholder in the heading for a user name, conversation title, message preview or display text.
 * applyIncludedEntities does the same for {{id}} placeholders inside a message preview. Subclasses
 * override the id and list accessors with their own fields, so formatText and getConversation read
 * values through those getters.
 */
package com.talronix.pepoandroid.pojos.notifications;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.pepoandroid.pojos.feed2.UserContent;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders notifications by ascending timestamp through compareTimestamps. The raw Comparator casts
 * both arguments, so anything that is not a Notification2 throws ClassCastException.
 */
public class Notification2 implements Comparator{

    private String id;
    private String kind;
    private long timestamp;
    /**
     * NaN when pagination_timestamp is absent, because parse reads it with optDouble.
     */
    private double paginationTimestamp;
    private int readState;
    /**
     * JSON holding a "text" template and optional "formatted_entities"; formatText reads it, so it
     * must be set first.
     */
    private JSONObject heading;
    private JSONObject message;

    private double updateTimestamp;
    private boolean deleted;
    private JSONObject json;


    private long conversationId;
    private long messageId;
    private long replyId;

    private ArrayList<Long> userIds = new ArrayList<>();
    private JSONObject replyMessage;
    private JSONObject goTo;
    private ArrayList<Reaction> reactions = new ArrayList<>();
    /**
     * Assigned only inside parse, so it stays null for instances that parse did not build, and
     * also when the heading has no text.
     */
    private Editable formattedText;
    private ArrayList<Tag> tags = new ArrayList<>();

    /**
     * Semibold face loaded once per instance. It is used for bold entity spans and for mentions of
     * the current user.
     */
    private Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");
    private String icon;

    @Override
    public int compare(Object o1, Object o2) {
        return compareTimestamps((Notification2)o1, (Notification2)o2);
    }

    public Notification2(){}

    public Notification2(
                         String id,
                         String kind,
                         long timestamp,
                         double paginationTimestamp,
                         double updateTimestamp,
                         int readState,
                         boolean deleted,
                         JSONObject json
                         )
    {
        this.id = id;
        this.kind = kind;
        this.timestamp = timestamp;
        this.paginationTimestamp = paginationTimestamp;
        this.updateTimestamp = updateTimestamp;
        this.readState = readState;
        this.deleted = deleted;
        this.json = json;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getPaginationTimestamp() {
        return paginationTimestamp;
    }

    public int getReadState() {
        return readState;
    }

    public void setHeading(JSONObject heading) {
        this.heading = heading;
    }

    public JSONObject getHeading() {
        return heading;
    }

    public JSONObject getJson() {
        return json;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setReplyId(long replyId) {
        this.replyId = replyId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getReplyId() {
        return replyId;
    }

    public void addUserId(long userId){
        userIds.add(userId);
    }

    /**
     * Returns null without touching the cache when the id is 0 or negative, which is what an
     * absent conversation_id yields.
     */
    public ConversationData getConversation() {
        return getConversationId() > 0 ? CachedEntityGetter.getInstance().getConversationData(getConversationId()) : null;
    }

    public void setMessage(JSONObject message) {
        this.message = message;
    }

    public JSONObject getMessage() {
        return message;
    }

    public void setReplyMessage(JSONObject replyMessage) {
        this.replyMessage = replyMessage;
    }

    public JSONObject getReplyMessage() {
        return replyMessage;
    }

    public ArrayList<Long> getUserIds() {
        return userIds;
    }

    public void addReaction(Reaction reaction) {
        reactions.add(reaction);
    }

    public ArrayList<Reaction> getReactions() {
        return reactions;
    }

    public void setGoTo(JSONObject goTo) {
        this.goTo = goTo;
    }

    public JSONObject getGoTo() {
        return goTo;
    }

    public Editable getFormattedText() {
        return formattedText;
    }

    /**
     * Long.compare gives the sign without subtracting, so there is no overflow. For example,
     * timestamps 100 and 250 give a negative result and the earlier one sorts first.
     */
    public int compareTimestamps(Notification2 o1, Notification2 o2){
        return Long.compare(o1.getTimestamp(), o2.getTimestamp());
    }

    /**
     * messages and replyMessages map id strings to message objects and are dereferenced directly.
     * messages must therefore be non-null whenever message_id is positive, and replyMessages
     * whenever reply_id is positive. users is read only for the user_tags_update kind.
     */
    public static Notification2 parse(JSONObject json, JSONObject messages, JSONObject replyMessages, JSONObject users){
        Notification2 n = new Notification2(json.optString("id"),
                json.optString("kind"),
                json.optLong("timestamp"),
                json.optDouble("pagination_timestamp"),
                json.optDouble("uts"),
                json.optInt("read"),
                json.optInt("deleted") == 1,
                json);
        n.setGoTo(json.optJSONObject("go_to"));
        n.setIcon(json.optString("icon"));
        n.setConversationId(json.optLong("conversation_id"));
        n.setMessageId(json.optLong("message_id"));
        // A positive id is looked up by its decimal string: message_id 42 reads messages["42"]. An
        // absent key leaves message null.
        if(n.getMessageId() > 0){
            n.setMessage(messages.optJSONObject(String.valueOf(n.getMessageId())));
        }
        n.setReplyId(json.optLong("reply_id"));
        if(n.getReplyId() > 0){
            n.setReplyMessage(replyMessages.optJSONObject(String.valueOf(n.getReplyId())));
        }

        // Tags come from the first user id only: that user's entry in users supplies tag_ids, and
        // each one is resolved through getTagById. Ids with no matching tag are skipped. A
        // JSONException, such as no user_ids or no entry for that user, stops tag loading but not
        // the rest of parsing.
        if("user_tags_update".equalsIgnoreCase(json.optString("kind"))){
            try {
                JSONArray arr = users.getJSONObject(json.getJSONArray("user_ids").getString(0)).optJSONArray("tag_ids");
                for(int i = 0; arr != null && i < arr.length(); i++){
                    Tag tag = AppGlobals.application.getTagById(arr.getInt(i));
                    if(tag != null){
                        n.tags.add(tag);
                    }
                }

            }catch (JSONException je){
                je.printStackTrace();
            }
        }

        // Heading, message and conversation id must all be set before formatText runs, because it
        // reads them through getHeading, this.message and getConversation.
        n.setHeading(json.optJSONObject("heading"));
        n.formattedText = n.formatText(messages);
        // Reactions and user ids share one try. A reaction missing display_text or count aborts
        // the remaining reactions and skips all user ids. A missing user_ids array only loses the
        // ids, after every reaction has been added.
        try {

            JSONArray arr = json.optJSONArray("reactions");
            for(int i = 0; arr != null && i < arr.length(); i++){
                JSONObject js = arr.getJSONObject(i);
                Reaction r = new Reaction(js.getString("display_text"), js.getInt("count"), js.optInt("user_reacted") == 1);
                n.addReaction(r);
            }

            JSONArray userIds = json.getJSONArray("user_ids");
            for(int i = 0; i < userIds.length(); i++){
                n.addUserId(userIds.optLong(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return n;
    }

    /**
     * Returns null when the heading is null or has no "text", because the outer catch swallows the
     * failure before the builder exists. Each placeholder is searched for in the current text, so
     * its position already reflects earlier substitutions.
     */
    public Editable formatText(JSONObject messages){
        JSONObject json = this.getHeading();
        Editable formattedText = null;
        try{
            String text = json.getString("text");
            formattedText = new SpannableStringBuilder(text);
            JSONObject entities = json.optJSONObject("formatted_entities");
            if(entities != null && entities.length() > 0){
                Iterator<String> iterator = entities.keys();
                // Declared outside the loop, so these keep their values from an earlier message
                // entity into later keys.
                Editable messageText = null;
                int truncateLength = 0;
                int originalSize = 0;
                while(iterator.hasNext()) {
                    // Each entity has its own try, so a malformed one leaves its placeholder in
                    // place while the others are still replaced.
                    try {
                        String key = iterator.next();
                        String placeholder = String.format(Locale.US, "{{%s}}", key);
                        int index = formattedText.toString().indexOf(placeholder);
                        JSONObject obj = entities.getJSONObject(key);
                        // display_text is read for every type, so an entity without it is skipped
                        // even when its text would come from the cache.
                        String displayText = obj.getString("display_text");
                        String entityText;
                        if (obj.getString("e_type").equalsIgnoreCase("user")) {
                            Log.d(this.getClass().getName(), "userId::" + obj.getInt("e_id") + ":::" + displayText);
                            entityText = CachedEntityGetter.getInstance().getUserData(obj.getInt("e_id")).getFullName();
                        } else if (obj.getString("e_type").equalsIgnoreCase("conversation")) {
                            // Uses this notification's own conversation, not e_id. The text
                            // becomes empty when the conversation is uncached or the id is 0.
                            ConversationData convo = this.getConversation();
                            if (convo != null) {
                                entityText = convo.getTitle();
                            } else {
                                entityText = "";
                            }
                        } else if (obj.getString("e_type").equalsIgnoreCase("message")) {
                            // The message set by parse takes priority; the messages map, keyed by
                            // e_id, is only a fallback.
                            JSONObject message = this.message;
                            if(message == null ){
                                message = messages.optJSONObject(String.valueOf(obj.getLong("e_id")));
                            }
                            if (message != null) {
                                try {
                                    JSONObject messageObj = message.getJSONObject("content");
                                    messageText = applyIncludedEntities(messageObj.getString("text"), messageObj.optJSONArray("includes"));
                                    originalSize = messageText.length();
                                    // message previews are cut to 75 characters
                                    truncateLength = messageText.length() > 75 ? 75 : messageText.length();
                                } catch (Exception ce) {
                                    ce.printStackTrace();
                                }
                            }
                            // The ellipsis replaces the last kept character. A 100-character
                            // preview inserts characters 0 to 74, then swaps the 75th for "...",
                            // showing 74 characters plus the ellipsis. A 40-character preview goes
                            // in whole.
                            if(messageText != null){
                                formattedText.replace(index, index + placeholder.length(), messageText.subSequence(0, truncateLength));
                                if(truncateLength < originalSize) {
                                    formattedText.replace(index + truncateLength - 1, index + truncateLength, "...");
                                }
                            }
                            // Skips the styling block below, so message previews are never bold or
                            // italic.
                            continue;
                        } else {
                            entityText = displayText;
                        }
                        // A placeholder not found in the text leaves the text unchanged. "style"
                        // is required: if it is missing, the exception comes after the
                        // replacement, so the text appears unstyled.
                        if (index != -1 && entityText != null) {
                            formattedText.replace(index, index + placeholder.length(), entityText);
                            JSONObject style = obj.getJSONObject("style");
                            if(style != null && style.optInt("is_bold") > 0){
                                // The span covers exactly the inserted entity text, starting at
                                // the placeholder's old position.
                                formattedText.setSpan(new CustomTypefaceSpan("", typeface), index, index  + entityText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            if(style != null && style.optInt("is_italic") > 0){
                                formattedText.setSpan(new StyleSpan(Typeface.ITALIC), index, index  + entityText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return formattedText;
    }

    /**
     * Newlines and carriage returns become spaces so the preview stays on one line. Each id in the
     * array names a cached entity; for user, HTML alias, link, image and video types, the first
     * "{{id}}" is replaced by the entity's display text. Other types and uncached ids keep their
     * placeholder. Any exception stops processing of the remaining ids and returns the text built
     * so far.
     */
    public Editable applyIncludedEntities(String messageText, JSONArray array){
        messageText = messageText.replace("\n", " ");
        messageText = messageText.replace("\r", " ");
        Editable formattedText = new SpannableStringBuilder(messageText);
        try {
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(array.getInt(i));
                    if(includedEntityData != null){
                        IncludedEntityData.ContentType contentType = includedEntityData.getContentType();
                        if(contentType.isUserType() || contentType.isHtmlTypeAlias() || contentType.isLinkType() || contentType.isImageType() || contentType.isVideoType()){
                            String entityText = includedEntityData.getEntity().getDisplayText();
                            String replaceString = String.format(Locale.US, "{{%d}}", array.getInt(i));
                            int index = formattedText.toString().indexOf(replaceString);
                            formattedText.replace(index, index + replaceString.length(), entityText);
                            // Links, HTML aliases and videos get the color resource; images are
                            // replaced with no span.
                            if(contentType.isHtmlTypeAlias() || contentType.isLinkType() || contentType.isVideoType()){
                                ForegroundColorSpan fcs = new ForegroundColorSpan(AppGlobals.application.getResources().getColor(R.color.color_30b3c5));
                                formattedText.setSpan(fcs, index, (index + entityText.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            }else if(contentType.isUserType()){
                                UserContent userContent = (UserContent) includedEntityData.getEntity();
                                // A mention is bolded only when it names the signed-in user.
                                if (AppGlobals.currentUser.getUserId() == userContent.getUserId()) {
                                    formattedText.setSpan(new CustomTypefaceSpan("", typeface), index, index + entityText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return formattedText;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }
}
