/*
 * Shows notification-center entries in a RecyclerView, keeping them in a SortedList that is
 * ordered newest first by pagination timestamp and holds one entry per id. Notifications come in
 * through addNotification, and the SortedListAdapterCallback turns each insert or replacement into
 * adapter notifications. onBindViewHolder picks one of two row layouts by kind and fills it from
 * the notification and from entities looked up in CachedEntityGetter. Each bind first resets the
 * recycled holder and then shows only the sections its kind needs. Images load through the
 * ImageLoader from VolleyManager, with the url kept as the view's tag so a late response for an
 * old row is not drawn. Clicks on a row or an avatar come back to this adapter, which marks the
 * row read and passes the click on to the NotificationClickListener.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.talronix.pepoandroid.MyApplication;
import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.customview.reactions.ReactionView;
import com.talronix.pepoandroid.fragments.NotificationCenterFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.ReactionGridMetrics;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.pepoandroid.pojos.notifications.Notification2;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * The adapter is the click listener for every row and avatar it creates. setActivity must be
 * called before a reaction row binds, because addReactionView builds its view from getActivity(),
 * which returns null until then.
 */
public class NotificationCenterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

  private MyApplication application = AppGlobals.application;
  private Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");
  /**
   * Typed as Object, but every reader casts items to Notification2, so only Notification2
   * instances may be added.
   */
  private SortedList<Object> sortedItems;
  /**
   * Held weakly so the adapter does not keep a finished Activity reachable. getActivity() returns
   * null before setActivity is called or once the Activity has been collected.
   */
  private WeakReference<Activity> activityRef;
  private Resources resources = application.getResources();
  /**
   * One of the two values returned by getItemViewType; onCreateViewHolder and onBindViewHolder
   * branch on them.
   */
  private int viewTypeDefault = 1;
  private int viewTypeMilestone = 2;
  private NotificationCenterFragment fragment;
  /**
   * Set by setListener. While it is null, clicks still mark rows read but are not reported
   * anywhere.
   */
  private NotificationClickListener listener;

  public NotificationCenterAdapter(NotificationCenterFragment fragment) {
    this.fragment = fragment;
    // SortedList calls back into this adapter through SortedListAdapterCallback, so adds,
    // replacements and clears produce the matching notifyItem calls without extra code here.
    sortedItems = new SortedList<>(Object.class, new SortedListAdapterCallback<Object>(this) {
      // Newest notifications first
      @Override
      public int compare(Object o1, Object o2) {
        // Starts at -1, so a pair that is not two Notification2 objects is logged and ordered o1
        // before o2 instead of throwing.
        int result = -1;
        // The same id compares as 0, which is how SortedList finds the existing entry to replace.
        if (areItemsTheSame(o1, o2)) {
          result = 0;
        } else {
          if (o1 instanceof Notification2 && o2 instanceof Notification2) {
            // The arguments are swapped to sort in descending order. If o1 is at 200 and o2 at
            // 100, Double.compare(100, 200) gives -1, so the newer o1 comes first. Two different
            // ids with equal timestamps also give 0, so their relative order is left to
            // SortedList.
            result = Double.compare(((Notification2) o2).getPaginationTimestamp(), ((Notification2) o1).getPaginationTimestamp());
          } else {
            Log.d(this.getClass().getName(), "IMPORTANT: Incorrect object types in NotificationCenterAdapterNew. o1: " + o1 + ", o2: " + o2);
          }
        }

        return result;
      }

      @Override
      public boolean areContentsTheSame(Object oldItem, Object newItem) {
        // Used when an item with the same id is added again. Only when the pagination timestamp
        // differs is the row reported as changed and rebound.
        return (oldItem instanceof Notification2 && newItem instanceof Notification2) &&
            ((Notification2) oldItem).getId().equalsIgnoreCase(((Notification2) newItem).getId()) &&
            (((Notification2) oldItem).getPaginationTimestamp() == ((Notification2) newItem).getPaginationTimestamp());
      }

      @Override
      public boolean areItemsTheSame(Object o1, Object o2) {
        // Identity is the id alone, compared ignoring case, so "Ab1" and "ab1" count as one
        // notification. Ids must be non-null, since getId() is dereferenced on both sides.
        return (o1 instanceof Notification2 && o2 instanceof Notification2
            && ((Notification2) o1).getId().equalsIgnoreCase((((Notification2) o2).getId())));
      }
    });
  }

  public void setActivity(Activity activity) {
    this.activityRef = new WeakReference<>(activity);
  }

  public Activity getActivity() {
    return activityRef != null ? activityRef.get() : null;
  }

  private Object getItem(int position) {
    Object item = sortedItems.get(position);
    return item;
  }

  @Override
  public int getItemViewType(int position) {
    // Assumes every item is a Notification2 with a non-null kind. Only the kind
    // conversation_milestone, in any letter case, gets the milestone layout; every other kind uses
    // the default layout.
    Notification2 notification = (Notification2) getItem(position);
    return notification.getKind().equalsIgnoreCase("conversation_milestone")
        ? viewTypeMilestone : viewTypeDefault;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;
    View view;

    // Inflating with a null parent drops the layout's own root params, so full-width, wrap-height
    // params are set by hand on each item view.
    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    if (viewType == viewTypeMilestone) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_milestone_item, null);
      view.setLayoutParams(layoutParams);
      MilestoneViewHolder milestoneViewHolder = new MilestoneViewHolder(view);
      viewHolder = milestoneViewHolder;

      // On milestone rows only the row body is clickable. onClick reads the holder back from this
      // view's R.id.holder tag, which onBindViewHolder sets.
      milestoneViewHolder.mainLayout.setOnClickListener(this);
    } else if (viewType == viewTypeDefault) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_default_item, null);
      view.setLayoutParams(layoutParams);
      DefaultViewHolder defaultViewHolder = new DefaultViewHolder(view);
      viewHolder = defaultViewHolder;

      // Both listeners go to this adapter, and onClick tells them apart by view id, profile_img
      // versus main_layout.
      defaultViewHolder.profileImage.setOnClickListener(this);
      defaultViewHolder.mainLayout.setOnClickListener(this);
    }

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if ((position < 0)) {
      return;
    }

    Notification2 notification = (Notification2) getItem(position);
    if (getItemViewType(position) == viewTypeMilestone) {
      MilestoneViewHolder milestoneViewHolder = (MilestoneViewHolder) holder;
      // Holders are recycled, so reset clears the previous row's thumbnail and image before the
      // new row is filled.
      milestoneViewHolder.reset();

      String time = DateUtils.formatTimeSince(notification.getTimestamp());
      milestoneViewHolder.actionTimestamp.setText(time);

      milestoneViewHolder.actionText.setText(notification.getFormattedText());

      if (notification.getConversation() != null) {
        // A positive cover id selects a bundled drawable by name: id 3 resolves
        // drawable/cover_image_3 in the app package. Only remote images get the overlay. If no
        // drawable has that name, getIdentifier returns 0.
        if (notification.getConversation().getPepoCoverId() > 0) {
          String coverImageName = "drawable/cover_image_" + notification.getConversation().getPepoCoverId();
          int resourceId = resources.getIdentifier(coverImageName, null, application.getPackageName());
          milestoneViewHolder.chatImage.setImageResource(resourceId);
          milestoneViewHolder.chatImageOverlay.setVisibility(View.GONE);
        } else {
          loadImage(notification.getConversation().getImageUrl(), milestoneViewHolder.chatImage, milestoneViewHolder);
          milestoneViewHolder.chatImageOverlay.setVisibility(View.VISIBLE);
        }
      }

      // Stored so onClick can get from the clicked view to the holder and from there to the
      // adapter position.
      milestoneViewHolder.mainLayout.setTag(R.id.holder, holder);
    } else {
      DefaultViewHolder defaultViewHolder = (DefaultViewHolder) holder;
      // reset hides every optional section, and the rest of this branch turns on only those the
      // kind needs, so a recycled row never shows parts of the previous one. Reaction views are
      // not touched by reset, so they are cleared separately.
      defaultViewHolder.reset();
      clearReactionViews(defaultViewHolder);
      // The avatar comes from the first user id only, looked up in the local entity cache. If that
      // user is not cached, the avatar stays hidden from reset and gets no user_id tag.
      if (notification.getUserIds().size() > 0) {
        UserData userData = CachedEntityGetter.getInstance().getNullableUserData(notification.getUserIds().get(0).intValue());
        if (null != userData) {
          ImageUtil.loadImage(CommonUtils.buildEncodedUrl(userData.getProfileImg()),
              defaultViewHolder.profileImage, false);
          defaultViewHolder.setPosition(userData.getUserId());
          defaultViewHolder.profileImage.setVisibility(View.VISIBLE);
          // onClick reads this tag to report which user's profile was tapped.
          defaultViewHolder.profileImage.setTag(R.id.user_id, userData.getUserId());
        }
      }

      String time = DateUtils.formatTimeSince(notification.getTimestamp());
      defaultViewHolder.timestamp.setText(time);
      defaultViewHolder.actionText.setText(notification.getFormattedText());

      // An empty icon string clears the icon. Otherwise the string itself is not used, and
      // setTypeIcon picks the image from the kind.
      if (TextUtils.isEmpty(notification.getIcon())) {
        defaultViewHolder.notificationIcon.setImageResource(0);
      } else {
        setTypeIcon(defaultViewHolder.notificationIcon, notification.getKind());
      }

      // Read state 1 gets a white background and any other value gets the highlight color. onClick
      // sets the state to 1, so a later rebind keeps the row white.
      if (notification.getReadState() == 1) {
        defaultViewHolder.mainLayout.setBackgroundColor(resources.getColor(R.color.white));
      } else {
        defaultViewHolder.mainLayout.setBackgroundColor(resources.getColor(R.color.color_e6f5f5));
      }


      if (notification.getKind().equalsIgnoreCase("user_tags_update")) {
        defaultViewHolder.tagsFlow.removeAllViews();
        // One LayoutParams instance, with 5dp margins on every side, is shared by all tag views in
        // this row.
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5);
        lp.topMargin = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5);
        lp.rightMargin = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5);
        lp.leftMargin = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5);


        // At most TagsConfig.getMaxTags() tags are shown: with 7 tags and a limit of 5, only the
        // first 5 are added.
        for(int i = 0; i < notification.getTags().size() && i < TagsConfig.getMaxTags(); i++) {
          Tag tag = notification.getTags().get(i);
          PepoTextView tagView = new PepoTextView(AppGlobals.application);
          tagView.setText(tag.getName());
          tagView.setPadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
              (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5),
              (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
              (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
          tagView.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.notification_tag_bg));
          tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
          tagView.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_75a9b0));
          tagView.setLayoutParams(lp);
          defaultViewHolder.tagsFlow.addView(tagView);
        }
      } else if (notification.getKind().equalsIgnoreCase("conversation_create")
          || notification.getKind().equalsIgnoreCase("conversation_bg_update")) {
        // The chat card is shown even when the conversation is null; in that case its title and
        // image are simply left unset.
        defaultViewHolder.chatImageLayout.setVisibility(View.VISIBLE);
        if (notification.getConversation() != null) {
          defaultViewHolder.chatTitle.setText(notification.getConversation().getTitle());
          loadImage(notification.getConversation().getImageUrl(), defaultViewHolder.chatImage, defaultViewHolder);
        }
      } else if ((notification.getKind().equalsIgnoreCase("reactions") || notification.getKind().equalsIgnoreCase("spotlight_reaction"))) {
        // Only the first reaction is shown, so these kinds must carry at least one reaction, or
        // get(0) throws.
        addReactionView(defaultViewHolder, notification.getReactions().get(0));
      }

      // Reply kinds show the reply body from the reply message JSON. The media and link sections
      // in the else branch are then skipped, so the two never appear together.
      if ((notification.getKind().equalsIgnoreCase("replies") ||
          notification.getKind().equalsIgnoreCase("at_mention_replies") ||
          notification.getKind().equalsIgnoreCase("alert_replies") ||
          notification.getKind().equalsIgnoreCase("ama_post_accepted_with_reply"))
          && (notification.getReplyMessage() != null)) {
        try {
          // The JSON must hold a content object and a text string. getJSONObject and getString
          // throw if either is missing, and the catch below absorbs that.
          JSONObject contentJson = notification.getReplyMessage().getJSONObject("content");
          defaultViewHolder.replySection.setVisibility(View.VISIBLE);

          // Only the first attachment is shown, resolved by id in the entity cache. A video also
          // gets the reply play button, an image does not, and any other type leaves imageUrl
          // empty so nothing loads.
          if(contentJson.has("attachments") && contentJson.getJSONArray("attachments").length() > 0){
            String attachment = contentJson.getJSONArray("attachments").get(0).toString();
            IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(attachment);
            String imageUrl = "";
            if (includedEntityData.getContentType().isVideoType()) {
              imageUrl = ((VideoContent) includedEntityData.getEntity()).getImageUrl();
              defaultViewHolder.playButtonReply.setVisibility(View.VISIBLE);
            } else if(includedEntityData.getContentType().isImageType()){
              imageUrl = ((ImageContent) includedEntityData.getEntity()).getImageUrl();
            }
            if (!imageUrl.equalsIgnoreCase("")) {
              defaultViewHolder.videoViewReply.setVisibility(View.VISIBLE);
              // Asks buildUrlWithSuffix for a 150 by 150 variant of the image.
              loadImage(CommonUtils.buildUrlWithSuffix(imageUrl, String.valueOf(150), String.valueOf(150)), defaultViewHolder.videoImageReply, defaultViewHolder);
            }
          }

          String message = contentJson.getString("text");
          if (!message.equalsIgnoreCase("")) {
            // The text goes through applyIncludedEntities together with the includes array, which
            // optJSONArray returns as null when it is absent.
            defaultViewHolder.replyText.setText(notification.applyIncludedEntities(contentJson.getString("text"), contentJson.optJSONArray("includes")));
            defaultViewHolder.replyText.setVisibility(View.VISIBLE);
          }
        } catch (Exception e) {
          // Any parse or lookup failure is only printed. Sections made visible before the failure
          // stay visible.
          e.printStackTrace();
        }
      } else {
        String imageUrl = "";
        ImageView imageView = defaultViewHolder.videoImage;
        // These five spotlight kinds show their media in spotlightImage with the spotlight play
        // drawable instead of videoImage. reset restores the play_button drawable on the next
        // bind.
        boolean isSpotlight = notification.getKind().equalsIgnoreCase("spotlight_create") ||
            notification.getKind().equalsIgnoreCase("spotlight_reaction") ||
            notification.getKind().equalsIgnoreCase("spotlight_expiry_reminder") ||
            notification.getKind().equalsIgnoreCase("spotlight_expiry") ||
            notification.getKind().equalsIgnoreCase("spotlight_alert")
        ;

        if (isSpotlight) {
          defaultViewHolder.spotlightImage.setVisibility(View.VISIBLE);
          defaultViewHolder.videoImage.setVisibility(View.GONE);
          imageView = defaultViewHolder.spotlightImage;
          defaultViewHolder.playButton.setImageResource(R.drawable.spotlight_feed);
        }

        // getMessage only gates the lookup. The data used comes from the cache by getMessageId,
        // and the primary entity's kind selects link, video or image handling.
        if (notification.getMessage() != null) {
          MessageData messageData = CachedEntityGetter.getInstance().getMessageData(notification.getMessageId());
          IncludedEntityData includedEntityData = messageData.getPrimaryEntity();
          IncludedEntityData.ContentType contentType = new IncludedEntityData.ContentType(messageData.getPrimaryEntityKindName());
          if (contentType.isLinkType() || contentType.isVideoType()) {
            String title = "";
            String description = "";
            String domain = "";
            // Link previews and YouTube videos share one link card, and each supplies an image,
            // title, description and domain.
            if (contentType.isLinkType() || includedEntityData.getPlayerType().isYoutube()) {

              if (contentType.isLinkType()) {
                LinkPreview linkPreview = (LinkPreview) includedEntityData.getEntity();
                imageUrl = linkPreview.getImageUrl();
                title = linkPreview.getTitle();
                description = linkPreview.getDescription();
                domain = linkPreview.getDomain();
              } else if (includedEntityData.getPlayerType().isYoutube()) {
                VideoContent videoContent = (VideoContent) includedEntityData.getEntity();
                imageUrl = videoContent.getImageUrl();
                title = videoContent.getTitle();
                description = videoContent.getDescription();
                domain = videoContent.getDomain();
              }

              // The YouTube play overlay is shown only when there is an image for it to sit on.
              if (!TextUtils.isEmpty(imageUrl)) {
                defaultViewHolder.linkMetaImageFl.setVisibility(View.VISIBLE);
                if (includedEntityData.getPlayerType().isYoutube()) {
                  defaultViewHolder.playButtonLinkVideo.setVisibility(View.VISIBLE);
                }
              }

              defaultViewHolder.linkMetaContainer.setVisibility(View.VISIBLE);
              defaultViewHolder.linkMetaImageFl.setVisibility(View.VISIBLE);
              // From here the image goes to the card's own image view instead of the media frame.
              imageView = defaultViewHolder.linkMetaImage;
              // Title, description and domain are each shown only when non-null and non-empty.
              if (null != title && !title.equalsIgnoreCase("")) {
                defaultViewHolder.linkMetaTitle.setText(title);
                defaultViewHolder.linkMetaTitle.setVisibility(View.VISIBLE);
              }

              if (description != null && !description.equalsIgnoreCase("")) {
                defaultViewHolder.linkMetaDescription.setText(description);
                defaultViewHolder.linkMetaDescription.setVisibility(View.VISIBLE);
              }

              if (domain != null && !domain.equalsIgnoreCase("")) {
                defaultViewHolder.linkMetaDomain.setText(domain);
                defaultViewHolder.linkMetaDomain.setVisibility(View.VISIBLE);
              }

            } else if (includedEntityData.getPlayerType().isNative()) {
              // Native videos use the media frame. For spotlight kinds the image goes to
              // spotlightImage; otherwise videoImage is made visible.
              VideoContent videoContent = (VideoContent) includedEntityData.getEntity();
              imageUrl = videoContent.getImageUrl();
              imageView = defaultViewHolder.videoImage;
              if (isSpotlight) {
                imageView = defaultViewHolder.spotlightImage;
              } else {
                defaultViewHolder.videoImage.setVisibility(View.VISIBLE);
              }

              // The frame and play button appear only when the video has an image url. imageUrl
              // must be non-null here, since equalsIgnoreCase is called on it.
              if (!imageUrl.equalsIgnoreCase("")) {
                defaultViewHolder.videoViewFrame.setVisibility(View.VISIBLE);
                defaultViewHolder.playButton.setVisibility(View.VISIBLE);
              }

            } else {
              // Any other player type shows no image.
              imageUrl = "";
            }
          } else if (contentType.isImageType()) {
            // Images use the same media frame. Spotlight images also show the play button, which
            // for spotlight kinds carries the spotlight drawable set above.
            ImageContent imageContent = (ImageContent) includedEntityData.getEntity();
            imageUrl = imageContent.getImageUrl();
            imageView = defaultViewHolder.videoImage;
            if (!TextUtils.isEmpty(imageUrl)) {
              defaultViewHolder.videoViewFrame.setVisibility(View.VISIBLE);
              if (isSpotlight) {
                imageView = defaultViewHolder.spotlightImage;
                defaultViewHolder.playButton.setVisibility(View.VISIBLE);
              } else {
                defaultViewHolder.videoImage.setVisibility(View.VISIBLE);
              }
            }
          }
        }
        // imageView starts as videoImage or spotlightImage and may have been switched to
        // linkMetaImage. A 150 by 150 variant is loaded only when a url was found.
        if (null != imageUrl && !imageUrl.equalsIgnoreCase("") && null != imageView) {
          loadImage(CommonUtils.buildUrlWithSuffix(imageUrl, String.valueOf(150), String.valueOf(150)),
              imageView, defaultViewHolder);
        }
      }

      // The icon is made visible at the end of every default bind, even when it was cleared to no
      // image above.
      defaultViewHolder.notificationIcon.setVisibility(View.VISIBLE);
      // Stored so onClick can recover the holder from the row view.
      defaultViewHolder.mainLayout.setTag(R.id.holder, defaultViewHolder);
    }
  }

  @Override
  public int getItemCount() {
    // Counts every notification in the sorted list, across both row types.
    return sortedItems.size();
  }

  /**
   * Maps a notification kind to its type icon. Matching here is exact and case-sensitive, unlike
   * the equalsIgnoreCase checks in onBindViewHolder. A kind with no case below keeps the
   * added_message_copy_2 drawable that reset set.
   */
  private void setTypeIcon(ImageView imageView, String type) {
    switch (type) {
      case "spotlight_alert":
      case "alert":
      case "alert_replies":
      case "at_mention_replies":
      case "at_mention":
        imageView.setImageResource(R.drawable.mentions_icon);
        break;
      case "invited_to_participate":
      case "access_approved_as_participant":
      case "added_as_participant":
        imageView.setImageResource(R.drawable.invited_icon_new);
        break;
      case "conversation_broadcast_off":
      case "conversation_broadcast_on":
      case "added_as_co_host":
      case "access_approved_as_co_host":
      case "access_removed_as_co_host":
        imageView.setImageResource(R.drawable.co_host_nc_icon_1);
        break;
      case "ama_post_aggregated":
      case "ama_story_submitted":
      case "ama_question_submitted ":
      case "access_requested_as_invitee":
      case "access_removed_as_participant":
        imageView.setImageResource(R.drawable.invite_icon);
        break;
      case "conversation_title_update":
      case "conversation_deleted":
      case "conversation_archived":
      case "conversation_url_updated":
      case "conversation_description_update":
      case "conversation_left":
      case "conversation_faved":
      case "conversation_create":
        imageView.setImageResource(R.drawable.created_chat);
        break;
      case "conversation_bg_update":
        imageView.setImageResource(R.drawable.change_picture);
        break;
      case "new_friends_found":
      case "new_followees_found":
      case "new_follower_friends_found":
      case "new_followee_friends_found":
      case "user_sign_up":
      case "user_tags_update":
      case "friend_updated_profile":
      case "profile_update_request_from_friend":
        imageView.setImageResource(R.drawable.friends_notifcation_icon);
        break;
      case "replies":
      case "ama_post_accepted_with_reply":
        imageView.setImageResource(R.drawable.in_reply_icon);
        break;
      case "spotlight_reaction_summary":
      case "reaction_summary":
      case "reactions":
      case "spotlight_reaction":
        imageView.setImageResource(R.drawable.reaction_icon_2_copy_4);
        break;
      case "spotlight_create":
      case "spotlight_expiry_reminder_aggregation":
      case "spotlight_expiry_reminder":
      case "spotlight_expiry":
        imageView.setImageResource(R.drawable.spotlight_reply_icon);
        break;
    }
  }

  private void addReactionView(DefaultViewHolder holder, Reaction reaction) {
    // The grid metrics are sized from the full screen width in pixels.
    ReactionGridMetrics reactionGridMetrics = new ReactionGridMetrics(AppGlobals.screenWidthPx);
    ReactionView reactionView = new ReactionView(getActivity(), reaction, reactionGridMetrics);
    // Takes the width and height the ReactionView already holds and wraps them in RelativeLayout
    // params, so the 6dp top and 9dp left margins can be applied inside reactionItem.
    ViewGroup.LayoutParams lp = reactionView.getLayoutParams();
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lp.width, lp.height);
    rlp.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_6);
    rlp.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_9);
    reactionView.setLayoutParams(rlp);
    holder.reactionItem.addView(reactionView);
  }

  /**
   * Needed on every default bind because reset leaves reactionItem's children in place. Without
   * it, reaction views would pile up on recycled rows.
   */
  private void clearReactionViews(DefaultViewHolder holder) {
    holder.reactionItem.removeAllViews();
  }

  @Override
  public void onClick(View v) {
    // Dispatches by view id: a tap on the row body marks the notification read and reports it, and
    // a tap on the avatar reports the user.
    switch (v.getId()) {
      case R.id.main_layout:
        // The holder comes from the R.id.holder tag set in onBindViewHolder. Its current adapter
        // position is used, so the right item is found even after inserts have shifted the list.
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.holder);
        int position = holder.getAdapterPosition();
        if (holder instanceof MilestoneViewHolder) {
          MilestoneViewHolder milestoneViewHolder = (MilestoneViewHolder) holder;
          // The row turns white at once, matching the background onBindViewHolder gives to read
          // state 1.
          milestoneViewHolder.mainLayout.setBackgroundColor(resources.getColor(R.color.white));
        } else if (holder instanceof DefaultViewHolder) {
          DefaultViewHolder defaultViewHolder = (DefaultViewHolder) holder;
          defaultViewHolder.mainLayout.setBackgroundColor(resources.getColor(R.color.white));
        }

        Notification2 notification = (Notification2) getItem(position);
        // Marks the model itself as read, so the white background survives any later rebind of
        // this row.
        notification.setReadState(1);

        if (listener != null) {
          listener.onItemClicked(notification, position);
        }
        break;
      case R.id.profile_img:
        // This tag is set only when the user was found in the cache; otherwise the avatar stays
        // hidden and cannot be tapped.
        int userId = (Integer) v.getTag(R.id.user_id);
        if (listener != null) {
          listener.onProfileClicked(userId);
        }
        break;
    }
  }

  public int indexOf(Notification2 notification) {
    // Returns SortedList.INVALID_POSITION, which is -1, when the notification is not in the list.
    return sortedItems.indexOf(notification);
  }

  /**
   * The sorted list places it by pagination timestamp; an item with the same id replaces the old one.
   */
  public void addNotification(Notification2 notification) {
    // No notify call is needed here, because the SortedListAdapterCallback reports the insert,
    // move or change to the RecyclerView.
    sortedItems.add(notification);
  }

  public void clearItems() {
    sortedItems.clear();
    // After the SortedList empties, notifyDataSetChanged makes the RecyclerView redraw every row.
    notifyDataSetChanged();
  }

  public void setListener(NotificationCenterFragment fragment) {
    // The fragment passed in is stored as the click listener, which compiles only because
    // NotificationCenterFragment implements NotificationClickListener.
    this.listener = fragment;
  }

  private void loadImage(String url, final ImageView imageView, final RecyclerView.ViewHolder holder) {
    // The url is written to the tag first, even when it is empty or null. A response for whatever
    // this view showed before then no longer matches and is not drawn.
    imageView.setTag(url);
    if (null != url && !url.equalsIgnoreCase("")) {

      VolleyManager.getImageLoader().get(url, new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
          // Example: a row is bound to url A and rebound to url B before A arrives. A's response
          // then finds tag B, so the bitmap is stored in the holder but not drawn.
          Bitmap bitmap = response.getBitmap();
          if (null != bitmap && !bitmap.isRecycled()) {
            if (holder instanceof MilestoneViewHolder) {
              ((MilestoneViewHolder) holder).setThumbnail(bitmap);
            } else {
              ((DefaultViewHolder) holder).setThumbnail(bitmap);
            }
            // Only apply the bitmap if the view has not been rebound to another url
            if (imageView.getTag().toString().equalsIgnoreCase(response.getRequestUrl())) {
              imageView.setImageBitmap(holder instanceof MilestoneViewHolder ?
                  ((MilestoneViewHolder) holder).thumbnail : ((DefaultViewHolder) holder).thumbnail);
            }
            // Once a usable bitmap has arrived, the view's background drawable is removed.
            imageView.setBackground(null);
          }
        }

        // Shows the base64 preview sent in the response headers until the full image arrives
        @Override
        public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> headers) {
          // A header named X-Pepo-Thumb, when present, carries a Base64-encoded image, which is
          // decoded into a bitmap here.
          if (null != headers.get("X-Pepo-Thumb")) {
            byte[] decodedString = Base64.decode(headers.get("X-Pepo-Thumb"), Base64.DEFAULT);
            final Bitmap thumbnail = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // The bitmap is applied through a main-looper Handler, because views may only be
            // changed on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                imageView.setImageBitmap(thumbnail);
              }
            });
          }
        }

        // Errors are ignored, so the view keeps whatever reset and any header preview left on it.
        @Override
        public void onErrorResponse(VolleyError error) {
        }
      });
    }
  }

  /**
   * Holds the views of a milestone row plus the last bitmap delivered for it. loadImage stores
   * that bitmap in thumbnail before drawing it.
   */
  public static class MilestoneViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout mainLayout;
    public RoundedImageView chatImage;
    public TextView actionText;
    public TextView actionTimestamp;
    public ImageView chatImageOverlay;
    private FrameLayout chatImageLayout;
    private Bitmap thumbnail;

    public MilestoneViewHolder(View itemView) {
      super(itemView);
      mainLayout = (LinearLayout) itemView.findViewById(R.id.main_layout);
      chatImageLayout = (FrameLayout) itemView.findViewById(R.id.chat_image_layout);
      chatImage = (RoundedImageView) itemView.findViewById(R.id.chat_image);
      chatImageOverlay = (ImageView) itemView.findViewById(R.id.chat_image_overlay);
      actionText = (TextView) itemView.findViewById(R.id.action_text);
      actionTimestamp = (TextView) itemView.findViewById(R.id.action_timestamp);
    }

    /**
     * Drops the stored bitmap and clears the chat image, so a recycled row shows nothing until a
     * new image loads.
     */
    public void reset() {
      if (null != thumbnail) {
        thumbnail = null;
      }
      chatImage.setImageBitmap(null);
    }

    public void setThumbnail(Bitmap thumbnail) {
      this.thumbnail = thumbnail;
    }
  }

  /**
   * Holds every optional section of the default row. onBindViewHolder calls reset before each bind
   * and then reveals only the parts the notification's kind uses.
   */
  public static class DefaultViewHolder extends RecyclerView.ViewHolder {
    final private Resources resources = AppGlobals.application.getResources();
    public LinearLayout mainLayout;
    public LinearLayout leftLayout;
    public FrameLayout profileImageContainer;
    public de.hdodenhof.circleimageview.CircleImageView profileImage;
    public ImageView notificationIcon;
    public TextView actionText, timestamp;
    public FrameLayout videoViewFrame, chatImageLayout;
    public ImageView videoImage;
    public ImageView spotlightImage;
    public ImageView playButton, playButtonReply, playButtonLinkVideo;
    public RelativeLayout linkMetaContainer, reactionItem;
    public LinearLayout replySection;
    public FrameLayout linkMetaImageFl;
    public ImageView linkMetaImage;
    public TextView linkMetaTitle, linkMetaDescription, linkMetaDomain, chatTitle;
    public FrameLayout videoViewReply;
    public RoundedImageView chatImage;
    public ImageView videoImageReply;
    public TextView replyText;
    public com.talronix.pepoandroid.customview.EditTag.FlowLayout tagsFlow;
    private Bitmap thumbnail;
    private int position;

    public DefaultViewHolder(View itemView) {
      super(itemView);
      mainLayout = (LinearLayout) itemView.findViewById(R.id.main_layout);
      leftLayout = (LinearLayout) itemView.findViewById(R.id.left_layout);
      profileImageContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_container);
      profileImage = (CircleImageView) itemView.findViewById(R.id.profile_img);
      notificationIcon = (ImageView) itemView.findViewById(R.id.notification_icon_iv);
      actionText = (TextView) itemView.findViewById(R.id.action_text);
      timestamp = (TextView) itemView.findViewById(R.id.timestamp);
      videoViewFrame = (FrameLayout) itemView.findViewById(R.id.video_view_frame_layout);
      videoImage = (ImageView) itemView.findViewById(R.id.video_image);
      spotlightImage = (ImageView) itemView.findViewById(R.id.spotlight_image);
      playButton = (ImageView) itemView.findViewById(R.id.play_button);
      replySection = (LinearLayout) itemView.findViewById(R.id.reply_section);
      reactionItem = (RelativeLayout) itemView.findViewById(R.id.reaction_item);
      videoViewReply = (FrameLayout) itemView.findViewById(R.id.video_view_reply);
      videoImageReply = (ImageView) itemView.findViewById(R.id.video_image_reply);
      playButtonReply = (ImageView) itemView.findViewById(R.id.play_button_reply);
      replyText = (TextView) itemView.findViewById(R.id.reply_text);
      linkMetaContainer = (RelativeLayout) itemView.findViewById(R.id.link_meta_container);
      linkMetaImageFl = (FrameLayout) itemView.findViewById(R.id.link_meta_image_fl);
      linkMetaImage = (ImageView) itemView.findViewById(R.id.link_meta_image);
      playButtonLinkVideo = (ImageView) itemView.findViewById(R.id.play_button_link_video);
      linkMetaTitle = (TextView) itemView.findViewById(R.id.link_meta_title);
      linkMetaDescription = (TextView) itemView.findViewById(R.id.link_meta_description);
      linkMetaDomain = (TextView) itemView.findViewById(R.id.link_meta_domain);
      chatImageLayout = (FrameLayout) itemView.findViewById(R.id.chat_image_layout);
      chatImage = (RoundedImageView) itemView.findViewById(R.id.chat_image);
      // Round only the left-hand corners
      chatImage.setCornerRadius(0, (int) resources.getDimension(R.dimen.dp_10));
      chatImage.setCornerRadius(1, 0.0F);
      chatImage.setCornerRadius(2, 0.0F);
      chatImage.setCornerRadius(3, (int) resources.getDimension(R.dimen.dp_10));
      chatTitle = (TextView) itemView.findViewById(R.id.chat_title);
      tagsFlow = (com.talronix.pepoandroid.customview.EditTag.FlowLayout) itemView.findViewById(R.id.tags_fl);
    }

    public void setPosition(int position) {
      this.position = position;
    }

    /**
     * Returns the row to a blank state: every optional section hidden, all images cleared, and the
     * notification and play drawables set back to their defaults, since spotlight binds swap the
     * play drawable.
     */
    public void reset() {
      if (null != thumbnail) {
        thumbnail = null;
      }
      profileImage.setVisibility(View.GONE);
      // A kind that setTypeIcon does not know ends up showing this default drawable.
      notificationIcon.setImageResource(R.drawable.added_message_copy_2);
      notificationIcon.setVisibility(View.GONE);
      spotlightImage.setImageBitmap(null);
      spotlightImage.setVisibility(View.GONE);
      playButton.setImageResource(R.drawable.play_button);
      videoViewFrame.setVisibility(View.GONE);
      videoImage.setImageBitmap(null);
      playButton.setVisibility(View.GONE);
      replySection.setVisibility(View.GONE);
      videoViewReply.setVisibility(View.GONE);
      replyText.setVisibility(View.GONE);
      videoImageReply.setImageBitmap(null);
      playButtonReply.setVisibility(View.GONE);
      linkMetaContainer.setVisibility(View.GONE);
      linkMetaImageFl.setVisibility(View.GONE);
      playButtonLinkVideo.setVisibility(View.GONE);
      linkMetaTitle.setVisibility(View.GONE);
      linkMetaDescription.setVisibility(View.GONE);
      linkMetaDomain.setVisibility(View.GONE);
      linkMetaImage.setImageBitmap(null);
      chatImageLayout.setVisibility(View.GONE);
      chatImage.setImageBitmap(null);
      // Tag views are built fresh on each bind, so they are removed here.
      tagsFlow.removeAllViews();
    }

    public void setThumbnail(Bitmap thumbnail) {
      this.thumbnail = thumbnail;
    }
  }

  /**
   * Implemented by whatever is passed to setListener and called from onClick.
   */
  public interface NotificationClickListener {
    void onProfileClicked(int userId);

    /**
     * Receives the notification, already marked read, together with its adapter position at the
     * time of the click.
     */
    void onItemClicked(Notification2 notification, int position);
  }
}
