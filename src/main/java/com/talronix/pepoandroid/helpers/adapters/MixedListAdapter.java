/*
 * Shows one scrolling list that mixes four kinds of items: conversations, users stored as numeric
 * id strings, tags, and search-result messages. getItemViewType maps each element's class to a
 * view type from 0 to 3, onCreateViewHolder inflates the matching layout and makes the adapter the
 * click listener, and onBindViewHolder fills the holder from the item and from entities cached in
 * CachedEntityGetter. Taps reach onClick, which finds the item through the position stored in the
 * view's tag and reports it to ListItemListener. A secret-message request remembers its row in
 * pendingHolder until onSecretMessageError or onConversationReady answers for the same user id.
 * Search-result thumbnails load through the Volley ImageLoader, and each view's url tag keeps late
 * responses out of recycled rows.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.EditTag.TagLayout;
import com.talronix.pepoandroid.customview.emoji.ExpandableTextLayout;
import com.talronix.pepoandroid.customview.feed.MessageActivity.MessageAuthorView;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.messageview.ReactionsRepliesCountView;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.fragments.SearchResultsFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.UserRelationInfo;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseDataWithPayload;
import com.talronix.pepoandroid.helpers.listeners.UserListenerRegistry;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.FollowerSummary;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.SmAllowance;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.UserProfile;
import com.talronix.pepoandroid.pojos.UserStats;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.SearchMessageData;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MixedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,UserRequests.SecretMessageListener, FormattedBaseDataWithPayload.GoToListener {
    /**
     * Used only as the Log.d tag while search-message attachments are bound.
     */
    private final String logTag = "TagsListAdapter";
    /**
     * The constructor stores the caller's list reference as given. The class of each element
     * decides its view type, and user entries must be Strings that parse as integer ids.
     */
    protected ArrayList<Object> items;
    private ListItemListener itemListener;
    /**
     * Weak, so the adapter does not keep the fragment's listener alive. It starts with a null
     * referent, so get() returns null until setFragmentCallback is called.
     */
    private WeakReference<SearchResultsFragment.ResultsListener> fragmentCallback = new WeakReference<>(null);
    /**
     * Tag id drawn highlighted, both in bindTags and in the tag layouts of search rows. The
     * default of 0 highlights only a tag whose id is 0.
     */
    private int selectedTagId = 0;
    /**
     * Taken from the most recent view inflated for types 0 to 3. Its only use is building the
     * dialog in onSecretMessageError, and it stays null until such a holder has been created.
     */
    private Context context;
    /**
     * Applied in italic to the people and chat counts of tag rows.
     */
    Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");
    /**
     * One shared request helper for secret-message loads. Each secret-message click sets this
     * adapter as its listener again before loading.
     */
    private UserRequests presenter = new UserRequests();
    /**
     * Created on the first secret-message error, then reused with its text replaced.
     */
    private InstallDialogBuilder dialog;
    /**
     * The contact row that is waiting on a secret-message request. Both callbacks compare its user
     * id with the id in the reply, so a newer click replaces it and any later reply for the
     * earlier user is ignored.
     */
    private ContactViewHolder pendingHolder;

    public MixedListAdapter(ArrayList<Object> data, ListItemListener callback) {
        items = data;
        itemListener = callback;
    }

    /**
     * Search rows copy this listener each time they are bound, so rows bound before this call keep
     * the old listener until they are bound again.
     */
    public void setFragmentCallback(SearchResultsFragment.ResultsListener listener) {
        fragmentCallback = new WeakReference<>(listener);
    }

    public void setItemListener(ListItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Read only while binding, so rows already on screen keep their old highlight until they are
     * bound again.
     */
    public void setSelectedTagId(int selectedTagId) {
        this.selectedTagId = selectedTagId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        RecyclerView.ViewHolder holder;

        switch (position) {
            case 0: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_list_item, null);
                context = v.getContext();
                holder = new ConversationViewHolder(v);
                ((ConversationViewHolder) holder).mainLayout.setOnClickListener(this);
                break;
            }

            case 1: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pepo_contacts_item, null);
                context = v.getContext();
                holder = new ContactViewHolder(v);
                ((ContactViewHolder) holder).actionButton.setOnClickListener(this);
                ((ContactViewHolder) holder).secretMessageButton.setOnClickListener(this);
                ((ContactViewHolder) holder).mainLayout.setOnClickListener(this);
                break;
            }

            case 2: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tag_item, null);
                context = v.getContext();
                holder = new TagViewHolder(v);
                ((TagViewHolder) holder).container.setOnClickListener(this);
                break;
            }

            case 3: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_message_list_item, null);
                context = v.getContext();
                holder = new SearchMessageViewHolder(v);
                // No adapter listener is set here, because the holder wires its own clicks in
                // bindListeners at the end of each bind.
                break;
            }

            default: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_message_empty_layout, null);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // placeholder layout.
                holder = new RecyclerView.ViewHolder(v) {
                };
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        try {
            switch (getItemViewType(position)) {
                case 0: {

                    final ConversationViewHolder holder = (ConversationViewHolder) viewHolder;
                    // The adapter position is stored on the view here and read back in onClick.
                    holder.mainLayout.setTag(position);
                    // Hides every optional view first, so a recycled holder shows nothing from its
                    // previous item. The steps below turn on only the parts that apply.
                    holder.reset();
                    final ConversationData data = (ConversationData) items.get(position);
                    holder.chatTitle.setText(data.getTitle());
                    holder.chatTitle.setVisibility(View.VISIBLE);

                    if (data.getAssociation() != null) {
                        final int userId = data.getStartedBy();
                        // The creator line appears only when the creator id is positive and that
                        // user is in the cache. Checking getNullableUserData first makes the
                        // getUserData call that follows safe to dereference.
                        if (userId > 0 && CachedEntityGetter.getInstance().getNullableUserData(userId) != null){
                            final String name = CachedEntityGetter.getInstance().getUserData(userId).getFullName();
                            String createdByText = AppGlobals.application.getResources().getString(R.string.by, name);

                            if(data.getFriendsCount() > 0) {
                                // For example, a friend count of 3 gives "by Name • 3 friends" and
                                // a count of 1 gives "• 1 friend". Locale.US keeps the digits
                                // ASCII.
                                createdByText += " \u2022 " + String.format(Locale.US, data.getFriendsCount() > 1 ? "%d friends" : "%d friend", data.getFriendsCount());
                            }

                            holder.createdBy.setText(createdByText);
                            holder.createdBy.setVisibility(View.VISIBLE);
                        }
                    }

                    if (!TextUtils.isEmpty(data.getDescription())) {
                        holder.description.setText(data.getDescription());
                        holder.description.setVisibility(View.VISIBLE);
                    }
                    int privacyCase;
                    // The visibility string is mapped to a case number first. Any value not in the
                    // list gives -1, which matches no case below, so no label or icon is set for
                    // it.
                    switch (data.getVisibility()) {
                        case "publicly":
                            privacyCase = 0;
                            break;

                        case "privately":
                            privacyCase = 1;
                            break;

                        case "secretly":
                            privacyCase = 2;
                            break;

                        default:
                            privacyCase = -1;
                    }

                    switch (privacyCase) {
                        case 0:
                            holder.chatTypeIcon.setText(ResourceHelper.getStringValue(R.string.public_text));
                            holder.chatTypeIcon.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.public_icon_blue_small), null, null, null);
                            break;

                        case 1:
                            holder.chatTypeIcon.setText(ResourceHelper.getStringValue(R.string.private_text));
                            // For private conversations, isMarked picks the open-lock icon and
                            // otherwise the closed lock is shown.
                            if (data.isMarked()) {
                                holder.chatTypeIcon.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.private_open_lock_blue_small), null, null, null);
                            } else {
                                holder.chatTypeIcon.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.private_locked_icon_blue_small), null, null, null);
                            }
                            break;

                        case 2:
                            holder.chatTypeIcon.setText(ResourceHelper.getStringValue(R.string.secret_text));
                            holder.chatTypeIcon.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.secret_chat_icon_blue_small), null, null, null);
                            break;

                    }

                    // Tags are bound only when extended details exist. With clickable false the
                    // tag views keep whatever id CommonUtils gives them, so onClick acts on them
                    // only if that id is one of its cases.
                    if (data.getExtendedDetail() != null)
                        bindTags(holder.tagsLayout, holder.tagsLayout, data.getExtendedDetail().getTags(), false);

                    holder.chatTypeIcon.setVisibility(View.VISIBLE);

                    // An image is shown only when the url is not empty. A positive cover id uses a
                    // bundled drawable by name, for example id 4 looks up
                    // "drawable/cover_image_4", and getIdentifier returns 0 when no such resource
                    // exists. Otherwise the url is requested with a 150 by 150 suffix.
                    if (!data.getImageUrl().equalsIgnoreCase("")) {
                        if (data.getPepoCoverId() > 0) {
                            String imageUrl = "drawable/" + "cover_image_" + data.getPepoCoverId();
                            int imageResource = AppGlobals.application.getResources().getIdentifier(imageUrl, null, AppGlobals.application.getPackageName());
                            holder.chatImage.setImageResource(imageResource);
                        } else {
                            String profileImageUrl = data.getImageUrl();
                            String url = CommonUtils.buildUrlWithSuffix(profileImageUrl,
                                    String.valueOf(150), String.valueOf(150));
                            ImageUtil.loadImage(url, holder.chatImage, false);
                        }
                        holder.chatImage.setVisibility(View.VISIBLE);
                    }

                    PostStats stats = data.getStatistics();
                    // Each count is shown only when it is above zero. The faved icon and highlight
                    // color are applied only when the current user has faved it. The stats row
                    // becomes visible whenever statistics exist, even if every count is zero.
                    if (stats != null) {
                        if (stats.getFavesTotal() > 0) {
                            holder.favCount.setText(String.valueOf(stats.getFavesTotal()));
                            if (data.isFavedByMe()) {
                                holder.favIcon.setImageResource(R.drawable.fav_icon_faved);
                                holder.favCount.setTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
                            }
                            holder.favIcon.setVisibility(View.VISIBLE);
                            holder.favCount.setVisibility(View.VISIBLE);
                        }

                        if (stats.getTotalViews() > 0) {
                            holder.viewsCount.setText(String.valueOf(stats.getTotalViews()));
                            holder.viewsIcon.setVisibility(View.VISIBLE);
                            holder.viewsCount.setVisibility(View.VISIBLE);
                        }

                        if(stats.getTotalParticipants() > 0){
                            holder.participantsCount.setText(String.valueOf(stats.getTotalParticipants()));
                            holder.participantsIcon.setVisibility(View.VISIBLE);
                            holder.participantsCount.setVisibility(View.VISIBLE);
                        }

                        holder.participantsCount.setText(String.valueOf(stats.getTotalParticipants()));

                        holder.statsLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case 1: {

                    final ContactViewHolder holder = (ContactViewHolder) viewHolder;
                    holder.actionButton.setTag(position);
                    holder.reset();
                    // A contact item is a String user id. User data and statistics are looked up
                    // with the int form, while the profile and the common friends are looked up
                    // with the string form.
                    Long userId = Long.parseLong((String)items.get(position));
                    // The results of these lookups are used below without null checks. An
                    // exception from any of them ends the bind in the outer catch.
                    holder.user = CachedEntityGetter.getInstance().getUserData(userId.intValue());
                    holder.profileData = CachedEntityGetter.getInstance().getUserProfileData(userId.toString());
                    holder.statistics = CachedEntityGetter.getInstance().getUserStatistics(userId.intValue());
                    holder.commonFriends = CachedEntityGetter.getInstance().getUserCommonFriends(userId.toString());
                    holder.mainLayout.setTag(position);
                    // Clears the picture before the asynchronous load, so the previous user's face
                    // is not shown while it runs.
                    holder.profilePic.setImageResource(0);

                    // Only the two badge values handled here show a badge, each with its own icon.
                    // Any other value leaves the badge hidden, as reset set it.
                    if (holder.user.getBadge().equalsIgnoreCase("verified")) {
                        holder.verifiedIcon.setImageResource(R.drawable.verified_small_icon);
                        holder.verifiedBadge.setVisibility(View.VISIBLE);

                    } else if (holder.user.getBadge().equalsIgnoreCase("pepo_internal")){
                        holder.verifiedIcon.setImageResource(R.drawable.pepo_badge);
                        holder.verifiedBadge.setVisibility(View.VISIBLE);
                    }

                    holder.name.setText(holder.user.getFullName());

                    if (!TextUtils.isEmpty(holder.profileData.getCityName())) {
                        holder.location.setText(holder.profileData.getCityName());
                        holder.location.setVisibility(View.VISIBLE);
                    }

                    // Tag ids are turned into Tag objects. Passing clickable true gives each view
                    // the id people_tag_tv, so onClick reports it with position 1. The interest
                    // section appears only when there is at least one tag.
                    bindTags(holder.tagsLayout, holder.interestSection, TagEntityModel.convertIntoTagObject(holder.profileData.getTagIds()), true);


                    String imageUrl = holder.user.getProfileImg();
                    imageUrl = CommonUtils.buildEncodedUrl(imageUrl);

                    ImageUtil.loadImage(imageUrl, holder.profilePic, false);

                    // Must run after holder.user has been set. It moves this holder's registration
                    // in UserListenerRegistry to the user now shown and picks the follow icon.
                    holder.bindFollowButton();

                    // Stores the user on the secret-message button, and onClick reads it back from
                    // there.
                    holder.bindSecretButton();

                    String recentText = holder.statistics.getRecentActionsText();
                    String followersText = holder.statistics.getFollowersText();


                    if (!TextUtils.isEmpty(recentText)) {
                        holder.recentActions.setText(recentText);
                        holder.recentActions.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(followersText)) {
                        holder.followers.setText(followersText);
                        holder.followers.setVisibility(View.VISIBLE);
                    }

                    // The followed-by text is converted to a String, so an empty result leaves the
                    // line hidden.
                    String friendsDetailText = holder.commonFriends.getFollowedByText().toString();

                    if (!TextUtils.isEmpty(friendsDetailText)) {
                        holder.friendsDetail.setText(friendsDetailText);
                        holder.friendsDetail.setVisibility(View.VISIBLE);
                    }
                    break;
                    }

                case 2: {

                    TagViewHolder holder = (TagViewHolder) viewHolder;
                    final Tag data = (Tag) items.get(position);
                    holder.container.setTag(position);
                    holder.tagName.setText(data.getName());
                    // TagViewHolder has no reset, so every field below is set on each bind, and
                    // hidden counts are set to GONE explicitly.
                    holder.peopleCount.setTypeface(typeface, Typeface.ITALIC);
                    holder.chatsCount.setTypeface(typeface, Typeface.ITALIC);

                    // More than one user gives the formatted people_count string, exactly one
                    // gives one_person, and zero or less hides the count.
                    if (data.getTotalUsers() > 1) {
                        holder.peopleCount.setText(AppGlobals.application.getResources()
                                .getString(R.string.people_count, data.getTotalUsers()));
                        holder.peopleCount.setVisibility(View.VISIBLE);
                    } else if (data.getTotalUsers() == 1) {
                        holder.peopleCount.setText(AppGlobals.application.getResources().getString(R.string.one_person));
                        holder.peopleCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.peopleCount.setVisibility(View.GONE);
                    }

                    // Any positive conversation count is shown through the chats_count format, and
                    // otherwise the count is hidden.
                    if (data.getTotalConversations() > 0) {
                        holder.chatsCount.setText(AppGlobals.application.getResources().
                                getString(R.string.chats_count, data.getTotalConversations()));
                        holder.chatsCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.chatsCount.setVisibility(View.GONE);
                    }

                    break;
                }

                case 3: {
                    SearchMessageViewHolder genericHolder = (SearchMessageViewHolder) viewHolder;

                    // Only the row at position 0 shows the divider line.
                    if(position == 0) {
                        genericHolder.dividerLine.setVisibility(View.VISIBLE);
                    } else {
                        genericHolder.dividerLine.setVisibility(View.GONE);
                    }

                    genericHolder.searchMessageView.setTag(position);
                    // Releases the author view and clears the text, the tags and the media
                    // sections before the new data goes in.
                    genericHolder.reset();
                    SearchMessageData data = (SearchMessageData) items.get(position);
                    // May hand over a null listener if the fragment has been collected or was
                    // never set.
                    genericHolder.setFragmentCallback(fragmentCallback.get());

                    genericHolder.setMessage(data.getMessageData());
                    genericHolder.authorView.setSpanUserName(true);
                    genericHolder.authorView.setUserData(data.getUserData());
                    // Routes taps on the heading to this adapter's onGoTo, which passes the JSON
                    // on to the fragment.
                    data.getSearchHeading().setListener(this);
                    genericHolder.authorView.setUserName(data.getSearchHeading());
                    genericHolder.authorView.setChatTime(data.getTimestamp());
                    genericHolder.authorView.setmProfileImage(data.getUserData().getProfileImg());
                    genericHolder.authorView.setVerifiedBadgeViewVisibility(data.getUserData().isVerified());

                    if (!TextUtils.isEmpty(data.getMessageData().getTaggedPlace())) {
                        IncludedEntityData messageLocation = CachedEntityGetter.getInstance().getIncludedEntity(data.getMessageData().getTaggedPlace());
                        if (messageLocation != null) {
                            Place place = (Place) messageLocation.getEntity();
                            if (place != null) {
                                genericHolder.locationView.setText(place.getFormattedAddress());
                                genericHolder.locationView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(data.getSearchSubHeading())) {
                        genericHolder.messageText.setText(data.getSearchSubHeading());
                    }

                    // The tag strip is hidden when there are no tags. Each tag is added in the
                    // selected style when its id equals selectedTagId.
                    if(data.getTags().size() <= 0){
                        genericHolder.tagLayout.setVisibility(View.GONE);
                    } else {
                        genericHolder.tagLayout.setVisibility(View.VISIBLE);
                    }

                    for(Tag tag : data.getTags()){
                        genericHolder.tagLayout.addTag(tag, tag.getId() == selectedTagId);
                    }

                    genericHolder.reactionsView.setData(data.getMessageData());
                    genericHolder.reactionsView.refresh();

                    // Decoding Attachments
                    List<IncludedEntityData> attachments = data.getAttachments();
                    // decodedView and decodedUrl keep their values from one attachment to the
                    // next, and an image load starts at the end of every pass that leaves a
                    // non-empty url. When several loads target the same view, loadImage's url tag
                    // lets only the last one set the bitmap.
                    ImageView decodedView = genericHolder.videoImage;
                    String decodedUrl = "";

                    for (IncludedEntityData attachment : attachments) {
                        // Image attachments put their ImageContent url into the main media view.
                        // The frame becomes visible only when that url is not empty.
                        if (attachment.getContentType().isImageType()) {
                            Log.d(logTag, "Image Url");
                            decodedUrl = ((ImageContent) attachment.getEntity()).getImageUrl();
                            decodedView = genericHolder.videoImage;

                            if(!TextUtils.isEmpty(decodedUrl)) {
                                genericHolder.videoFrame.setVisibility(View.VISIBLE);
                                genericHolder.videoImage.setVisibility(View.VISIBLE);
                            }
                        }

                        if (attachment.getContentType().isVideoType()) {
                            Log.d(logTag, "Video Url");

                            // Only videos with the native player use the main media view plus the
                            // play button. Their frame and button appear only when the thumbnail
                            // url is not empty.
                            if (attachment.getPlayerType().isNative()) {
                                Log.d(logTag, "Player type native Url");
                                decodedUrl = ((VideoContent) attachment.getEntity()).getImageUrl();
                                decodedView = genericHolder.videoImage;
                                genericHolder.videoImage.setVisibility(View.VISIBLE);
                                if(!decodedUrl.equalsIgnoreCase("")) {
                                    genericHolder.videoFrame.setVisibility(View.VISIBLE);
                                    genericHolder.playButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // Link previews and videos with the external player both use the link-meta
                        // card. Here the title, description and domain come from LinkPreview or
                        // VideoContent, and the thumbnail goes into linkMetaImage.
                        if (attachment.getContentType().isLinkType() || attachment.getContentType().isVideoType()) {
                            Log.d(logTag, "Web Link Url");
                            String decodedLinkTitle = "";
                            String decodedLinkDescription = "";
                            String decodedLinkDomain = "";

                            if (attachment.getContentType().isLinkType() || attachment.getPlayerType().isExternal()) {
                                if (attachment.getContentType().isLinkType()) {
                                    decodedUrl = ((LinkPreview) attachment.getEntity()).getImageUrl();
                                    decodedLinkTitle = ((LinkPreview) attachment.getEntity()).getTitle();
                                    decodedLinkDescription = ((LinkPreview) attachment.getEntity()).getDescription();
                                    decodedLinkDomain = ((LinkPreview) attachment.getEntity()).getDomain();
                                } else  if (attachment.getPlayerType().isExternal()){
                                    decodedUrl = ((VideoContent) attachment.getEntity()).getImageUrl();
                                    decodedLinkTitle = ((VideoContent) attachment.getEntity()).getTitle();
                                    decodedLinkDescription = ((VideoContent) attachment.getEntity()).getDescription();
                                    decodedLinkDomain = ((VideoContent) attachment.getEntity()).getDomain();
                                }

                                if(!TextUtils.isEmpty(decodedUrl)) {
                                    genericHolder.linkMetaImageFrame.setVisibility(View.VISIBLE);
                                    if(attachment.getPlayerType() != null && attachment.getPlayerType().isExternal()){
                                        // The play overlay on the card is shown only for external
                                        // videos that have a thumbnail url.
                                        genericHolder.playButtonLinkVideo.setVisibility(View.VISIBLE);
                                    }
                                }
                                genericHolder.linkMetaContainer.setVisibility(View.VISIBLE);
                                // The card and its image frame are shown for every link or
                                // external video, whether or not there is a thumbnail.
                                genericHolder.linkMetaImageFrame.setVisibility(View.VISIBLE);
                                decodedView = genericHolder.linkMetaImage;
                                if(decodedLinkTitle != null && !decodedLinkTitle.equalsIgnoreCase("")) {
                                    genericHolder.linkMetaTitle.setText(decodedLinkTitle);
                                    genericHolder.linkMetaTitle.setVisibility(View.VISIBLE);
                                }

                                if(decodedLinkDescription != null && !decodedLinkDescription.equalsIgnoreCase("")) {
                                    genericHolder.linkMetaDescription.setText(decodedLinkDescription);
                                    genericHolder.linkMetaDescription.setVisibility(View.VISIBLE);
                                }

                                if(decodedLinkDomain != null && !decodedLinkDomain.equalsIgnoreCase("")) {
                                    genericHolder.linkMetaDomain.setText(decodedLinkDomain);
                                    genericHolder.linkMetaDomain.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // Download & Set Thumbnail Image from Decoded Url
                        if(decodedUrl != null && !decodedUrl.equalsIgnoreCase("") && decodedView != null) {
                            // Requests the thumbnail with a 150 by 150 suffix. An attachment that
                            // sets nothing reuses the url and view left by the one before it.
                            loadImage(CommonUtils.buildUrlWithSuffix(decodedUrl,
                                            String.valueOf(150), String.valueOf(150)),
                                    decodedView, genericHolder);
                        }
                    }

                    // Wired last, because reset at the start of the bind cleared the reactions
                    // interface.
                    genericHolder.bindListeners();
                    break;
                }

                default:
                    break;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_layout: {
                if (itemListener != null) {
                    // The tag holds the adapter position from the last bind, so the item looked up
                    // is whatever the list holds at that index now.
                    Object o = items.get((int) view.getTag());
                    itemListener.onConversationClicked((ConversationData) o);
                }
            }
            break;

            case R.id.main_rl: {
                if (itemListener != null) {
                    Object o = items.get((int) view.getTag());
                    if (o instanceof String) {
                        itemListener.onIdClicked(Integer.parseInt((String) o));
                    }
                }
                break;
            }
            case R.id.main_ll : {
                if (itemListener != null) {
                    Object o = items.get((int) view.getTag());
                    if (o instanceof Tag) {
                        // A tag with any conversations is reported with 0 and one without is
                        // reported with 1. For example, a tag with 0 chats and 5 people gives 1.
                        if (((Tag) o).getTotalConversations() > 0) {
                            itemListener.onTagClicked((Tag) o, 0);
                        } else {
                            itemListener.onTagClicked((Tag) o, 1);
                        }
                    }
                }
                break;
            }

            case R.id.action_button: {
                Object o = items.get((int) view.getTag());
                ContactViewHolder holder = (ContactViewHolder) view.getTag(R.id.holder);
                if ( o instanceof String
                        ) {
                    // If the user follows the current user, with or without a follow back, the
                    // unfollow dialog is shown. Otherwise a follow request is sent, and the holder
                    // receives the result as a FollowListener.
                    UserRelationInfo relationInfo = new UserRelationInfo(Integer.parseInt((String)o));
                    if (relationInfo.isFollowedBy() && relationInfo.isFollowing()) {
                        DialogHelper.showUnfollowDialog(o, holder);
                    } else if (relationInfo.isFollowedBy()) {
                        DialogHelper.showUnfollowDialog(o, holder);
                    } else {
                        new UserRequests().followUser(Integer.parseInt((String)o), holder);
                    }
                }
                break;
            }
            case R.id.send_secret_message: {
                // The user comes from the R.id.data tag set by bindSecretButton. The spinner
                // starts and the holder becomes pendingHolder before the request is sent, so the
                // callback can find the row again.
                Object loadDataFor = view.getTag(R.id.data);
                ContactViewHolder holder = (ContactViewHolder) view.getTag(R.id.holder);

                if (loadDataFor instanceof UserData)
                {
                    holder.setLoading(true);
                    pendingHolder = holder;
                    presenter.setSecretMessageListener(this);
                    presenter.loadSecretMessageDetails((long) ((UserData) loadDataFor).getUserId());
                }
                break;
            }

            case R.id.people_tag_tv: {
                if (itemListener != null) {
                    Object o = view.getTag();
                    if (o instanceof Tag) {
                        // Chips from contact rows are reported with 1 and chips from conversation
                        // rows (tag_tv) with 0, matching the values used for tag rows.
                        itemListener.onTagClicked((Tag) o, 1);
                    }
                }
                break;
            }
            case R.id.tag_tv: {
                if (itemListener != null) {
                    Object o = view.getTag();
                    if (o instanceof Tag) {
                        itemListener.onTagClicked((Tag) o, 0);
                    }
                }
                break;
            }

            default:
                break;

        }
    }

    @Override
    public void onGoTo(JSONObject jsonObject) {
        // Passes the heading's JSON to the fragment listener only if that listener is still alive.
        SearchResultsFragment.ResultsListener current = fragmentCallback != null ? fragmentCallback.get() : null;
        if (current != null) {
            current.onJsonReceived(jsonObject);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object o = getItemAt(position);
        if (o instanceof ConversationData) {
            return 0;
        } else if (o instanceof String) {
            return 1;
        } else if (o instanceof Tag) {
            return 2;
        } else if (o instanceof SearchMessageData) {
            return 3;
        }
        return -1;
    }

    /**
     * Returns null instead of throwing when the position is out of range.
     */
    public Object getItemAt(int position) {
        Object itemAtPosition = null;

        try {
            itemAtPosition = items.get(position);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return itemAtPosition;
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView tagName;
        public TextView peopleCount;
        public TextView chatsCount;
        private LinearLayout container;

        public TagViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.main_ll);
            tagName = (TextView) v.findViewById(R.id.tag_tv);
            peopleCount = (TextView) v.findViewById(R.id.people_tv);
            chatsCount = (TextView) v.findViewById(R.id.chats_tv);
        }
    }

    /**
     * Holds the cached entities for the user in this row. It receives follow and unfollow results
     * from UserRequests and user-state events from UserListenerRegistry, and it is registered
     * under the user id stored on actionButton as R.id.user_id.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder implements UserRequests.FollowListener, UserListenerRegistry.UserStateListener {
        public UserData user;
        public UserProfile profileData;
        public UserStats statistics;
        public FollowerSummary commonFriends;
        public RelativeLayout mainLayout;
        private RelativeLayout contentLayout;
        public ImageView profilePic;
        public ImageView verifiedIcon;
        public TextView name;
        public TextView location;
        public ImageView actionButton;
        public ImageView secretMessageButton;
        private ImageView progressBar;
        private AnimationDrawable progressAnimation;
        public FrameLayout verifiedBadge;
        public RelativeLayout interestSection;
        public FlowLayout tagsLayout;
        public TextView friendsDetail;
        public TextView recentActions;
        public TextView followers;

        public ContactViewHolder(View v) {
            super(v);
            mainLayout = (RelativeLayout) v.findViewById(R.id.main_rl);
            contentLayout = (RelativeLayout) v.findViewById(R.id.main_ll);
            profilePic = (ImageView) v.findViewById(R.id.profile_pic);
            verifiedIcon = (ImageView) v.findViewById(R.id.verified_icon);
            name = (TextView) v.findViewById(R.id.name);
            location = (TextView) v.findViewById(R.id.location);
            actionButton = (ImageView) v.findViewById(R.id.action_button);
            secretMessageButton = (ImageView) v.findViewById(R.id.send_secret_message);
            progressBar = (ImageView) v.findViewById(R.id.progress_bar);
            progressAnimation = (AnimationDrawable) progressBar.getBackground();
            verifiedBadge = (FrameLayout) v.findViewById(R.id.verified_badge_view);
            interestSection = (RelativeLayout) v.findViewById(R.id.interest_section);
            tagsLayout = (FlowLayout) v.findViewById(R.id.flow_layout_tags);
            friendsDetail = (TextView) v.findViewById(R.id.friends_detail);
            recentActions = (TextView) v.findViewById(R.id.recent_actions);
            followers = (TextView) v.findViewById(R.id.followers);

            // Lets onClick reach this holder from the tapped button through the R.id.holder tag.
            actionButton.setTag(R.id.holder, this);
            secretMessageButton.setTag(R.id.holder, this);

        }

        /**
         * Hides every optional part and empties the tag flow. The action and secret buttons return
         * only through bindFollowButton and bindSecretButton.
         */
        public void reset() {
            profilePic.setImageDrawable(null);
            profilePic.setImageBitmap(null);
            verifiedBadge.setVisibility(View.GONE);
            location.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            secretMessageButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            friendsDetail.setVisibility(View.GONE);
            tagsLayout.removeAllViews();
            interestSection.setVisibility(View.GONE);
            recentActions.setVisibility(View.GONE);
            followers.setVisibility(View.GONE);
        }

        @Override
        public void onFollowStatusChanged(long followei, boolean wasSuccess) {
            updateRelation(followei, wasSuccess);
        }

        @Override
        public void onUnfollowStatusChanged(long followee, boolean wasSuccess) {
            updateRelation(followee, wasSuccess);
        }


        /**
         * Acts only on events for the user this row shows, since a recycled row may have moved on
         * to someone else. It writes wasSuccess into the cached relation's followee flag and then
         * redraws the icon.
         */
        private void updateRelation(long userId, boolean wasSuccess) {
            if (user != null && user.getUserId() == (int) userId) {
                CachedEntityGetter.getInstance().getUserRelation((int)user.getUserId()).setFollowee(wasSuccess);
                bindFollowButton();
            }
        }

        /**
         * The previous user id comes from the button's tag and is 0 if the holder was never bound.
         * When it differs from the current user, the old registration is removed and a new one
         * added, so a recycled row listens only for the user it shows. For example, going from
         * user 12 to user 30 calls unregister(12) and then register(30).
         */
        public void bindFollowButton() {

            Object previousUserIdTag = actionButton.getTag(R.id.user_id);
            int previousUserId = 0;
            if(previousUserIdTag != null){
                previousUserId = (int) previousUserIdTag;
            }
            if(previousUserId != user.getUserId()){
                UserListenerRegistry.getInstance().unregister(previousUserId, this);
                UserListenerRegistry.getInstance().register(user.getUserId(), this);
            }

            actionButton.setTag(R.id.user_id, user.getUserId());

            FollowStatus relation = CachedEntityGetter.getInstance().getUserRelation(user.getUserId());
            // The current user's own row keeps the button hidden, as reset left it. A mutual
            // follow shows the friends icon, following alone shows the following icon, and
            // otherwise the follow icon is shown.
            if (user.getUserId() != AppGlobals.currentUser.getUserId()) {
                if (relation.getIsFollower() && relation.getIsFollowee()) {
                    actionButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.friends_icon));
                } else if (relation.getIsFollowee()) {
                    actionButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.following_icon));
                } else {
                    actionButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.follow_icon));
                }
                actionButton.setVisibility(View.VISIBLE);
            }
        }

        public void bindSecretButton() {
            // The button appears only when cached permissions exist and allow secret messages, and
            // the user is stored on it for onClick.
            SmAllowance allowance = CachedEntityGetter.getInstance().getUserPermissions(String.valueOf(user.getUserId()));
            if(allowance != null && allowance.isSmAllowed()) {
                secretMessageButton.setTag(R.id.data, user);
                secretMessageButton.setVisibility(View.VISIBLE);
            } else {
                secretMessageButton.setVisibility(View.GONE);
            }
        }

        /**
         * Swaps the secret-message button for the animated spinner and back again. The animation
         * is stopped before the spinner is hidden.
         */
        public void setLoading(boolean loading) {
            if (loading) {
                secretMessageButton.setVisibility(View.GONE);
                progressAnimation.start();
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressAnimation.stop();
                progressBar.setVisibility(View.GONE);
                secretMessageButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onUserStateChanged(int userId, boolean isFollowed) {
            updateRelation(userId, isFollowed);
        }
    }

    /**
     * Holds the views of a conversation row. The adapter's bind code writes into them directly
     * after calling reset.
     */
    public static class ConversationViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        public ImageView chatImage;
        public TextView chatTypeIcon;
        public TextView chatTitle;
        public TextView createdBy;
        public TextView description;
        public RelativeLayout statsLayout;
        private ImageView favIcon;
        public TextView favCount;
        private ImageView viewsIcon;
        public TextView viewsCount;
        private Bitmap thumbnail;
        private ImageView participantsIcon;
        public TextView participantsCount;
        private FlowLayout tagsLayout;

        public ConversationViewHolder(View v) {
            super(v);
            mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
            chatImage = (ImageView) v.findViewById(R.id.chat_image);
            chatTypeIcon = (TextView) v.findViewById(R.id.chat_type_icon);
            chatTitle = (TextView) v.findViewById(R.id.chat_title);
            createdBy = (TextView) v.findViewById(R.id.chat_created_by);
            description = (TextView) v.findViewById(R.id.chat_description);
            statsLayout = (RelativeLayout) v.findViewById(R.id.chat_stats);
            favIcon = (ImageView) v.findViewById(R.id.chat_stats_fav_img);
            favCount = (TextView) v.findViewById(R.id.chat_stats_fav);
            viewsIcon = (ImageView) v.findViewById(R.id.chat_stats_views_img);
            viewsCount = (TextView) v.findViewById(R.id.chat_stats_views);
            participantsIcon = (ImageView) v.findViewById(R.id.chat_stats_participants_img);
            participantsCount = (TextView) v.findViewById(R.id.chat_stats_participants);
            tagsLayout = (FlowLayout) v.findViewById(R.id.tags_fl);
        }

        /**
         * Also puts back the default fav icon and gray count color, because bind changes these
         * only for conversations the user has faved.
         */
        public void reset() {
            if (thumbnail != null) {
                thumbnail = null;
            }

            chatImage.setImageBitmap(null);
            chatImage.setVisibility(View.GONE);
            chatTypeIcon.setVisibility(View.GONE);
            chatTitle.setVisibility(View.GONE);
            createdBy.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            statsLayout.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
            favCount.setVisibility(View.GONE);
            viewsIcon.setVisibility(View.GONE);
            viewsCount.setVisibility(View.GONE);
            participantsIcon.setVisibility(View.GONE);
            participantsCount.setVisibility(View.GONE);
            favIcon.setImageResource(R.drawable.fav_icon);
            tagsLayout.removeAllViews();
            favCount.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_9b9b9b));
        }
    }

    /**
     * For onTagClicked, onClick passes position 0 or 1 as its chosen mode, not an adapter
     * position.
     */
    public interface ListItemListener {
        void onIdClicked(int id);

        void onTagClicked(Tag tag, int position);

        void onConversationClicked(ConversationData conversationData);
    }

    @Override
    public void onSecretMessageError(String msg, long userId) {
        if(pendingHolder != null && pendingHolder.user.getUserId() == userId) {
            pendingHolder.setLoading(false);
            if(itemListener != null) {
                if(dialog == null) {
                    dialog = new InstallDialogBuilder("", msg, context);
                } else {
                    dialog.setText(msg);
                }
                dialog.setShowCancel(false);
                dialog.setShowBottom(false);
                dialog.show();
            }
        }
    }

    @Override
    public void onConversationReady(long conversationId, long userId) {
        if(pendingHolder != null && pendingHolder.user.getUserId() == userId) {
            pendingHolder.setLoading(false);
            if(conversationId > 0) {
                if(itemListener != null) {
                    ConversationData conversation = CachedEntityGetter.getInstance().getConversationData(conversationId);
                    if(conversation != null) {
                        itemListener.onConversationClicked(conversation);
                    }
                }
            }
        }
    }

    /**
     * An empty tag list adds nothing and leaves interestViews as reset left it. Each tag becomes a
     * TextView that holds its Tag, uses this adapter as its click listener, and is highlighted
     * when its id equals selectedTagId.
     */
    private void bindTags(FlowLayout tagsLayout,View interestViews, ArrayList<Tag> tags,boolean clickable) {
        if (tags.size() > 0) {

            for (final Tag tag : tags) {
                String tagName = tag.getName();
                final TextView tagView;
                if (selectedTagId == tag.getId()){
                    tagView = CommonUtils.createHighlightedTagView(tagName);
                }else {
                    tagView = CommonUtils.createTagView(tagName,false);
                }
                if(clickable) {
                    tagView.setId(R.id.people_tag_tv);
                }
                tagView.setTag(tag);
                tagView.setOnClickListener(this);
                tagsLayout.addView(tagView);
            }

            interestViews.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Tags the view with the url before loading, so both callbacks can tell whether the view still
     * wants this image. A null or empty url only sets the tag.
     */
    private void loadImage(String url, final ImageView imageView, final RecyclerView.ViewHolder holder) {
        imageView.setTag(url);
        if (url != null && !url.equalsIgnoreCase("")) {
            VolleyManager.getImageLoader().loadImage(url, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // A null or recycled bitmap is skipped. Otherwise the bitmap is kept on the
                    // holder, shown only if the view's tag still equals the request url ignoring
                    // case, and the view's background is cleared either way.
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        if (holder instanceof SearchMessageViewHolder) {
                            ((SearchMessageViewHolder) holder).setThumbnail(bitmap);
                        } else {
                            ((SearchMessageViewHolder) holder).setThumbnail(bitmap);
                        }
                        // Only apply the bitmap if the view still expects this url
                        if (imageView.getTag().toString().equalsIgnoreCase(response.getRequestUrl())) {
                            imageView.setImageBitmap(((SearchMessageViewHolder) holder).thumbnail);
                        }
                        imageView.setBackground(null);
                    }
                }

                @Override
                public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> headers) {
                    // Show the low-res preview sent in the response headers while the full image loads
                    if (headers.get("X-Pepo-Thumb") != null) {
                        byte[] thumbBytes = Base64.decode(headers.get("X-Pepo-Thumb"), Base64.DEFAULT);
                        final Bitmap thumb = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        final String requestUrl = response.getRequestUrl();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Only apply the preview if the view still expects this url
                                if (imageView.getTag() != null && imageView.getTag().toString().equalsIgnoreCase(requestUrl)) {
                                    imageView.setImageBitmap(thumb);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Holds the views of one search result and handles its own taps. Taps on the content, the
     * reaction count and the reply count all open the message details through the fragment
     * listener.
     */
    private static class SearchMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ReactionsRepliesCountView.OnReactionsCountClickListener {
        private final RelativeLayout searchMessageView;
        private final View dividerLine;
        private final MessageAuthorView authorView;
        private final RelativeLayout contentView;
        private final TextView locationView;
        private final ExpandableTextLayout messageText;
        private final TagLayout tagLayout;
        private final ReactionsRepliesCountView reactionsView;
        private MessageData message;
        private WeakReference<SearchResultsFragment.ResultsListener> fragmentCallback = new WeakReference<>(null);
        private final FrameLayout videoFrame;
        private final ImageView videoImage;
        private final ImageView spotlightImage;
        private final ImageView playButton;
        private final RelativeLayout linkMetaContainer;
        private final FrameLayout linkMetaImageFrame;
        private final ImageView linkMetaImage;
        private final ImageView playButtonLinkVideo;
        private final TextView linkMetaTitle;
        private final TextView linkMetaDescription;
        private final TextView linkMetaDomain;
        public Bitmap thumbnail;

        public SearchMessageViewHolder(View v) {
            super(v);
            searchMessageView = (RelativeLayout) v.findViewById(R.id.search_message_view);
            dividerLine = v.findViewById(R.id.divider_line);
            authorView = (MessageAuthorView) v.findViewById(R.id.author_view);
            contentView = (RelativeLayout) v.findViewById(R.id.content_view);
            locationView = (TextView) v.findViewById(R.id.message_location);
            messageText = (ExpandableTextLayout) v.findViewById(R.id.message);
            messageText.setTextColor(ResourceHelper.getColorValue(R.color.charcoal_grey));
            tagLayout = (TagLayout) v.findViewById(R.id.tags_fl);
            reactionsView = (ReactionsRepliesCountView) v.findViewById(R.id.reaction_replies_view);

            authorView.setUserNameTextColor(ResourceHelper.getColorValue(R.color.color_9aaaaa));
            tagLayout.setSelectedStyle(13, R.drawable.rounded_gray_hollow_bg, ResourceHelper.getColorValue(R.color.charcoal_grey));

            videoFrame = (FrameLayout) v.findViewById(R.id.video_view_frame_layout);
            videoImage = (ImageView) v.findViewById(R.id.video_image);
            spotlightImage = (ImageView) v.findViewById(R.id.spotlight_image);
            playButton = (ImageView) v.findViewById(R.id.play_button);

            linkMetaContainer = (RelativeLayout) v.findViewById(R.id.link_meta_container);
            linkMetaImageFrame = (FrameLayout) v.findViewById(R.id.link_meta_image_fl);
            linkMetaImage = (ImageView) v.findViewById(R.id.link_meta_image);
            playButtonLinkVideo = (ImageView) v.findViewById(R.id.play_button_link_video);
            linkMetaTitle = (TextView) v.findViewById(R.id.link_meta_title);
            linkMetaDescription = (TextView) v.findViewById(R.id.link_meta_description);
            linkMetaDomain = (TextView) v.findViewById(R.id.link_meta_domain);
            // Starts with every optional section hidden, the same state the adapter restores on
            // each bind.
            reset();
        }

        public void setFragmentCallback(SearchResultsFragment.ResultsListener listener) {
            fragmentCallback = new WeakReference<>(listener);
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void reset(){
            if (thumbnail != null) {
                thumbnail = null;
            }
            authorView.release();
            locationView.setText(null);
            messageText.setText(null);
            tagLayout.removeAllTags();
            locationView.setVisibility(View.GONE);
            videoFrame.setVisibility(View.GONE);
            videoImage.setVisibility(View.GONE);
            spotlightImage.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            linkMetaContainer.setVisibility(View.GONE);
            linkMetaImageFrame.setVisibility(View.GONE);
            playButtonLinkVideo.setVisibility(View.GONE);
            linkMetaTitle.setVisibility(View.GONE);
            linkMetaDescription.setVisibility(View.GONE);
            linkMetaDomain.setVisibility(View.GONE);
            // Removes this holder as the reactions handler until bindListeners sets it again.
            reactionsView.setAllReactionsCountViewInterface(null);
        }

        public void bindListeners(){
            // The author view's children also send taps here, but onClick acts only on the
            // content_view id.
            authorView.setOnClickListenerOnAllViews(this);
            contentView.setOnClickListener(this);
            reactionsView.setAllReactionsCountViewInterface(this);
        }

        /**
         * Uses the message stored by setMessage and the fragment listener taken from the weak
         * reference, and opens the details in the default mode.
         */
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.content_view: {
                    fragmentCallback.get().onMessageSelected(message.getConversationId(), message.getMessageId(), MessageDetailsFragment.MODE_DEFAULT);
                    break;
                }
            }
        }

        public void setMessage(MessageData message) {
            this.message = message;
        }

        @Override
        public void onReactionsClick(long messageId,long conversationId) {
            onClick(contentView);
        }

        @Override
        public void onRepliesClick(long messageId) {
            onClick(contentView);
        }
    }
}
