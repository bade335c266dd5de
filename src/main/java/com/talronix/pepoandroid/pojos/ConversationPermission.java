/*
 * Holds the current user's permissions in a conversation as booleans, each read from a 0/1 integer
 * under a server action key. parseJson first stores the raw object and only then calls parseFlags,
 * which runs the base parse on it and reads every flag. getUts reports the "uts" value from this
 * JSON instead of the base stamp.
 */
package com.talronix.pepoandroid.pojos;

import com.talronix.pepoandroid.helpers.DateUtils;

import org.json.JSONObject;

public class ConversationPermission extends BaseData {
    /**
     * The object passed to parseJson, stored by reference; null until a non-empty parse.
     */
    JSONObject rawJson = null;
    private boolean canViewDetails = false;
    private boolean canViewMessages = false;
    private boolean canViewMessageDetails = false;
    private boolean canPostMessage = false;
    private boolean canPostReply = false;
    private boolean canPostReaction = false;
    private boolean canDeleteConversation = false;
    private boolean canArchive = false;
    private boolean canLeave = false;
    private boolean canReopen = false;
    private boolean canReportAbuse = false;
    private boolean canEditTitle = false;
    private boolean canEditDescription = false;
    private boolean canEditBgImage = false;
    private boolean canEditPermalink = false;
    private boolean canEditLocation = false;
    private boolean canAddInvitee = false;
    private boolean canRequestInvitee = false;
    private boolean canAddCoHost = false;
    private boolean canRequestCoHost = false;
    private boolean canApproveCoHostRequest = false;
    private boolean canApproveInviteeRequest = false;

    private boolean canFave = false;
    private boolean canViewPermalink = false;
    private boolean canEditNotificationSetting = false;
    private boolean canEditTags = false;
    private boolean canEditVisibility = false;

    private boolean canPostAma = false;
    private boolean canEditHostLive = false;
    private boolean hasAccessInbox = false;
    private boolean isFeatured = false;
    private boolean canEditBroadcastMode = false;
    /**
     * NaN when the JSON has no "uts".
     */
    private double rawUts = 0;

    private boolean canShareMessage = false;

    private boolean isJoinRequired = false;
    private boolean showsConnectionWarning = false;
    /**
     * Reflects the "edit_is_featured" key read in parseFlags.
     */
    public boolean isFeatured() {
        return isFeatured;
    }

    /**
     * With null or empty input, every flag stays false and rawJson stays null.
     */
    public ConversationPermission(JSONObject data) {
        parseJson(data);
    }

    @Override
    public void parseJson(JSONObject data) {
        // Returns before the base parse, so empty input is not logged and leaves id, flags and
        // rawUts unchanged.
        if (data == null || data.length() == 0) {
            return;
        }
        rawJson = data;
        // Must come after rawJson is set, because parseFlags dereferences it.
        parseFlags();
    }

    private void parseFlags() {
        // The base parse runs here, on input already known to be non-empty, so it always clears
        // placeholder and sets uts.
        super.parseJson(rawJson);
        // optInt gives 0 for a missing key, so an absent permission means false. Any nonzero value
        // means true, and numeric strings are converted, so "1" also gives true.
        canViewDetails = rawJson.optInt("view_conversation_details") != 0;
        canViewMessages = rawJson.optInt("view_conversation_messages") != 0;
        canViewMessageDetails = rawJson.optInt("view_message_details") != 0;
        canPostMessage = rawJson.optInt("post_message") != 0;
        canPostReply = rawJson.optInt("post_reply") != 0;
        canPostReaction = rawJson.optInt("post_reaction") != 0;
        canDeleteConversation = rawJson.optInt("delete_conversation") != 0;
        canArchive = rawJson.optInt("archive_conversation") != 0;
        canLeave = rawJson.optInt("leave_conversation") != 0;
        canReopen = rawJson.optInt("reopen_conversation") != 0;
        canReportAbuse = rawJson.optInt("report_abuse") != 0;
        canEditTitle = rawJson.optInt("edit_conversation_title") != 0;
        canEditDescription = rawJson.optInt("edit_conversation_description") != 0;
        canEditBgImage = rawJson.optInt("edit_conversation_bg_image") != 0;
        canEditPermalink = rawJson.optInt("edit_conversation_permalink") != 0;
        canEditLocation = rawJson.optInt("edit_conversation_location") != 0;
        // Invitee flags: add, request and approve each come from their own key.
        canAddInvitee = rawJson.optInt("add_invitee_to_conversation") != 0;
        canRequestInvitee = rawJson.optInt("request_invitee") != 0;
        canApproveInviteeRequest = rawJson.optInt("approve_invitee_request") != 0;
        // Co-host requests use the "request_co_host_allowed" key, which differs in form from the
        // others.
        canAddCoHost = rawJson.optInt("add_co_host_to_conversation") != 0;
        canRequestCoHost = rawJson.optInt("request_co_host_allowed") != 0;
        canApproveCoHostRequest = rawJson.optInt("approve_co_host_request") != 0;
        canFave = rawJson.optInt("fave_conversation") != 0;
        canViewPermalink = rawJson.optInt("view_conversation_permalink") != 0;
        canEditNotificationSetting = rawJson.optInt("edit_notification_setting") != 0;
        canEditTags = rawJson.optInt("edit_conversation_tags") != 0;
        canEditVisibility = rawJson.optInt("edit_conversation_visibility") != 0;
        // Also gates isAllowedFor below.
        canPostAma = rawJson.optInt("allowed_to_post_ama") != 0;
        canEditHostLive = rawJson.optInt("edit_host_live") != 0;
        hasAccessInbox = rawJson.optInt("access_inbox") != 0;
        canEditBroadcastMode = rawJson.optInt("edit_conversation_broadcast_mode") != 0;
        // Read from "edit_is_featured", not from a key named is_featured.
        isFeatured = rawJson.optInt("edit_is_featured") != 0;
        canShareMessage = rawJson.optInt("share_message") != 0;
        // The last two flags describe the conversation rather than an action: whether joining is
        // required and whether a connection warning is shown.
        isJoinRequired = rawJson.optInt("join_required") != 0;
        showsConnectionWarning = rawJson.optInt("show_connection_warning") != 0;

        // No default is given, so a missing key yields NaN.
        rawUts = rawJson.optDouble("uts");
    }

