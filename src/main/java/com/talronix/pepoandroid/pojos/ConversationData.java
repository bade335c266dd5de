/*
 * Represents a conversation whose related details live in a shared cache, not on this object. Each
 * detail getter passes getConversationId to CachedEntityGetter and returns what it finds, possibly
 * null. The derived getters (unread count, description, fave state, friend counts) fall back to 0,
 * false or an empty string when the cache has no entry, logging in some cases. Pinned message ids
 * are read directly from the raw JSON.
 */
package com.talronix.pepoandroid.pojos;

import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ConversationData extends BasicConversationData {

    public ConversationData(JSONObject data) {
        super(data);
    }

    boolean marked = false;

    public ConversationExtendedDetail getExtendedDetail() {
        // Nothing is held here: every call asks the cache again, so the result tracks whatever the
        // cache holds at that moment.
        return CachedEntityGetter.getInstance().getConversationExtendedDetail(getConversationId());
    }

    public ChatShareInfo getShareInfo() {
        return CachedEntityGetter.getInstance().getChatShareInfo(getConversationId());
    }

    public ConversationPermission getPermission() {
        return CachedEntityGetter.getInstance().getConversationPermission(getConversationId());
    }

    public PostStats getStatistics() {
        return CachedEntityGetter.getInstance().getConversationStatistics(getConversationId());
    }

    public ConversationAssociation getAssociation() {
        return CachedEntityGetter.getInstance().getConversationAssociation(getConversationId());
    }

    public PendingCounts getHostInboxStats() {
        return CachedEntityGetter.getInstance().getHostInboxStats(getConversationId());
    }

    public MessageReadState getReadCount() {
        return CachedEntityGetter.getInstance().getConversationReadCount(getConversationId());
    }

    public CoHostInfo getCoHostInfo() {
        return CachedEntityGetter.getInstance().getConversationCoHostInfo(getConversationId());
    }

    public FriendParticipantInfo getRelation() {
        return CachedEntityGetter.getInstance().getConversationRelation(getConversationId());
    }

    /**
     * The conversation's pinned messages, read from "pinned_info" {"message_ids": [...]}; an
     * empty list when absent.
     */
    public PinnedInfo getPinnedInfo() {
        // A new PinnedInfo is built on every call, so changes to its list are not kept.
        return new PinnedInfo(getJson().optJSONObject("pinned_info"));
    }

    public static class PinnedInfo {
        private final ArrayList<Integer> messageIds = new ArrayList<>();

        PinnedInfo(JSONObject data) {
            // A null object or a missing or non-array "message_ids" leaves the list empty.
            // Non-numeric entries become 0 and are kept, so ["a", 5] gives [0, 5].
            JSONArray ids = data != null ? data.optJSONArray("message_ids") : null;
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    messageIds.add(ids.optInt(i));
                }
            }
        }

        public ArrayList<Integer> getMessageIds() {
            return messageIds;
        }
    }

    public boolean isMarked() {
        return marked;
    }

    @Override
    public boolean isSpotlightPresent() {
        return spotlightPresent;
    }

    @Override
    public boolean hasUnreadSpotlight() {
        // The unread check runs only when a spotlight is present; otherwise the answer is false.
        if (spotlightPresent) {
            return isSpotlightUnread();
        }
        return false;
    }

    public int getUnreadCount() {
        int unreadCount = 0;
        MessageReadState count = getReadCount();
        if (count != null) {
            // Unread equals total minus read, e.g. 40 total and 35 read gives 5.
            unreadCount = getTotalMessages() - count.getCount();
        }
        else {
            // With no read-state entry, every message counts as unread, e.g. all 40.
            unreadCount = getTotalMessages();
            Log.d("ConversationData", "ConversationReadCount not found for id = "+getConversationId());
        }
        return unreadCount;
    }

    @Override
    public String getDescription() {
        ConversationExtendedDetail detail = getExtendedDetail();
        // Returns an empty string, never null, when the extended detail is not cached.
        if (detail != null) {
            return detail.getDescription();
        }
        return "";
    }

    public boolean isFavedByMe() {
        ConversationAssociation association = getAssociation();
        // A conversation with no cached association reads as not faved.
        if (association != null) {
            return association.isFaved();
        }
        return false;
    }

    public int getFriendsCount() {
        int count = 0;
        FriendParticipantInfo friends = getRelation();
        // Without a cached relation the count is 0 and a debug line is logged.
        if (friends != null) {
            count = friends.getFriendParticipantCount();
        }
        else {
            Log.d("ConversationData", "getFriendsCount: ConversationRelation not found for id = "+getConversationId());
        }
        return count;
    }

    public boolean isStartedByFriend() {
        boolean startedByFriend = false;
        FriendParticipantInfo friends = getRelation();
        // Without a cached relation this is false and a debug line is logged.
        if (friends != null) {
            startedByFriend = friends.isCreatorFriend();
        }
        else {
            Log.d("ConversationData", "isStartedByFriend: ConversationRelation not found for id = "+getConversationId());
        }
        return startedByFriend;
    }
}
