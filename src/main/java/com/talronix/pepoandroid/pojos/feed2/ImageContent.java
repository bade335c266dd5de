/*
 * Image item of a feed: display text from TextContent plus an image URL and pixel size, filled by
 * fromJson or by the setters after the empty constructor.
 */
package com.talronix.pepoandroid.pojos.feed2;

import org.json.JSONObject;

public class ImageContent extends TextContent {
    private int width;
    private int height;
    private String imageUrl = null;

    public ImageContent(){

    }
    public ImageContent(JSONObject inputData){
        fromJson(inputData);
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // A missing or blank image_url leaves the URL as it was, null on a new object; missing
        // width or height becomes 0.
        String temp  = json.optString("image_url").trim();
        if (temp != null && temp.length() > 0){
            setImageUrl(temp);
        }
        setWidth(json.optInt("width"));
        setHeight(json.optInt("height"));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
