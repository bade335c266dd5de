/*
 * Holds a conversation's longer details: description, tag ids, host-live expiry, place entity,
 * permalink, URL prefix, the host going live and the creator's name. parseJson fills them from
 * JSON after the base fields. Tags are kept as raw ids and resolved to Tag objects through the
 * application only when getTags is called.
 */
package com.talronix.pepoandroid.pojos;

import java.util.ArrayList;

import com.talronix.pepoandroid.helpers.AppGlobals;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationExtendedDetail extends BaseData {
    /**
     * Raw ids, resolved on each getTags call; null when "tag_ids" is absent or not an array.
     */
    private JSONArray tagIds = null;
    private String description = "";
    private long hostLiveExpiry = 0;
    private String creatorName = "";
    private String urlPrefix = "";
    private String permalink = "";

    /**
     * Null and 0 until a non-empty parse; after that, a missing key gives "" and 0.
     */
    private String includedPlaceEntityId;
    private long hostIdGoingLive;

    public ConversationExtendedDetail(JSONObject data) {
        parseJson(data);
    }

    /**
     * Leaves every field at its default, with a null id and a uts of 0.
     */
    public ConversationExtendedDetail(){}

    public long getHostLiveExpiry() {
        return hostLiveExpiry;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a new list on each call. Ids the application does not know (null Tag) are skipped. An
     * entry that is not an int makes getInt throw, and the catch skips only that entry while the
     * loop goes on.
     */
    public ArrayList<Tag> getTags() {
        ArrayList<Tag> tags = new ArrayList<>();
        if (tagIds != null) {
            for (int i = 0; i < tagIds.length(); i++) {
                try {
                    Tag tag = AppGlobals.application.getTagById(tagIds.getInt(i));
                    if (tag != null) {
                        tags.add(tag);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return tags;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getPermalink() {
        return permalink;
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        if (data == null || data.length() <= 0) {
            return;
        }
        try {
            // The opt getters do not throw on missing keys. A parse therefore overwrites every
            // field, with "" for absent strings and 0 for absent longs, instead of keeping earlier
            // values.
            description = data.optString("description");
            tagIds = data.optJSONArray("tag_ids");
            hostLiveExpiry = data.optLong("host_live_expiry");
            includedPlaceEntityId = data.optString("included_place_entity_id");
            permalink = data.optString("permalink");
            urlPrefix = data.optString("url_prefix");
            hostIdGoingLive = data.optLong("host_id_going_live");
            creatorName = data.optString("creator_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getIncludedPlaceEntityId() {
        return includedPlaceEntityId;
    }

    public long getHostIdGoingLive() {
        return hostIdGoingLive;
    }

    public String getCreatorName() {
        return creatorName;
    }
}
