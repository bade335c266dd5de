/*
 * Lists participants as ListView rows, each with the cached name, avatar, user ID text and a
 * verified or internal badge. The row for currentUserId shows the creator label and icon as the
 * layout defines them. Rows for IDs in coHostIds show a co-host label and icon, and all other rows
 * hide both. The ID lists are held by reference and changed by the add and remove methods.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.util.ArrayList;

public class ParticipantsAdapter extends BaseAdapter {
    private ArrayList<Integer> userIds;
    /**
     * Defaults to 0 until setCurrentUserId is called; compared with each row's user to mark the
     * creator row.
     */
    private int currentUserId;
    /**
     * Checked with contains during each bind; addUserWithCoHost adds to it.
     */
    private ArrayList<Integer> coHostIds;
    private MyApplication app = AppGlobals.application;

    public ParticipantsAdapter(ArrayList<Integer> userIds, ArrayList<Integer> coHostIds) {
        this.userIds = userIds;
        this.coHostIds = coHostIds;
    }

    @Override
    public int getCount() {
        return userIds.size();
    }

    public Integer getUserIdAt(int position) {
        return userIds.get(position);
    }

    @Override
    public Object getItem(int i) {return getUserIdAt(i);}

    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // getUserIdAt returns an Integer, which is unboxed for the cache lookup.
        UserData user = CachedEntityGetter.getInstance().getUserData(getUserIdAt(position));
        View rowView = convertView;
        // The current user's row is always inflated fresh, so its creator label and icon come
        // straight from the layout and not from a recycled co-host row's text and image.
        if (null == convertView || getUserIdAt(position) == currentUserId) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.participants_item_view, viewGroup, false);
        }

        TextView nameText = rowView.findViewById(R.id.user_name);
        CircleImageView avatarImage = rowView.findViewById(R.id.profile_img);
        TextView creatorLabel = rowView.findViewById(R.id.creator);
        ImageView iCoHost = rowView.findViewById(R.id.creator_icon);
        TextView userId = rowView.findViewById(R.id.user_id);
        LinearLayout layout = rowView.findViewById(R.id.main_linear_layout);

        Log.d(getClass().getName(), "User:" + user.getFullName());

        // Get participant name
        String participantName = user.getFullName();
        if(user.getUserId() == currentUserId) {
            creatorLabel.setVisibility(View.VISIBLE);
            iCoHost.setVisibility(View.VISIBLE);
        } else if(coHostIds.contains(user.getUserId())) {
            // The co-host label is set as a literal string, not from string resources.
            creatorLabel.setText("Co-Host");
            iCoHost.setImageResource(R.drawable.co_host_chat_details);
            creatorLabel.setVisibility(View.VISIBLE);
            iCoHost.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a recycled co-host row doesn't keep its label.
            creatorLabel.setVisibility(View.GONE);
            iCoHost.setVisibility(View.GONE);
        }

        FrameLayout verifiedBadgeView = rowView.findViewById(R.id.verified_badge_view);
        // Verified takes precedence over the internal flag; with neither set, the badge is hidden
        // on reused rows.
        if(user.isVerified()){
            ((ImageView)verifiedBadgeView.findViewById(R.id.verified_icon)).setImageResource(R.drawable.verified_small_icon);
            verifiedBadgeView.setVisibility(View.VISIBLE);
        }else if(user.isPepoInternal()){
            ((ImageView)verifiedBadgeView.findViewById(R.id.verified_icon)).setImageResource(R.drawable.pepo_badge);
            verifiedBadgeView.setVisibility(View.VISIBLE);
        }else {
            verifiedBadgeView.setVisibility(View.GONE);
        }

        // Set participant name
        nameText.setText(participantName);

        // Load the participant image
        String participantImageUrl = user.getProfileImg();
        // Appending "" turns the int ID into text; setText(int) would treat the number as a string
        // resource ID.
        userId.setText(user.getUserId() + "");
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(participantImageUrl), avatarImage,  false);
        // A newly inflated row has not been measured yet, so this can log 0.
        Log.d(getClass().getName(), "Position:" + position + "::" + rowView.getMeasuredHeight());

        return rowView;
    }

    /**
     * Empties the caller's list as well, since it is held by reference; coHostIds keeps its
     * entries.
     */
    public void clear() {
        userIds.clear();
        notifyDataSetChanged();
    }

    public void addUser(Integer userId) {
        // Does not notify, so the row appears only after something calls notifyDataSetChanged.
        userIds.add(userId);
    }

    public void removeUser(Integer userId) {
        // The Integer argument selects remove(Object), so the ID is removed by value and not used
        // as an index; the list redraws only when something was removed.
        if(userIds.remove(userId)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds the user and, if flagged, marks the user as co-host. Like addUser, it does not redraw
     * the list.
     */
    public void addUserWithCoHost(Integer userId, boolean isCoHost) {
        userIds.add(userId);
        if(isCoHost) {
            this.coHostIds.add(userId);
        }
    }
}
