/*
 * Link preview built on LinkContent, adding title, description, image URL and domain read from the
 * same JSON after the display text and href.
 */
package com.talronix.pepoandroid.pojos.feed2;

import org.json.JSONObject;

public class LinkPreview extends LinkContent {
    private String title, description, imageUrl, domain;

    public LinkPreview(){

    }
    public LinkPreview(JSONObject jsonObject){
        fromJson(jsonObject);
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // Each field is trimmed and set only when non-empty, so a second fromJson call keeps old
        // values for absent keys, while the parent always overwrites the display text.
        String temp = json.optString("title").trim();
        if (temp!= null && temp.length() > 0){
            setTitle(temp);
        }
        temp = json.optString("description").trim();
        if (temp!= null && temp.length() > 0){
            setDescription(temp);
        }
        temp = json.optString("image_url").trim();
        if (temp!= null && temp.length() > 0){
            setImageUrl(temp);
        }
        temp = json.optString("domain").trim();
        if (temp!= null && temp.length() > 0){
            setDomain(temp);
        }

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }
}
