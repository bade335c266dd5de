/*
 * Shows a suggested user as a feed card with avatar, verification badge, location, interests and a
 * follow button. The adapter inflates one item layout per holder. The holder reads the bound item
 * id and looks up the user, profile and relation from CachedEntityGetter, then draws the card, or
 * a placeholder when the user is not cached. The follow button's state lives in userRelation,
 * which is changed by clicks, by UserRequests follow callbacks and by UserListenerRegistry events,
 * and each change calls bindFollowButton to redraw the button.
 */
package com.talronix.pepoandroid.helpers.adapters.feed.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.listeners.UserListenerRegistry;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.UserProfile;
import com.talronix.production.R;

import java.util.ArrayList;

/**
 * Adapter whose listener must be a UserSuggestionListener, since the getter and setter below both
 * cast to it.
 */
public class UserSuggestionWidget extends FeedWidgetAdapter {

    @Override
    public UserSuggestionListener getListener() {
        // The cast relies on setListener having stored the listener, so any stored listener is
        // already a UserSuggestionListener.
        return (UserSuggestionListener) super.getListener();
    }

    @Override
    public void setListener(FeedWidgetListener pListener) {
        // Casting at set time makes a wrong listener type fail with ClassCastException here rather
        // than later in getListener.
        super.setListener((UserSuggestionListener) pListener);
    }

    @Override
    public UserSuggestionViewHolder onCreateViewHolder(ViewGroup pParent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) pParent.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent without attaching gives the item layout params from the
        // parent while leaving the attaching to the caller.
        View tempView = inflater.inflate(R.layout.user_suggestion_widget_item, pParent, false);
        UserSuggestionViewHolder holder = new UserSuggestionViewHolder(tempView);

