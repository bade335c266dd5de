/*
 * Parses share options from JSON: a can-share flag, share trays with text, heading, URL and media
 * lists, and an error heading and text. Each nested object is built even when its JSON is missing,
 * in which case its fields stay unset, so callers get non-null trays that may hold null strings. A
 * null top-level object skips parsing entirely and leaves every field null or false.
 */
package com.talronix.pepoandroid.pojos.chat;

import com.talronix.pepoandroid.pojos.BaseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfo extends BaseData {

    private boolean canShare;
    private ShareTray shareTray;
    private ShareTray twitterShare;
    private ShareTray emailShare;
    private ShareError shareError;

    public boolean isCanShare() {
        return canShare;
    }

    public ShareError getShareError() {
        return shareError;
    }

    public ShareTray getShareTray() {
        return shareTray;
    }



    public ShareInfo(JSONObject jsonObject) {
        if (null != jsonObject) {

            parseJson(jsonObject);
        }
    }


    @Override
    public void parseJson(JSONObject jsonObject) {
        super.parseJson(jsonObject);

        // Any non-zero can_share enables sharing; a missing key counts as 0.
        canShare = 0 != jsonObject.optInt("can_share", 0);
        // optJSONObject gives null for a missing key and the nested constructors accept null, so
        // all four objects are non-null after parsing.
        shareTray = new ShareTray(jsonObject.optJSONObject("share_tray"));
        twitterShare = new ShareTray(jsonObject.optJSONObject("twitter"));
        emailShare = new ShareTray(jsonObject.optJSONObject("email"));
        shareError = new ShareError(jsonObject.optJSONObject("share_error"));
    }

    public static class ShareError
    {
        private String displayHeading;
        private String displayText;

        public String getDisplayHeading() { return this.displayHeading; }

        public String getDisplayText() { return this.displayText; }

        /**
         * With a null object both strings stay null; with an object, missing keys become "".
         */
        ShareError(JSONObject jo){
            if(jo != null) {
                parse(jo);
            }
        }

        public void parse(JSONObject jo) {
            this.displayHeading = jo.optString("display_heading", "");
            this.displayText = jo.optString("display_text", "");
        }
    }

    public static class ShareTray {
        private String shareText;
        private String shareHeading;
        private String shareUrl;
        private ShareMedia attachmentUrls;

        public String getShareText() {
            return shareText;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public ShareMedia getAttachmentUrls() {
            return attachmentUrls;
        }


        /**
         * With an object, missing keys become "" and attachmentUrls is always built; with null,
         * every field stays null.
         */
        private ShareTray(JSONObject jo){
            if(jo!=null)
            parse(jo);

        }

        private void parse(JSONObject jo) {

            this.shareText=jo.optString("share_text");
            this.shareHeading=jo.optString("share_heading");
            this.shareUrl=jo.optString("share_url");
            this.attachmentUrls =new ShareMedia(jo.optJSONObject("attachment_urls"));
        }
    }

    /**
     * Both lists start empty and are never null. parseUrls appends, so a second call adds to the
     * entries already present.
     */
    public static class ShareMedia{

        List<String> images =new ArrayList<>();
        List<String> videos =new ArrayList<>();

        ShareMedia(JSONObject jsonObject ) {

            if (jsonObject != null) {
                parseUrls(jsonObject);
            }
        }


        public List<String> getImages() {
            return images;
        }

        public void parseUrls(JSONObject jsonObject) {

            JSONArray imageUrls=jsonObject.optJSONArray("images");
            JSONArray videoUrls=jsonObject.optJSONArray("videos");
            // A JSONException stops the loops and is only logged, so the URLs added before it are
            // kept.
            try {

                if (imageUrls != null) {
                    for (int j = 0; j < imageUrls.length(); j++) {
                        this.images.add((imageUrls.getString(j)));
                    }
                }
                if (videoUrls != null) {
                    for (int j = 0; j < videoUrls.length(); j++) {
                        this.videos.add((videoUrls.getString(j)));
                    }

                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();

            }


        }
    }

}
