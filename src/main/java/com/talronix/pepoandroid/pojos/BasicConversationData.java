/*
 * Models a conversation parsed from a server JSON object, keeping the object itself plus typed
 * fields for identity, status, visibility, message counters, host permissions and spotlights.
 * parseJson passes the data to the base class first and then to parseFields, which reads required
 * keys with throwing getters and optional ones with opt getters. Spotlight JSON becomes a
 * SpotlightInfo only when its expiry is not yet past. isSpotlightUnread compares the last created
 * spotlight with a cached read record. setVisibility changes visibility after parsing and calls
 * onDataChanged, which refreshes the inherited uts.
 */
package com.talronix.pepoandroid.pojos;

import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;

import java.io.Serializable;

import org.json.JSONObject;

public class BasicConversationData extends RawJsonData {
    private String title, visibility, imageUrl, status, description, kind, defaultReaction;
    /**
     * pepoCoverId starts at -1, but parsing sets it to 0 when pepo_cover_id is absent, so -1
     * remains only if parsing stops before that key.
     */
    private int pepoCoverId = -1, conversationId, startedBy, liveSpotlightCount, totalMessages, lastMessageId, lastMessagePosition;
    private long timestamp;
    private double paginationTimestamp;
    private boolean hostsAcceptingAma, coHostsCanAddOthers, requestCoHostAllowed, broadcast;
    /**
     * These two fields are package-private, unlike the others; both are set by parseFields.
     */
    boolean spotlightPresent = false, autoApproveParticipants = false;
    private JSONObject lastCreatedSpotlightJson, earliestSpotlightJson;
    private SpotlightInfo earliestSpotlight, lastCreatedSpotlight;
    private JSONObject json;

    @Override
    public String getActionKind() {
        return "conversation";
    }

    public BasicConversationData() {
    }

    public BasicConversationData(JSONObject data) {
        parseJson(data);
    }

    public String getVisibility() {
        return visibility;
    }

    public int getConversationId() {
        return conversationId;
    }

