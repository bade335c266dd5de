/*
 * Fills a payload's text, picked by heading or sub-heading kind, with formatted entities.
 * Placeholders keyed in the payload's formatted-entities JSON are replaced by resolved display
 * text, then styled and covered with an EntityLinkSpan. Display text can come from the entity's
 * own display_text, a cached user or conversation record, an icon, or a nested FormattedReply or
 * FormattedConversation. Clicks inside those nested texts come back through this object's
 * MessageListener methods. Clicks go to a weakly held GoToListener, and updates add an id-text
 * comparison to the base change check.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.formattedContentProviders.spans.EntityLinkSpan;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.PayloadData;
import com.talronix.pepoandroid.pojos.RawJsonData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class FormattedBaseDataWithPayload extends FormattedBaseData implements FormattedBaseMessage.MessageListener {
    private static String TAG = "FBDWithPayload";
    private static boolean LOG_ENABLED = false;

    @Override
    public BaseData getEntityData() {
        return getPayloadEntity();
    }

    /**
     * Id text that nextIdText produced for the stored entity; hasChanged compares a freshly
     * produced one against it.
     */
    private String currentIdText = "";

    // Indicates whether the data is representing heading or a sub-heading.
    // Based on it, appropriate text would be returned.
    private TextKind kind = TextKind.HEADING;

    public enum TextKind {
        HEADING,
        SUB_HEADING
    }

    /**
     * The text is built in a static helper because it must be passed to super() before any field,
     * including kind, is set; setEntityData runs afterwards and records the first id text.
     */
    public FormattedBaseDataWithPayload(PayloadData entityData, TextKind kind) {
        super(buildText(entityData, kind));
        this.kind = kind;
        setEntityData(entityData);
    }

    /**
     * A null payload or null text for the kind gives an empty string, so the builder never starts
     * from null.
     */
    private static String buildText(PayloadData entityData, TextKind kind) {
        String text = null;
        if (entityData != null) {
            text = entityData.getTextForKind(kind);

            if (LOG_ENABLED) {
                Log.d(TAG, "getContentText called. " +
                        "\n\t entityData = " + entityData +
                        " \n\t id = " + entityData.getActionId() +
                        "\n\t text = " + text
                );
            }
        }
        if (text == null) {
            text = "";
        }
        return text;
    }


    public PayloadData getPayloadEntity() {
        return (PayloadData)super.getEntityData();
    }

    /**
     * The entity must be a PayloadData or null because it is cast here; each call also advances
     * idCounter through nextIdText.
     */
    @Override
    public void setEntityData(BaseData entityData) {
        super.setEntityData(entityData);
        currentIdText = nextIdText((PayloadData)entityData);
    }

    @Override
    protected boolean hasChanged(BaseData newEntity) {
        boolean ret = true;
        if (!super.hasChanged(newEntity)) {
            String newId = nextIdText((PayloadData) newEntity);
            if (currentIdText.equalsIgnoreCase(newId)) {
                ret = false;
            }
        }
        return ret;
    }

    private int idCounter = 0;
    /**
     * Increments the per-object counter and returns it as text: the first call gives "1", the next
     * "2".
     */
    protected String nextIdText(PayloadData payloadData) {
        idCounter ++;
        return String.valueOf(idCounter);
    }

    @Override
    public void replacePlaceholders() {
        PayloadData entityData = getPayloadEntity();

        if (entityData == null) {
            Log.d(TAG, "___GOT_IT___ entityData = null, \n\t this = " + this + " \n\t class = " + getClass().getSimpleName());
            return;
        }
        JSONObject formattedEntitiesJson = entityData.getFormattedEntities();

        // With no formatted entities the text stays exactly as built from the payload.
        if (formattedEntitiesJson == null || !formattedEntitiesJson.keys().hasNext()) {
            if (LOG_ENABLED) {
                Log.d(TAG, "formattedEntitiesJson is null or has no keys. Nothing to replace");
            }
            return;
        }

        // Replace text in the range for each entry in formattedText
        Iterator<String> fEntitiesKeys = formattedEntitiesJson.keys();
        while(fEntitiesKeys.hasNext()) {
            String key = fEntitiesKeys.next();
            JSONObject fEntity = formattedEntitiesJson.optJSONObject(key);

            CharSequence displayText = null;
            // A missing entity object leaves the display text empty, so the placeholder is simply
            // removed.
            if (fEntity == null) {
                Log.w(TAG, "fEntity is null.");
            } else {
                displayText = resolveDisplayText(fEntity);
            }

            // The placeholder is the entity_string resource formatted with the key, so it must
            // match the placeholders written in the payload text.
            String placeholder = ResourceHelper.getFormattedString(R.string.entity_string, key);
            if (displayText == null) {
                displayText = "";
            }

            // Start replacing the every occurrence.
            if (LOG_ENABLED) {
                Log.d(TAG, "Before Entering Loop, this = " + this);
            }
            // The search restarts from index 0 after each replacement because every replacement
            // shifts later indexes. For example, a 10-character placeholder at index 4 replaced by
            // "Ann" puts the spans on 4 to 7, and the next search finds any later copy at its new
            // position.
            int curlySt = toString().indexOf(placeholder);
            while(curlySt >= 0) {
                if (LOG_ENABLED) {
                    Log.d(TAG, "curlySt = " + curlySt + " display text = " + displayText);
                }
                int place_holderEnd = curlySt + placeholder.length();
                int displayTextEnd = curlySt + displayText.length();
                // When the display text is Spanned, such as a nested FormattedReply, replace
                // copies its spans into this builder.
                replace(curlySt, place_holderEnd, displayText);

                // Do styling
                applyStyle(curlySt, displayTextEnd, fEntity);

                // Make it selectable.
                createEntitySpan(curlySt, displayTextEnd, fEntity);

                curlySt = toString().indexOf(placeholder);
                if (LOG_ENABLED) {
                    Log.w(TAG, "curlySt updated to " + curlySt + ", placeholder = " + placeholder + "\n\t me = " + toString());
                }
            }
        }
    }

    /**
     * Starts from display_text, or empty if it is absent. It looks further only when e_type is
     * set, e_id is non-zero, and the type is icon or a non-empty property is given. For example,
     * {e_type:"user", e_id:7, property:"name"} with cached user 7 holding name "Ann" yields "Ann".
     */
    protected CharSequence resolveDisplayText(JSONObject fEntity) {

        final String PROP_ICON = "icon";
        final String PROP_USER = "user";
        final String PROP_CONVERSATION = "conversation";
        final String PROP_MESSAGE = "message";
        final String PROP_REPLY = "reply";

        CharSequence displayText = fEntity.optString("display_text", "");
        String eType = fEntity.optString("e_type", null);
        String eProp = fEntity.optString("property", null);
        long eId = fEntity.optLong("e_id", 0);

        if (eType != null && 0 != eId && ((PROP_ICON.equalsIgnoreCase(eType)) || (null != eProp && eProp.length() >= 1))) {

            final int UNKNOWN = -1;
            final int ENTITY_CONVERSATION = 0;
            final int ENTITY_USER = 1;
            final int ENTITY_MESSAGE = 2;
            final int ENTITY_REPLY = 3;
            final int ENTITY_ICON = 4;

            int entityType = 0;
            RawJsonData fEntityData = null;
            // Matching is exact and case-sensitive, so any other e_type, including a differently
            // cased icon, becomes UNKNOWN and keeps display_text.
            switch (eType) {
                case PROP_ICON:
                    entityType = ENTITY_ICON;
                    break;
                case PROP_USER:
                    entityType = ENTITY_USER;
                    break;
                case PROP_CONVERSATION:
                    entityType = ENTITY_CONVERSATION;
                    break;
                case PROP_MESSAGE:
                    entityType = ENTITY_MESSAGE;
                    break;
                case PROP_REPLY:
                    entityType = ENTITY_REPLY;
                    break;
                default:
                    entityType = UNKNOWN;
            }

            CachedEntityGetter cg = CachedEntityGetter.getInstance();
            // Icon, message and reply types return a new spanned object at once and skip the
            // property lookup; message ids become a FormattedReply and reply ids become a
            // FormattedConversation.
            switch (entityType) {
                case ENTITY_CONVERSATION:
                    fEntityData = cg.getNullableConversationData((int)eId);
                    break;
                case ENTITY_ICON:
                    Log.i(TAG, "ICON found");
                    return createIconContent(fEntity);
                case ENTITY_USER:
                    fEntityData = cg.getNullableUserData((int)eId);
                    break;
                case ENTITY_MESSAGE:
                    return createReplyContent(cg.getMessageData(eId));
                case ENTITY_REPLY:
                    return createConversationContent(cg.getReplyData(eId));
            }

            // display_text is overridden only when the cached record exists, reports isPlaceholder()
            // false, and has the property.
            if (fEntityData != null && !fEntityData.isPlaceholder()) {
                JSONObject json = fEntityData.getJson();
                if (json.has(eProp)) {
                    displayText = json.optString(eProp, "");
                }
            }
        }
        return displayText;
    }

    /**
     * Passing this as the listener routes clicks inside the nested text to onLinkTracked and onInt
     * below.
     */
    protected FormattedReply createReplyContent(MessageData reply) {
        return new FormattedReply(reply, this);
    }

    protected FormattedConversation createConversationContent(ReplyData conversation) {

        return new FormattedConversation(conversation, this);
    }

    protected KnownIconText createIconContent(JSONObject entityData) {

        return new KnownIconText(entityData);
    }

    /**
     * With no style object no spans are added. Bold and italic choose one of three typeface spans,
     * and color is independent: {is_bold:1, color:"#FF0000"} adds the bold typeface span and a red
     * ForegroundColorSpan. An unparsable color is printed and skipped, leaving the other spans.
     */
    protected void applyStyle(int startIndexInFormatted, int endIndexExclusive, JSONObject fItemEntity) {

        JSONObject styleJson = fItemEntity.optJSONObject("style");

        if (styleJson == null) {
            return;
        }

        int isBold = styleJson.optInt("is_bold") > 0 ? 1 : 0;
        int isItalic = styleJson.optInt("is_italic") > 0 ? 1 : 0;

        if (isBold!=0 && isItalic!=0) {
            final String fontName = "fonts/SourceSansPro-BoldItalic.ttf";
            Typeface myTypeface = TypefaceLoader.getTypeface(MyApplication.getInstance(), fontName);
            CustomTypefaceSpan myBIFS = new CustomTypefaceSpan("", myTypeface);
            setSpan(myBIFS, startIndexInFormatted, endIndexExclusive, SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (isBold!=0) {
            final String fontName = "fonts/SourceSansPro-Bold.ttf";
            Typeface myTypeface = TypefaceLoader.getTypeface(MyApplication.getInstance(), fontName);
            CustomTypefaceSpan myBIFS = new CustomTypefaceSpan("", myTypeface);
            setSpan(myBIFS, startIndexInFormatted, endIndexExclusive, SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (isItalic!=0) {
            final String fontName = "fonts/SourceSansPro-Italic.ttf";
            Typeface myTypeface = TypefaceLoader.getTypeface(MyApplication.getInstance(), fontName);
            CustomTypefaceSpan myBIFS = new CustomTypefaceSpan("", myTypeface);
            setSpan(myBIFS, startIndexInFormatted, endIndexExclusive, SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Only color.
        String colorStr = styleJson.optString("color", null);
        if (colorStr != null) {
            try {
                int color = Color.parseColor(colorStr);
                setSpan(new ForegroundColorSpan(color), startIndexInFormatted, endIndexExclusive, SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IllegalArgumentException ilaEx) {
                ilaEx.printStackTrace();
            }
        }

    }

    public interface GoToListener {
        void onGoTo(JSONObject goTo);
    }

    /**
     * The listener is held weakly, so this object does not keep it alive; if nothing else holds
     * it, getListener returns null and clicks go nowhere.
     */
    private WeakReference<GoToListener> listenerRef = null;
    public GoToListener getListener() {
        return listenerRef == null ? null :listenerRef.get();
    }

    public void setListener(GoToListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * The span holds this object weakly and reads its listener at click time, so a listener set
     * after replacement still receives the click.
     */
    protected EntityLinkSpan createEntitySpan(int start, int end, JSONObject fEntity) {
        EntityLinkSpan els = new EntityLinkSpan(this, fEntity);
        setSpan(els, start, end, SPAN_EXCLUSIVE_EXCLUSIVE);
        return els;
    }

    // Proxying MessageListener.
    @Override
    public void onLinkTracked(String displayText, String linkValue, String destinationKind) {
        // Nested-content events reach the GoToListener only if that listener also implements
        // MessageListener; otherwise they are dropped.
        GoToListener listener = getListener();
        if (listener != null && listener instanceof FormattedBaseMessage.MessageListener) {
            ((FormattedBaseMessage.MessageListener)listener).onLinkTracked(displayText, linkValue, destinationKind);
        }
    }

    @Override
    public void onInt(int value) {
        GoToListener listener = getListener();
        if (listener != null && listener instanceof FormattedBaseMessage.MessageListener) {
            ((FormattedBaseMessage.MessageListener)listener).onInt(value);
        }
    }

    @Override
    protected void refreshEntity(BaseData newEntityData) {
        // The whole text is reset to the new payload's text for this kind before super stores the
        // entity and rebuilds placeholders. If that text is null, the old text stays and only
        // placeholders still left in it get replaced.
        if (newEntityData != null) {
            String newText = ((PayloadData)newEntityData).getTextForKind(kind);
            if (newText != null) {
                replace(0, length(), newText);
            }
        }
        super.refreshEntity(newEntityData);
    }
}
