/*
 * Adds a payload with a heading, subheading and formatted entities to the base fields, read from
 * the "payload" object during parsing. getTextForKind maps a requested text kind to the heading or
 * subheading.
 */
package com.talronix.pepoandroid.pojos;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseDataWithPayload;

import org.json.JSONObject;

public abstract class PayloadData extends BaseData {
    private JSONObject payload = null;
    private String heading = "";
    private String subHeading = "";
    private JSONObject formattedEntities = null;

    public String getHeading(){
        return heading;
    }

    public String getSubHeading(){
        return subHeading;
    }

    public JSONObject getFormattedEntities(){
        return formattedEntities;
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        // Callers must pass a non-null object: the base method returns on null, but this line then
        // dereferences data.
        payload = data.optJSONObject("payload");
        if (payload == null) {
            // A missing payload resets all three fields, so values from an earlier parse do not
            // linger.
            heading = "";
            subHeading = "";
            formattedEntities = null;
        } else {
            heading = payload.optString("heading", "");
            subHeading = payload.optString("sub_heading", "");
            formattedEntities = payload.optJSONObject("formatted_entities");
        }
    }

    public String getTextForKind(FormattedBaseDataWithPayload.TextKind kind)
    {
        // Calling equals on the constant lets a null kind fall through to the empty string.
        if(FormattedBaseDataWithPayload.TextKind.HEADING.equals(kind))
        {
            return getHeading();
        }
        else if(FormattedBaseDataWithPayload.TextKind.SUB_HEADING.equals(kind))
        {
            return getSubHeading();
        }
        return "";
    }
}