    public int getStartedBy() {
        return startedBy;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public int getLastMessageId() {
        return lastMessageId;
    }

    public int getPepoCoverId() {
        return pepoCoverId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the uts field inherited from the base class, which parseFields overwrites from the
     * uts key.
     */
    @Override
    public double getUts() {
        return uts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getLiveSpotlightCount() {
        return liveSpotlightCount;
    }

    public boolean isHostsAcceptingAma() {
        return hostsAcceptingAma;
    }

    public boolean isCoHostsCanAddOthers() {
        return coHostsCanAddOthers;
    }

    public boolean isRequestCoHostAllowed() {
        return requestCoHostAllowed;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        parseFields(data);
    }

    /**
     * A non-static inner class, so each instance holds a reference to the BasicConversationData
     * that created it.
     */
    public class SpotlightInfo implements Serializable {
        long messageId;
        long expiryTimestamp;

        public long getMessageId() {
            return messageId;
        }

        public long getExpiryTimestamp() {
            return expiryTimestamp;
        }

        public SpotlightInfo(long messageId, long expiryTimestamp) {
            this.messageId = messageId;
            this.expiryTimestamp = expiryTimestamp;
        }
    }

    /**
     * Keys read with get* are required. A missing or mistyped one throws, the catch only prints
     * the trace, and every field after it keeps its earlier value. For example, without
     * last_message_position none of the flags or spotlight fields below are set. A null data
     * object fails the same way on the first read.
     */
    private void parseFields(JSONObject data) {
        try {
            conversationId = data.getInt("id");
            status = data.getString("status");
            startedBy = data.getInt("started_by");
            timestamp = data.getLong("timestamp");
            paginationTimestamp = data.getDouble("pagination_timestamp");
            totalMessages = data.getInt("total_messages");
            lastMessageId = data.getInt("last_message_id");
            title = data.getString("title");
            uts = data.getDouble("uts");
            imageUrl = data.optString("image_url");
            pepoCoverId = data.optInt("pepo_cover_id");
            description = data.optString(("description"));
            visibility = data.getString("visibility");
            kind = data.optString("kind");
            lastMessagePosition = data.getInt("last_message_position");

            coHostsCanAddOthers = data.optInt("co_hosts_can_add_other_co_hosts") == 1;
            requestCoHostAllowed = data.optInt("request_co_host_allowed") == 1;
            hostsAcceptingAma = data.optInt("hosts_accepting_ama_post") == 1;
            autoApproveParticipants = data.optInt("auto_approve_participants") == 1;
            // Unlike the flags above, broadcast is required; 0, or any value other than 1, gives
            // false.
            broadcast = data.getInt("broadcast") == 1;

            earliestSpotlightJson = data.optJSONObject("earliest_expiring_spotlight");
            lastCreatedSpotlightJson = data.optJSONObject("last_created_spotlight");
            liveSpotlightCount = data.optInt("live_spotlight_count");

            json = data;

            defaultReaction = data.optString(("default_reaction"));

            if (getEarliestSpotlightJson() != null) {
                long expiryTimestamp = getEarliestSpotlightJson().optLong("expiry_timestamp", 0) ;
                long messageId = getEarliestSpotlightJson().optLong("message_id", 0) ;
                // An expired earliest spotlight is not stored, and earliestSpotlight keeps
                // whatever it held before.
                if (DateUtils.isInPast(expiryTimestamp)) {
                    spotlightPresent = false;
                }else {
                    earliestSpotlight = new SpotlightInfo(messageId, expiryTimestamp);
                    spotlightPresent = true;
                }
            }
            // This block runs after the earliest-spotlight block and sets spotlightPresent in
            // every branch, so the final value depends only on the last created spotlight. A
            // present, unexpired one gives true; an expired or absent one gives false. For
            // example, an unexpired earliest spotlight with no last_created_spotlight still ends
            // as false.
            if (getLastCreatedSpotlightJson() != null) {
                spotlightPresent = true;
                long expiryTimestamp = getLastCreatedSpotlightJson().optLong("expiry_timestamp", 0);
                long messageId = getLastCreatedSpotlightJson().optLong("message_id", 0) ;
                if (DateUtils.isInPast(expiryTimestamp)) {
                    spotlightPresent = false;
                }else {
                    spotlightPresent = true;
                    lastCreatedSpotlight = new SpotlightInfo( messageId, expiryTimestamp );
                }
            }else {
                spotlightPresent = false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public int getLastMessagePosition() {
        return this.lastMessagePosition;
    }

    public JSONObject getLastCreatedSpotlightJson() {
        return lastCreatedSpotlightJson;
    }

    public JSONObject getEarliestSpotlightJson() {
        return earliestSpotlightJson;
    }

    public SpotlightInfo getEarliestSpotlight() {
        return earliestSpotlight;
    }

    public SpotlightInfo getLastCreatedSpotlight() {
        return lastCreatedSpotlight;
    }

    public boolean isSpotlightPresent() {
        return spotlightPresent;
    }

    public boolean hasUnreadSpotlight() {
        return isSpotlightUnread();
    }

    public String getDefaultReaction() {
        return defaultReaction;
    }

    /**
     * A spotlight counts as unread when the last created spotlight exists and the cached read
     * record is missing or points to an older message. For example, spotlight message 42 with read
     * id 40 gives true, while read id 42 or 45 gives false. No last created spotlight gives false.
     */
    public boolean isSpotlightUnread() {
        SpotlightReadCount spotlightReadCount = CachedEntityGetter.getInstance().getSpotlightReadCount(getConversationId());
        if (lastCreatedSpotlight != null) {
            if (spotlightReadCount != null && spotlightReadCount.getMessageId() >= lastCreatedSpotlight.getMessageId() ) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The visibility checks compare the whole string and ignore case, so PUBLICLY matches
     * isPublic, but any other word matches none of the three.
     */
    public boolean isSecret() {
        return this.visibility.equalsIgnoreCase("secretly");
    }

    public boolean isPrivate() {
        return this.visibility.equalsIgnoreCase("privately");
    }

    public boolean isPublic() {
        return this.visibility.equalsIgnoreCase("publicly");
    }

    protected void onDataChanged() {
        refreshUts();
    }

    public String getStatus() {
        return status;
    }

    /**
     * Inactive covers both the archived and the deleted status, ignoring case.
     */
    public boolean isInactive() {
        return status.equalsIgnoreCase("archived") || status.equalsIgnoreCase("deleted");
    }

    public String getKind() {
        return kind;
    }
    /**
     * Changes visibility locally after parsing; onDataChanged then refreshes the uts timestamp
     * through the base class.
     */
    public void setVisibility(String visibility) {
        this.visibility = visibility;
        onDataChanged();
    }

}
