/*
 * Builds a displayable chat message from server JSON. Top-level fields are read first, then the
 * cached user data and profile for the given profile id, then parseContent, which turns the
 * content text into an Editable. In that text each included entity's placeholder is swapped for
 * the entity's display text. User entities get bold, clickable text that asks the listener to open
 * a profile. Link, HTML, image and video entities get clickable, non-underlined text that asks the
 * listener to open a browser. Other entities are replaced with plain text.
 */
package com.talronix.pepoandroid.pojos;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.UserContent;
import com.talronix.production.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessage
{
    /**
     * Receives span clicks: loadProfile for user mentions, launchBrowser for link-like entities. A
     * null listener makes clicks do nothing.
     */
    public interface ConversationMessageListener
    {
        void loadProfile(long userId);
        void launchBrowser(String linkHref, String title, String domain);
    }
    private long id = 0;
    private long userId = 0;
    private long chatId = 0;
    private long timestamp = 0;
    private long acceptedMessageId = 0;
    private long actedBy = 0;
    private long actedAt = 0;
    private int position = 0;
    private int page = 0;
    private String primaryEntityId = "";
    private String subKind = "";
    /**
     * Stays null when "content" is absent or has no "text" key.
     */
    private Editable text;
    /**
     * Kept as the server string, unlike the numeric uts of BaseData objects.
     */
    private String uts = "";
    private String status = "";

    private String taggedPlace;
    private String defaultReaction;

    private final UserData userData;
    private final UserProfile userProfileData;

    private ConversationMessageListener listener;

    /**
     * profileUserId picks the cached user and profile shown with the message. It is separate from the
     * message's own "user_id", and is looked up as an int for UserData and as a string for the
     * profile.
     */
    public ConversationMessage(JSONObject data, long profileUserId, ConversationMessageListener listener) {
        this.id = data.optLong("id");
        this.userId = data.optLong("user_id");
        this.chatId = data.optLong("chat_id");
        this.primaryEntityId = data.optString("primary_entity_id");
        this.subKind = data.optString("sub_kind");
        this.timestamp = data.optLong("timestamp");
        this.position = data.optInt("position");
        this.page = data.optInt("page");
        this.uts = data.optString("uts");
        this.status = data.optString("status");
        // The cast keeps the low 32 bits of the long, so only ids within int range look up the
        // same user as the string form used for the profile.
        this.userData = CachedEntityGetter.getInstance().getUserData((int)profileUserId);
        this.userProfileData = CachedEntityGetter.getInstance().getUserProfileData(String.valueOf(profileUserId));
        this.listener = listener;
        parseContent(data.optJSONObject("content"));
    }

    public long getId() {
        return this.id;
    }

    public Editable getText() {
        return this.text;
    }

    public String getIncludedEntityName()
    {
        IncludedEntityData includedEntityData = getIncludedEntity();
        // Gives an empty string, not null, when the entity is not cached.
        return (includedEntityData == null) ? "" : includedEntityData.getContentTypeString();
    }

    public String getTaggedPlace() {
        return taggedPlace;
    }

    public String getStatus() {
        return status;
    }

    public String getUts() {
        return uts;
    }

    public UserData getUserData() {
        return this.userData;
    }

    public IncludedEntityData getIncludedEntity()
    {
        return CachedEntityGetter.getInstance().getIncludedEntity(getPrimaryEntityId());
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryEntityId() {
        return primaryEntityId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getAcceptedMessageId() {
        return acceptedMessageId;
    }

    public String getSubKind() {
        return subKind;
    }

    private void parseContent(JSONObject content)
    {
        if(content == null)
        {
            return;
        }
        try {
            // Missing numbers read as 0.
            actedBy = content.optLong("acted_by");
            actedAt = content.optLong("acted_at");
            acceptedMessageId = content.optLong("accepted_message_id");
            // getString throws when "text" is missing. The catch at the end then skips everything
            // below, so defaultReaction and taggedPlace stay null and no placeholders are
            // replaced.
            this.text = new SpannableStringBuilder(content.getString("text")) ;
            // The empty default makes the loop below run zero times when there is no "includes"
            // array.
            JSONArray array = new JSONArray();
            if(content.has("includes"))
            {
                array = content.getJSONArray("includes");
            }
            defaultReaction = content.optString("default_reaction");
            taggedPlace = content.optString("tagged_place");
            // Replace each included entity placeholder in the text with the entity's display text
            for(int i = 0; i < array.length() ; i++)
            {
                final String entityId = array.getString(i);
                // Entities missing from the cache are skipped, and their placeholder stays in the
                // text.
                final IncludedEntityData entity = CachedEntityGetter.getInstance().getIncludedEntity(entityId);
                if(entity == null)
                {
                    continue;
                }
                final IncludedEntityData.ContentType contentType = entity.getContentTypeInfo();
                if(contentType.isUserType())
                {
                    String textToBeEmbedded = ((UserContent)entity.getEntity()).getDisplayText();
                    // The placeholder is the entity_string resource formatted with the entity id.
                    // indexOf finds only its first occurrence, and searches the current text each
                    // time because earlier replacements change its length.
                    String embeddedString = AppGlobals.application.getResources().getString(R.string.entity_string,entityId);
                    int startIndex = text.toString().indexOf(embeddedString);
                    if(startIndex == -1)
                    {
                        continue;
                    }
                    int endIndex = startIndex + embeddedString.length();
                    // If the placeholder starts at 3 and the display text is "Ann", the spans
                    // below cover 3 to 6.
                    text.replace(startIndex,endIndex,textToBeEmbedded);

                    // Spans are set after the replace so that they cover the inserted text.
                    // EXCLUSIVE_EXCLUSIVE keeps text added at either edge outside the span.
                    text.setSpan(new StyleSpan(Typeface.BOLD) ,startIndex,
                            startIndex + textToBeEmbedded.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view)
                        {
                            if(listener != null)
                            {
                                UserContent userContent = (UserContent)entity.getEntity();
                               listener.loadProfile(userContent.getUserId());
                            }
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {}
                    }, startIndex, startIndex + textToBeEmbedded.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if(contentType.isHtmlTypeAlias() || contentType.isImageType() || contentType.isVideoType()
                        || contentType.isLinkType())
                {
                    final String linkHref = entity.getEntity().getDisplayText();
                    // The full href is kept for the click, and only the shortened form is shown.
                    String textToBeEmbedded = CommonUtils.truncateText(linkHref);
                    String embeddedString = AppGlobals.application.getString(R.string.entity_string,entityId);
                    int startIndex = text.toString().indexOf(embeddedString);
                    if(startIndex == -1)
                    {
                        continue;
                    }
                    int endIndex = startIndex + embeddedString.length();
                    text.replace(startIndex,endIndex,textToBeEmbedded);

                    text.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view)
                        {
                            String webPageTitle = "";
                            String webPageDomain = "";
                            // The entity is fetched again at click time, so the title and domain
                            // come from the current cache entry. Only HTML entities supply them;
                            // other link types pass empty strings.
                            IncludedEntityData currentEntity = CachedEntityGetter.getInstance().getIncludedEntity(entityId);
                            if(contentType.isHtmlTypeAlias())
                            {
                                LinkPreview linkPreview = (LinkPreview)currentEntity.getEntity();
                                webPageTitle = linkPreview.getTitle();
                                webPageDomain = linkPreview.getDomain();
                            }

                            if(listener != null)
                            {
                                listener.launchBrowser(linkHref,webPageTitle,webPageDomain);
                            }
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Keeps the default link colour but removes the underline.
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    }, startIndex, startIndex + textToBeEmbedded.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else
                {
                    // Other content types are inlined as plain text, with no span.
                    final String textToBeEmbedded = entity.getEntity().getDisplayText();
                    String embeddedString = AppGlobals.application.getString(R.string.entity_string,entityId);
                    int startIndex = text.toString().indexOf(embeddedString);
                    if(startIndex == -1)
                    {
                        continue;
                    }
                    int endIndex = startIndex + embeddedString.length();
                    text.replace(startIndex,endIndex,textToBeEmbedded);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setActedBy(long actedBy) {
        this.actedBy = actedBy;
    }

    public void setActedAt(long actedAt) {
        this.actedAt = actedAt;
    }
}
