/*
 * Builds styled text from a JSON entity that can show an icon image in place of its characters.
 * The constructor first takes its characters from displayTextFor. setFormattedEntity then resolves
 * the drawable through resourceIdFor, and setResourceId hands a KnownIconSpan to applySpan. The
 * span covers 0 to length(), so the text must already be final when it is set. Entities that map
 * to no drawable keep their display_text and get no span.
 */
package com.talronix.pepoandroid.helpers.formattedContentProviders.content;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.talronix.pepoandroid.helpers.formattedContentProviders.spans.KnownIconSpan;
import com.talronix.production.R;

import java.util.HashMap;

import org.json.JSONObject;

public class KnownIconText extends SpannableStringBuilder{

    private static boolean loggingEnabled = false;
    private static String logTag = "KnownIcon";

    /**
     * Maps an e_id to a drawable; only entities whose e_type is icon are looked up, and unknown
     * ids fall back to defaultResourceId.
     */
    private static HashMap<String, Integer> iconResourceIds = new HashMap<String, Integer>()
    {{
        put("-1", R.drawable.exclamation_icon_feed);

    }};

    private static Integer defaultResourceId = 0;

    private JSONObject entity;
    private Integer resourceId = defaultResourceId;

    private KnownIconSpan iconSpan = null;

    /**
     * With e_type ICON and e_id -1, the case-insensitive check passes and the mapped drawable is
     * returned; a missing field, another type or an unmapped e_id such as 7 yields 0.
     */
    protected static Integer resourceIdFor(JSONObject entity)
    {
        Integer retVal = defaultResourceId;

        if (null != entity)
        {
            String e_type = entity.optString("e_type", null);
            String e_id =  entity.optString("e_id", null);
            if ((null != e_type) && (null != e_id) && "icon".equalsIgnoreCase(e_type))
            {
                if (iconResourceIds.containsKey(e_id)) {
                    retVal = iconResourceIds.get(e_id);
                }
            }
        }
        return retVal;
    }

    protected static CharSequence displayTextFor(JSONObject entity)
    {
        CharSequence displayText = "";
        if ((null != entity))
        {
            displayText = entity.optString("display_text", "");

            Integer resourceId = resourceIdFor(entity);

            // must not have any content for the run so that icons can show up in there place
            if (resourceId > defaultResourceId)
                displayText = KnownIconSpan.MEASURE_TEXT;

        }
        return displayText;
    }

    protected void setResourceId(Integer resourceId)
    {
        if (loggingEnabled)
            Log.i(logTag, "setResourceId called");

        // The span is skipped when there is no icon or the id is unchanged; in the constructor the
        // field still holds the default, so a mapped id gets its span.
        if ((resourceId != defaultResourceId) && (resourceId != this.resourceId))
            applySpan(new KnownIconSpan(KnownIconSpan.ALIGN_BASELINE, resourceId));

        this.resourceId = resourceId;

        if (loggingEnabled)
            Log.i(logTag, "setResourceId Done");
    }

    /**
     * Removing the previous span first keeps at most one icon span tracked, and null just clears
     * it; INCLUSIVE_EXCLUSIVE lets text inserted at the start join the span but not text added at
     * the end.
     */
    protected void applySpan(KnownIconSpan span)
    {
        if (null != iconSpan)
            removeSpan(iconSpan);
        if (span != null)
            setSpan(span, 0, this.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        iconSpan = span;
    }

    protected void setFormattedEntity(JSONObject entity)
    {
        if (loggingEnabled)
            Log.i(logTag, "setFormattedEntity called");
        this.entity = entity;

        setResourceId(resourceIdFor(entity));
        if (loggingEnabled)
            Log.i(logTag, "setFormattedEntity done");
    }

    public KnownIconText(JSONObject entity) {
        super(displayTextFor(entity));

        setFormattedEntity(entity);

        if (loggingEnabled)
            Log.d(logTag, "constructor done. me = " + this);
    }
}
