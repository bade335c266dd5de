/*
 * Binds a list of user IDs to RecyclerView rows built from the invitee row layout. Each row shows
 * the user's cached name, avatar and badge plus a participant, already-invited or invitable state.
 * The caller passes the ID lists, the role filter and checkedMap; all are held by reference and
 * changed by the add, mark and remove methods. InviteeViewHolder looks up the row's child views
 * once per inflation, and onBindViewHolder sets their visibility again on every bind. A click
 * reads a position tag from the clicked view, maps it to a user ID and calls the
 * OnInviteeActionListener, unless checkedMap marks that user true.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class InviteesRecyclerAdapter extends RecyclerView.Adapter {
    /**
     * Adapter order: getItemCount and every position lookup read this list.
     */
    private ArrayList<Long> userIds;
    /**
     * A user in this list is drawn as a participant even when the user is also in invitedIds.
     */
    private ArrayList<Long> participantIds;
    private ArrayList<Long> invitedIds;
    /**
     * Set by addUserWithHost for a participant flagged as host, and compared in onBindViewHolder
     * to show the host label. If several hosts are added, the last one wins.
     */
    private long hostId;
    private OnInviteeActionListener listener;
    /**
     * A user mapped to true shows the blocked layer and ignores all clicks; a user mapped to false
     * or absent is handled normally. The constructor argument replaces this initial map.
     */
    private HashMap<Long, Boolean> checkedMap = new HashMap<>();
    private boolean readOnly = false;
    /**
     * Must not be null: onBindViewHolder calls equalsIgnoreCase on it for non-host participant
     * rows and invite-button rows. The constructor argument replaces this default.
     */
    private String roleFilter = "participants";
    /**
     * Only "secretly", in any case, relabels the invite button in this adapter.
     */
    private String privacy = "publicly";

    /**
     * Passing null also drops the three click handlers, and a later non-null listener does not
     * recreate them, so rows bound afterwards get null click listeners.
     */
    public void setListener(OnInviteeActionListener listener) {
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
     * Stores every argument by reference; nothing is copied.
     */
    public InviteesRecyclerAdapter(ArrayList<Long> userIds, ArrayList<Long> participantIds,
                                   ArrayList<Long> invitedIds, String roleFilter,
                                   OnInviteeActionListener listener, HashMap<Long, Boolean> checkedMap) {
        this.userIds = userIds;
        this.participantIds = participantIds;
        this.invitedIds = invitedIds;
        this.listener = listener;
        this.roleFilter = roleFilter;
        this.checkedMap = checkedMap;
    }

    // Row click
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(null != listener) {
                // The tag holds the position set by onBindViewHolder; the cast unboxes it to an
                // int.
                int position = (int) v.getTag();
                Long selectedUserId = getUserIdAt(position);
                // A user mapped to true counts as blocked and the click is ignored; a user mapped
                // to false or absent reaches the listener.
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

    // Invite button click
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != listener) {
                // Reads the position tag from the invite button or, in readOnly mode, from the row
                // layout.
                int position = (int) v.getTag();
                Long selectedUserId = getUserIdAt(position);
                if(checkedMap.containsKey(selectedUserId)){
                    if(!checkedMap.get(selectedUserId)){
                         // Reports onInviteClick under the same blocked-user rule as the row
                         // click.
                         listener.onInviteClick(selectedUserId);
                    }
                }else {
                    listener.onInviteClick(selectedUserId);
                }
            }
        }
    };

    // Click on an already invited row
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != listener) {
                // Attached only in readOnly mode, to rows whose user is already invited.
                int position = (int) v.getTag();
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

    /**
     * Maps an adapter position back to the user ID that the click handlers report.
     */
    public Long getUserIdAt(int position) {
        return userIds.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView attaches item views itself.
        View convertView =  inflater.inflate(R.layout.invitees_list_item, parent, false);
        // Every row uses one view type and one holder class, so each bind can cast to
        // InviteeViewHolder.
        return new InviteeViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The user cache is keyed by int, so the long ID is narrowed before the lookup.
        long inviteeId = getUserIdAt(position);
        // Get user object.
        UserData user = CachedEntityGetter.getInstance().getUserData((int) inviteeId);
        // The cast holds because onCreateViewHolder creates only InviteeViewHolder instances.
        InviteeViewHolder mHolder = (InviteeViewHolder) holder;
        // Set on every bind, so a reused holder doesn't keep the blocked layer from another user.
        if(checkedMap.containsKey(inviteeId)){
            if(checkedMap.get(inviteeId)){
                mHolder.blockedUserLayer.setVisibility(View.VISIBLE);
            }else {
                mHolder.blockedUserLayer.setVisibility(View.GONE);
            }
        }else {
            mHolder.blockedUserLayer.setVisibility(View.GONE);
        }

        // Get participant name
        String participantName = user.getFullName();
        mHolder.nameText.setText(participantName);

        // Verified takes precedence over the internal flag; with neither set, the badge is hidden
        // so a reused holder drops any old badge.
        if(user.isVerified()){
            ((ImageView)mHolder.verifiedBadgeView.findViewById(R.id.verified_icon)).setImageResource(R.drawable.verified_small_icon);
            mHolder.verifiedBadgeView.setVisibility(View.VISIBLE);
        }else if(user.isPepoInternal()){
            ((ImageView)mHolder.verifiedBadgeView.findViewById(R.id.verified_icon)).setImageResource(R.drawable.pepo_badge);
            mHolder.verifiedBadgeView.setVisibility(View.VISIBLE);
        }else {
            mHolder.verifiedBadgeView.setVisibility(View.GONE);
        }

        // Load the participant image
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(user.getProfileImg()), mHolder.avatarImage, false);

        // The add label replaces the invite text only for secret privacy.
        if(!TextUtils.isEmpty(privacy) && "secretly".equalsIgnoreCase(privacy)) {
            mHolder.inviteButton.setText(AppGlobals.application.getResources().getString(R.string.add));
        }

        // Show the participated tag, the invited status or the invite button
        if(participantIds.contains((long) user.getUserId())) {
            if(hostId == user.getUserId()) {
                mHolder.participatedLabel.setText(AppGlobals.application.getResources().getString(R.string.host));
                // Restores the icon captured at inflation, because a reused holder may still show
                // the co-host or member drawable from an earlier bind.
                mHolder.participantIcon.setImageDrawable(mHolder.defaultParticipantIcon);
            } else if(roleFilter.equalsIgnoreCase("Co-hosts")) {
                mHolder.participatedLabel.setText(AppGlobals.application.getResources().getString(R.string.cohost));
                mHolder.participantIcon.setImageResource(R.drawable.co_host_chat_details);
            } else {
                mHolder.participatedLabel.setText(AppGlobals.application.getResources().getString(R.string.member));
                mHolder.participantIcon.setImageResource(R.drawable.my_chats_icon);
            }
            mHolder.participatedLabel.setVisibility(View.VISIBLE);
            mHolder.participantIcon.setVisibility(View.VISIBLE);
            mHolder.whiteOverlay.setVisibility(View.VISIBLE);
            mHolder.inviteButton.setVisibility(View.GONE);
            mHolder.alreadyInvitedIcon.setVisibility(View.GONE);
        } else {
            // If user is already invited, show status icon
            if(invitedIds.contains((long)user.getUserId())) {
                mHolder.inviteCheckbox.setVisibility(View.GONE);
                mHolder.alreadyInvitedIcon.setVisibility(View.VISIBLE);
                // In readOnly mode an invited row reports onInvitedUserClick through
                // checkClickListener.
                if(readOnly) {
                    mHolder.mainLayout.setOnClickListener(checkClickListener);
                }
                mHolder.participatedLabel.setVisibility(View.GONE);
                mHolder.participantIcon.setVisibility(View.GONE);
                mHolder.whiteOverlay.setVisibility(View.GONE);
                mHolder.inviteButton.setVisibility(View.GONE);
            } else {
                if(readOnly) {
                    mHolder.inviteCheckbox.setVisibility(View.VISIBLE);
                    // In readOnly mode an invitable row becomes a whole-row checkbox that reports
                    // onInviteClick.
                    mHolder.mainLayout.setOnClickListener(inviteClickListener);
                    mHolder.alreadyInvitedIcon.setVisibility(View.GONE);
                    mHolder.participatedLabel.setVisibility(View.GONE);
                    mHolder.participantIcon.setVisibility(View.GONE);
                    mHolder.whiteOverlay.setVisibility(View.GONE);
                    mHolder.inviteButton.setVisibility(View.GONE);
                } else {
                    if(roleFilter.equalsIgnoreCase("Co-hosts")) {
                        // Under the "Co-hosts" filter the button text becomes the literal
                        // "Co-Host" instead of the invite or add text.
                        mHolder.inviteButton.setText("Co-Host");
                    }
                    mHolder.inviteButton.setVisibility(View.VISIBLE);
                    // The button gets its own position tag because inviteClickListener reads the
                    // tag from the view that was clicked.
                    mHolder.inviteButton.setTag(position);
                    mHolder.inviteButton.setOnClickListener(inviteClickListener);
                    mHolder.participatedLabel.setVisibility(View.GONE);
                    mHolder.participantIcon.setVisibility(View.GONE);
                    mHolder.whiteOverlay.setVisibility(View.GONE);
                    mHolder.alreadyInvitedIcon.setVisibility(View.GONE);
                }
            }
        }

        // Row click is handled only when readOnly is off
        if(!readOnly) {
            // Reset on each bind because holders are reused at other positions.
            mHolder.mainLayout.setTag(position);
            // Replaces any row handler set above, so when readOnly is off every row, including
            // invited ones, reports onUserClick.
            mHolder.mainLayout.setOnClickListener(rowClickListener);
        }
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, not user IDs, so an item's ID changes when rows are added or removed
        // before it.
        return position;
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }
    public void clear() {
        // Empties only userIds; participantIds, invitedIds and hostId keep their values.
        userIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so new rows appear only after something calls notifyDataSetChanged.
     * participantIds can receive duplicates; invitedIds cannot.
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

    /**
     * isHost counts only together with isParticipant. For example, (7, true, false, true) makes 7
     * the host, while (7, false, false, true) leaves hostId unchanged.
     */
    public void addUserWithHost(Long userId, boolean isParticipant, boolean isInvited, boolean isHost) {
        userIds.add(userId);
        if(isParticipant) {
            if(isHost) {
                this.hostId = userId;
            }
            participantIds.add(userId);
        }
        if(isInvited && !invitedIds.contains(userId)){
            invitedIds.add(userId);
        }
    }

    // Mark all as invited
    public void markAllInvited() {
        // Appends every current user ID with no duplicate check, so an ID already in invitedIds
        // appears twice. Rendering only uses contains, so such rows look the same.
        for(int i = 0; i <  userIds.size(); i++) {
            invitedIds.add(userIds.get(i));
        }
        notifyDataSetChanged();
    }

    // Mark passed user ID as invited
    public void markInvited(long userId) {
        // The contains check keeps this path from adding an ID twice.
        if(!invitedIds.contains(userId)) {
            invitedIds.add(userId);
        }
        notifyDataSetChanged();
    }

    public void removeUser(long userId) {
        // The long is boxed to Long, so remove(Object) removes the ID rather than the element at
        // that index. The list is redrawn only when an ID was actually removed; participantIds and
        // invitedIds keep the ID.
        if(userIds.remove(userId)) {
            notifyDataSetChanged();
        }
    }

    public interface OnInviteeActionListener {
        void onUserClick(long userId);
        void onInviteClick(long userId);
        void onInvitedUserClick(long userId);
    }

    /**
     * Looks up the row's child views, and the participant icon the layout starts with, once per
     * inflation, so binds don't search the view tree.
     */
    private static class InviteeViewHolder extends RecyclerView.ViewHolder {
        FrameLayout mainLayout;
        TextView nameText;
        ImageView avatarImage;
        FrameLayout verifiedBadgeView;
        ImageView alreadyInvitedIcon;
        TextView inviteButton;
        TextView participatedLabel;
        ImageView participantIcon;
        ImageView inviteCheckbox;
        View whiteOverlay;
        View blockedUserLayer;
        /**
         * The participant icon's drawable as inflated, used to reset the icon on host rows.
         */
        Drawable defaultParticipantIcon;

        InviteeViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
            nameText = itemView.findViewById(R.id.user_name);
            avatarImage = (CircleImageView) itemView.findViewById(R.id.profile_img);
            verifiedBadgeView = itemView.findViewById(R.id.verified_badge_view);
            alreadyInvitedIcon = itemView.findViewById(R.id.already_invited);
            inviteButton = itemView.findViewById(R.id.invite);
            participatedLabel = itemView.findViewById(R.id.already_participated);
            participantIcon = itemView.findViewById(R.id.participant_icon);
            inviteCheckbox = itemView.findViewById(R.id.invite_checkbox);
            whiteOverlay = itemView.findViewById(R.id.white_overlay);
            blockedUserLayer = itemView.findViewById(R.id.blocked_user_layer);
            // Read before any bind changes the icon, so this holds the layout's own drawable.
            defaultParticipantIcon = participantIcon.getDrawable();
        }
    }
}
