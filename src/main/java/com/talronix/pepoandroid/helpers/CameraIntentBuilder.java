package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;

import com.talronix.pepoandroid.CameraActivity;

/**
 * Fluent builder for the CameraActivity intent. Fields without a setter keep their defaults:
 * isVideoEnabled and showVideo true, openEditMedia, showRectCropper, justGallery and justCamera
 * false, and mediaPath and subKind null.
 */
public class CameraIntentBuilder {


    private long chatId;
    private long messageId;
    private Editable chatText;
    private String source;
    private String mediaPath, location, subKind;
    private long tempMessageId;
    private boolean justGallery, justCamera;
    private boolean openEditMedia;
    private boolean isVideoEnabled = true;
    private boolean showVideo = true;
    private boolean showRectCropper;


    public CameraIntentBuilder setChatId(long chatId) {
        this.chatId = chatId;
        return this;
    }

    public CameraIntentBuilder setMessageId(long messageId) {
        this.messageId = messageId;
        return this;
    }

    public CameraIntentBuilder setChatText(Editable chatText) {
        this.chatText = chatText;
        return this;
    }

    public CameraIntentBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public CameraIntentBuilder setLocation(String location) {
        this.location = location;
        return this;
    }

    public CameraIntentBuilder setTempMessageId(long tempMessageId) {
        this.tempMessageId = tempMessageId;
        return this;
    }

    //used to just open gallery
    public CameraIntentBuilder setJustGallery(boolean justGallery) {
        this.justGallery = justGallery;
        return this;
    }

    public CameraIntentBuilder setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }


    /**
     * The extra keys must match what CameraActivity reads. Unset ids go out as 0 and unset strings
     * as null, so the receiver cannot tell "unset" from those values. chatText goes in through the
     * CharSequence overload, and a repeated key keeps the last value.
     */
    public Intent createIntent(Context context) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("is_video", isVideoEnabled);
        intent.putExtra("open_edit_media", openEditMedia);
        intent.putExtra("source", source);
        intent.putExtra("message_id", messageId);
        intent.putExtra("media_path", mediaPath);
        intent.putExtra("chat_text", chatText);
        intent.putExtra("temp_message_id", tempMessageId);
        intent.putExtra("location", location);
        intent.putExtra("show_rect_cropper", showRectCropper);
        intent.putExtra("just_gallery", justGallery);
        intent.putExtra("just_camera", justCamera);
        intent.putExtra("show_video", showVideo);
        intent.putExtra("just_camera", justCamera);
        intent.putExtra("sub_kind",subKind);
        intent.putExtra("just_camera",justCamera);
        return intent;
    }

}
