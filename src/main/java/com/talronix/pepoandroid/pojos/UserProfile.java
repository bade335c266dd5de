/*
 * Holds a user's editable profile, parsed from JSON and changeable through setters. The city
 * getters resolve currentCityId through the entity cache on each call. When the id is unset or the
 * cached entity is not a place, they fall back to the stored text or to null.
 */
package com.talronix.pepoandroid.pojos;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends BaseData {
    private JSONObject externalLinks;
    private long currentCityId;
    /**
     * Replaced, not merged, on each parse or setTags call.
     */
    private ArrayList<Integer> tagIds = new ArrayList<>();
    private String bio, cityText, profileVisibility;
    private Place cityEntity;

    public UserProfile(JSONObject entityData) {
        if (entityData != null){
            parseJson(entityData);
        }
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        bio = json.optString("bio","");
        externalLinks = json.optJSONObject("external_links");
        parseTagIds(json.optJSONArray("tag_ids"));
        currentCityId = json.optLong("current_city_id");
        cityText = json.optString("current_city_display_text","");
        // A missing visibility falls back to the string resource named everyone, not to an empty
        // string.
        profileVisibility = json.optString("fb_profile_visibility",ResourceHelper.getStringValue(R.string.everyone));
    }

    private void parseTagIds(JSONArray tagIds) {
        try{
            // Cleared first so a re-parse does not keep old ids; a non-integer entry stops the
            // loop and keeps the ids read before it.
            this.tagIds.clear();
            if (tagIds != null){
                for (int i=0;i<tagIds.length();i++){
                    this.tagIds.add(tagIds.getInt(i));
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public JSONObject getExternalLinks() {
        return externalLinks;
    }

    public long getCurrentCityId() {
        return currentCityId;
    }


    public ArrayList<Integer> getTagIds() {
        return tagIds;
    }

    public String getBio() {
        return bio;
    }



    public String getCityName(){
        // Zero or a missing id skips the cache and returns the stored display text.
        if (currentCityId > 0){
            IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(currentCityId);
            if (includedEntityData != null && includedEntityData.getContentType().isPlaceType()){
                // Also stores the resolved place in cityEntity as a side effect.
                cityEntity = (Place) includedEntityData.getEntity();
                if (cityEntity != null){
                    // Returns the formatted address here, whereas getCityDisplayName returns the
                    // short one.
                    return cityEntity.getFormattedAddress();
                }
            }
        }
        return cityText;
    }

    public String getCityDisplayName() {
        if (currentCityId > 0){
            IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(currentCityId);
            if (includedEntityData != null && includedEntityData.getContentType().isPlaceType()){
                Place place = (Place) includedEntityData.getEntity();
                if (place != null){
                    return place.getShortAddress();
                }
            }
        }
        // Unlike getCityName there is no text fallback, so callers get null when the place cannot
        // be resolved.
        return null;
    }

    public Place getCityEntity(){
        if (currentCityId > 0){
            IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(currentCityId);
            if (includedEntityData != null && includedEntityData.getContentType().isPlaceType()){
                // Looks up the cache each time and ignores the cityEntity field, so setCityEntity
                // does not change what this returns.
                return (Place) includedEntityData.getEntity();
            }
        }
        return null;
    }

    public String getProfileVisibility() {
        return profileVisibility;
    }

    public void setTags(ArrayList<Tag> tags){
        tagIds.clear();
        // Only each tag's id is kept, so the profile holds ids, not Tag objects.
        for (Tag tag : tags){
            tagIds.add(tag.getId());
        }
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setCityEntity(Place cityEntity) {
        // None of the city getters read this field, and getCityName overwrites it whenever it
        // resolves a place.
        this.cityEntity = cityEntity;
    }

    public void setCityText(String cityText) {
        this.cityText = cityText;
    }

    public void setProfileVisibility(String profileVisibility) {
        this.profileVisibility = profileVisibility;
    }
}
