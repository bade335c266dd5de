/*
 * Clickable span over one formatted entity in a payload text. A click records an item_clicked
 * action with the cached record for the entity's type and id, then passes the entity's go_to
 * object to the payload's GoToListener.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.spans;

import android.text.TextPaint;
import android.view.View;

import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseDataWithPayload;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.RawJsonData;

import org.json.JSONObject;

public class EntityLinkSpan extends ClickableContentSpan {

    @Override
    protected FormattedBaseData getContent() {
        return getPayload();
    }

    protected FormattedBaseDataWithPayload getPayload() {
        return (FormattedBaseDataWithPayload) super.getContent();
    }

    JSONObject entityJson = null;
    JSONObject goTo = null;
    String entityType = null;
    String entityId = null;
    /**
     * An empty or missing go_to is stored as null, so onGoTo can receive null. optString turns a
     * numeric e_id into text, so 42 becomes "42" for the string-keyed cache lookups.
     */
    public EntityLinkSpan(FormattedBaseDataWithPayload payload, JSONObject fEntity) {
        super(payload);
        this.entityJson = fEntity;
        JSONObject goTo = fEntity.optJSONObject("go_to");
        if (goTo != null && goTo.keys().hasNext()) {
            this.goTo = goTo;
        } else {
            this.goTo = null;
        }
        this.entityType = fEntity.optString("e_type", null);
        this.entityId = fEntity.optString("e_id", null);

    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
        FormattedBaseDataWithPayload payload = getPayload();
        if (payload != null) {
            FormattedBaseDataWithPayload.GoToListener listener = payload.getListener();
            if (listener != null) {
                listener.onGoTo(goTo);
            }
        }

    }

    @Override
    protected String getAction() {
        // Only user, conversation, reply and message types produce item_clicked; any other or
        // missing type gives null.
        String action = null;
        switch(entityType == null ? "" : entityType) {
            case "user":
                action = "item_clicked";
                break;
            case "conversation":
                action = "item_clicked";
                break;
            case "reply":
                action = "item_clicked";
                break;
            case "message":
                action = "item_clicked";
                break;
        }
        return action;
    }

    @Override
    protected ActionEvent.ActionData getEntity() {
        // Picks the cache lookup by type; unknown or missing types give null.
        RawJsonData actionData = null;
        CachedEntityGetter cg = CachedEntityGetter.getInstance();
        switch(entityType == null ? "" : entityType) {
            case "user":
                actionData = cg.getNullableUserData(entityId);
                break;
            case "conversation":
                actionData = cg.getNullableConversationData(entityId);
                break;
            case "reply":
                actionData = cg.getReplyData(entityId);
                break;
            case "message":
                actionData = cg.getMessageData(entityId);
                break;
        }
        return actionData;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // nothing to do.
    }
}
