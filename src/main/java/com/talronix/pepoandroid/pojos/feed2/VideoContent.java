/*
 * Video item of a feed: display text plus media URLs, a video id, descriptive texts, size and
 * duration. fromJson runs the parent parser and then three helpers, for URLs, texts and numbers;
 * the helpers write separate fields, so their order has no effect on the result.
 */
package com.talronix.pepoandroid.pojos.feed2;

import org.json.JSONObject;

public class VideoContent extends TextContent {

    private String placeholderText = null;
    private String videoUrl = null;
    private String imageUrl = null;
    private String videoId = null;
    private String title = null;
    private String description = null;
    private String domain = null;
    private int width = 0;
    private int height = 0;
    private int duration = 0;

    public VideoContent(){

    }
    public VideoContent(JSONObject inputData){
        fromJson(inputData);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Stores a whole number by truncating toward zero, e.g. 640.9 becomes 640.
     */
    public void setWidth(float width) {
        this.width = (int) width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = (int) height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        parseMedia(json);
        parseTexts(json);
        parseDimensions(json);
    }

    /**
     * Each string is trimmed and set only when non-empty, so a blank or missing key leaves the
     * current value, null on a new object.
     */
    private void parseMedia(JSONObject json) {
        String temp = json.optString("image_url").trim();
        if (temp.length() > 0){
            setImageUrl(temp);
        }
        temp = json.optString("video_url").trim();
        if (temp.length() > 0){
            setVideoUrl(temp);
        }
    }

    /**
     * Same rule as parseMedia: blank or missing keys leave the current value in place.
     */
    private void parseTexts(JSONObject json) {
        String temp = json.optString("video_id").trim();
        if (temp.length() > 0){
            setVideoId(temp);
        }
        temp = json.optString("title").trim();
        if (temp.length() > 0){
            setTitle(temp);
        }
        temp = json.optString("description").trim();
        if (temp.length() > 0){
            setDescription(temp);
        }
        temp = json.optString("domain").trim();
        if (temp.length() > 0) {
            setDomain(temp);
        }
    }

    /**
     * Width and height are read as doubles and narrowed through float to int, so 720.5 becomes
     * 720; missing keys give 0 through the explicit defaults, and optInt cuts a fractional
     * duration to its integer part.
     */
    private void parseDimensions(JSONObject json){
        setWidth((float)json.optDouble("width", 0));
        setHeight((float)json.optDouble("height", 0));
        setDuration(json.optInt("duration", 0));
    }

}
