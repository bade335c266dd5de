/*
 * Shows a guest post fetched from the server and lets the user write a reply to it, with text,
 * user mentions, a tagged place and one photo or video. The reply is kept as a pending-message
 * draft in the local store, and each step that changes it goes through queueMessage, which
 * rewrites the draft and reloads it into pendingMessage. Camera and gallery capture are handed to
 * the host through the listener. Their results come back as local broadcasts, and onCameraResult
 * or VideoThumbnailTask saves media records and re-queues the draft. Done queues and sends the
 * draft, and a message-status broadcast then drives the progress overlay through
 * onSendStatusChanged. The host activity must implement
 * OnAcceptGuestPostFragmentInteractionListener, or onAttach throws.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talronix.pepoandroid.FullScreenVideoPlayerActivity;
import com.talronix.pepoandroid.PhotoViewer;
import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.customview.FullScreenLoader;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.postmessage.MediaPostProcessor;
import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.MediaItem2;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.MessageItem;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.UserContent;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import android.os.AsyncTask;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click, touch, mention-suggestion, tooltip-click and mention-query
 * callback. onClick and onTouch therefore branch on the view id, and each listener must be cleared
 * in onDestroy.
 */
public class AcceptGuestPostFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener, AutoSuggestLayout.UserSelectListener, ToolTipView.OnToolTipViewClickedListener,
        MentionQueryCallback {
    private OnAcceptGuestPostFragmentInteractionListener listener;
    private View rootView;
    private Toolbar toolbar;
    private ImageView backButton;
    private RelativeLayout rootDetailsLayout;
    private ScrollView scrollContainer;
    /**
     * Counts ACTION_MOVE events since the last down on the scroll container, so that onTouch can
     * tell a tap from a scroll.
     */
    private int touchMoveCount = 0;

    private View locationLayout;
    private View bottomBar;
    private AutoSuggestLayout mentionsPanel;
    private CustomFrameLayout homeLayout;
    private TextView doneButton, remainingChars;
    private MentionsEditText replyInput;
    private FrameLayout replyVideoFrame;
    private ImageView replyVideoImage, replyPlayButton, locationIcon, locationRemove, cameraIcon, galleryIcon,
            profileImage, videoImage, playButton, linkMetaImage, linkPlayButton;
    private RelativeLayout linkMetaContainer;
    private FrameLayout linkMetaImageFrame, videoFrame;
    private TextView locationText , nameText, guestPostText, messageText, messageLocation, linkMetaTitle,
            linkMetaDescription, linkMetaDomain;
    private ImageView removeButton;
    private FullScreenLoader progressOverlay;
    /**
     * Starts as the application's resources so it is usable before the fragment is attached, and
     * is replaced by the activity's resources in onActivityCreated.
     */
    private Resources resources = AppGlobals.application.getResources();
    /**
     * The place tagged on the reply, or null. Its JSON form is stored in the draft by queueMessage
     * and passed to the host by submitReply.
     */
    private Place location;
    private BroadcastReceiver cameraResultReceiver, messageStatusReceiver;
    /**
     * The draft as last reloaded from the store. Its message id is the temporary id that
     * send-status broadcasts are matched against.
     */
    private PendingMessage pendingMessage;
    private long chatId;
    private long messageId;
    /**
     * Remembers whether the last capture request came from the gallery icon (true) or the camera
     * icon (false).
     */
    private boolean useGallery;
    private Activity activity;
    private FrameLayout rootFrame;
    private ToolTipView toolTip;
    private ToolTipRelativeLayout tooltipLayout;
    /**
     * Despite its name, this holds the draft's local media id, not a message id.
     * loadPendingMessage copies it from the draft, onCameraResult sets it to a new media record
     * id, and queueMessage writes it back as the draft's media id; 0 means no media.
     */
    private int pendingMessageId;
    /**
     * The fetched guest post. It survives onPause, so a reload can rebind it instead of fetching
     * again.
     */
    private MessageItem amaPost;

    /**
     * The post's sub-kind name, set in bindAmaPost. It is stored with each queued draft and picks
     * the label and toolbar title.
     */
    private String guestType = "";
    /**
     * The only way arguments get set. onActivityCreated and onPause call getArguments() without a
     * null check, so the fragment must be built here.
     */
    public static AcceptGuestPostFragment newInstance(long chatId, long messageId) {
        AcceptGuestPostFragment fragment = new AcceptGuestPostFragment();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putLong("message_id", messageId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the conversation id and guest-post id. When there are no arguments, both stay 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            chatId = getArguments().getLong("chat_id");
            messageId = getArguments().getLong("message_id");
        }
    }

    /**
     * Inflates the layout, looks up the views and wires the click and touch listeners. The back
     * and share buttons and the mention panel need the activity, so they are added later in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_accept_guest_post, container, false);

        rootFrame = (FrameLayout) rootView.findViewById(R.id.root_fl);
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);

        scrollContainer = (ScrollView) rootView.findViewById(R.id.scroll_container);
        scrollContainer.setOnTouchListener(this);

        rootDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.guest_post_message_details_root_rl);
        rootDetailsLayout.setOnTouchListener(this);

        profileImage = (ImageView) rootView.findViewById(R.id.profile_img);
        nameText = (TextView) rootView.findViewById(R.id.name_tv);
        guestPostText = (TextView) rootView.findViewById(R.id.guest_post_tv);
        videoFrame = (FrameLayout) rootView.findViewById(R.id.video_view_frame_layout);
        videoImage = (ImageView) rootView.findViewById(R.id.video_image);
        playButton = (ImageView) rootView.findViewById(R.id.play_button);
        messageText = (TextView) rootView.findViewById(R.id.message_tv);
        messageLocation = (TextView) rootView.findViewById(R.id.message_location);

        linkMetaContainer = (RelativeLayout) rootView.findViewById(R.id.link_meta_container);
        linkMetaImageFrame = (FrameLayout) rootView.findViewById(R.id.link_meta_image_fl);
        linkMetaImage = (ImageView) rootView.findViewById(R.id.link_meta_image);
        linkPlayButton = (ImageView) rootView.findViewById(R.id.play_button_link_video);
        linkMetaTitle = (TextView) rootView.findViewById(R.id.link_meta_title);
        linkMetaDescription = (TextView) rootView.findViewById(R.id.link_meta_description);
        linkMetaDomain = (TextView) rootView.findViewById(R.id.link_meta_domain);


        replyVideoFrame = (FrameLayout) rootView.findViewById(R.id.reply_video_view_fl);
        replyVideoImage = (ImageView) rootView.findViewById(R.id.reply_video_image);
        replyPlayButton = (ImageView) rootView.findViewById(R.id.reply_play_button);

        removeButton = (ImageView) rootView.findViewById(R.id.remove_button);
        removeButton.setOnClickListener(this);
        replyInput = (MentionsEditText) rootView.findViewById(R.id.reply_tv);

        replyInput.setQueryTokenReceiver(this);
        replyInput.setOnTouchListener(this);

        remainingChars = (TextView) rootView.findViewById(R.id.remaining_chars_description);
        remainingChars.setVisibility(View.GONE);
        // The counter starts hidden and showing the full 300. onQueryChanged uses the same 300
        // limit.
        int allowedChars = 300;
        remainingChars.setText(String.valueOf(allowedChars));

        locationIcon = (ImageView) rootView.findViewById(R.id.location_iv);
        locationText = (TextView) rootView.findViewById(R.id.location_text);
        locationRemove = (ImageView) rootView.findViewById(R.id.location_remove);
        cameraIcon = (ImageView) rootView.findViewById(R.id.camera_icon);
        galleryIcon = (ImageView) rootView.findViewById(R.id.gallery_icon);

        bottomBar = rootView.findViewById(R.id.bottom_bar);
        locationLayout = rootView.findViewById(R.id.location_layout);
        bottomBar.setOnClickListener(this);
        locationLayout.setOnClickListener(this);

        tooltipLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltip_rl);

        // The root frame consumes every touch (see onTouch), so taps on empty space don't fall
        // through to views beneath the fragment.
        rootFrame.setOnTouchListener(this);

        locationIcon.setOnClickListener(this);
        locationRemove.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        galleryIcon.setOnClickListener(this);

        return rootView;
    }

    /**
     * Builds the toolbar buttons and the mention panel, loads the post, restores any saved draft,
     * and registers the two broadcast receivers. The host's home_layout is looked up last.
     * queueMessage adds its progress overlay there, so Done only works after this has run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        // From here on, resources comes from the activity and no longer from the application.
        resources = activity.getResources();

        // The suggestion panel is scoped to this conversation id and overlays the root frame.
        mentionsPanel = new AutoSuggestLayout(getActivity(), chatId);
        mentionsPanel.setmListener(this);
        rootFrame.addView(mentionsPanel.getView());

        backButton = new ImageView(getActivity());
        backButton.setId(R.id.back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);

        doneButton = new PepoSemiBoldTextView(getActivity());
        doneButton.setId(R.id.done);
        doneButton.setText(AppGlobals.application.getResources().getString(R.string.share));
        doneButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_30b3c5));
        doneButton.setBackgroundResource(android.R.color.transparent);
        doneButton.setTextSize(20.0f);
        doneButton.setOnClickListener(this);
        ToolbarHelper.addEndView(getActivity(), toolbar, doneButton);
        // Done starts enabled. Only onQueryChanged disables it, when the text passes 300
        // characters.
        enableDoneButton();

        // "reloading" is false until onPause sets it. A first start therefore always fetches, and
        // a later start rebinds the cached post, unless no post was received yet.
        if(!getArguments().getBoolean("reloading") || amaPost == null) {
            fetchAmaPost();
        } else {
            bindAmaPost();
        }

        // Looks up a draft already saved for this conversation and post, with 0 meaning none.
        // Restoring it fills the text, location and media id before the preview is drawn.
        long tempId = PendingMessageEntityModel.getInstance().pendingAcceptAma(chatId, messageId);
        if(tempId != 0) {
            loadPendingMessage(tempId);
        }

        // Runs even with no draft, to hide the preview frame and set the location bar and counter
        // from the current text.
        updateMediaPreview();

        // The tooltip shows on at most five fresh starts across app runs. The stored count goes 0,
        // 1, 2, 3, 4, each showing the tip and adding one, and at 5 the check fails. Reloads never
        // show it.
        if(!getArguments().getBoolean("reloading") && AppGlobals.preferences.getInt("accept_post_tooltip_count", 0) < 5){
            showReplyTooltip();
            AppGlobals.preferencesEditor.putInt("accept_post_tooltip_count", AppGlobals.preferences.getInt("accept_post_tooltip_count", 0) + 1);
            AppGlobals.preferencesEditor.commit();
        }

        // If this method runs again on the same instance, the old receivers are removed first, so
        // each broadcast is handled once.
        if(cameraResultReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cameraResultReceiver);
        }
        if(messageStatusReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageStatusReceiver);
        }

        cameraResultReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                onCameraResult(intent);
            }
        };

        // The action name carries the guest-post id. For example, with id 42 only
        // "event_camera_result_42" reaches onCameraResult.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cameraResultReceiver, new IntentFilter("event_camera_result_" + messageId));

        messageStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    long tempId = intent.getLongExtra("message_id", 0);
                    long chatId = intent.getLongExtra("chat_id", 0);
                    // The status action is shared by all chats, so events for other conversation
                    // ids are dropped here. onSendStatusChanged then also checks the draft's
                    // temporary id.
                    if (chatId != AcceptGuestPostFragment.this.chatId) {
                        return;
                    }
                    int status = intent.getIntExtra("status", -1);
                    // The id that the accepted post got, read from the "ama_posts" extra. It is
                    // forwarded only on success.
                    String acceptedId = intent.getStringExtra("ama_posts");
                    onSendStatusChanged(tempId, status, acceptedId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // Unlike the camera action, this action carries no id, so filtering is done inside the
        // receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageStatusReceiver, new IntentFilter("message_status_changed_"));

        // This is the host activity's layout and not the fragment's own. The progress overlay
        // covers it whole.
        homeLayout = (CustomFrameLayout) getActivity().findViewById(R.id.home_layout);
    }

    /**
     * Fails fast when the host doesn't implement the interaction interface. Every later listener
     * call also checks for null, because onDetach clears it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAcceptGuestPostFragmentInteractionListener) {
            listener = (OnAcceptGuestPostFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAcceptGuestPostFragmentInteractionListener");
        }
    }

    /**
     * Marks the arguments so the next onActivityCreated rebinds the cached post and skips the
     * tooltip.
     */
    @Override
    public void onPause() {
        super.onPause();
        getArguments().putBoolean("reloading", true);
    }

    /**
     * Re-reads the draft from the store, so text, location and media set while away are shown
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(pendingMessage != null && pendingMessage.toJson() != null) {
            loadPendingMessage(pendingMessage.getMessageId());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Clears the click and touch listeners that point back at this fragment and unregisters both
     * receivers. This runs before super.onDestroy so getActivity() is still available for
     * LocalBroadcastManager.
     */
    @Override
    public void onDestroy() {
        if(rootFrame != null) {
            rootFrame.setOnTouchListener(null);
        }
        if(backButton != null) {
            backButton.setOnClickListener(null);
        }
        if(doneButton != null) {
            doneButton.setOnClickListener(null);
        }
        if(locationIcon != null) {
            locationIcon.setOnClickListener(null);
        }
        if(locationRemove != null) {
            locationRemove.setOnClickListener(null);
        }
        if(cameraIcon != null) {
            cameraIcon.setOnClickListener(null);
        }
        if(galleryIcon != null) {
            galleryIcon.setOnClickListener(null);
        }
        if(removeButton != null) {
            removeButton.setOnClickListener(null);
        }
        if(scrollContainer != null) {
            scrollContainer.setOnTouchListener(null);
        }
        if(rootDetailsLayout != null) {
            rootDetailsLayout.setOnTouchListener(null);
        }
        if(bottomBar != null) {
            bottomBar.setOnClickListener(null);
        }
        if(locationLayout != null) {
            locationLayout.setOnClickListener(null);
        }
        if(cameraResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cameraResultReceiver);
            cameraResultReceiver = null;
        }
        if(messageStatusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageStatusReceiver);
            messageStatusReceiver = null;
        }
        activity = null;
        rootView = null;
        super.onDestroy();
    }

    /**
     * Toolbar and bottom-bar actions. Each one that leaves the screen or changes the draft first
     * dismisses the keyboard and tooltip, or re-queues the draft.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back only asks the host to close the screen; it doesn't save the draft here.
                if (listener != null) {
                    listener.canPause();
                }
                break;
            case R.id.done:
                dismissKeyboard();
                // Stores the current text, location and media as the draft, then sends it with the
                // progress overlay. The outcome arrives through messageStatusReceiver.
                queueMessage(true, 0);
                break;
            case R.id.remove_button:
                if (pendingMessage != null) {
                    // Setting the media id to 0 detaches the media from the stored draft.
                    // updateMediaPreview then hides the preview, because it only shows media for a
                    // nonzero id.
                    PendingMessageEntityModel.getInstance().updateMedia(pendingMessage.getMessageId(), 0);
                    pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(pendingMessage.getMessageId());
                }
                // Drops the remembered media id as well, so the next queueMessage doesn't
                // re-attach the removed media.
                pendingMessageId = 0;
                enableDoneButton();
                updateMediaPreview();
                break;

            case R.id.location_iv:
                // With AppGlobals.isOnline false, an offline dialog is shown instead of the
                // location flow.
                if (AppGlobals.isOnline) {
                    dismissKeyboard();
                    // The host is only asked to open the location flow when there is reply text.
                    // With empty text, the tap only closes the keyboard.
                    if(listener != null && !TextUtils.isEmpty(replyInput.getText())) {
                        listener.canSeekBackward();
                    }
                } else {
                    DialogHelper.showActivityOkayDialog(getActivity(), getActivity().getResources().getString(R.string.offline), "Locations cannot be added while you are offline. Please try once online.", getActivity().getResources().getString(R.string.ok));
                }
                break;
            case R.id.location_remove:
                location = null;
                refreshLocation();
                break;
            case R.id.camera_icon:
                dismissKeyboard();
                useGallery = false;
                // Saves the draft before leaving for the camera, so text and location can be
                // restored when the capture result comes back.
                queueMessage(false, 0);
                submitReply(useGallery);
                break;
            case R.id.gallery_icon:
                dismissKeyboard();
                useGallery = true;
                queueMessage(false, 0);
                submitReply(useGallery);
                break;
            case R.id.reply_video_view_fl:
                // Opens the attached media full screen. For a video, the path of its linked
                // thumbnail record is passed as the poster image.
                if(pendingMessage != null && pendingMessage.toJson() != null && pendingMessage.getLocalMediaId() != 0) {
                    MediaItem2 pendingMediaItem = CachedEntityGetter.getInstance().getLocalMediaInfo(pendingMessage.getLocalMediaId());
                    if(pendingMediaItem.isVideo()) {
                        MediaItem2 thumbMediaItem = CachedEntityGetter.getInstance().getLocalMediaInfo(pendingMediaItem.getThumbnailMediaId());
                        openVideo(pendingMediaItem.getProcessedPath(), thumbMediaItem.getProcessedPath());
                    } else {
                        openImage(pendingMediaItem.getProcessedPath());
                    }
                }
                break;
        }
    }

    /**
     * Returns true only for the root frame and the details layout, so those touches stop there.
     * Every other touch returns false so the views keep their normal handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.reply_tv: {
                if (toolTip != null) {
                    // Touching the reply box closes the tooltip by clicking it.
                    toolTip.performClick();
                }
                break;
            }
            // Swallows touches on these containers so they don't reach anything behind them.
            case R.id.root_fl:
            case R.id.guest_post_message_details_root_rl:
                return true;
            case R.id.scroll_container:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchMoveCount = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchMoveCount++;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A touch with only a few move events counts as a tap on the content
                        if (touchMoveCount < 10) {
                            replyInput.requestFocus();
                            CommonUtils.showKeyboardForActivityView(getActivity(), replyInput);
                        }
                        break;
                }
                // Returning false lets the scroll view still scroll. For example, a touch with 3
                // move events focuses the reply box and opens the keyboard, while a drag with 25
                // only scrolls.
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Reloads the draft with the given id into pendingMessage and the remembered media id. It then
     * rebuilds the reply text from the draft's send payload, turning {{id}} tokens back into
     * mention spans, and restores the tagged place.
     */
    private void loadPendingMessage(long messageId) {
        pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
        // The media id is taken before the payload is parsed, so it is restored even when the text
        // can't be read.
        pendingMessageId = pendingMessage.getLocalMediaId();
        if (pendingMessage.toJson() != null) {
            try {
                // Expects the payload shape message.content.text. If "text" is missing, getString
                // throws and the tagged place below is skipped as well.
                JSONObject msgJson = pendingMessage.toSendPayload();
                JSONObject contentJson = msgJson.getJSONObject("message").getJSONObject("content");
                String text = contentJson.getString("text");
                if (!TextUtils.isEmpty(text)) {
                    boolean show;
                    // Splitting on single spaces means a mention only survives when it stands as
                    // its own word. Plain words and mention spans are each re-appended with a
                    // trailing space. For example, "hi {{12}} there" becomes "hi ", the
                    // mention for entity 12 and a space, then "there ".
                    String[] words = text.split(" ");
                    Editable text1 = new SpannableStringBuilder();
                    for (String word : words) {
                        if (word != null) {
                            show = true;
                            // Words of the form {{id}} refer to mentioned users
                            if (word.matches("\\{\\{.*?\\}\\}")) {
                                // Strips the two braces at each end, so "{{12}}" gives "12". A
                                // word such as "{{12}}," doesn't match the whole-word pattern and
                                // is kept as plain text.
                                String entId = word.substring(2, word.length() - 2);
                                IncludedEntityData entity = null;
                                try {
                                    entity = CachedEntityGetter.getInstance().getIncludedEntity(Integer.valueOf(entId));
                                } catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                }
                                if (entity != null && entity.getContentType().isUserType()) {
                                    UserContent uc = (UserContent) entity.getEntity();
                                    Editable e = new SpannableStringBuilder(uc.getDisplayText());
                                    UserData userData = CachedEntityGetter.getInstance().getUserData((int) uc.getUserId());
                                    if (userData != null && !TextUtils.isEmpty(userData.getFullName())) {
                                        ChatUserData mentionUser = new ChatUserData(userData.getJson(), true, false);
                                        // A new MentionsEditText, never added to a layout, is used
                                        // only to call insertMention on e before e is appended.
                                        MentionsEditText mentionsEditText = new MentionsEditText(getContext());
                                        mentionsEditText.insertMention(mentionUser, e, 0, e.length());
                                        text1.append(e);
                                        text1.append(" ");
                                        show = false;
                                    }
                                }
                            }
                            if (show) {
                                text1.append(word + " ");
                            }
                        }
                    }
                    replyInput.setText(text1);
                }

                // optString gives an empty string when "tagged_place" is absent, so the place is
                // then left as it was.
                String tp = contentJson.optString("tagged_place");
                if (!TextUtils.isEmpty(tp)) {
                    IncludedEntityData entity = CachedEntityGetter.getInstance().getIncludedEntity(tp);
                    if (entity != null && entity.getContentType().isPlaceType()) {
                        setLocation((Place) entity.getEntity());
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the photo viewer with an empty caption. Nothing happens for an empty path.
     */
    public void openImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent imageIntent = new Intent(getContext(), PhotoViewer.class);
            imageIntent.putExtra("image_url", url);
            imageIntent.putExtra("message", new SpannableString(""));
            startActivity(imageIntent);
        }
    }

    /**
     * A toast replaces playback when the path is empty. The poster URL is passed as given, even if
     * null.
     */
    public void openVideo(String filePath, String imageUrl){
        if (!TextUtils.isEmpty(filePath) ) {
            Intent videoIntent = new Intent(getActivity(), FullScreenVideoPlayerActivity.class);
            videoIntent.putExtra("video_url", filePath);
            videoIntent.putExtra("image_url", imageUrl);
            startActivity(videoIntent);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.invalid_video_url), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Besides hiding the keyboard, a showing tooltip is closed by clicking it.
     */
    private void dismissKeyboard() {
        CommonUtils.hideKeyboardForView(getActivity(), replyInput);
        if (toolTip != null)
            toolTip.performClick();
    }

    /**
     * Handles a capture result sent to this post's camera action. "temp_message_id" names the
     * draft to update, with 0 when absent. An image is saved as a media record and queued into
     * that draft here. A video is handed to VideoThumbnailTask and returns early, so the reload at
     * the end runs later in onThumbnailReady instead.
     */
    private void onCameraResult(Intent intent) {
        long prevMsgId = intent.getLongExtra("temp_message_id", 0);

        try {
            // The cast binds tighter than the multiplication, so the millisecond clock is cut to
            // its low 32 bits and then negated. This becomes both the id of the new media record
            // and the draft's media id.
            pendingMessageId = (int) System.currentTimeMillis() * -1;

            boolean video = intent.getBooleanExtra("video", false);
            if(video) {
                String videoPath = intent.getStringExtra("temp_file_name");
                boolean fromGallery = intent.getBooleanExtra("from_gallery", false);
                // Reading the frame and writing the thumbnail happen on AppGlobals.taskExecutor,
                // off the main thread.
                new VideoThumbnailTask(videoPath, pendingMessageId, fromGallery).executeOnExecutor(AppGlobals.taskExecutor);
                return;
            }

            JSONObject json = new JSONObject();
            json.put("width", intent.getIntExtra("width", 0));
            json.put("height", intent.getIntExtra("height", 0));
            json.put("from_gallery", intent.getBooleanExtra("from_gallery", false));
            String tempFile = intent.getStringExtra("temp_file_name");
            // The image is stored with its reported size and gallery flag, using the same file
            // path for both path arguments.
            MediaPostProcessor.saveMediaRecord(pendingMessageId, json, tempFile, tempFile, null, MediaLocalEntityModel.IMAGE_MEDIA_TYPE, 2);

            // Writes the draft under the id from the result rather than the current one, with the
            // new media id.
            queueMessage(false, prevMsgId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after the image path or after an exception. If no draft is loaded, or a
        // different one is, the draft named in the result is loaded first.
        if(pendingMessage == null || prevMsgId != pendingMessage.getMessageId()) {
            pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(prevMsgId);
            pendingMessageId = pendingMessage.getLocalMediaId();
        }
        loadPendingMessage(pendingMessage.getMessageId());
        dismissKeyboard();
        updateMediaPreview();
    }

    /**
     * Writes the reply as a pending draft and reloads it. The id is tempId when nonzero, otherwise
     * the current draft's id, otherwise a new one. When showProgress is true, it also shows the
     * posting overlay and starts the send.
     */
    private void queueMessage(boolean showProgress, long tempId) {

        Editable replyText = replyInput.getText();

        if (tempId == 0) {
            // A new id is the conversation id plus System.nanoTime(). For example, chat 500 at
            // nanoTime 1000 gives 1500. Reusing the current draft's id means repeated saves
            // overwrite one draft.
            tempId = pendingMessage != null ? pendingMessage.getMessageId() : chatId + System.nanoTime();
        }
        PendingMessageEntityModel.getInstance().insertPendingMessage(tempId,
                chatId,
                messageId,
                1,
                pendingMessageId,
                replyText,
                false,
                null,
                null,
                null,
                null,
                location != null ? location.getJson().toString() : null,
                true,
                "accept_ama_page",
                guestType);
        // Reloading keeps pendingMessage matching the store. onSendStatusChanged compares its id
        // with incoming broadcasts.
        pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(tempId);

        // The overlay is added to the host's home layout, which onActivityCreated must have looked
        // up. onSendStatusChanged later updates the overlay, and removeProgressOverlay takes it
        // down.
        if(showProgress) {
            progressOverlay = new FullScreenLoader(getActivity());
            homeLayout.addView(progressOverlay.getView());
            progressOverlay.showProgress(getResources().getString(R.string.posting));
            PendingMessageEntityModel.getInstance().sendMessage(tempId);
        }
    }


    /**
     * Makes a thumbnail for a captured or picked video in the background. Back on the main thread
     * it writes the thumbnail as a JPEG and saves an image record for it plus a video record that
     * links to it. It then re-queues the draft and refreshes the preview. The video record's id is
     * the pendingId given by onCameraResult.
     */
    private class VideoThumbnailTask extends AsyncTask {

        String thumbnailPath;
        Bitmap thumbnail;
        int videoDuration;
        String videoPath;
        int pendingId;
        boolean fromGallery;

        public VideoThumbnailTask(String path, int mediaId, boolean fromGallery) {
            videoPath = path;
            pendingId = mediaId;
            this.fromGallery = fromGallery;
            // A camera recording path is a folder, and the first part file inside it is used. A
            // gallery path already names the video file.
            if (!this.fromGallery) {
                videoPath = videoPath + "/Part1.mp4";
            }
            // Each task gets its own timestamped JPEG name in the app's "cache" folder.
            thumbnailPath = FileUtils.getCacheDir(AppGlobals.application, "cache").getAbsolutePath() + File.separator + "thumb_" + System.currentTimeMillis() + ".jpg";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the main thread. The result is always "success", so whether a thumbnail exists
         * is judged from the thumbnail field.
         */
        @Override
        protected void onPostExecute(Object o) {
            onThumbnailReady((String) o);
        }

        /**
         * Runs on the executor thread and only reads the video frame.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runTask(params);
        }

        protected String runTask(Object... params) {
            createThumbnail();
            return "success";
        }

        /**
         * Writes the thumbnail file, saves both media records, then stores and reloads the draft
         * and redraws the preview. The order matters: the records must exist before
         * updateMediaPreview looks them up by id.
         */
        protected void onThumbnailReady(String status) {
            saveThumbnail();
            sendThumbnailAndVideo();
            if (thumbnail == null) {
                // No media records were saved, so the draft keeps the media it already had.
                pendingMessageId = pendingMessage != null ? pendingMessage.getLocalMediaId() : 0;
            }
            // With no explicit id, this reuses the current draft's id or makes a new one, and
            // stores the outer media id field with it.
            queueMessage(false, 0);
            // Takes the media id back from the stored draft, so the field and the store agree.
            pendingMessageId = pendingMessage.getLocalMediaId();
            loadPendingMessage(pendingMessage.getMessageId());
            dismissKeyboard();
            updateMediaPreview();
        }

        /**
         * Compresses the thumbnail to a JPEG at quality 100 at thumbnailPath. Write errors are
         * only printed, and the file may then be missing.
         */
        private void saveThumbnail() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            FileOutputStream out;
            try {
                // video_duration in the video record is taken from this value.
                videoDuration = 0;
                if (thumbnail != null) {
                    out = new FileOutputStream(thumbnailPath);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * ThumbnailUtils.createVideoThumbnail returns null when it can't read a frame. An
         * exception also leaves the field null.
         */
        private void createThumbnail() {
            try {
                thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void sendThumbnailAndVideo() {
            try {
                // Made the same way as the id in onCameraResult: the truncated millisecond clock,
                // negated.
                int mediaId = (int) System.currentTimeMillis() * -1;
                JSONObject json = new JSONObject();
                json.put("width", thumbnail.getWidth());
                json.put("height", thumbnail.getHeight());
                // The thumbnail gets its own fresh id. The video record below points at it through
                // thumbnail_media_id, and updateMediaPreview follows that link to find the preview
                // image.
                MediaPostProcessor.saveMediaRecord(mediaId, json, thumbnailPath, thumbnailPath, null, MediaLocalEntityModel.IMAGE_MEDIA_TYPE, 2);

                JSONObject videoJson = new JSONObject();
                videoJson.put("thumbnail_media_id", mediaId);
                videoJson.put("video_duration", videoDuration);

                videoJson.put("from_gallery", fromGallery);
                MediaPostProcessor.saveMediaRecord(pendingId, videoJson, videoPath, videoPath, null, MediaLocalEntityModel.VIDEO_MEDIA_TYPE, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds an orange tooltip, placed on the camera icon, with a title and a line suggesting a
     * video reply. The returned view is kept so that dismissKeyboard and touches on the reply box
     * can close it.
     */
    private void showReplyTooltip() {
        ToolTip toolTip = new ToolTip()
                .withColor(ContextCompat.getColor(getActivity(), R.color.color_ff7a00))
                .withAnimationType(ToolTip.AnimationType.NONE)
                .withShadow()
                // The served library has one text: the title line, then the text.
                .withText(getActivity().getResources().getString(R.string.hot_tip) + "\n"
                        + getActivity().getResources().getString(R.string.reply_with_video))
                .withTextColor(Color.WHITE);
        // Showing the tip and wiring its click happen together. The click handler removes the tip
        // and clears the field.
        this.toolTip = tooltipLayout.showToolTipForView(toolTip, cameraIcon);
        this.toolTip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Hands the capture request to the host, with the guest-post id, the live editable text, the
     * gallery flag and the location JSON (or null).
     */
    private void submitReply(boolean useGallery) {
        if (listener != null) {
            listener.onReplySubmit(messageId, replyInput.getEditableText(), useGallery, location != null ? location.getJson().toString() : null);
        }
    }

    public void setLocation(Place place) {
        location = place;
        refreshLocation();
    }

    /**
     * Saves the draft on back and always reports that back was handled.
     */
    public boolean onBackPressed() {
        queueMessage(false, 0);
        return true;
    }

    /**
     * Returns false when it hid an open suggestion panel, so the caller can treat back as used,
     * and true when nothing was showing.
     */
    public boolean closeMentionsIfShowing() {
        if (mentionsPanel.isShowing()) {
            mentionsPanel.hide();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the place's address and its remove icon, or clears both when location is null.
     */
    public void refreshLocation() {
        if(location != null) {
            locationText.setText(location.getAddressWithVicinity());
            locationRemove.setVisibility(View.VISIBLE);
        } else {
            locationText.setText("");
            locationRemove.setVisibility(View.GONE);
        }
        // Redraws the preview, which also re-runs the text checks through onQueryChanged.
        updateMediaPreview();
    }

    /**
     * Requests the post's details. The reply is handled by amaResponseListener, and no error
     * listener is set, so a failed request leaves the screen unbound.
     */
    public void fetchAmaPost() {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject jsonRequest = new JSONObject();

            // Locale.US keeps the digits ASCII. Post 42 in conversation 7 gives
            // "/api/v1/ama-post/42/details?conversation_id=7".
            ApiJsonRequest inboxRequest = ApiJsonRequest.create(Request.Method.GET, String.format(Locale.US, "/api/v1/ama-post/%d/details?conversation_id=%d", messageId, chatId), jsonRequest, null, amaResponseListener(), null);
            inboxRequest.setTag("getInbox");
            requestQueue.add(inboxRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts only responses with success true and a data.ama_posts map. The post is looked up
     * under the guest-post id as a string; a missing key throws and is caught, leaving amaPost as
     * it was.
     */
    private Response.Listener<JSONObject> amaResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    if (response.optBoolean("success")) {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("ama_posts")) {
                            JSONObject amaPosts = data.getJSONObject("ama_posts");
                            JSONObject post = amaPosts.getJSONObject(String.valueOf(messageId));
                            amaPost = new MessageItem(post);
                            bindAmaPost();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Fills the post header, text, tagged place and media or link preview from amaPost, then sets
     * the label and title. When amaPost is null, it does nothing.
     */
    private void bindAmaPost() {
        if (amaPost != null) {
            // Set here so later queueMessage calls store the post's kind with the draft.
            guestType = amaPost.getSubKindName();
            final IncludedEntityData includedEntity = amaPost.getIncludedEntity();
            UserData userData = CachedEntityGetter.getInstance().getUserData(amaPost.getSenderId());
            ImageUtil.loadImage(CommonUtils.buildEncodedUrl(userData.getProfileImg()), profileImage, false);
            nameText.setText(userData.getFullName());
            messageText.setText(amaPost.getFormattedContent());

            // The place row shows only when the tagged place resolves to a cached entity, and it
            // is clickable only when that place has a URL.
            if (!TextUtils.isEmpty(amaPost.getTaggedPlace())
                    && CachedEntityGetter.getInstance().getIncludedEntity(amaPost.getTaggedPlace()) != null) {
                final Place place = (Place)CachedEntityGetter.getInstance().getIncludedEntity(amaPost.getTaggedPlace()).getEntity();
                messageLocation.setText(place.getAddressWithVicinity());
                messageLocation.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(place.getUrl())) {
                    messageLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(listener != null) {
                                listener.openLink(place.getUrl(), "", "");
                            }
                        }
                    });
                }
            } else {
                messageLocation.setVisibility(View.GONE);
            }

            // Picks the media block by the primary entity kind. "message" and any unknown kind
            // hide both the media frame and the link card.
            switch (amaPost.getPrimaryEntityKind()) {
                case "message":
                default:
                    videoFrame.setVisibility(View.GONE);
                    linkMetaContainer.setVisibility(View.GONE);
                    break;

                case "video":
                    VideoContent videoContent = (VideoContent) includedEntity.getEntity();
                    if (includedEntity.getPlayerType().isNative()) {
                        if (!TextUtils.isEmpty(videoContent.getImageUrl())) {
                            ImageUtil.loadImage(videoContent.getImageUrl(), videoImage, false);
                        }
                        playButton.setVisibility(View.VISIBLE);
                        videoFrame.setVisibility(View.VISIBLE);
                        linkMetaContainer.setVisibility(View.GONE);
                    } else if (includedEntity.getPlayerType().isYoutube()) {
                        if (!TextUtils.isEmpty(videoContent.getImageUrl())) {
                            ImageUtil.loadImage(videoContent.getImageUrl(), linkMetaImage, false);
                        }
                        if (!TextUtils.isEmpty(videoContent.getTitle())) {
                            linkMetaTitle.setText(videoContent.getTitle());
                            linkMetaTitle.setVisibility(View.VISIBLE);
                        }
                        if (!TextUtils.isEmpty(videoContent.getDescription())) {
                            linkMetaDescription.setText(videoContent.getDescription());
                            linkMetaDescription.setVisibility(View.VISIBLE);
                        }
                        if (!TextUtils.isEmpty(videoContent.getDomain())) {
                            linkMetaDomain.setText(videoContent.getDomain());
                            linkMetaDomain.setVisibility(View.VISIBLE);
                        }
                        linkMetaImageFrame.setVisibility(View.VISIBLE);
                        linkPlayButton.setVisibility(View.VISIBLE);
                        linkMetaContainer.setVisibility(View.VISIBLE);
                        videoFrame.setVisibility(View.GONE);
                    }
                    break;

                // A photo reuses the video frame's image view. The play button's visibility isn't
                // changed here.
                case "image":
                    ImageContent imageContent = (ImageContent) includedEntity.getEntity();
                    if (!TextUtils.isEmpty(imageContent.getImageUrl())) {
                        ImageUtil.loadImage(imageContent.getImageUrl(), videoImage, false);
                    }
                    videoFrame.setVisibility(View.VISIBLE);
                    linkMetaContainer.setVisibility(View.GONE);
                    break;

                // A link preview fills the link card. Each field row is shown only when it has
                // text, and the image frame only when there is an image URL.
                case "html":
                    final LinkPreview linkPreview = (LinkPreview)includedEntity.getEntity();
                    if (!TextUtils.isEmpty(linkPreview.getImageUrl())) {
                        if (!TextUtils.isEmpty(linkPreview.getImageUrl())) {
                            ImageUtil.loadImage(linkPreview.getImageUrl(), linkMetaImage, false);
                        }
                        linkMetaImageFrame.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(linkPreview.getTitle())) {
                        linkMetaTitle.setText(linkPreview.getTitle());
                        linkMetaTitle.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(linkPreview.getDescription())) {
                        linkMetaDescription.setText(linkPreview.getDescription());
                        linkMetaDescription.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(linkPreview.getDomain())) {
                        linkMetaDomain.setText(linkPreview.getDomain());
                        linkMetaDomain.setVisibility(View.VISIBLE);
                    }
                    linkMetaContainer.setVisibility(View.VISIBLE);
                    videoFrame.setVisibility(View.GONE);

                    break;
            }

            // Runs after the switch because guestType was set at the top of this method.
            updateGuestTypeLabel();
        }
    }

    /**
     * Shows the draft's attached media as a square preview, sized AppGlobals.screenWidthPx
     * minus the dp_30 dimension. Media type 2 is handled as video: the preview uses its linked
     * thumbnail record and the play button is shown. It always ends by re-running onQueryChanged,
     * so the location bar and character counter match the current text.
     */
    private void updateMediaPreview() {
        boolean video = false;
        // The preview needs a loaded draft with a readable payload and a nonzero media id.
        // Otherwise the frame is hidden and its click is removed.
        if(pendingMessage != null && pendingMessage.toJson() != null && pendingMessage.getLocalMediaId() != 0) {
            String mediaPath;
            MediaItem2 pendingMedia = CachedEntityGetter.getInstance().getLocalMediaInfo(pendingMessage.getLocalMediaId());
            if (pendingMedia.getMediaType() == MediaLocalEntityModel.VIDEO_MEDIA_TYPE) {
                video = true;
            }
            mediaPath = pendingMedia.getProcessedPath();
            if(video) {
                MediaItem2 thumbnail = CachedEntityGetter.getInstance().getLocalMediaInfo(pendingMedia.getThumbnailMediaId());
                mediaPath = thumbnail.getProcessedPath();
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) replyVideoImage.getLayoutParams();
            // For example, a 1080-px-wide screen with dp_30 resolving to 90 px gives a 990 by 990
            // preview.
            int requestSize = AppGlobals.screenWidthPx - (int) resources.getDimension(R.dimen.dp_30);
            if (params == null) {
                params = new FrameLayout.LayoutParams(requestSize, requestSize);
            } else {
                params.width = requestSize;
                params.height = requestSize;
            }

            replyVideoImage.setLayoutParams(params);
            // Paths containing "http" are loaded remotely, after clearing the old bitmap. Any
            // other non-empty path is set as a local URI.
            if(!TextUtils.isEmpty(mediaPath) && mediaPath.contains("http")) {
                replyVideoImage.setImageBitmap(null);
                ImageUtil.loadImage(mediaPath, replyVideoImage, false);
            } else if(!TextUtils.isEmpty(mediaPath)) {
                replyVideoImage.setImageURI(Uri.parse(mediaPath));
            }

            if(video) {
                replyPlayButton.setVisibility(View.VISIBLE);
            } else {
                replyPlayButton.setVisibility(View.GONE);
            }

            replyVideoFrame.setVisibility(View.VISIBLE);
            // The frame is clickable only while it shows media, which routes taps to the
            // reply_video_view_fl case in onClick.
            replyVideoFrame.setOnClickListener(this);
        } else {
            replyPlayButton.setVisibility(View.GONE);
            replyVideoFrame.setVisibility(View.GONE);
            replyVideoFrame.setOnClickListener(null);
        }

        onQueryChanged(replyInput.getText().toString());
    }

    /**
     * Matches "post" or "question" ignoring case and sets the matching label and toolbar title.
     * Any other kind, or an empty one, leaves both unchanged.
     */
    private void updateGuestTypeLabel() {
        try {
            if (!TextUtils.isEmpty(guestType)) {
                if (guestType.equalsIgnoreCase("post")) {
                    guestPostText.setText(resources.getString(R.string.guest_post));
                    ToolbarHelper.setAppBarTitle(getActivity(), toolbar, resources.getString(R.string.reply_to_guest_post));
                } else if (guestType.equalsIgnoreCase("question")) {
                    guestPostText.setText(resources.getString(R.string.guest_question));
                    ToolbarHelper.setAppBarTitle(getActivity(), toolbar, resources.getString(R.string.reply_to_guest_question));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores full opacity along with the enabled state.
     */
    private void enableDoneButton() {
        doneButton.setEnabled(true);
        doneButton.setAlpha(1.0f);
    }

    /**
     * Reacts to a status broadcast for the current draft only. Status 5 shows "posted", tells
     * listeners of the accepted id and closes the screen. Status 6 turns the overlay into an error
     * the user taps away. Any other status is ignored.
     */
    private void onSendStatusChanged(long tempId, int status, String acceptedId) {
        if(pendingMessage == null || pendingMessage.getMessageId() != tempId) {
            return;
        }
        if(status == 5) {
            try {
                progressOverlay.showSuccess(getResources().getString(R.string.posted));
                // The overlay is removed 500 ms later, so the success text stays visible for a
                // moment.
                removeProgressOverlay();

                JSONObject data = new JSONObject();
                data.put("accepted_message_id", acceptedId);
                // The event name carries the conversation id. For conversation 7 it is
                // "accepted_ama_7", with accepted_message_id taken from the broadcast.
                CommonUtils.broadcastIntent("accepted_ama_" + chatId, CommonUtils.jsonToBundle(data));

                if (listener != null) {
                    listener.canPause();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if(status == 6) {
            // The spinner is hidden before the error is shown in the same overlay.
            progressOverlay.hideProgress();
            String defaultRetry = getResources().getString(R.string.couldnt_submit);
            // The generic failure text is used when AppGlobals.isOnline is true, and the
            // offline text otherwise.
            String retry = AppGlobals.isOnline ? defaultRetry : getResources().getString(R.string.offline_now_ama_couldnt_submit);
            // Tapping the error removes the overlay after the same 500 ms delay. The draft stays
            // stored, so it can be sent again.
            progressOverlay.showError(retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeProgressOverlay();
                }
            });
        }
    }

    /**
     * A suggestion picked in the panel is inserted as a mention at the cursor.
     */
    @Override
    public void onUserSelected(ChatUserData userData) {
        replyInput.insertMention(userData);
    }

    /**
     * Each mention query the edit text detects filters the panel's suggestions for this
     * conversation.
     */
    @Override
    public void onQueryStarted(QueryToken queryToken) {
        searchMentions(queryToken.getQuery());
    }

    private void searchMentions(String query) {
        mentionsPanel.filterSuggestions(query);
    }

    /**
     * A Handler made here posts on the calling thread's looper. The callers are click handlers and
     * local-broadcast receivers, so the removal runs on the main thread.
     */
    private void removeProgressOverlay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (homeLayout != null && progressOverlay != null) {
                    homeLayout.removeView(progressOverlay.getView());
                }
                // Cleared so a later onSendStatusChanged or Done starts with a new overlay.
                progressOverlay = null;
            }
        }, 500);
    }

    /**
     * Closes the panel when the edit text reports that no suggestions apply.
     */
    @Override
    public void onSuggestionsDismissed() {
        if(mentionsPanel != null) {
            mentionsPanel.hide();
        }
    }

    /**
     * Hides the location bar while the text is empty. Otherwise it shows how many of the 300
     * characters remain; 310 characters shows -10 in red. The done button is disabled while the
     * text is over the limit and enabled otherwise.
     */
    @Override
    public void onQueryChanged(String charSequence) {
        if(TextUtils.isEmpty(charSequence)) {
            locationLayout.setVisibility(View.GONE);
            enableDoneButton();
        } else {
            locationLayout.setVisibility(View.VISIBLE);
            remainingChars.setText(String.valueOf(300-charSequence.length()));
            if (charSequence.length() > 300) {
                remainingChars.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.pepo_red));
                doneButton.setEnabled(false);
            } else {
                remainingChars.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_a7d646));
                enableDoneButton();
            }
        }
    }

    /**
     * Removes the tip and clears the field, so later dismiss calls don't click a removed view.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        toolTipView.remove();
        toolTip = null;
    }

    /**
     * Implemented by the host activity, which onAttach checks. It receives capture requests,
     * place-link opens, requests to close the screen, and the request to open the location flow.
     */
    public interface OnAcceptGuestPostFragmentInteractionListener {
        /**
         * id is the guest-post id. tags carries the selected place's JSON, or null.
         */
        void onReplySubmit(long id, Editable message, boolean useGallery, String tags);
        /**
         * Called from the place row with empty image and place strings.
         */
        void openLink(String url, String imageUrl, String placeName);
        /**
         * Asked for on back and after a successful post.
         */
        void canPause();
        /**
         * Asked for from the location icon while there is reply text.
         */
        void canSeekBackward();
    }
}
