/*
 * Wraps an included entity from JSON. The content_type string picks which typed payload class is
 * built, and player_type records how media in it is played. ContentType and PlayerType turn a type
 * name into mutually exclusive flags, clearing all flags before setting one, so a name can be
 * reassigned at any time. parseJson must set the content type before building the entity, because
 * applyEntity reads those flags.
 */
package com.talronix.pepoandroid.pojos;

import android.util.Log;

import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.LinkContent;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.TextContent;
import com.talronix.pepoandroid.pojos.feed2.UserContent;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;

import org.json.JSONObject;

public class IncludedEntityData extends RawJsonData {


    /**
     * Starts with an empty name, so every type flag is false until parseJson runs.
     */
    ContentType contentType = new ContentType("");
    TextContent entity;
    PlayerType playerType = new PlayerType("");


    public TextContent getEntity() {
        return entity;
    }

    public IncludedEntityData(JSONObject jsonObject) {
        parseJson(jsonObject);
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // json must be non-null here. A missing content_type gives an empty name, which sets no
        // flag, so no entity is built.
        setContentTypeString(json.optString("content_type", ""));
        JSONObject payload = json.optJSONObject("payload");

        if (payload != null) {
            applyEntity(payload, contentType);
        }

        setPlayerTypeString(json.optString("player_type", ""));
    }

    /**
     * Checks the flags in a fixed order and builds at most one payload. For an unrecognised type
     * such as "audio", the entity field is not assigned. Place is used as a TextContent here, like
     * the feed2 classes, and "html" maps to LinkPreview.
     */
    private void applyEntity(JSONObject payload, ContentType contentType) {
        if (contentType.isUserType()) {
            entity = new UserContent(payload);
        } else if (contentType.isLinkType()) {
            entity = new LinkContent(payload);
        } else if (contentType.isHtmlTypeAlias()) {
            entity = new LinkPreview(payload);

        } else if (contentType.isImageType()) {
            entity = new ImageContent(payload);
        } else if (contentType.isPlaceType()) {
            entity = new Place(payload);
        } else if (contentType.isVideoType()) {
            entity = new VideoContent(payload);
        }
    }

    public String getContentTypeString() {
        // Logs an error on every call, then returns the raw name.
        Log.e("IncludedEntityData", "Avoid using getContentTypeString as much as possible. Use ContentType getContentType() instead");
        return contentType.toString();
    }

    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Returns the same shared ContentType object as getContentType, so a change made through
     * either one is seen by both.
     */
    public ContentType getContentTypeInfo() {
        return getContentType();
    }


    /**
     * Changes only the type flags. An entity that was already built is not rebuilt.
     */
    public void setContentTypeString(String contentType) {
        this.contentType.setContentTypeName(contentType);
    }


    public PlayerType getPlayerType() {
        return playerType;
    }

    public void setPlayerTypeString(String playerType) {
        this.playerType.setPlayerTypeName(playerType);
    }

    /**
     * A fixed key for this kind of data, the same for every instance.
     */
    public String getTypeKey() {
        return "includedEntity";
    }

    public static class ContentType {

        public ContentType(String typeName) {
            setContentTypeName(typeName);
        }

        private boolean isHtml = false;
        private boolean isLink = false;
        private boolean isImage = false;
        private boolean isPlace = false;
        private boolean isUser = false;
        private boolean isVideo = false;
        private String contentTypeName = "";

        /**
         * Matching ignores case, so "Image" sets isImage, while the raw name is kept exactly as
         * given for toString. A null or unknown name leaves every flag false.
         */
        public void setContentTypeName(String contentTypeName) {
            // Clearing first keeps at most one flag true when a ContentType is reused, for example
            // when going from "link" to "image".
            resetFlags();
            this.contentTypeName = contentTypeName;

            if ("link".equalsIgnoreCase(contentTypeName)) {
                isLink = true;
            } else if ("html".equalsIgnoreCase(contentTypeName)) {
                isHtml = true;
            } else if ("image".equalsIgnoreCase(contentTypeName)) {
                isImage = true;
            } else if ("place".equalsIgnoreCase(contentTypeName)) {
                isPlace = true;
            } else if ("user".equalsIgnoreCase(contentTypeName)) {
                isUser = true;
            } else if ("video".equalsIgnoreCase(contentTypeName)) {
                isVideo = true;
            }

        }

        @Override
        public String toString() {
            return contentTypeName;
        }

        public boolean isHtmlType() {
            return isHtml;
        }

        public boolean isHtmlTypeAlias() {
            return isHtmlType();
        }

        public boolean isLinkType() {
            return isLink;
        }

        public boolean isImageType() {
            return isImage;
        }

        public boolean isVideoType() {
            return isVideo;
        }

        public boolean isPlaceType() {
            return isPlace;
        }


        public boolean isUserType() {
            return isUser;
        }

        private void resetFlags() {
            isHtml = false;
            isLink = false;
            isImage = false;
            isPlace = false;
            isUser = false;
            isVideo = false;
        }
    }

    /**
     * Flags for the player_type value. Only "youtube" and "native" are recognised, ignoring case,
     * and any other name sets neither flag.
     */
    public static class PlayerType {

        public PlayerType(String playerTypeName) {
            setPlayerTypeName(playerTypeName);
        }

        public void setPlayerTypeName(String playerTypeName) {
            resetFlags();
            this.playerTypeName = playerTypeName;

            if ("youtube".equalsIgnoreCase(playerTypeName)) {
                youtube = true;
            } else if ("native".equalsIgnoreCase(playerTypeName)) {
                nativePlayer = true;
            }
        }

        private boolean youtube = false;
        private boolean nativePlayer = false;

        private String playerTypeName;

        @Override
        public String toString() {
            return playerTypeName;
        }

        public boolean isYoutube() {
            return youtube;
        }

        public boolean isNative() {
            return nativePlayer;
        }

        /** True for a player the app can play itself: YouTube or native. */
        public boolean isEnabled() {
            return youtube || nativePlayer;
        }

        /** Played inside the page by the embedded YouTube player. */
        public boolean isEmbedded() {
            return youtube;
        }

        /** Any player other than the app's native one: shown as a link preview. */
        public boolean isExternal() {
            // Example: a youtube player is both embedded and external, while an empty or unknown
            // name is external but not enabled.
            return !nativePlayer;
        }

        private void resetFlags() {
            youtube = false;
            nativePlayer = false;
        }
    }
}
