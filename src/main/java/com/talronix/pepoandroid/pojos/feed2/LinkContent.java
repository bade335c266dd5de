/*
 * Link item that adds an href to the display text; a missing or blank href leaves the field
 * untouched, so it stays null on a fresh object.
 */
package com.talronix.pepoandroid.pojos.feed2;

import org.json.JSONObject;

public class LinkContent extends TextContent {

    String href = null;

    public LinkContent(){

    }
    public LinkContent(JSONObject inputData){
        fromJson(inputData);
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        String temp = json.optString("href").trim();
        if (temp != null && temp.length() > 0){
            setHref(temp);
        }
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
