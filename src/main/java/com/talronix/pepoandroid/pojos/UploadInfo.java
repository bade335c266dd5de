package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

/**
 * Where one local file goes, from get-upload-params: the presigned post URL with its post fields,
 * the URL the file is served at once uploaded, the server's file name and href (for videos the
 * url). Callers read the same values under several names: every getter below returns one of
 * those fields, chosen by how its callers use it (the post URL is what the upload task sends to,
 * the post fields go into the multipart form).
 */
public class UploadInfo {

    private String type;
    private String uploadUrl;
    private String url;
    private String fileName;
    private JSONObject fields;
    private String href;

    public UploadInfo(String type, String uploadUrl, String url, String fileName, JSONObject fields, String href) {
        this.type = type;
        this.uploadUrl = uploadUrl;
        this.url = url;
        this.fileName = fileName;
        this.fields = fields;
        this.href = href;
    }

    // The presigned post URL
    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getImageType() {
        return uploadUrl;
    }

    public String getMediaType() {
        return uploadUrl;
    }

    public String getMimeType() {
        return uploadUrl;
    }

    public String getUploadKey() {
        return uploadUrl;
    }

    public String getName() {
        return uploadUrl;
    }

    // The URL the uploaded file is served at
    public String getUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return url;
    }

    public String getImageUrl() {
        return url;
    }

    public String getHref() {
        return href;
    }

    // The server's name for the file
    public String getId() {
        return fileName;
    }

    public String getUploadId() {
        return fileName;
    }

    public String getFilePath() {
        return fileName;
    }

    // The post fields of the multipart form
    public JSONObject getFields() {
        return fields;
    }

    public JSONObject getUploadParams() {
        return fields;
    }

    public JSONObject getParams() {
        return fields;
    }

    public JSONObject getImageDimens() {
        return fields;
    }

    public JSONObject getMetadata() {
        return fields;
    }

    public JSONObject getExtra() {
        return fields;
    }
}
