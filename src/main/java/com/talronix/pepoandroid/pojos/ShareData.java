package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class ShareData {

    /**
     * Gets share url.
     *
     * @return the shareUrl
     */
    public String getShareUrl() {

        return shareUrl;
    }

    /**
     * Gets share message.
     *
     * @return the message
     */
    public String getShareText() {

        return shareText;
    }

    /**
     * Gets share header heading.
     *
     * @return the share header heading
     */
    public String getShareHeading() {

        return shareHeading;
    }




    /**
     * Sets share text.
     *
     * @param shareText the share text
     */
    public void setShareText(String shareText) {
        this.shareText = shareText;
    }






    private String shareUrl, shareText, shareHeading ;

    /**
     * Instantiates a new Share Data.
     *
     * @param jsonData the json data
     */
    public ShareData(JSONObject jsonData) {
        // A null or empty object leaves all three fields null. Otherwise missing keys become "".
        if (jsonData == null || jsonData.length() <= 0) {
            return;
        }
        shareUrl = jsonData.optString("share_url");
        shareText = jsonData.optString("share_text");
        shareHeading = jsonData.optString("share_heading");
    }

    /**
     * shareData must not be null. Only the three strings are copied.
     */
    public ShareData(ShareData shareData) {
        this.shareUrl = shareData.getShareUrl();
        this.shareText = shareData.getShareText();
        this.shareHeading = shareData.getShareHeading();
    }
}
