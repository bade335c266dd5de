package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

/**
 * One file for UploadVideoTask ("image", "overlay_image" or "video"): the local file, the post URL
 * with its post fields, and the URL it is served at once uploaded.
 */
public class MediaItem {

    private String type;
    private String id;
    private String filePath;
    private String url;
    private String downloadUrl;
    private JSONObject params;

    public MediaItem(String type, String id, String filePath, String url, String downloadUrl, JSONObject params) {
        this.type = type;
        this.id = id;
        this.filePath = filePath;
        this.url = url;
        this.downloadUrl = downloadUrl;
        this.params = params;
    }

    public String getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getParams() {
        return params;
    }

    public String getMimeType() {
        // Images are processed to JPEG and videos to MP4 before upload.
        return "video".equals(type) ? "video/mp4" : "image/jpeg";
    }
}
