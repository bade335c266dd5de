/*
 * Shows a list of users as rows with an avatar, the first word of the full name and an optional
 * badge. The adapter keeps the list it was given and reads it by position for binding, item ids
 * and the item count. Each bind first resets the recycled holder, then picks the badge, loads the
 * avatar and sets the name.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.util.ArrayList;

public class UserAdapter extends RecyclerView.Adapter {
    /**
     * Held as passed in, so the count and rows follow whatever this list holds when RecyclerView
     * asks.
     */
    private ArrayList<UserData> users;

    public UserAdapter(ArrayList<UserData> users) {
        this.users = users;
    }

    private static class UserViewHolder extends RecyclerView.ViewHolder {
        FrameLayout verifiedBadge;
        ImageView verifiedIcon;
        ImageView avatar;
        TextView nameText;

        UserViewHolder(View itemView) {
            super(itemView);
            this.avatar = (ImageView) itemView.findViewById(R.id.profile_img);
            this.nameText = (TextView) itemView.findViewById(R.id.user_name);
            this.verifiedBadge = (FrameLayout) itemView.findViewById(R.id.verified_badge_view);
            this.verifiedIcon = (ImageView) itemView.findViewById(R.id.verified_icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.users_list_item,
                parent, false);
        UserViewHolder vh = new UserViewHolder(itemView);
        return vh;
    }

    // BindViewHolder
    // - get data from users at specified position
    // - replace the contents of the view with that element
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        UserData userData = getUser(position);
        UserViewHolder holder = (UserViewHolder) baseHolder;
        resetViewHolder(holder);
        // Verified takes precedence: a user who is both verified and internal shows only the
        // verified icon, and a user who is neither keeps the badge hidden by resetViewHolder.
        if (userData.isVerified()) {
            holder.verifiedIcon.setImageResource(R.drawable.verified_small_icon);
            holder.verifiedBadge.setVisibility(View.VISIBLE);
        } else if (userData.isPepoInternal()) {
            holder.verifiedIcon.setImageResource(R.drawable.pepo_badge);
            holder.verifiedBadge.setVisibility(View.VISIBLE);
        }
        // The profile image URL passes through CommonUtils.buildEncodedUrl before loading.
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(userData.getProfileImg()), holder.avatar, false);
        // Shows only the text before the first space, for example Ada from Ada Lovelace; a name
        // with no space is shown whole.
        holder.nameText.setText(userData.getFullName().split(" ")[0]);
    }

    /**
     * The badge icon itself is not reset, since it is set every time the badge is made visible.
     */
    private void resetViewHolder(UserViewHolder holder) {
        holder.nameText.setText("");
        holder.avatar.setImageBitmap(null);
        holder.verifiedBadge.setVisibility(View.GONE);
    }

    public UserData getUser(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user's id serves as the item id for this position.
        return users.get(position).getUserId();
    }

    // Return the size of dataset
    @Override
    public int getItemCount() {
        return users.size();
    }
}
