/*
 * Parses a conversation's per-channel share settings into one ShareData object per channel, each
 * built from the sub-object under that channel's key. The numeric id and the raw "uts" value are
 * read again on top of the base parse, and getUts reports the raw value instead of the base one.
 * Each instance is built once from the JSON given to the constructor.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class ChatShareInfo extends BaseData {
    private ShareData facebook = null;
    private ShareData twitter = null;
    private ShareData shareTray = null;
    private ShareData defaultShare = null;
    private ShareData fbMessenger = null;
    private ShareData whatsapp = null;
    private ShareData sms = null;
    private ShareData email = null;

    private int numericId = 0;
    /**
     * Taken from "uts" with no default, so it is NaN when the key is missing, unlike the base
     * field's negative-time fallback.
     */
    private double rawUts = 0;

    public ShareData getFacebook() {
        return facebook;
    }

    public ShareData getTwitter() {
        return twitter;
    }

    public ShareData getShareTray() {
        return shareTray;
    }

    public ShareData getDefaultShare() {
        return defaultShare;
    }

    public ShareData getFbMessenger() {
        return fbMessenger;
    }

    public ShareData getWhatsapp() {
        return whatsapp;
    }

    public ShareData getSms() {
        return sms;
    }

    public ShareData getEmail() {
        return email;
    }

    public ChatShareInfo(JSONObject data) {
        parseJson(data);
    }


    @Override
    public double getUts() {
        // Overrides the base stamp: callers get the server's raw value, or NaN when the key was
        // absent, never the negative local time.
        return this.rawUts;
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        // The base method only logs on null or empty input; this guard stops the channel parsing
        // in that case.
        if (data == null || data.length() <= 0) {
            return;
        }
        // optInt yields 0 when "id" is missing or not numeric; the string id kept by the base
        // class is unaffected.
        numericId = data.optInt("id");
        rawUts = data.optDouble("uts");

        // A channel is replaced only when its key exists. optJSONObject passes null to ShareData
        // when the value there is not an object.
        if (data.has("default")) {
            defaultShare = new ShareData(data.optJSONObject("default"));
        }
        if (data.has("share_tray")) {
            shareTray = new ShareData(data.optJSONObject("share_tray"));
        }
        if (data.has("twitter")) {
            twitter = new ShareData(data.optJSONObject("twitter"));
        }
        if (data.has("fb_messenger")) {
            fbMessenger = new ShareData(data.optJSONObject("fb_messenger"));
        }
        if (data.has("facebook")) {
            facebook = new ShareData(data.optJSONObject("facebook"));
        }
        if (data.has("sms")) {
            sms = new ShareData(data.optJSONObject("sms"));
        }
        if (data.has("email")) {
            email = new ShareData(data.optJSONObject("email"));
        }
        if (data.has("whatsapp")) {
            whatsapp = new ShareData(data.optJSONObject("whatsapp"));
        }
    }
}
