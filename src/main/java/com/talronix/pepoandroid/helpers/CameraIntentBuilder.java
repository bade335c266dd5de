/*
 * Collects the options for opening CameraActivity through chained setters and turns them into an
 * Intent in createIntent, which build and buildIntent both call. Most setters are aliases that
 * write one shared field. setChatId, setMessageId, setChatText, setSource, setTempMessageId,
 * setJustGallery, setLocation and setShowVideo each back one or more differently named setters, so
 * for a shared field the last call wins. Four setters (for_result, finish_on_send, from_spotlight,
 * reply) write straight into a Bundle that is merged in at the end.
 */
package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;

import com.talronix.pepoandroid.CameraActivity;

public class CameraIntentBuilder {


    /**
     * Every long here is 0 when no setter ran, and that 0 is still sent.
     */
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
    /**
     * Extras that the screens starting the camera pass along and that CameraActivity does not
     * read itself.
     */
    private final Bundle extras = new Bundle();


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

    public CameraIntentBuilder setOption(boolean showVideo) {
        return setShowVideo(showVideo);
    }

    public CameraIntentBuilder setConversationId(long conversationId) {
        return setChatId(conversationId);
    }

    public CameraIntentBuilder conversationId(long conversationId) {
        return setChatId(conversationId);
    }

    public CameraIntentBuilder messageId(long messageId) {
        return setMessageId(messageId);
    }

    /**
     * CameraActivity returns the message id as source_id on the accept_ama_page flow.
     */
    public CameraIntentBuilder setSourceId(long sourceId) {
        return setMessageId(sourceId);
    }

    public CameraIntentBuilder source(String source) {
        return setSource(source);
    }

    public CameraIntentBuilder setText(Editable text) {
        return setChatText(text);
    }

    public CameraIntentBuilder text(Editable text) {
        return setChatText(text);
    }

    public CameraIntentBuilder setMessage(Editable message) {
        return setChatText(message);
    }

    public CameraIntentBuilder setPendingMessageId(long pendingMessageId) {
        return setTempMessageId(pendingMessageId);
    }

    /** The composer's gallery button (true) opens the gallery straight away, its camera button the camera. */
    public CameraIntentBuilder setFromGallery(boolean fromGallery) {
        return setJustGallery(fromGallery);
    }

    /**
     * Goes into extras rather than a field, so the Intent has a for_result key only if this setter
     * ran.
     */
    public CameraIntentBuilder setForResult(boolean forResult) {
        extras.putBoolean("for_result", forResult);
        return this;
    }

    /**
     * The reply screens (thread, spotlight, host inbox) hand the chat's three values - the temp
     * message id, gallery or camera, the location JSON - under their own setter names.
     */
    public CameraIntentBuilder setDescriptionId(long descriptionId) {
        return setTempMessageId(descriptionId);
    }

    public CameraIntentBuilder setExtra(String extra) {
        return setLocation(extra);
    }

    /**
     * Stored in justGallery and sent as just_gallery, as with setFromGallery, setWithAttachment,
     * popupOpen and setSkip.
     */
    public CameraIntentBuilder setUserLoggedIn(boolean userLoggedIn) {
        return setJustGallery(userLoggedIn);
    }

    /** The chat's gallery button (true) opens the gallery straight away, its camera button the camera. */
    public CameraIntentBuilder setWithAttachment(boolean withAttachment) {
        return setJustGallery(withAttachment);
    }

    public CameraIntentBuilder setFinishOnSend(boolean finishOnSend) {
        extras.putBoolean("finish_on_send", finishOnSend);
        return this;
    }

    /** The chat hands the location chosen in its input bar (JSON) here; CameraActivity reads it as "location". */
    public CameraIntentBuilder setMention(String mention) {
        return setLocation(mention);
    }

    /**
     * Stored in tempMessageId and sent as temp_message_id, shared with setPendingMessageId,
     * setDescriptionId and setRequestId.
     */
    public CameraIntentBuilder pairId(long pairId) {
        return setTempMessageId(pairId);
    }

    public CameraIntentBuilder fromSpotlight(boolean fromSpotlight) {
        extras.putBoolean("from_spotlight", fromSpotlight);
        return this;
    }

    /**
     * Stored in location and sent as location, shared with setExtra, setMention and
     * setReplySource.
     */
    public CameraIntentBuilder spotlightSource(String spotlightSource) {
        return setLocation(spotlightSource);
    }

    public CameraIntentBuilder popupOpen(boolean popupOpen) {
        return setJustGallery(popupOpen);
    }

    public CameraIntentBuilder setReply(boolean reply) {
        extras.putBoolean("reply", reply);
        return this;
    }

    public CameraIntentBuilder setSkip(boolean skip) {
        return setJustGallery(skip);
    }

    public CameraIntentBuilder setReplySource(String replySource) {
        return setLocation(replySource);
    }

    public CameraIntentBuilder setRequestId(long requestId) {
        return setTempMessageId(requestId);
    }

    public Intent build(Context context) {
        return createIntent(context);
    }

    public Intent buildIntent(Context context) {
        return createIntent(context);
    }


    /**
     * Every field is written on each call, so unset values go out as 0, false or null instead of
     * being left out. The extras bundle, by contrast, carries only keys that a setter put there.
     * The builder is not reset, so it can produce several identical intents.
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
        // Merged last, so a key in extras would replace a same-named extra put above.
        intent.putExtras(extras);
        return intent;
    }

}
