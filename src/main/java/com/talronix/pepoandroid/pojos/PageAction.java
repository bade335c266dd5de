/*
 * Decodes a compact action object whose "g" key picks an action type, fills only the fields that
 * type needs, and chooses the activity class to open. Parsing happens once in the constructor. The
 * is* methods then compare the stored type, or the "tb" target bundle, case-insensitively, and
 * getShareInfo reads the kept JSON when called. If a key the chosen type requires is missing,
 * parseFields throws and catches it, so fields set before that point keep their values and the
 * rest stay at defaults, including a null target class.
 */
package com.talronix.pepoandroid.pojos;

import android.text.TextUtils;

import com.talronix.pepoandroid.MainActivity;
import com.talronix.pepoandroid.ProfileSettingsActivity;
import com.talronix.pepoandroid.TagPageActivity;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;

import org.json.JSONObject;

public class PageAction {

    public int getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }

    public long getSessionExpiry() {
        return sessionExpiry;
    }

    /**
     * targetId and messageId stay 0 for types that do not set them.
     */
    private long targetId;
    private long messageId;
    /**
     * type and targetBundle become empty strings when absent; the other strings stay null unless
     * their type reads them.
     */
    private String type, targetBundle, url, query, phone, dialingCode, email, credits;
    /**
     * Stays null for types with no screen, such as "dn", "m_rl" and the types that fall to the
     * default case.
     */
    private Class targetClass;
    private JSONObject json;
    private int requestId, position;
    /**
     * Filled only for the "m_min" and "s_min" types.
     */
    private long reward;
    private int rewardPosition;
    private String tagName;

    public int getRewardPosition() {
        return rewardPosition;
    }

    private int tagIndex;
    private long sessionExpiry;

    public String getTagName() {
        return tagName;
    }

    public int getTagIndex() {
        return tagIndex;
    }
    public Class getTargetClass() {
        return targetClass;
    }

    public int getRequestId() {
        return requestId;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getTargetId() {
        return targetId;
    }

    public String getPhone() {
        return phone;
    }

    public String getDialingCode() {
        return dialingCode;
    }

    public String getEmail() {
        return email;
    }

    public PageAction(JSONObject json) {
        // The JSON is kept so getShareInfo can read more keys later.
        this.json = json;
        parseFields();
    }

    public String getQuery() {
        return query;
    }

    /**
     * A missing or empty "tb" means there is no target bundle.
     */
    public boolean hasTargetBundle() {
        return !TextUtils.isEmpty(targetBundle);
    }

    public String getTargetBundle() {
        return targetBundle;
    }

    private void parseFields() {
        try {
            // A missing "g" becomes an empty string, which falls to the default case and sets
            // nothing else.
            type = json.optString("g", "");
            targetBundle = json.optString("tb", "");

            // This switch is case-sensitive, unlike the is* checks, so a type "C" parses no fields
            // yet isChat still returns true.
            switch (type) {

                case "c":
                    // "c" is required here, while "m" and "p" are optional and default to 0.
                    targetId = json.getLong("c");
                    messageId = json.optLong("m");
                    position = json.optInt("p");
                    targetClass = MainActivity.class;
                    break;

                case "m_fs":
                case "s_fs":
                    targetId = json.getLong("c");
                    // Unlike the chat type, these full-screen types require the "m" message id;
                    // "se" is optional and defaults to 0.
                    messageId = json.getLong("m");
                    position = json.optInt("p");
                    sessionExpiry = json.optLong("se");
                    targetClass = MainActivity.class;
                    break;

                case "m_min":
                case "s_min":
                    targetId = json.getLong("c");
                    messageId = json.getLong("m");
                    position = json.optInt("p");
                    reward = json.optLong("r");
                    rewardPosition = json.optInt("rp");
                    sessionExpiry = json.optLong("se");
                    targetClass = MainActivity.class;
                    break;

                case "vp":
                case "ep":
                case "p":
                    // For these photo types the "u" value is stored as the request id.
                    requestId = json.getInt("u");
                    targetClass = MainActivity.class;
                    break;

                case "a_ch":
                case "a_in":
                    // "rq" is read before "c", so if "c" is missing, requestId is still set.
                    requestId = json.getInt("rq");
                    targetId = json.getLong("c");
                    targetClass = MainActivity.class;
                    break;

                case "c_c":
                    targetClass = MainActivity.class;
                    break;

                case "ci":
                    targetClass = MainActivity.class;
                    break;

                case "b":
                    targetClass = MainActivity.class;
                    url = json.getString("url");
                    break;

                case "tp":
                    targetClass = TagPageActivity.class;
                    tagName = json.getString("t_n");
                    tagIndex = json.getInt("t");
                    break;

                case "sp":
                    targetClass = MainActivity.class;
                    query = json.getString("q");
                    break;

                case "a_ama":
                    targetId = json.getLong("c");
                    // The integer "rq" value is stored in messageId, widened to long.
                    messageId = json.getInt("rq");
                    targetClass = MainActivity.class;
                    break;

                case "dn":
                    // Opens the app settings as a side effect of parsing, every time such an
                    // object is built, and sets no target class.
                    CommonUtils.openAppSettings();
                    break;

                case "m_rl":
                    messageId = json.getLong("m");
                    // Credits stay a string; a missing "cr" gives an empty string.
                    credits = json.optString("cr");
                    break;

                case "ss":
                case "es":
                case "ns":
                case "sm":
                case "ae":
                case "ap":
                case "us":

                    // All seven settings types share one set of fields; each contact value is
                    // optional and becomes an empty string when absent.
                    phone = json.optString("ph");
                    dialingCode = json.optString("dc");
                    email = json.optString("e");
                    targetClass = ProfileSettingsActivity.class;
                    break;

                case "af":
                case "maf":
                case "d":
                case "m":
                case "mc":
                // The listed types and any unknown type leave every field at its default.
                default :
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isChat() {
        return "c".equalsIgnoreCase(type);
    }

    public boolean isMessageFullScreen() {
        return "m_fs".equalsIgnoreCase(type);
    }

    public boolean isMessageMinimized() {
        return "m_min".equalsIgnoreCase(type);
    }

    public boolean isSpotlightFullScreen() {
        return "s_fs".equalsIgnoreCase(type);
    }

    public boolean isSpotlightMinimized() {
        return "s_min".equalsIgnoreCase(type);
    }

    public boolean isPhoto() {
        return "p".equalsIgnoreCase(type);
    }

    public boolean isAnswerChange() {
        return "a_ch".equalsIgnoreCase(type);
    }

    public boolean isAnswerInvite() {
        return "a_in".equalsIgnoreCase(type);
    }

    public boolean isAnswerAma() {
        return "a_ama".equalsIgnoreCase(type);
    }

    public boolean isCommentCreate() {
        return "c_c".equalsIgnoreCase(type);
    }

    /**
     * Types "m", "d", "af", "maf" and "mc" parse no fields, so these checks depend on the type
     * alone.
     */
    public boolean isMessage() {
        return "m".equalsIgnoreCase(type);
    }

    public boolean isDownload() {
        return "d".equalsIgnoreCase(type);
    }

    public boolean isCreateInvite() {
        return "ci".equalsIgnoreCase(type);
    }

    public boolean isBrowser() {
        return "b".equalsIgnoreCase(type);
    }

    public boolean isEditPhoto() {
        return "ep".equalsIgnoreCase(type);
    }

    public boolean isViewPhoto() {
        return "vp".equalsIgnoreCase(type);
    }

    public boolean isTagPage() {
        return "tp".equalsIgnoreCase(type);
    }

    /**
     * The target checks read "tb" and do not depend on the action type.
     */
    public boolean isUserTagTarget() {
        return "ut".equalsIgnoreCase(targetBundle);
    }

    public boolean isCreatorTagTarget() {
        return "ct".equalsIgnoreCase(targetBundle);
    }

    public boolean isAtTarget() {
        return "at".equalsIgnoreCase(targetBundle);
    }

    public boolean isSTarget() {
        return "s".equalsIgnoreCase(targetBundle);
    }

    public boolean isFrTarget() {
        return "fr".equalsIgnoreCase(targetBundle);
    }

    public boolean isSharePanel() {
        return "sp".equalsIgnoreCase(type);
    }

    public boolean isSettingsSs() {
        return "ss".equalsIgnoreCase(type);
    }

    public boolean isSettingsEs() {
        return "es".equalsIgnoreCase(type);
    }

    public boolean isSettingsNs() {
        return "ns".equalsIgnoreCase(type);
    }

    public boolean isSettingsSm() {
        return "sm".equalsIgnoreCase(type);
    }

    public boolean isSettingsAp() {
        return "ap".equalsIgnoreCase(type);
    }

    public boolean isSettingsAe() {
        return "ae".equalsIgnoreCase(type);
    }

    public boolean isSettingsUs() {
        return "us".equalsIgnoreCase(type);
    }

    /**
     * Same check as isCreatorTagTarget.
     */
    public boolean isCtTargetAlt() {
        return "ct".equalsIgnoreCase(targetBundle);
    }

    public boolean isHtTarget() {
        return "ht".equalsIgnoreCase(targetBundle);
    }

    public boolean isMessageRl() {
        return "m_rl".equalsIgnoreCase(type);
    }

    public boolean isAddFriend() {
        return "af".equalsIgnoreCase(type);
    }

    public boolean isMultiAddFriend() {
        return "maf".equalsIgnoreCase(type);
    }

    public String getCredits() {

        return credits;
    }

    public boolean isMediaContent() {
        return "mc".equalsIgnoreCase(type);
    }

    /**
     * Returns null for every type except "mc"; otherwise the title comes from "e", the subtitle
     * from "sub" and the body from "eb", each empty when missing.
     */
    public ShareInfo getShareInfo() {
        if (!isMediaContent()) {
            return null;
        } else {
            return new ShareInfo(json.optString("e", ""), json.optString("sub", ""), json.optString("eb", ""));
        }
    }

    /**
     * Neither "hf" nor "ms" has a case in parseFields, so these types fill no fields.
     */
    public boolean isHeaderFooter() {
        return "hf".equalsIgnoreCase(type);
    }

    public boolean isMessageSend() {
        return "ms".equalsIgnoreCase(type);
    }

    /**
     * Plain mutable holder for the three share strings.
     */
    public static class ShareInfo {
        private String title, subtitle, body;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public ShareInfo(String title, String subtitle, String body) {
            setTitle(title);
            setSubtitle(subtitle);
            setBody(body);
        }
    }
}
