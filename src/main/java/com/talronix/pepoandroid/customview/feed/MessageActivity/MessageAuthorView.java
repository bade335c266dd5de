/*
 * Header row for a message author: name, profile image, verified badge, user type, time-ago label,
 * view count and a follow button whose icon comes from the cached follow relation. setUserData
 * fills the name, image and badge and wires the clicks, while setFollowing stores the user id that
 * follow clicks and follow-state callbacks use. Follow callbacks update the cached FollowStatus
 * and redraw the icon. release cancels a pending image load, unregisters this view from
 * UserListenerRegistry for the stored id and clears click listeners. An optional external click
 * listener is held weakly and receives name or image clicks in some cases.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.UserProfileActivity;
import com.talronix.pepoandroid.customview.trackable.TrackableRelativeLayout;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.listeners.UserListenerRegistry;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class MessageAuthorView extends TrackableRelativeLayout implements View.OnClickListener, UserRequests.FollowListener, UserListenerRegistry.UserStateListener {

    /**
     * Set only by setFollowing; it is 0 until then and is used by follow clicks, follow callbacks
     * and release.
     */
    private int userId;
    private TextView dotView;
    private UserData userData;
    private TextView userNameView;
    private View verifiedBadgeView;
    private ImageView followView, profileImageView;
    private TextView chatTimeView, userTypeView, viewCountView;
    /**
     * Kept so release can cancel an in-flight image load when the view is reused.
     */
    private ImageLoader.ImageContainer profileImageRequest;
    /**
     * When true, a name click goes to the external listener first, if one is set.
     */
    private boolean spanUserName;

    /**
     * Weak, so this view does not keep its listener alive; it starts out holding null, so get()
     * returns null until setOnClickListenerOnAllViews is called.
     */
    private WeakReference<OnClickListener> clickListenerRef = new WeakReference<>(null);

    public MessageAuthorView(Context context) {
        super(context);
        initViews();
    }

    public MessageAuthorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MessageAuthorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.message_author_layout, this);

        userNameView = (TextView) findViewById(R.id.user_name);
        followView = (ImageView) findViewById(R.id.follow_tv);
        verifiedBadgeView = (View) findViewById(R.id.verified_badge_view);
        profileImageView = (ImageView) findViewById(R.id.profile_img);
        chatTimeView = (TextView) findViewById(R.id.chat_time);
        userTypeView = (TextView) findViewById(R.id.user_type);
        viewCountView = (TextView) findViewById(R.id.view_count);
        dotView = (TextView) findViewById(R.id.dot_view);

    }

    /**
     * Requires a non-null userData; the follow icon and userId come only from setFollowing, not
     * from here.
     */
    public void setUserData(UserData userData) {
        this.userData = userData;
        setUserName(userData.getFullName());
        setmProfileImage(userData.getProfileImg());
        setVerifiedBadgeViewVisibility(userData.isVerified());
        followView.setOnClickListener(this);
        profileImageView.setOnClickListener(this);
        userNameView.setOnClickListener(this);
    }

    public void setUserName(CharSequence newName) {
        userNameView.setText(newName);
        // LinkMovementMethod lets clickable spans inside the name receive taps.
        userNameView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setUserNameTextColor(int color) {
        userNameView.setTextColor(color);
    }

    public void setmProfileImage(String imageUrl) {
        profileImageRequest = ImageUtil.loadImage(imageUrl, profileImageView);
    }

    public void setmUserType(String type) {
        // Null and empty both count as empty, so the view is removed from layout with GONE.
        if (!TextUtils.isEmpty(type)) {
            userTypeView.setText(type);
            userTypeView.setVisibility(VISIBLE);
        }else {
            userTypeView.setVisibility(GONE);
        }
    }

    public void setChatTime(long timeStamp) {
        chatTimeView.setText(DateUtils.formatTimeAgo(timeStamp));
        chatTimeView.setVisibility(VISIBLE);
    }

    public void setViewCount(int viewCount) {
        viewCountView.setText(String.valueOf(viewCount));
        // The text is set even for zero; counts of 0 or below hide the count and dot with
        // INVISIBLE, keeping their space. For example, 0 hides them while 3 shows "3".
        if (viewCount > 0) {
            viewCountView.setVisibility(VISIBLE);
            dotView.setVisibility(VISIBLE);
        }else {
            viewCountView.setVisibility(INVISIBLE);
            dotView.setVisibility(INVISIBLE);
        }
    }

    public ImageView getProfileImageView() {
        return profileImageView;
    }

    public void setVerifiedBadgeViewVisibility(boolean state) {
        if (state) {
            verifiedBadgeView.setVisibility(VISIBLE);
        } else {
            verifiedBadgeView.setVisibility(GONE);
        }
    }

    public void setFollowing(int userId) {
        this.userId = userId;
        // The signed-in user's own row hides the follow button, and INVISIBLE keeps its space.
        if (AppGlobals.currentUser.getUserId() == userId) {
            followView.setVisibility(INVISIBLE);
        } else {
            FollowStatus followStatus = CachedEntityGetter.getInstance().getUserRelation(userId);
            // Followee and follower gives the friends icon, followee only gives the following
            // icon, and otherwise the follow icon is shown.
            if (followStatus.getIsFollowee()) {
                if (followStatus.getIsFollower()) {
                    followView.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.friends_icon));
                } else {
                    followView.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.following_icon));
                }
            } else {
                followView.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.follow_icon));
            }
            followView.setVisibility(VISIBLE);
        }
    }

    public void release() {
        setVerifiedBadgeViewVisibility(false);

        // Cancel and forget the pending image load before the image is cleared below.
        if (profileImageRequest != null) {
            profileImageRequest.cancelRequest();
            profileImageRequest = null;
        }
        // Uses the id stored by setFollowing at the time of the call.
        UserListenerRegistry.getInstance().unregister(userId, this);
        userNameView.setOnClickListener(null);
        profileImageView.setOnClickListener(null);
        profileImageView.setImageDrawable(null);
    }

    /**
     * Only stores the listener weakly; it is not attached to child views here but is called from
     * onClick.
     */
    public void setOnClickListenerOnAllViews(OnClickListener onClickListener) {
        clickListenerRef = new WeakReference<>(onClickListener);
    }

    public void setViewCountVisibility(boolean state) {
        viewCountView.setVisibility(state ? VISIBLE : INVISIBLE);
        dotView.setVisibility(state ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_name:
                // With spanUserName set and a live listener, the name click goes only to that
                // listener; otherwise it continues into the profile case below.
                if (spanUserName){
                    OnClickListener current = clickListenerRef.get();
                    if (current != null) {
                        current.onClick(v);
                        break;
                    }
                }
                // Falls through to open the profile when the listener did not handle the click.
            case R.id.profile_img:
                // With user data, open UserProfileActivity for that user's id; without it, hand
                // the click to the external listener if it is still alive.
                if (userData != null) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), UserProfileActivity.class);
                    intent.putExtra("user_id", userData.getUserId());
                    getContext().startActivity(intent);
                } else {
                    OnClickListener current = clickListenerRef.get();
                    if (current != null) {
                        current.onClick(v);
                    }
                }
                break;
            case R.id.follow_tv:
                // Reads the relation and user from the cache by the id from setFollowing; a
                // current followee gets the unfollow dialog with this view as its listener, and
                // anyone else gets a follow request.
                FollowStatus followStatus = CachedEntityGetter.getInstance().getUserRelation(userId);
                // This local shadows the userData field, so tracking uses the cached user for
                // userId.
                UserData userData = CachedEntityGetter.getInstance().getUserData(userId);
                if (followStatus.getIsFollowee()) {
                    DialogHelper.showUnfollowDialog(userData, this);
                    track("unfollow_clicked", userData,"feed_message_unfollow");
                } else {
                    new UserRequests().followUser(userId, this);
                    track("follow_clicked", userData, "feed_message_follow");
                }
                break;
        }
    }

    @Override
    public void onFollowStatusChanged(long id, boolean follow) {
        updateFollowState(id, follow);
    }

    private void updateFollowState(long id, boolean state) {
        // Ignores callbacks for other users; the int userId widens to long for the comparison.
        if (userId == id) {
            FollowStatus followStatus = CachedEntityGetter.getInstance().getUserRelation(userId);
            // Writes the flag into the cached relation, then setFollowing re-reads the relation
            // and redraws the icon.
            followStatus.setFollowee(state);
            setFollowing(userId);
        }
    }

    @Override
    public void onUnfollowStatusChanged(long id, boolean unfollow) {
        updateFollowState(id, unfollow);
    }

    @Override
    public void onUserStateChanged(int userId, boolean state) {
        updateFollowState(userId, state);
    }

    public void setSpanUserName(boolean mSpanUserName) {
        this.spanUserName = mSpanUserName;
    }
}
