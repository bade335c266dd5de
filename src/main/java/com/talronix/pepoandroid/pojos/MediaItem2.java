/*
 * Holds one media item parsed from JSON, either a video or an image, together with its local
 * paths, server URL and state. parseJson reads the media type and the nested data object first. It
 * then copies type-specific fields out of data: thumbnail id and duration for videos, and width,
 * height and heading for every other type. The remaining fields are plain values whose setters
 * store them without checks.
 */
package com.talronix.pepoandroid.pojos;

import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;

import org.json.JSONObject;

public class MediaItem2 extends BaseData {

    private int state;
    private String originalPath;
    private String processedPath;
    private String serverUrl;
    private JSONObject data;
    private int mediaType;
    private int mediaId;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    /**
     * Image-only fields, filled from data when the item is not a video.
     */
    private int width;
    private int height;
    private String heading;

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    private int videoDuration;


    public int getThumbnailMediaId() {
        return thumbnailMediaId;
    }

    public void setThumbnailMediaId(int thumbnailMediaId) {
        this.thumbnailMediaId = thumbnailMediaId;
    }

    private int thumbnailMediaId;


    public MediaItem2(JSONObject json) {
        parseJson(json);
    }

    @Override
    public void parseJson(JSONObject json) {

        super.parseJson(json);

        // An exception thrown inside this block is printed and stops parsing, so every field after
        // the failing step keeps its earlier value.
        try {
            setMediaType(json.optInt("media_type"));
            setData(json.optJSONObject("data"));
            // mediaType and data must be set before this branch, because both apply methods read
            // them through getters. Any type code other than the video code takes the image path.
            if (mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE) {
                applyVideoPayload();
            } else {
                applyImagePayload();
            }
            setState(json.optInt("state"));
            // optString gives an empty string, not null, for a missing path or URL.
            setOriginalPath(json.optString("original_path"));
            setProcessedPath(json.optString("processed_path"));
            setServerUrl(json.optString("server_url"));
            setMediaId(json.optInt("id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getProcessedPath() {
        return processedPath;
    }

    public void setProcessedPath(String processedPath) {
        this.processedPath = processedPath;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaId(){
        return mediaId;
    }

    public void setMediaId(int id){
        this.mediaId = id;
    }

    /**
     * Uses the same type code that parseJson uses to choose the payload.
     */
    public boolean isVideo() {
        return getMediaType() == MediaLocalEntityModel.VIDEO_MEDIA_TYPE;
    }

    private void applyVideoPayload() {
        // Without a data object, the video fields are left as they were.
        if (getData() != null) {
            setThumbnailMediaId(getData().optInt("thumbnail_media_id"));
            setVideoDuration(getData().optInt("video_duration"));
        }
    }

    private void applyImagePayload() {
        if (getData() != null) {
            // Missing keys read as 0 for width and height and as an empty string for heading.
            setWidth(getData().optInt("width"));
            setHeight(getData().optInt("height"));
            setHeading(getData().optString("heading"));

        }
    }

}
