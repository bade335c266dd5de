package com.talronix.pepoandroid.helpers.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

/**
 * One user row (R.layout.user_list_row): picture, name and up to two action texts, which stay
 * hidden unless an adapter shows them. Shared by the user-id list adapters.
 */
public class UserRowViewHolder extends RecyclerView.ViewHolder {

    final ImageView image;
    final TextView name;
    final TextView primaryAction;
    final TextView secondaryAction;

    public UserRowViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.user_row_image);
        name = (TextView) itemView.findViewById(R.id.user_row_name);
        primaryAction = (TextView) itemView.findViewById(R.id.user_row_primary_action);
        secondaryAction = (TextView) itemView.findViewById(R.id.user_row_secondary_action);
    }

    static View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_row, parent, false);
    }

    /**
     * Binds the cached user; a user not in the cache shows the placeholder the cache gives.
     */
    void bind(long userId) {
        bind(CachedEntityGetter.getInstance().getUserData((int) userId));
    }

    void bind(UserData userData) {
        image.setImageBitmap(null);
        name.setText(userData.getFullName());
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(userData.getProfileImg()), image, false);
    }
}