    public boolean isAllowedFor(long millisUntil, boolean isFeaturedForTime) {
        // Requires canPostAma, plus either a positive DateUtils.millisUntil for the given time or
        // the featured flag. With canPostAma true, a non-positive result and isFeaturedForTime
        // false, the answer is false.
        return canPostAma() && (DateUtils.millisUntil(millisUntil) > 0 || isFeaturedForTime);
    }

    public JSONObject getRawJson() {
        // Hands out the stored object itself, so changes made through it affect the instance's raw
        // data but not its parsed flags.
        return rawJson;
    }

    public boolean canViewMessages() {
        return canViewMessages;
    }

    public boolean canPostMessage() {
        return canPostMessage;
    }

    public boolean canPostReply() {
        return canPostReply;
    }

    public boolean canDeleteConversation() {
        return canDeleteConversation;
    }

    public boolean canArchive() {
        return canArchive;
    }

    public boolean canLeave() {
        return canLeave;
    }

    public boolean canReopen() {
        return canReopen;
    }

    public boolean canReportAbuse() {
        return canReportAbuse;
    }

    public boolean canEditTitle() {
        return canEditTitle;
    }

    public boolean canEditDescription() {
        return canEditDescription;
    }

    public boolean canEditBgImage() {
        return canEditBgImage;
    }

    public boolean canEditPermalink() {
        return canEditPermalink;
    }

    public boolean canAddInvitee() {
        return canAddInvitee;
    }

    public boolean canShareMessage() {
        return canShareMessage;
    }

    public boolean canAddCoHost() {
        return canAddCoHost;
    }

    public boolean canRequestCoHost() {
        return canRequestCoHost;
    }

    public boolean canApproveCoHostRequest() {
        return canApproveCoHostRequest;
    }

    public boolean canApproveInviteeRequest() {
        return canApproveInviteeRequest;
    }

    public boolean canFave() {
        return canFave;
    }

    public boolean canEditLocation() {
        return canEditLocation;
    }

    public boolean canViewPermalink() {
        return canViewPermalink;
    }

    public boolean canEditTags() {
        return canEditTags;
    }

    public boolean canEditVisibility() {
        return canEditVisibility;
    }

    public boolean canEditNotificationSetting() {
        return canEditNotificationSetting;
    }

    public boolean hasAccessInbox() {
        return hasAccessInbox;
    }

    public boolean canEditBroadcastMode() {
        return canEditBroadcastMode;
    }

    @Override
    public double getUts() {
        // Returns the raw server value, or NaN when absent, never the base field's negative-time
        // fallback.
        return rawUts;
    }

    public boolean isJoinRequired() {
        return isJoinRequired;
    }

    public boolean showsConnectionWarning() {
        return showsConnectionWarning;
    }

    public boolean canEditHostLive() {
        return canEditHostLive;
    }

    public boolean canPostAma()
    {
        return canPostAma;
    }
}
