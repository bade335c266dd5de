/*
 * Renders a list of user IDs as ListView rows. Each row shows the user's cached name, avatar and
 * badge, plus one of three states: participant (label, icon and white overlay), already invited
 * (status icon), or invitable (an invite button, or a checkbox row when readOnly is on). The
 * caller owns the ID lists and checkedMap, which are held by reference and changed by addUser,
 * markInvited and removeInvited. A click reads the position tag from the clicked view, maps it
 * back to a user ID and forwards it to the OnInviteListActionListener. The click is dropped when
 * checkedMap marks that user true, which also shows the blocked-user layer.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteesListAdapter extends BaseAdapter {
    /**
     * Row order of the list: getCount and every position lookup read this list, so its order is
     * the order the ListView shows.
     */
    private ArrayList<Long> userIds;
    /**
     * Checked with contains in getView; a user in this list is drawn as a participant even if the
     * user is also in invitedIds.
     */
    private ArrayList<Long> participantIds;
    /**
     * addUser and markInvited both check contains before adding, so these two paths never add an
     * ID twice.
     */
    private ArrayList<Long> invitedIds;
    /**
     * Compared in getView against each participant's user ID, to give that row the host label
     * instead of the co-host or member label.
     */
    private long hostId;
    private OnInviteListActionListener listener;
    /**
     * A user mapped to true shows the blocked layer and ignores all three click handlers; a user
     * mapped to false or absent is handled normally. The constructor argument replaces this
     * initial empty map.
     */
    private HashMap<Long, Boolean> checkedMap = new HashMap<>();
    private boolean readOnly = false;
    /**
     * Compared case-insensitively with "Co-hosts" to switch the participant label and icon and the
     * invite button text.
     */
    private String roleFilter = "participants";
    /**
     * When this is "privately" or "secretly" in any case, getView relabels the invite button with
     * the add string.
     */
    private String privacy = "publicly";

    /**
     * Passing null also drops the three click handlers, so rows bound afterwards get null click
     * listeners. Setting a non-null listener later does not recreate them.
     */
    public void setListener(OnInviteListActionListener listener) {
        this.listener = listener;
        if(listener == null) {
            inviteClickListener = null;
            rowClickListener = null;
            checkClickListener = null;
        }
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    /**
     * Keeps the caller's lists and map by reference, so changes made here through addUser or
     * markInvited are seen by the caller, and the other way round.
     */
    public InviteesListAdapter(ArrayList<Long> userIds, ArrayList<Long> participantIds,
                                   ArrayList<Long> invitedIds, boolean readOnly,
                                   OnInviteListActionListener listener, HashMap<Long, Boolean> checkedMap) {
        this.userIds = userIds;
        this.participantIds = participantIds;
        this.invitedIds = invitedIds;
        this.listener = listener;
        this.readOnly = readOnly;
        this.checkedMap = checkedMap;
    }

    // Row click
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(null != listener) {
                // The tag is the position that getView stored on this row or button; the cast
                // unboxes it back to an int.
                int position = (int) view.getTag();
                Long selectedUserId = getUserIdAt(position);

                // A user mapped to true counts as blocked, and the click is ignored. A user mapped
                // to false or missing from the map reaches the listener.
                if(checkedMap.containsKey(selectedUserId)){
                    if(!checkedMap.get(selectedUserId)){
                        listener.onUserClick(selectedUserId);
                    }
                }else {
                    listener.onUserClick(selectedUserId);
                }
            }
        }
    };

    // Invite button or selectable row click
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(null != listener) {
                // Both the readOnly checkbox row and the invite button carry a position tag, so
                // either view can trigger this handler.
                int position = (int) view.getTag();
                Long selectedUserId = getUserIdAt(position);

                if(checkedMap.containsKey(selectedUserId)){
                    if(!checkedMap.get(selectedUserId)){
                        // Forwarded as an invite request under the same blocked-user rule as the
                        // row click.
                        listener.onInviteClick(selectedUserId);
                    }
                }else {
                    listener.onInviteClick(selectedUserId);
                }
            }
        }
    };

    // Click on an already invited row
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(null != listener) {
                // Attached only in readOnly mode, to rows whose user is already invited.
                int position = (int) view.getTag();
                Long selectedUserId = getUserIdAt(position);

                if(checkedMap.containsKey(selectedUserId)){
                    if(!checkedMap.get(selectedUserId)){
                        listener.onInvitedUserClick(selectedUserId);
                    }
                }else {
                    listener.onInvitedUserClick(selectedUserId);
                }
            }
        }
    };

    @Override
    public int getCount() {
        return userIds.size();
    }

    public Long getUserIdAt(int position) {
        return userIds.get(position);
    }

    @Override
    public Object getItem(int i) {return getUserIdAt(i);}

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // The user cache is keyed by int, so the long ID is narrowed before the lookup.
        long inviteeId = getUserIdAt(position);
        // Get user object.
        UserData user = CachedEntityGetter.getInstance().getUserData((int) inviteeId);
        // Reuse the recycled row view if there is one.
        View rowView = convertView;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.invitees_list_item, viewGroup, false);
        }
        // Reset on every bind because a recycled row still carries the position it was last bound
        // to, and the click handlers read this tag.
        rowView.setTag(position);

        TextView nameText = rowView.findViewById(R.id.user_name);
        CircleImageView avatarImage = rowView.findViewById(R.id.profile_img);
        ImageView alreadyInvitedIcon = rowView.findViewById(R.id.already_invited);
        TextView inviteButton = rowView.findViewById(R.id.invite);
        TextView participatedLabel = rowView.findViewById(R.id.already_participated);
        ImageView participantIcon = rowView.findViewById(R.id.participant_icon);
        ImageView inviteCheckbox = rowView.findViewById(R.id.invite_checkbox);
        View whiteOverlay = rowView.findViewById(R.id.white_overlay);
        View blockedUserLayer = rowView.findViewById(R.id.blocked_user_layer);

        // Visibility is set in every branch so a recycled row never keeps the blocked layer from
        // another user.
        if(checkedMap.containsKey(inviteeId)){
            if(checkedMap.get(inviteeId)){
                blockedUserLayer.setVisibility(View.VISIBLE);
            }else {
                blockedUserLayer.setVisibility(View.GONE);
            }
        }else {
            blockedUserLayer.setVisibility(View.GONE);
        }

        // Get participant name
        String participantName = user.getFullName();
        nameText.setText(participantName);

        FrameLayout verifiedBadgeView = rowView.findViewById(R.id.verified_badge_view);
        // Verified takes precedence over the internal flag when both are set. With neither set,
        // the badge is hidden so a recycled row doesn't show a stale one.
        if(user.isVerified()){
            ((ImageView)verifiedBadgeView.findViewById(R.id.verified_icon)).setImageResource(R.drawable.verified_small_icon);
            verifiedBadgeView.setVisibility(View.VISIBLE);
        }else if(user.isPepoInternal()){
            ((ImageView)verifiedBadgeView.findViewById(R.id.verified_icon)).setImageResource(R.drawable.pepo_badge);
            verifiedBadgeView.setVisibility(View.VISIBLE);
        }else {
            verifiedBadgeView.setVisibility(View.GONE);
        }

        // Load the participant image
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(user.getProfileImg()), avatarImage, false);

        // For "privately" or "secretly" in any case, the invite button reads as the add string.
        // For "publicly" or an empty value this step leaves the text as it is.
        if(!TextUtils.isEmpty(privacy) && ("privately".equalsIgnoreCase(privacy) ||
                "secretly".equalsIgnoreCase(privacy))) {
            inviteButton.setText(AppGlobals.application.getResources().getString(R.string.add));
        }

        // Show the participated tag, the invited status or the invite button
        if(participantIds.contains((long) user.getUserId())) {
            // The host check runs before the role filter, so the host keeps the host label even
            // under "Co-hosts". This branch sets only the label.
            if(hostId == user.getUserId()) {
                participatedLabel.setText(AppGlobals.application.getResources().getString(R.string.host));
            } else if(roleFilter.equalsIgnoreCase("Co-hosts")) {
                participatedLabel.setText(AppGlobals.application.getResources().getString(R.string.cohost));
                participantIcon.setImageResource(R.drawable.co_host_chat_details);
            } else {
                participatedLabel.setText(AppGlobals.application.getResources().getString(R.string.member));
                participantIcon.setImageResource(R.drawable.my_chats_icon);
            }
            participatedLabel.setVisibility(View.VISIBLE);
            participantIcon.setVisibility(View.VISIBLE);
            whiteOverlay.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.GONE);
            alreadyInvitedIcon.setVisibility(View.GONE);
            inviteCheckbox.setVisibility(View.GONE);
            // In readOnly mode participant rows lose any click handler; in normal mode the handler
            // is assigned after this block.
            if(readOnly) {
                rowView.setOnClickListener(null);
            }
        } else {
            // If user is already invited, show status icon
            if(invitedIds.contains((long)user.getUserId())) {
                inviteCheckbox.setVisibility(View.GONE);
                alreadyInvitedIcon.setVisibility(View.VISIBLE);
                if(readOnly) {
                    rowView.setOnClickListener(inviteClickListener);
                }
                participatedLabel.setVisibility(View.GONE);
                participantIcon.setVisibility(View.GONE);
                whiteOverlay.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
            } else {
                // In readOnly mode an invitable user becomes a whole-row checkbox that reports
                // onInviteClick.
                if(readOnly) {
                    inviteCheckbox.setVisibility(View.VISIBLE);
                    rowView.setOnClickListener(checkClickListener);
                    alreadyInvitedIcon.setVisibility(View.GONE);
                    participatedLabel.setVisibility(View.GONE);
                    participantIcon.setVisibility(View.GONE);
                    whiteOverlay.setVisibility(View.GONE);
                    inviteButton.setVisibility(View.GONE);
                } else {
                    if(roleFilter.equalsIgnoreCase("Co-hosts")) {
                        inviteButton.setText("Co-Host");
                    }
                    inviteButton.setVisibility(View.VISIBLE);
                    // The button gets its own position tag, because checkClickListener reads the
                    // tag from the view that was clicked, not from the row.
                    inviteButton.setTag(position);
                    inviteButton.setOnClickListener(checkClickListener);
                    participatedLabel.setVisibility(View.GONE);
                    participantIcon.setVisibility(View.GONE);
                    whiteOverlay.setVisibility(View.GONE);
                    alreadyInvitedIcon.setVisibility(View.GONE);
                }
            }
        }

        // Row click is handled only when readOnly is off
        if(!readOnly) {
            // This replaces any row handler set above, so in normal mode every row, including
            // invited ones, reports onUserClick.
            rowView.setOnClickListener(rowClickListener);
        }
        return rowView;
    }

    /**
     * Empties only userIds. participantIds and invitedIds keep their entries, so a user added
     * again later comes back with the same status.
     */
    public void clear() {
        userIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the list is not redrawn until something notifies it.
     * participantIds can receive duplicates here; invitedIds cannot.
     */
    public void addUser(Long userId, boolean isParticipant, boolean isInvited) {
        userIds.add(userId);
        if(isParticipant) {
            participantIds.add(userId);
        }
        if(isInvited && !invitedIds.contains(userId)){
            invitedIds.add(userId);
        }
    }

    // Mark passed user ID as invited
    public void markInvited(long userId) {
        // The contains check keeps each ID in the list once, so a single removeInvited call clears
        // it.
        if(!invitedIds.contains(userId)) {
            invitedIds.add(userId);
        }
        notifyDataSetChanged();
    }

    // Remove passed user ID from the invited list
    public void removeInvited(long userId) {
        // The long is boxed to Long, so this calls remove(Object) and removes the ID itself rather
        // than the element at that index; only the first match is removed.
        invitedIds.remove(userId);
        notifyDataSetChanged();
    }

    /**
     * Each callback receives the user ID. Which one fires depends on the row's state and on
     * readOnly, as wired in getView.
     */
    public interface OnInviteListActionListener {
        void onInvitedUserClick(long userId);

        void onInviteClick(long userId);

        void onUserClick(long userId);
    }
}
