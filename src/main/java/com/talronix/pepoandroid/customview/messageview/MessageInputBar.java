/*
 * Builds the message composer panel for one conversation and decides which bottom bar it shows: an
 * archived notice, a join bar, the text composer, a broadcast bar or a live countdown bar. The
 * choice comes from the conversation data, permission, extended detail and stats that
 * CachedEntityGetter holds under chatId. Clicks, focus changes and mention-query events all come
 * back to this view, which forwards them to one weakly held MessageInputListener; each callback is
 * skipped when no listener is reachable. The fields selectedLocation, optionsPanelHidden and
 * keyboardShown decide which controls are shown and enabled. refreshConversation fills hostIds,
 * hostName and liveStartTime, which startLiveCountdown then reads.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.sqlite.models.ConversationDefaultReaction;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A FrameLayout subclass that keeps its real content in panelView. The inflated panel is not added
 * as a child here; getView hands it to the caller, who places it in a layout.
 */
public class MessageInputBar extends FrameLayout implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener
    , MentionQueryCallback
{
    /**
     * Root of the inflated send_message_bottom_section layout. Every other view field is looked up
     * from inside it.
     */
    private final FrameLayout panelView;
    private RelativeLayout joinChatBar;
    private TextView joinTextView;
    private TextView joinViewsCount;
    private TextView joinUsersCount;
    private TextView joinFavesCount;
    private RelativeLayout liveAmaOnBar;
    private TextView liveBcAmaQuestions;
    private TextView liveBcAmaStory;
    private TextView liveHostText;
    private TextView remainingTime;
    private RelativeLayout broadcastOnBar;
    private TextView bcHostedBy;
    private LinearLayout bcAmaOnView;
    private TextView bcAmaQuestions;
    private TextView bcAmaStory;
    private ImageView sendButton;
    private ImageView addDefaultReaction;
    private ImageView addLocation;

    private RelativeLayout uploadOptions;
    private TextView selectedLocationText;
    private ImageView locationRemove;
    private MentionsEditText chatEditText;

    //options panel
    private LinearLayout typeChat;
    private ImageView cameraIcon;
    private ImageView galleryIcon;
    private ImageView cameraIconOut;
    private ImageView galleryIconOut;
    private ImageView askQuestionIcon;
    private ImageView askQuestionIconOut;
    private RelativeLayout uploadOptionsOut;
    private ImageView startSpotlightIcon;
    private ImageView addIcon;
    /**
     * Holds the add icon. onFocusChange and setKeyboardVisible show it while the keyboard is up or
     * text is present; otherwise uploadOptionsOut is shown instead.
     */
    private final FrameLayout addIconFrame;
    private ImageView hideKeyboardIcon;

    private Animation rotateAnimation;
    private Animation antiRotateAnimation;
    private LinearLayout bottomBar;
    private RelativeLayout archivedChatView;
    /**
     * Place the user picked, or null. It travels with onSendClicked and, as a JSON string, with
     * onAttachmentSent, and it blocks re-enabling the location and reaction icons in
     * showSendControls.
     */
    private Place selectedLocation;
    /**
     * True while the upload options panel is closed. It starts false by Java default, so the first
     * toggleOptionsPanel call takes the closing branch.
     */
    private boolean optionsPanelHidden;
    /**
     * Tracks whether the soft keyboard is believed to be up. toggleOptionsPanel reads it to decide
     * whether to show hideKeyboardIcon and whether to refocus the editor.
     */
    private boolean keyboardShown;

    private long chatId;
    /**
     * Weak, so this view does not keep the listener alive; the caller must hold its own strong
     * reference or callbacks stop silently.
     */
    private WeakReference<MessageInputListener> listener;
    /**
     * Host live expiry taken from the extended detail in refreshConversation. It is kept from the
     * previous refresh when the detail is missing.
     */
    private long liveStartTime;
    /**
     * At most one countdown runs at a time: startLiveCountdown and release cancel any earlier
     * timer.
     */
    private CountDownTimer liveCountDownTimer;
    private ArrayList<Integer> hostIds;
    private String hostName;

    public MessageInputBar(Context context) {
        super(context);
        // Inflating with this as root but attachToRoot false gives layout params from this parent
        // without attaching the tree. findViewById then picks the panel out of the inflated
        // result.
        panelView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.send_message_bottom_section, this, false).findViewById(R.id.send_message_panel);
        addIconFrame = (FrameLayout) panelView.findViewById(R.id.add_icon_fl);
        initViews();
        // Routes the editor's mention query events to onQueryStarted, onQueryChanged and
        // onSuggestionsDismissed below.
        chatEditText.setQueryTokenReceiver(this);
    }

    /**
     * Looks up each child once and wires its clicks to the shared onClick switch.
     * addDefaultReaction and addLocation get no listener here; showSendControls attaches theirs,
     * and only when text is present and no location is selected.
     */
    private void initViews()
    {
        joinChatBar = (RelativeLayout) panelView.findViewById(R.id.join_chat_bar_rl);
        joinTextView = (TextView) joinChatBar.findViewById(R.id.join_tv);
        joinViewsCount = (TextView) joinChatBar.findViewById(R.id.join_views_count);
        joinUsersCount = (TextView) joinChatBar.findViewById(R.id.join_users_count);
        joinFavesCount = (TextView) joinChatBar.findViewById(R.id.join_fave_count);
        liveAmaOnBar = (RelativeLayout) panelView.findViewById(R.id.live_ama_on_bar);
        liveBcAmaQuestions = (TextView) liveAmaOnBar.findViewById(R.id.live_bc_ama_questions);
        liveBcAmaStory = (TextView) liveAmaOnBar.findViewById(R.id.live_bc_ama_story);
        liveHostText = (TextView) liveAmaOnBar.findViewById(R.id.live_host_text);
        remainingTime = (TextView) liveAmaOnBar.findViewById(R.id.remaining_time);
        broadcastOnBar = (RelativeLayout) panelView.findViewById(R.id.broadcast_on_bar);
        bcHostedBy = (TextView) broadcastOnBar.findViewById(R.id.bc_hosted_by);
        bcAmaOnView = (LinearLayout) broadcastOnBar.findViewById(R.id.bc_ama_on_view);
        bcAmaQuestions = (TextView) broadcastOnBar.findViewById(R.id.bc_ama_questions);
        bcAmaStory = (TextView) broadcastOnBar.findViewById(R.id.bc_ama_story);
        sendButton = (ImageView) panelView.findViewById(R.id.send);
        addDefaultReaction = (ImageView) panelView.findViewById(R.id.add_default_reaction);
        addLocation = (ImageView) panelView.findViewById(R.id.add_location);
        uploadOptions = (RelativeLayout) panelView.findViewById(R.id.upload_options);
        selectedLocationText = (TextView) panelView.findViewById(R.id.selected_location);
        locationRemove = (ImageView) panelView.findViewById(R.id.location_remove);
        chatEditText = (MentionsEditText) panelView.findViewById(R.id.chat_edit_text);
        typeChat = (LinearLayout) panelView.findViewById(R.id.type_chat);
        cameraIcon = (ImageView) panelView.findViewById(R.id.camera_icon);
        galleryIcon = (ImageView) panelView.findViewById(R.id.gallery_icon);
        cameraIconOut = (ImageView) panelView.findViewById(R.id.camera_icon_out);
        galleryIconOut = (ImageView) panelView.findViewById(R.id.gallery_icon_out);
        askQuestionIcon = (ImageView) panelView.findViewById(R.id.ask_question_icon);
        askQuestionIconOut = (ImageView) panelView.findViewById(R.id.ask_question_icon_out);
        uploadOptionsOut = (RelativeLayout) panelView.findViewById(R.id.upload_options_out);
        startSpotlightIcon= (ImageView) panelView.findViewById(R.id.start_spotlight_icon);
        addIcon = (ImageView) panelView.findViewById(R.id.add_icon);
        hideKeyboardIcon = (ImageView) panelView.findViewById(R.id.hide_keyboard);
        bottomBar = (LinearLayout) panelView.findViewById(R.id.bottom_bar);
        archivedChatView = (RelativeLayout) panelView.findViewById(R.id.archived_chat_view);

        // The two rotation animations are loaded once and reused on every toggle of the add icon.
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.button_rotate);
        antiRotateAnimation  =AnimationUtils.loadAnimation(getContext(), R.anim.button_anti_rotate);

        joinTextView.setOnClickListener(this);
        liveAmaOnBar.setOnClickListener(this);
        liveBcAmaStory.setOnClickListener(this);
        liveBcAmaQuestions.setOnClickListener(this);
        joinChatBar.setOnClickListener(this);
        bcAmaQuestions.setOnClickListener(this);
        bcAmaStory.setOnClickListener(this);
        broadcastOnBar.setOnClickListener(this);
        chatEditText.setOnFocusChangeListener(this);
        addIcon.setOnClickListener(this);
        hideKeyboardIcon.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        locationRemove.setOnClickListener(this);
        chatEditText.setOnTouchListener(this);

        //options bar
        cameraIcon.setOnClickListener(this);
        galleryIcon.setOnClickListener(this);
        cameraIconOut.setOnClickListener(this);
        galleryIconOut.setOnClickListener(this);
        askQuestionIcon.setOnClickListener(this);
        askQuestionIconOut.setOnClickListener(this);
        startSpotlightIcon.setOnClickListener(this);
    }

    /**
     * Storing the id and then applying the state means later cache lookups in onFocusChange and
     * refreshConversation use this id. Set it before the editor can gain focus.
     */
    public void setChatId(long chatId)
    {
        this.chatId = chatId;
        applyConversationState();
    }

    /**
     * Wraps the listener weakly; calling again replaces the previous one.
     */
    public void setmListener(MessageInputListener listener)
    {
        this.listener = new WeakReference<>(listener);
    }

    public void setBroadcastHostedBy(SpannableString broadcastHostedBy)
    {
        bcHostedBy.setText(broadcastHostedBy);
    }

    /**
     * Returns null when no listener was set or it has been garbage-collected, so every caller
     * null-checks the result.
     */
    public MessageInputListener getmListener()
    {
        return listener != null ? listener.get() : null;
    }

    /**
     * Only records the flag. Unlike setKeyboardVisible, it changes no visibility.
     */
    public void setKeyboardShown(boolean keyboardShown)
    {
        this.keyboardShown = keyboardShown;
    }

    /**
     * Only ever widens the UI: when the cached conversation allows posting, it sets the share
     * hint, shows the reaction and location icons and hides both ask-question icons. A missing
     * conversation or no post permission leaves the views untouched rather than reversing them.
     */
    private void applyConversationState()
    {
        ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(chatId);
        if(conversationData != null && conversationData.getPermission().canPostMessage())
        {
            chatEditText.setHint(ResourceHelper.getStringValue(R.string.share_something));
            addDefaultReaction.setVisibility(VISIBLE);
            addLocation.setVisibility(VISIBLE);
            ToolbarHelper.expandTouchArea(addDefaultReaction, 15);
            ToolbarHelper.expandTouchArea(addLocation, 15);
            ToolbarHelper.expandTouchArea(locationRemove, 15);
            askQuestionIcon.setVisibility(GONE);
            askQuestionIconOut.setVisibility(GONE);
        }
    }

    /**
     * One switch handles every wired view. Paired ids (live and non-live bar, inline and outer
     * icon) share a branch, so both variants behave the same.
     */
    @Override
    public void onClick(View v)
    {
        MessageInputListener messageInputListener;
        switch (v.getId()) {
            case R.id.live_bc_ama_story:
            case R.id.bc_ama_story:
                messageInputListener = getmListener();
                if(messageInputListener != null) {
                    // Hides the keyboard before the listener opens the AMA story, so the keyboard
                    // does not stay over whatever the listener shows.
                    CommonUtils.hideKeyboardForView(null, chatEditText);
                    messageInputListener.onAmaStoryClicked();
                }
                break;
            case R.id.live_bc_ama_questions:
            case R.id.bc_ama_questions:
                messageInputListener = getmListener();
                if(messageInputListener != null) {
                    CommonUtils.hideKeyboardForView(null, chatEditText);
                    messageInputListener.onAmaQuestionsClicked();
                }
                break;
            case R.id.live_ama_on_bar:
            case R.id.broadcast_on_bar:
                messageInputListener = getmListener();
                if(messageInputListener != null) {
                    messageInputListener.onLiveBarClicked();
                }
                break;
            case R.id.join_tv:
            case R.id.join_chat_bar_rl:
                messageInputListener = getmListener();
                if(messageInputListener != null) {
                    messageInputListener.onJoinChatClicked();
                }
                break;
            // Empty text sends nothing. Otherwise the editor is cleared, the send button
            // re-enabled and the Editable is passed on with the current location, which may be
            // null. This path leaves selectedLocation in place, unlike the attachment path.
            case R.id.send:
                if(chatEditText == null) {
                    return;
                }

                Editable message = chatEditText.getEditableText();
                if (!message.toString().equalsIgnoreCase("")) {
                    clearText();
                    sendButton.setEnabled(true);
                    messageInputListener = getmListener();
                    if(messageInputListener != null) {
                        messageInputListener.onSendClicked(message, selectedLocation);
                    }
                }
                break;
            case R.id.location_remove:
                clearSelectedLocation();
                break;
            case R.id.add_icon:
                toggleOptionsPanel();
                break;
            // Resets keyboardShown as well as hiding the icon, so a later toggleOptionsPanel will
            // not show the icon again or request focus.
            case R.id.hide_keyboard:
                CommonUtils.hideKeyboardForView(null, chatEditText);
                keyboardShown = false;
                hideKeyboardIcon.setVisibility(GONE);
                break;
            // Camera and gallery differ only in the gallery flag passed on. The options panel is
            // closed afterwards only if it is currently open.
            case R.id.camera_icon:
            case R.id.camera_icon_out:
                sendMessageWithMedia(false);
                if(!optionsPanelHidden)
                    toggleOptionsPanel();
                break;
            case R.id.gallery_icon:
            case R.id.gallery_icon_out:
                sendMessageWithMedia(true);
                if(!optionsPanelHidden)
                    toggleOptionsPanel();
                break;
            case R.id.ask_question_icon_out:
            case R.id.ask_question_icon:
                messageInputListener = getmListener();
                if(messageInputListener != null) {
                    CommonUtils.hideKeyboardForView(null, chatEditText);
                    messageInputListener.onAmaQuestionsClicked();
                }
                break;
            // Always reports reaction id 0; this class never passes any other value.
            case R.id.add_default_reaction:
                messageInputListener = getmListener();
                if(messageInputListener != null)
                {
                    messageInputListener.onDefaultReactionClicked(0);
                }
                break;
            case R.id.add_location:
                messageInputListener = getmListener();
                if(messageInputListener != null)
                {
                    messageInputListener.onAddLocationClicked();
                }
                break;
            case R.id.start_spotlight_icon:
                messageInputListener = getmListener();
                if(messageInputListener != null)
                {
                    messageInputListener.onSpotlightClicked();
                }
                break;
        }
    }

    /**
     * Hands the current text and the location, serialised with getJson().toString() or null when
     * none, to the listener. Location and text are cleared only when a listener received them, so
     * with no listener the input stays as typed.
     */
    private void sendMessageWithMedia(boolean gallery) {
        MessageInputListener messageInputListener = getmListener();
        if(messageInputListener != null) {
            Editable message = chatEditText.getEditableText();
            messageInputListener.onAttachmentSent(message, selectedLocation != null ? selectedLocation.getJson().toString() : null, gallery);
            clearSelectedLocation();
            clearText();
        }
    }

    private void clearText()
    {
        chatEditText.setText("");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning false leaves the touch unconsumed, so the editor still handles taps and cursor
        // placement itself.
        return false;
    }

    /**
     * Only the chat editor registers this listener, so only that case is handled.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId())
        {
            case R.id.chat_edit_text:
                // On gaining focus, a cached conversation without post permission triggers
                // onChatRestricted and drops focus at once. A conversation missing from the cache
                // is treated as allowed.
                if (hasFocus) {
                    ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(chatId);
                    if(conversationData != null && !conversationData.getPermission().canPostMessage()) {
                        MessageInputListener messageInputListener = getmListener();
                        if(messageInputListener != null)
                        {
                            messageInputListener.onChatRestricted();
                        }
                        v.clearFocus();
                        return;
                    }
                    keyboardShown = true;
                    addIconFrame.setVisibility(VISIBLE);
                    uploadOptionsOut.setVisibility(GONE);
                } else {
                    // On losing focus, empty text swaps the add icon for the outer upload options;
                    // otherwise the add icon stays so the pending text keeps its controls.
                    // resetInputState then hides the keyboard and the send controls.
                    keyboardShown = false;
                    if (TextUtils.isEmpty(chatEditText.getText())) {
                        addIconFrame.setVisibility(GONE);
                        uploadOptionsOut.setVisibility(VISIBLE);
                    } else {
                        addIconFrame.setVisibility(VISIBLE);
                        uploadOptionsOut.setVisibility(GONE);
                    }
                    resetInputState();
                }
                break;
        }
    }

    /**
     * Hides the keyboard, drops editor focus and, when the editor is empty, reverts to the
     * spotlight icon with dimmed location and reaction icons. With text present, hideSendControls
     * changes nothing.
     */
    public void resetInputState() {
        CommonUtils.hideKeyboard(null);
        chatEditText.clearFocus();
        hideSendControls();
    }

    /**
     * A null emoji falls back to the reaction stored for chatId; if that is also null, the plain
     * smiley drawable is used. Emoji resources are decoded and then scaled to a dp_24 square
     * bitmap.
     */
    public void setDefaultReaction(Emoji emoji, long chatId) {
        if(emoji == null) {
            emoji = ConversationDefaultReaction.getConversationDefaultReaction(chatId);
        }

        if(emoji != null) {
            int iconSize = ResourceHelper.getDimensionValue(R.dimen.dp_24);
            Bitmap bitmap = BitmapFactory.decodeResource(ResourceHelper.getResources(), emoji.getResId());
            addDefaultReaction.setImageBitmap(BitmapUtils.compressAndDecodePng(bitmap, iconSize, iconSize));
        } else {
            addDefaultReaction.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.smiley_icon));
        }
    }

    /**
     * Undoes setSelectedLocation: hides the location text and remove icon, brings back the
     * add-location icon, returns the editor's bottom padding from dp_30 to dp_8 and the reaction
     * icon's right margin from dp_8 to dp_30. showSendControls only acts when text is present.
     */
    public void clearSelectedLocation() {
        selectedLocationText.setText("");
        selectedLocationText.setVisibility(GONE);
        locationRemove.setVisibility(GONE);
        selectedLocation = null;
        addLocation.setVisibility(VISIBLE);
        int dp_8 = ResourceHelper.getDimensionValue(R.dimen.dp_8);
        int dp_40 = ResourceHelper.getDimensionValue(R.dimen.dp_40);
        chatEditText.setPadding(dp_8, dp_8, dp_40, dp_8);
        showSendControls();
        // Copying the current params keeps width and height; only gravity and margins are
        // replaced.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(addDefaultReaction.getLayoutParams());
        layoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        int margin = ResourceHelper.getDimensionValue(R.dimen.dp_30);
        layoutParams.setMargins(0, 0, margin, 0);
        addDefaultReaction.setLayoutParams(layoutParams);
    }

    /**
     * Only non-empty text swaps the spotlight icon for the send button and tells the listener.
     * Location and reaction icons regain full alpha and their click handler only when no location
     * is chosen.
     */
    private void showSendControls() {
        if (!chatEditText.getText().toString().equals("")) {
            startSpotlightIcon.setVisibility(GONE);
            sendButton.setVisibility(VISIBLE);
            if(selectedLocation == null) {
                addLocation.setAlpha(1F);
                addLocation.setOnClickListener(this);
                addDefaultReaction.setAlpha(1F);
                addDefaultReaction.setOnClickListener(this);
            }
            MessageInputListener messageInputListener = getmListener();
            if(messageInputListener != null) {
                messageInputListener.onSendControlsShown();
            }
        }
    }

    /**
     * Dimming to half alpha and removing the click handlers disables the location and reaction
     * icons while the editor is empty. The null check covers calls before the editor exists.
     */
    private void hideSendControls() {
        if (chatEditText != null && chatEditText.getText().toString().equals("")) {
            startSpotlightIcon.setVisibility(VISIBLE);
            sendButton.setVisibility(GONE);
            addLocation.setAlpha(0.5F);
            addLocation.setOnClickListener(null);
            addDefaultReaction.setAlpha(0.5F);
            addDefaultReaction.setOnClickListener(null);
        }
    }

    /**
     * Opening rotates the add icon, hides the typing row and editor, places uploadOptions one
     * screen width to the left and animates it to 0 with alpha 1 over 500 ms. Closing runs the
     * reverse rotation, parks the panel off-screen again so the next open slides in from the same
     * place, and refocuses the editor if the keyboard was up.
     */
    public void toggleOptionsPanel() {
        if (optionsPanelHidden) {
            addIcon.startAnimation(rotateAnimation);
            optionsPanelHidden = false;
            if (keyboardShown)
                hideKeyboardIcon.setVisibility(VISIBLE);
            else
                hideKeyboardIcon.setVisibility(GONE);
            typeChat.setVisibility(INVISIBLE);
            chatEditText.setVisibility(INVISIBLE);
            uploadOptions.setTranslationX(-1 * AppGlobals.screenWidthPx);
            uploadOptions.setVisibility(VISIBLE);

            uploadOptions.animate().translationX(0).alpha(1).setDuration(500);

        } else {
            addIcon.startAnimation(antiRotateAnimation);
            optionsPanelHidden = true;
            uploadOptions.setTranslationX(-1 * AppGlobals.screenWidthPx);
            uploadOptions.setVisibility(GONE);
            typeChat.setVisibility(VISIBLE);
            chatEditText.setVisibility(VISIBLE);
            if (keyboardShown)
                chatEditText.requestFocus();

        }
    }

    /**
     * Records the keyboard state and then changes views. Keyboard up always shows the add icon.
     * Keyboard down swaps in the outer upload options only while the options panel is closed and
     * the editor is empty; with the panel open, nothing changes.
     */
    public void setKeyboardVisible(boolean keyboardOn) {
        keyboardShown = keyboardOn;
        if (keyboardOn) {
            addIconFrame.setVisibility(VISIBLE);
            uploadOptionsOut.setVisibility(GONE);
        } else if (optionsPanelHidden) {
            if (TextUtils.isEmpty(chatEditText.getText())) {
                addIconFrame.setVisibility(GONE);
                uploadOptionsOut.setVisibility(VISIBLE);
            } else {
                addIconFrame.setVisibility(VISIBLE);
                uploadOptionsOut.setVisibility(GONE);
            }
            bottomBar.invalidate();
        }
    }

    /**
     * Chooses one bottom bar by checking in order: archived status, join required, post
     * permission, broadcast, else the composer. Each branch hides the other bars it names. For
     * example, status "ARCHIVED" matches case-insensitively and shows only the archived view, even
     * if posting is allowed.
     */
    public void refreshConversation() {
        ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData((int)chatId);
        ConversationPermission conversationPermission = CachedEntityGetter.getInstance().getConversationPermission(chatId);
        ConversationExtendedDetail conversationExtendedDetail = CachedEntityGetter.getInstance().getConversationExtendedDetail(chatId);
        PostStats conversationStats = CachedEntityGetter.getInstance().getConversationStatistics(chatId);

        if (conversationExtendedDetail != null) {
            liveStartTime = conversationExtendedDetail.getHostLiveExpiry();
        }

        if (conversationData != null) {
            String status = conversationData.getStatus();
            conversationData.getTimestamp();
            if (conversationData.getStartedBy() == AppGlobals.currentUser.getUserId()) {
            }
            boolean broadcast = conversationData.isBroadcast();
            // Host ids and name are stored before the branches because getHostedBy and
            // startLiveCountdown read them.
            hostIds = conversationData.getCoHostInfo().getHostIds();
            int hostUserId = conversationData.getStartedBy();
            hostName = CachedEntityGetter.getInstance().getUserData(hostUserId).getFullName();
            setBroadcastHostedBy(getHostedBy());


            if (status.equalsIgnoreCase("archived")) {
                archivedChatView.setVisibility(VISIBLE);
                broadcastOnBar.setVisibility(GONE);
                bottomBar.setVisibility(GONE);
                joinChatBar.setVisibility(GONE);
                liveAmaOnBar.setVisibility(GONE);
            } else if (conversationPermission != null && conversationPermission.isJoinRequired()) {
                joinChatBar.setVisibility(VISIBLE);
                broadcastOnBar.setVisibility(GONE);
                bottomBar.setVisibility(GONE);
                archivedChatView.setVisibility(GONE);
                liveAmaOnBar.setVisibility(GONE);
            } else if (conversationPermission != null && conversationPermission.canPostMessage()) {
                //show bottom bar
                bottomBar.setVisibility(VISIBLE);
                broadcastOnBar.setVisibility(GONE);
                archivedChatView.setVisibility(GONE);
                joinChatBar.setVisibility(GONE);
                liveAmaOnBar.setVisibility(GONE);
            } else if (broadcast) {
                // For an allowed broadcast, a running countdown shows the live bar and hides the
                // broadcast bar. With no time left, the broadcast bar shows the AMA view and hides
                // the hosted-by text. When not allowed, only the hosted-by text is shown.
                if (conversationPermission != null && conversationExtendedDetail != null && conversationPermission.isAllowedFor(conversationExtendedDetail.getHostLiveExpiry(), conversationPermission.isFeatured())) {
                    //show join live bc
                    if(!startLiveCountdown()) {
                        broadcastOnBar.setVisibility(VISIBLE);
                        bcHostedBy.setVisibility(GONE);
                        bcAmaOnView.setVisibility(VISIBLE);
                    } else {
                        broadcastOnBar.setVisibility(GONE);
                    }
                } else {
                    broadcastOnBar.setVisibility(VISIBLE);
                    bcHostedBy.setVisibility(VISIBLE);
                    bcAmaOnView.setVisibility(GONE);
                    liveAmaOnBar.setVisibility(GONE);
                }
                bottomBar.setVisibility(GONE);
                archivedChatView.setVisibility(GONE);
                joinChatBar.setVisibility(GONE);
            } else {
                //show bottom bar
                bottomBar.setVisibility(VISIBLE);
                broadcastOnBar.setVisibility(GONE);
                archivedChatView.setVisibility(GONE);
                joinChatBar.setVisibility(GONE);
                liveAmaOnBar.setVisibility(GONE);
            }
            // Stats fill the join bar's counts whichever bar was chosen, and only when both the
            // conversation and its stats are cached.
            if (conversationStats != null) {
                joinUsersCount.setText(CommonUtils.formatCount(conversationStats.getTotalParticipants()));
                joinViewsCount.setText(CommonUtils.formatCount(conversationStats.getTotalViews()));
                joinFavesCount.setText(CommonUtils.formatCount(conversationStats.getTotalFaves()));
            }
        }
    }

    /**
     * Formats the hosted_by string with hostName and sets a bold SourceSansPro span from character
     * 10 to the end, so the formatted text must be at least 10 characters long. An empty or null
     * name gives an empty SpannableString.
     */
    protected SpannableString getHostedBy() {
        SpannableString hostedByText = null;
        if (!TextUtils.isEmpty(hostName)) {
            String str = String.format(Locale.US, ResourceHelper.getStringValue(R.string.hosted_by), hostName);
            Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Bold.ttf");
            hostedByText = new SpannableString(str);
            hostedByText.setSpan(new CustomTypefaceSpan("", typeface), 10, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else {
            hostedByText = new SpannableString("");
        }
        return hostedByText;
    }


    /**
     * Returns true and shows the live bar when liveStartTime lies in the future, otherwise hides
     * it and returns false. Any earlier timer is cancelled first, so repeated refreshes never
     * stack timers.
     */
    private boolean startLiveCountdown() {
        boolean liveStarted;
        long mLeftMillis = DateUtils.millisUntil(liveStartTime);
        if(liveCountDownTimer != null) liveCountDownTimer.cancel();
        if (mLeftMillis > 0) {
            // More than one host id selects the plural host_are_live text; zero or one uses
            // host_is_live with hostName.
            if (hostIds != null && hostIds.size() > 1) {
                liveHostText.setText(ResourceHelper.getStringValue(R.string.host_are_live) + " ");
            } else {
                liveHostText.setText(String.format(Locale.US, ResourceHelper.getStringValue(R.string.host_is_live), hostName) + " ");
            }
            // Ticks every 1000 ms: with an expiry 90,000 ms away, remainingTime is updated about
            // 90 times. onFinish then reruns refreshConversation to pick the next bar.
            liveCountDownTimer = new CountDownTimer(mLeftMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingTime.setText(DateUtils.formatCountdown(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    refreshConversation();
                }
            }.start();
            liveAmaOnBar.setVisibility(VISIBLE);
            liveStarted = true;
        } else {
            liveAmaOnBar.setVisibility(GONE);
            liveStarted = false;
        }
        return liveStarted;
    }

    /**
     * Passes only the query text of the token on to the listener.
     */
    @Override
    public void onQueryStarted(QueryToken token) {
        MessageInputListener messageInputListener = getmListener();
        if(messageInputListener != null)
            messageInputListener.onMentionQuery(token.getQuery());
    }

    @Override
    public void onSuggestionsDismissed() {
        MessageInputListener messageInputListener = getmListener();
        if(messageInputListener != null)
            messageInputListener.onMentionDismissed();
    }

    /**
     * Shows the send controls for non-empty editor text and hides them for null or empty text, so
     * the send button follows typing.
     */
    @Override
    public void onQueryChanged(String selectedText) {
        if (selectedText != null && !selectedText.equals("")) {
            showSendControls();
        } else {
            hideSendControls();
        }
    }

    /**
     * Returns the inflated panel; the caller adds it to a layout, since this view does not hold it
     * as a child.
     */
    public View getView()
    {
        return panelView;
    }

    /**
     * Hands the chosen user to the editor, which inserts the mention into the text.
     */
    public void setAtMention(ChatUserData chatUserData)
    {
        chatEditText.insertMention(chatUserData);
    }

    /**
     * location must be non-null, since its name is read at once. Bottom padding grows to dp_30 to
     * make room for the location text, the add-location icon is hidden, and the reaction icon gets
     * an 8 dp right and 10 dp bottom margin. clearSelectedLocation reverses each of these.
     */
    public void setSelectedLocation(Place location)
    {
        this.selectedLocation = location;
        selectedLocationText.setText(location.getName());
        addLocation.setVisibility(GONE);
        int dp_8 = ResourceHelper.getDimensionValue(R.dimen.dp_8);
        int dp_40 = ResourceHelper.getDimensionValue(R.dimen.dp_40);
        chatEditText.setPadding(dp_8, dp_8, dp_40, ResourceHelper.getDimensionValue(R.dimen.dp_30));
        selectedLocationText.setVisibility(VISIBLE);
        locationRemove.setVisibility(VISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(addDefaultReaction.getLayoutParams());
        layoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        int dp8 = ResourceHelper.getDimensionValue(R.dimen.dp_8);
        layoutParams.setMargins(0, 0, dp8, ResourceHelper.getDimensionValue(R.dimen.dp_10));
        addDefaultReaction.setLayoutParams(layoutParams);
    }

    /**
     * Call when the screen goes away: it detaches click handlers and cancels the timer, so
     * onFinish cannot run refreshConversation after teardown.
     */
    public void release() {
        clearClickListeners();
        if(liveCountDownTimer != null) {
            liveCountDownTimer.cancel();
            liveCountDownTimer = null;
        }
    }

    /**
     * Detaches the option icons, add and hide-keyboard icons, location remove and the live and
     * broadcast AMA views. The send button, join views, broadcast bar and editor focus and touch
     * listeners keep theirs.
     */
    public void clearClickListeners() {
        cameraIcon.setOnClickListener(null);
        galleryIcon.setOnClickListener(null);
        cameraIconOut.setOnClickListener(null);
        galleryIconOut.setOnClickListener(null);
        askQuestionIcon.setOnClickListener(null);
        askQuestionIconOut.setOnClickListener(null);
        startSpotlightIcon.setOnClickListener(null);
        addIcon.setOnClickListener(null);
        hideKeyboardIcon.setOnClickListener(null);
        liveAmaOnBar.setOnClickListener(null);
        locationRemove.setOnClickListener(null);
        liveBcAmaStory.setOnClickListener(null);
        liveBcAmaQuestions.setOnClickListener(null);
        bcAmaStory.setOnClickListener(null);
        liveBcAmaQuestions.setOnClickListener(null);
        bcAmaQuestions.setOnClickListener(null);
    }

    /**
     * True when the editor holds at least one character; a null or empty text gives false.
     */
    public boolean hasText() {
        String text = chatEditText.getText().toString();
        return !TextUtils.isEmpty(text);
    }

    /**
     * Callbacks this panel fires for user actions; every call runs on the view's click, focus or
     * mention events. onAttachmentSent gets the location as a JSON string or null, onSendClicked
     * gets the Place itself, and onDefaultReactionClicked always receives 0 from this class.
     */
    public interface MessageInputListener
    {
        void onChatRestricted();

        void onJoinChatClicked();

        void onLiveBarClicked();

        void onDefaultReactionClicked(int defaultReactionId);

        void onAttachmentSent(Editable messageEditable, String chatLocationParam, boolean gallery);

        void onAmaQuestionsClicked();

        void onSendClicked(Editable message, Place selectedLocation);

        void onAddLocationClicked();

        void onMentionDismissed();

        void onSpotlightClicked();

        void onAmaStoryClicked();

        void onSendControlsShown();

        void onMentionQuery(String queryText);
    }
}
