/*
 * Turns a chat message into spannable text. The constructor takes the message's getText, and
 * replacePlaceholders swaps the placeholder for each id in the message's includes list for the
 * cached included entity's display text. User entities are made bold and clickable with a
 * UserLinkSpan. Non-user HTML, image, video and link entities get truncated text, the
 * applyLinkDecoration hook and an IncludedEntitySpan. Both spans record the click through the
 * owner's trackLink and then call the owner's weakly held MessageListener.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.helpers.formattedContentProviders.spans.ClickableContentSpan;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.TextContent;
import com.talronix.pepoandroid.pojos.feed2.UserContent;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class FormattedBaseMessage extends FormattedBaseData {
    private static String TAG = "FormattedBaseMessage";
    private static boolean LOG_ENABLED = false;

    @Override
    public BaseData getEntityData() {
        return getMessage();
    }

    /**
     * Sets the text and the stored message but adds no spans; FormattedReply and
     * FormattedConversation call replacePlaceholders after this.
     */
    public FormattedBaseMessage(BaseMessageData textContent) {
        super(getMessageText(textContent));
        setMessage(textContent);
    }

    /**
     * Plain text with no stored message; getMessage returns null until setMessage is called.
     */
    public FormattedBaseMessage(String value) {
        super(value);
    }

    public interface MessageListener {
        void onLinkTracked(String displayText, String linkValue, String destinationKind);
        void onInt(int value);
    }

    /**
     * Held weakly like the payload listener, so the caller must keep its own reference for clicks
     * to be delivered.
     */
    private WeakReference<MessageListener> listenerRef = null;
    public MessageListener getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }

    public void setListener(MessageListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public void setMessageListener(MessageListener listener) {
        setListener(listener);
    }

    public BaseMessageData getMessage() {
        return (BaseMessageData)super.getEntityData();
    }

    public void setMessage(BaseMessageData entityData) {
        super.setEntityData(entityData);
    }

    public FormattedBaseMessage(BaseMessageData textContent, MessageListener listener) {
        this(textContent);
        setListener(listener);
    }

    private static String getMessageText(BaseMessageData content) {
        String text = null;
        if (content != null) {
            text = content.getText();
        }
        if (text == null) {
            text = "";
        }
        return text;
    }

    /**
     * Base for this class's clickable spans. getOwner casts the weakly held content, so the owner
     * must be a FormattedBaseMessage, and it returns null once the owner is collected.
     */
    protected abstract static class MessageSpan extends ClickableContentSpan {

        @Override
        protected FormattedBaseData getContent() {
            return getOwner();
        }

        protected FormattedBaseMessage getOwner() {
            return (FormattedBaseMessage)super.getContent();
        }

        public MessageSpan(FormattedBaseMessage owner) {
            super(owner);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }
    }

    protected static class UserLinkSpan extends MessageSpan {
        long userId;

        public UserLinkSpan(FormattedBaseMessage owner, long userId) {
            super(owner);
            this.userId = userId;
        }

        @Override
        public void onClick(View widget) {
            // The click is tracked first, then the user id is passed to onInt, narrowed to int.
            super.onClick(widget);
            FormattedBaseMessage owner = getOwner();
            if (owner != null) {
                MessageListener listener = owner.getListener();
                if (listener != null) {
                    listener.onInt((int)userId);
                }
            }
        }

        @Override
        protected String getAction() {
            return "item_clicked";
        }

        @Override
        protected ActionEvent.ActionData getEntity() {
            return CachedEntityGetter.getInstance().getNullableUserData(userId);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the text appearance unchanged.
        }

    }

    protected static class IncludedEntitySpan extends MessageSpan {
        String displayText;

        String linkValue = "";
        String linkKind = "";
        String entityId = null;

        /**
         * Title and domain are kept only for HTML-alias content, where the entity is cast to
         * LinkPreview; other types pass empty strings to onLinkTracked.
         */
        public IncludedEntitySpan(FormattedBaseMessage owner, IncludedEntityData includedEntity) {
            super(owner);
            TextContent entity = includedEntity.getEntity();
            displayText = entity == null ? "" : entity.getDisplayText();
            entityId = includedEntity.getActionId();
            if (entity != null && includedEntity.getContentType().isHtmlTypeAlias()) {
                LinkPreview lp = (LinkPreview) entity;
                linkValue = lp.getTitle();
                linkKind = lp.getDomain();
            }
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
            FormattedBaseMessage owner = getOwner();
            if (owner != null) {
                MessageListener listener = owner.getListener();
                if (listener != null) {
                    listener.onLinkTracked(displayText, linkValue, linkKind);
                }
            }
        }

        @Override
        protected String getAction() {
            return "item_clicked";
        }

        @Override
        protected ActionEvent.ActionData getEntity() {
            return CachedEntityGetter.getInstance().getIncludedEntity(entityId);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // ClickableSpan's default applies the link color and underline; the underline is then
            // turned off, so only the color remains.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * The entity must hold UserContent because it is cast; the range gets a bold StyleSpan and a
     * UserLinkSpan for that user's id.
     */
    protected void applyUserSpan(int start, int end, IncludedEntityData entity) {
        UserContent content = (UserContent)entity.getEntity();
        String displayTextAtIdx = content.getDisplayText();

        applyBold(start, end);

        // Make the user link clickable.
        setSpan(new UserLinkSpan(this, content.getUserId()), start, end, SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    protected void applyBold(int start, int end) {
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        setSpan(bss, start, end, SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    protected void applyEntityLink(int start, int end, IncludedEntityData entity) {
        String displayTextAtIdx = entity.getEntity() == null ? null : entity.getEntity().getDisplayText();

        applyLinkDecoration(start, end);

        // Set a link to the desired url.
        setSpan(new IncludedEntitySpan(this, entity), start, end, SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /**
     * Empty hook where subclasses can style link ranges before the IncludedEntitySpan is set.
     */
    protected void applyLinkDecoration(int start, int end) {
    }

    @Override
    public void replacePlaceholders() {
        // Expects a stored message. Ids with no cached entity are skipped, so their placeholders
        // stay in the text.
        BaseMessageData message = getMessage();

        List<String> includeIds = message.getIncludes();

        for(String includedId : includeIds) {
            // Get the placeholder for the included entity.
            String placeHolder = ResourceHelper.getFormattedString(R.string.entity_string, includedId);

            IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(includedId);

            if (includedEntityData == null) {
                Log.w(TAG, "Did not find entity with id = " + includedId );
                continue;
            }

            IncludedEntityData.ContentType contentType = includedEntityData.getContentTypeInfo();
            // Link-like types are shortened with CommonUtils.truncateText before insertion, and
            // span offsets use the shortened length.
            boolean isLink = contentType.isHtmlTypeAlias() || contentType.isImageType() || contentType.isVideoType() || contentType.isLinkType();

            // Get appropriate text for place holder
            String displayTextAtIdx = null;
            TextContent entity = includedEntityData.getEntity();
            if (entity != null) {
                displayTextAtIdx = entity.getDisplayText();
            }
            if (displayTextAtIdx == null) {
                displayTextAtIdx = "";
            }

            if (isLink) {
                displayTextAtIdx = CommonUtils.truncateText(displayTextAtIdx);
            }

            // Start replacing the every occurrence.
            if (LOG_ENABLED) {
                Log.d(TAG, "Before Entering Loop, this = " + this);
            }
            // The search restarts from 0 after each replacement so that shifted indexes are found
            // again. For example, a 12-character placeholder at 0 replaced by "Ann" puts the spans
            // on 0 to 3, and the next occurrence is found at its new index.
            int curlySt = toString().indexOf(placeHolder);
            while(curlySt >= 0) {
                if (LOG_ENABLED) {
                    Log.d(TAG, "curlySt = " + curlySt + " display text = " + displayTextAtIdx);
                }
                int place_holderEnd = curlySt + placeHolder.length();
                int displayTextEnd = curlySt + displayTextAtIdx.length();
                replace(curlySt, place_holderEnd, displayTextAtIdx);

                // Do styling and making it clickable is wrapped in if..else.
                if (contentType.isUserType()) {
                    UserContent uContent = (UserContent)includedEntityData.getEntity();

                    applyUserSpan(curlySt, displayTextEnd, includedEntityData);

                } else if (isLink) {

                    applyEntityLink(curlySt, displayTextEnd, includedEntityData);

                }

                curlySt = toString().indexOf(placeHolder);
                if (LOG_ENABLED) {
                    Log.w(TAG, "curlySt updated to " + curlySt + ", placeholder = " + placeHolder + "\n\t me = " + toString());
                }
            }
        }
    }

    @Override
    protected void refreshEntity(BaseData newEntity) {
        BaseMessageData message = (BaseMessageData)newEntity;
        // A null entity or null text resets the content to an empty string before the base class
        // stores the entity and rebuilds spans.
        replace(0, length(), getMessageText(message));
        super.refreshEntity(newEntity);
    }
}
