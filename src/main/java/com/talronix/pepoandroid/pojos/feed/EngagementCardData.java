/*
 * Holds an engagement card's display fields from its feed JSON and looks up the card's stored JSON
 * by action id.
 */
package com.talronix.pepoandroid.pojos.feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.EngagementCardsEM;
import com.talronix.pepoandroid.pojos.PayloadData;

import org.json.JSONObject;

public class EngagementCardData extends PayloadData {

    long bgImageEntityId = 0;
    String removeUrl = null;
    JSONObject goTo = null;
    private boolean removable;


    public EngagementCardData(JSONObject feedJSON){
        parseJson(feedJSON);
    }

    public String getRemoveUrl() {
        return removeUrl;
    }

    @Override
    public void parseJson(JSONObject feedJSON) {
        super.parseJson(feedJSON);
        bgImageEntityId = feedJSON.optLong("bg_image_included_entity_id");
        goTo = feedJSON.optJSONObject("go_to");
        // Stays null when remove_url is absent, and the card counts as removable unless
        // is_removable says otherwise.
        removeUrl = feedJSON.optString("remove_url", null);
        removable = feedJSON.optBoolean("is_removable", true);
    }

    public long getBgImageEntityId(){
        return bgImageEntityId;
    }

    public JSONObject getGoTo() {
        return goTo;
    }

    public JSONObject getEngagementCardJson(){
        // Reads from the shared engagement card store on each call instead of keeping a copy, so
        // it reflects later writes.
        return EngagementCardsEM.getInstance().selectJSONObjectById(getActionId());
    }

    public boolean isRemovable() {
        return removable;
    }

    @Override
    public String getActionKind() {
        // Fixed text, unlike the feed items, which report their sub kind.
        return "engagementCard";
    }
}
