/*
 * Holds and fills the views of one conversation row in a RecyclerView list. bind stores the
 * FeedData on the main layout, then fills the user name, date, cover image, title, creator line
 * and unread count in that order. Most of this comes from the item's ConversationData and from
 * users cached in CachedEntityGetter. Subclasses change a row by overriding the protected bind
 * steps. The cover is fetched through the Volley ImageLoader, with the requested url kept as the
 * image view's tag so that responses meant for an earlier binding of a recycled holder are
 * dropped; without a url, a bundled cover drawable is used instead.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

public class ChannelViewHolder extends RecyclerView.ViewHolder {
    private View overlayView;
    private FrameLayout mainLayout;
    private ImageView backgroundImage;
    private TextView titleView;
    private TextView dateStamp;
    private TextView userNameView;
    private TextView unreadCountView;
    private TextView createdByView;
    /**
     * Held weakly so the holder does not by itself keep the Context from being collected.
     * getContext returns null once it has been.
     */
    private WeakReference<Context> contextRef = null;

    public ChannelViewHolder(View rootView) {
        super(rootView);

        bindViews(rootView);

        contextRef = new WeakReference<>(rootView.getContext());
    }

    public Context getContext() {
        return null != contextRef ? contextRef.get() : null;
    }

    /** The row's clickable layout (R.id.view_main_layout); bind stores the FeedData on it. */
    public FrameLayout getMainView() {
        return mainLayout;
    }

    private void bindViews(View rootView) {

        mainLayout = (FrameLayout) rootView.findViewById(R.id.view_main_layout);
        backgroundImage = (ImageView) rootView.findViewById(R.id.chat_background_image);
        dateStamp = (TextView) rootView.findViewById(R.id.date_stamp);
        titleView = (TextView) rootView.findViewById(R.id.chat_title);
        createdByView = (TextView) rootView.findViewById(R.id.created_by);
        userNameView = (TextView) rootView.findViewById(R.id.user_name);
        unreadCountView = (TextView) rootView.findViewById(R.id.unread_count);
        overlayView = rootView.findViewById(R.id.overlay);
    }

    public void bind(FeedData f) {
        // The tag lets code that handles the main layout read back which feed item the row shows.
        mainLayout.setTag(f);

        bindUserName(f);
        bindDateStamp(f);

        ConversationData conversationData = f.getConversationData();

        bindCoverImage(conversationData);

        bindTitle(conversationData);

        bindCreatedBy(conversationData);

        bindUnreadCount(conversationData);
    }

    protected void bindUserName(FeedData f) {
        if (null != userNameView) {
            // The user comes from the cache only. If it is not cached, the text is not set and the
            // view keeps whatever it showed before.
            UserData userData = CachedEntityGetter.getInstance().getNullableUserData(f.getUserId());

            if (null != userData) {
                userNameView.setText(userData.getFullName());
            }
        }
    }

    protected void bindDateStamp(FeedData f) {
        String activityTime = DateUtils.formatActivityTime(f.getTimestamp());

        dateStamp.setText(activityTime);
    }

    protected void bindTitle(ConversationData conversationData) {
        titleView.setText(conversationData.getTitle());
    }

    protected void bindCreatedBy(ConversationData conversationData) {
        if (null != createdByView) {
            UserData userData = CachedEntityGetter.getInstance().getNullableUserData(conversationData.getStartedBy());

            // An uncached creator gives an empty name inside the by string; the line is still
            // shown.
            String creatorName = null == userData ? "" : userData.getFullName();

            String by = String.format(Locale.US, ResourceHelper.getStringValue(R.string.by), creatorName);

            String createdByFormatted;

            // Worked cases: 1 friend with a friend as starter gives the by text, a bullet and "1
            // friend". 3 friends without a friend as starter gives only "3 friends". 0 friends
            // gives only the by text.
            if (conversationData.getFriendsCount() > 0) {

                String friendString = conversationData.getFriendsCount() > 1 ? "%d friends" : "%d friend";

                String friendsCountText = String.format(Locale.US, friendString, conversationData.getFriendsCount());

                if (conversationData.isStartedByFriend()) {
                    createdByFormatted = by + " " + "\u2022" + " " + friendsCountText;
                } else {
                    createdByFormatted = friendsCountText;
                }
            } else {
                createdByFormatted = by;
            }

            createdByView.setText(createdByFormatted);
        }
    }

    /**
     * Clears the cover by both its drawable and its bitmap.
     */
    public void clearImage() {
        if (null != backgroundImage) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setImageBitmap(null);
        }
    }

    public void bindCoverImage(final ConversationData conversation) {
        String imageLoad = ImageUtil.encodeImageUrl(conversation.getImageUrl());
        // Set before the request so the listeners can compare it with the response url. It is set
        // even when empty, which replaces any url from an earlier binding.
        backgroundImage.setTag(imageLoad);
        if (!TextUtils.isEmpty(imageLoad)) {
            VolleyManager.getImageLoader().get(imageLoad, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (backgroundImage != null) {
                        // Acts only if this row still shows the url the response was requested
                        // for, compared ignoring case.
                        if (response.getRequestUrl().equalsIgnoreCase((String) backgroundImage.getTag())) {
                            Bitmap bitmap = response.getBitmap();
                            if (bitmap != null) {
                                Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                backgroundImage.setImageBitmap(bitmap);

                                // the overlay is shown only for a negative cover id
                                if (conversation.getPepoCoverId() < 0 && ChannelViewHolder.this.overlayView != null) {
                                    ChannelViewHolder.this.overlayView.setVisibility(View.VISIBLE);
                                } else if (ChannelViewHolder.this.overlayView != null) {
                                    ChannelViewHolder.this.overlayView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> map) {
                    if (backgroundImage != null) {
                        if (response.getRequestUrl().equalsIgnoreCase((String) backgroundImage.getTag())) {
                            // When the response carries the X-Pepo-Thumb header, its decoded
                            // bitmap is shown under the same url check as onResponse, with the
                            // same overlay rule.
                            if (null != map.get("X-Pepo-Thumb")) {
                                // the header carries a base64 encoded jpeg thumbnail
                                String imageBase64 = map.get("X-Pepo-Thumb").replace("data:image/jpeg;base64,", "");
                                byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
                                final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                Log.d("Base64 Header", imageBase64);

                                // Posting to the main looper makes the view update run on the UI
                                // thread, whatever thread delivered the headers.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        backgroundImage.setImageBitmap(bitmap);
                                        if (conversation.getPepoCoverId() < 0 && ChannelViewHolder.this.overlayView != null) {
                                            ChannelViewHolder.this.overlayView.setVisibility(View.VISIBLE);
                                        } else if (ChannelViewHolder.this.overlayView != null) {
                                            ChannelViewHolder.this.overlayView.setVisibility(View.GONE);
                                        }
                                    }
                                });

                            }
                        }
                    }
                }
            });
        } else {
            // no image url: use one of the bundled covers, picked by conversation id
            long id = conversation.getConversationId() % 7 + 1;
            // Example: conversation id 10 gives 10 % 7 + 1 = 4, so drawable/cover_image_4.
            // Non-negative ids cycle through covers 1 to 7.
            String resName = "drawable/cover_image_" + id;
            // getIdentifier resolves the name to a resource id at runtime, inside the app's own
            // package.
            final int resourceId = AppGlobals.application.getResources().getIdentifier(resName, null, AppGlobals.application.getPackageName());
            backgroundImage.setImageResource(resourceId);
            // Bundled covers never show the overlay.
            overlayView.setVisibility(View.GONE);
        }
    }

    protected void bindUnreadCount(ConversationData conversation) {

        final int unreadCount = conversation.getUnreadCount();
        // Hidden when there are no unread messages or when every message is unread. Example: 3
        // unread of 5 shows "3", while 5 unread of 5 hides the badge.
        if (unreadCount > 0 && unreadCount != conversation.getTotalMessages()) {
            unreadCountView.setText(String.valueOf(unreadCount));
            unreadCountView.setVisibility(View.VISIBLE);
        } else {
            unreadCountView.setVisibility(View.GONE);
        }
    }

    /**
     * The bind steps set the text of these two views but never their visibility; that is left to
     * this method and hideHeaderInfo.
     */
    public void showHeaderInfo() {
        userNameView.setVisibility(View.VISIBLE);
        dateStamp.setVisibility(View.VISIBLE);
    }

    public void hideHeaderInfo() {
        userNameView.setVisibility(View.GONE);
        dateStamp.setVisibility(View.GONE);
    }

    public FrameLayout getMainLayout() {
        return mainLayout;
    }

    public TextView getDateStamp() {
        return dateStamp;
    }

    public TextView getUserNameView() {
        return userNameView;
    }

    /**
     * Kinds from "deleted" to "fave" must match exactly, while the later kinds match ignoring
     * case. Several kinds map to an empty string, and any kind not listed returns the literal
     * "unhandled".
     */
    public String describeEvent(String eventKind, String eventDetails){
        String description;

        if (eventKind.equals("deleted")){
            description = "";

        } else if (eventKind.equals("archived")){
            description = ResourceHelper.getStringValue(R.string.archived_chat);

        } else if (eventKind.equals("reopened")){
            description = ResourceHelper.getStringValue(R.string.reopened_the_chat);

        } else if (eventKind.equals("url_updated")){
            description = ResourceHelper.getStringValue(R.string.chat_url_change);

        } else if (eventKind.equals("bg_update")){
            description = ResourceHelper.getStringValue(R.string.changed_the_chat_cover);

        } else if (eventKind.equals("title_update")){
            description = ResourceHelper.getStringValue(R.string.title_change);

        } else if (eventKind.equals("fave")){
            description = "";

        } else if (eventKind.equalsIgnoreCase("create")) {
            description  = ResourceHelper.getStringValue(R.string.created_a_new_chat);

        } else if(eventKind.equalsIgnoreCase("broadcast_mode_on")) {
            description = "";

        } else if(eventKind.equalsIgnoreCase("broadcast_mode_off")) {
            description = "";

        } else if(eventKind.equalsIgnoreCase("ama_on_via_setting")) {
            description = ResourceHelper.getStringValue(R.string.host_is_taking_qa);

        } else if(eventKind.equalsIgnoreCase("ama_off")) {
            description = "";

        } else if(eventKind.equalsIgnoreCase("ama_on_via_timer")) {
            description = ResourceHelper.getStringValue(R.string.host_is_taking_live_qa);

        } else if(eventKind.equalsIgnoreCase("conversation_visibility_update")) {
            // For visibility updates, eventDetails picks the word put into R.string.made_the_chat.
            // Any other value gives an empty string.
            switch (eventDetails) {
                case "publicly":
                    description = ResourceHelper.getFormattedString(R.string.made_the_chat,AppGlobals.application.getResources().getString(R.string.public_t));
                    break;
                case "secretly":
                    description = ResourceHelper.getFormattedString(R.string.made_the_chat,AppGlobals.application.getResources().getString(R.string.secret_text));
                    break;
                case "privately":
                    description = ResourceHelper.getFormattedString(R.string.made_the_chat,AppGlobals.application.getResources().getString(R.string.private_text));
                    break;
                default:
                    description = "";
                    break;
            }
        } else {
            description = "unhandled";
        }

        return description;
    }
}