        return holder;
    }

    /**
     * onFollowRequested and onUnfollowRequested fire when the button is tapped; onFollowCompleted
     * fires 500 ms after a follow request is sent, not when the server replies.
     */
    public interface UserSuggestionListener extends FeedWidgetAdapter.FeedWidgetListener {

        void onFollowRequested(Long userId);

        void onUnfollowRequested(Long userId);

        void onFollowCompleted(Long userId);
    }

    /**
     * Follow-state changes reach the holder from two sources, its own follow requests
     * (FollowListener) and registry-wide user events (UserStateListener), and both go through
     * updateRelation.
     */
    public static class UserSuggestionViewHolder extends FeedWidgetViewHolder implements
            UserRequests.FollowListener, UserListenerRegistry.UserStateListener {

        @Override
        public UserSuggestionListener getListener() {
            return (UserSuggestionListener) super.getListener();
        }

        private ImageView avatarView = null;
        private View verifiedBadge = null;
        private ImageView verifiedIcon = null;
        private TextView nameText = null;
        private TextView interestsTitle = null;
        private TextView locationText = null;
        private TextView interestsText = null;
        private TextView actionButton = null;

        /**
         * Follow relation of the bound user, loaded in attachClickListeners and then changed in
         * place; bindFollowButton reads it, so it must be loaded before the button is drawn.
         */
        private FollowStatus userRelation;
        /**
         * Shown only in the placeholder state and hidden again by unbind.
         */
        private ImageView contentContainer;

        public UserSuggestionViewHolder(View itemView) {
            super(itemView);
            rootView = (ViewGroup) itemView;
            avatarView = (ImageView) (rootView.findViewById(R.id.main_image));
            verifiedBadge = rootView.findViewById(R.id.verified_badge_view);
            verifiedIcon = (ImageView) (rootView.findViewById(R.id.verified_icon));
            nameText = (TextView) rootView.findViewById(R.id.user_name);
            interestsTitle = (TextView) rootView.findViewById(R.id.interests_title);
            locationText = (TextView) rootView.findViewById(R.id.user_location);
            interestsText = (TextView) rootView.findViewById(R.id.user_interests);
            actionButton = (TextView) rootView.findViewById(R.id.action_button);
            contentContainer = (ImageView) rootView.findViewById(R.id.content_container);
        }

        @Override
        public void attachClickListeners() {
            super.attachClickListeners();

            // The card is filled in here, and the item id doubles as the user id for every lookup
            // below.
            Long itemId = getBoundItemId();
            UserData userData = CachedEntityGetter.getInstance().getNullableUserData(itemId);

            // When the user is not cached, the whole card falls back to the placeholder.
            if (userData != null) {
                nameText.setText(userData.getFullName());
                ImageUtil.loadImage(userData.getProfileImg(), avatarView, true);

                // The internal flag is checked first, so a user who is both internal and verified
                // gets the pepo badge.
                if(userData.isPepoInternal()) {
                	verifiedBadge.setVisibility(View.VISIBLE);
                    verifiedIcon.setImageResource(R.drawable.pepo_badge);
                }
                else if(userData.isVerified()) {
                	verifiedBadge.setVisibility(View.VISIBLE);
                    verifiedIcon.setImageResource(R.drawable.verified_small_icon);
                }
                else {
                	verifiedBadge.setVisibility(View.GONE);
                }

                // The profile is looked up by the id as a string and the relation by the id parsed
                // as an Integer, so an id outside int range makes Integer.valueOf throw
                // NumberFormatException.
                UserProfile userProfile = CachedEntityGetter.getInstance().getUserProfileData(String.valueOf(itemId));

                // Without a profile, location and interests stay as unbind left them, hidden and
                // empty.
                if (userProfile != null) {
                    bindLocation(userProfile.getCurrentCityId());
                    bindInterests(userProfile.getTagIds());
                }

                userRelation = CachedEntityGetter.getInstance().getUserRelation(Integer.valueOf(String.valueOf(itemId)));
                // The button's data tag remembers the user this holder last registered for; 0
                // stands for none, as on a fresh holder.
                int oldUserId = 0;
                Object dataObj = actionButton.getTag(R.id.data);
                if (null != dataObj) {
                    oldUserId = ((UserData) dataObj).getUserId();
                }
                // Registration changes only when the user changes, keeping one registration per
                // holder; moving from user 12 to user 40 unregisters 12 and registers 40, while
                // rebinding to 12 does nothing.
                if (oldUserId != userData.getUserId()) {
                    UserListenerRegistry.getInstance().unregister(oldUserId, this);
                    UserListenerRegistry.getInstance().register(userData.getUserId(), this);
                }
                // The holder and the user data are stored on the button's tags, where
                // onFollowClicked and the unfollow dialog read them.
                actionButton.setTag(R.id.holder, this);
                actionButton.setTag(R.id.data, userData);
                bindFollowButton();

            } else {
                showPlaceholder();
            }
        }

        @Override
        public void unbind() {
            super.unbind();

            // Every view is reset to empty or hidden so that a recycled holder never shows the
            // previous user's data. The registry registration is left in place and is swapped on
            // the next bind.
            avatarView.setImageBitmap(null);
            verifiedBadge.setVisibility(View.GONE);
            nameText.setText("");
            locationText.setText("");
            locationText.setVisibility(View.GONE);
            interestsText.setText("");
            interestsText.setVisibility(View.GONE);
            actionButton.setOnClickListener(null);
            contentContainer.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            interestsTitle.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        }

        /**
         * The view always ends up visible. A zero id shows the R.string.pepo_location text, and a
         * nonzero id shows the cached place name. If no place entry is cached, the text is left as
         * it was.
         */
        private void bindLocation(long locationId) {
            locationText.setVisibility(View.GONE);

            if (0 != locationId) {
                IncludedEntityData locationData = CachedEntityGetter.getInstance().getIncludedEntity
                        (locationId);

                if (locationData != null) {
                    // The cached entity for a city id is assumed to be a Place; any other type
                    // throws ClassCastException.
                    Place place = (Place) locationData.getEntity();
                    locationText.setText(place.getName());
                }
            } else {
                locationText.setText(ResourceHelper.getStringValue(R.string.pepo_location));
            }
            locationText.setVisibility(View.VISIBLE);
        }

        /**
         * Joins the tag names, each prefixed with a space and separated by commas. For example,
         * ids [3, 7] naming Art and Music give " Art, Music". Ids with no cached tag are skipped.
         */
        private void bindInterests(ArrayList<Integer> interestIds) {
            String tags = "";

            if (interestIds != null && interestIds.size() > 0) {
                for (int i = 0; i < interestIds.size(); i++) {
                    Tag tag = CachedEntityGetter.getInstance().getTag(interestIds.get(i));

                    if (tag != null) {
                        if (!tags.isEmpty()) {
                            tags += ",";
                        }
                        tags += " " + tag.getName();
                    }
                }
            }

            // The string is empty for a null or empty list, or when no tag resolves, and then both
            // the title and the text are hidden.
            if (TextUtils.isEmpty(tags)) {
                interestsTitle.setVisibility(View.GONE);
                interestsText.setText("");
                interestsText.setVisibility(View.GONE);
            } else {
                interestsTitle.setVisibility(View.VISIBLE);
                interestsText.setText(tags);
                interestsText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * There are three states. Mutual follow shows "friends" on green, followee only shows
         * "following" on a filled button, and anything else shows "follow" on a hollow one, so a
         * user who only follows you still gets "follow".
         */
        private void bindFollowButton() {
            if(userRelation.getIsFollower() && userRelation.getIsFollowee()) {
                actionButton.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.green_round_button));
                actionButton.setCompoundDrawablesWithIntrinsicBounds(AppGlobals.application.getResources().getDrawable(R.drawable.friends_tick_icon), null,
                        null, null);
                actionButton.setText(AppGlobals.application.getResources().getString(R.string.friends));
                actionButton.setTextColor(AppGlobals.application.getResources().getColor(R.color.white));
            }
            else if(userRelation.getIsFollowee()) {
                actionButton.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.round_button_30b3c5));
                actionButton.setCompoundDrawablesWithIntrinsicBounds(AppGlobals.application.getResources().getDrawable(R.drawable.friends_tick_icon), null,
                        null, null);
                actionButton.setText(AppGlobals.application.getResources().getString(R.string.following));
                actionButton.setTextColor(AppGlobals.application.getResources().getColor(R.color.white));
            }
            else {
                actionButton.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.blue_hollow_round_button_bg));
                actionButton.setCompoundDrawablesWithIntrinsicBounds(AppGlobals.application.getResources().getDrawable(R.drawable.blue_follow_icon), null,
                        null, null);
                actionButton.setText(AppGlobals.application.getResources().getString(R.string.follow));
                actionButton.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_30b3c5));
            }
            actionButton.setVisibility(View.VISIBLE);
            // The holder itself handles the click, and onClick passes on only taps on the action
            // button.
            actionButton.setOnClickListener(this);
        }

        @Override
        public void onFollowStatusChanged(long userId, boolean status) {
            updateRelation(userId, status);
        }

        @Override
        public void onUnfollowStatusChanged(long userId, boolean status) {
            updateRelation(userId, status);
        }

        /**
         * Events for another user, or for a holder with no bound id (0), are ignored, since
         * callbacks can arrive after the holder has been recycled to someone else.
         */
        private void updateRelation(long userId, boolean status)
        {
            long itemId = getBoundItemId();
            if(0 != itemId && itemId == userId)
            {
                // Only the followee flag changes, so unfollowing a mutual friend drops the button
                // from "friends" straight to "follow".
                userRelation.setFollowee(status ? true : false);

                bindFollowButton();
            }
        }

        @Override
        public void onUserStateChanged(int userId, boolean subscribed) {
            // The int user id is widened to long before matching against the bound id.
            updateRelation(userId, subscribed);
        }

        @Override
        public void onClick(View v) {
            // super runs first so the parent's click handling for its own views still happens.
            super.onClick(v);

            if (actionButton == v) {
                onFollowClicked();
            }
        }

        protected void onFollowClicked()
        {
            // Without a listener the tap does nothing at all, not even the request.
            UserSuggestionListener listener = getListener();
            if (null != listener) {
                Object dataObj = actionButton.getTag(R.id.data);
                UserSuggestionViewHolder holder = (UserSuggestionViewHolder) actionButton.getTag(R.id.holder);
                // An unfollow is not shown locally here. The dialog gets the user data and the
                // holder, and the button changes only when a status callback reaches
                // updateRelation.
                if (userRelation.getIsFollowee()) {
                    listener.onUnfollowRequested(getBoundItemId());
                    DialogHelper.showUnfollowDialog(dataObj, holder);
                } else {
                    // Follow is optimistic: the button switches to "following" before the request
                    // is made. The holder is passed as the FollowListener, so a false status in
                    // the reply resets the flag through updateRelation.
                    userRelation.setFollowee(true);
                    bindFollowButton();
                    listener.onFollowRequested(getBoundItemId());
                    final long userId = ((UserData) dataObj).getUserId();
                    new UserRequests().followUser(userId, holder);
                    // The Handler is bound to the calling thread's looper, here the click thread.
                    // The 500 ms delay is fixed and unrelated to the request finishing, and the
                    // listener is fetched again when the delay runs.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            UserSuggestionListener listener = getListener();
                            if (null != listener) {
                                listener.onFollowCompleted(userId);
                            }
                        }
                    }, 500);
                }
            }
        }

        /**
         * Used when the user is not cached: it shows the container and a placeholder avatar, and
         * hides the remove button.
         */
        private void showPlaceholder() {
            contentContainer.setVisibility(View.VISIBLE);
            avatarView.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable
                    .placeholder_image_widget));
            removeButton.setVisibility(View.GONE);
        }
    }
}
