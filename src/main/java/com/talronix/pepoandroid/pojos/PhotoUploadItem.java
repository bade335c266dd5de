package com.talronix.pepoandroid.pojos;

import android.graphics.Bitmap;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * One image for UploadPhotoTask: the local file (name) is re-encoded as JPEG and posted as the
 * "file" part to uploadUrl, after the post fields.
 */
public class PhotoUploadItem {

    private String type;
    private String id;
    private String name;
    private String uploadUrl;
    private JSONObject postFields;
    private EditText captionField;
    private Bitmap thumbnail;
    private float[] matrixValues;

    public PhotoUploadItem(String type, String id, String name, String uploadUrl, JSONObject postFields,
                           EditText captionField, Bitmap thumbnail, float[] matrixValues) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.uploadUrl = uploadUrl;
        this.postFields = postFields;
        this.captionField = captionField;
        this.thumbnail = thumbnail;
        this.matrixValues = matrixValues;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public JSONObject getPostFields() {
        return postFields;
    }

    public String getMimeType() {
        // UploadPhotoTask always sends a JPEG copy of the file.
        return "image/jpeg";
    }

    public EditText getCaptionField() {
        return captionField;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public float[] getMatrixValues() {
        return matrixValues;
    }
}
