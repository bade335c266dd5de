/*
 * Runs a conversation screen on top of BaseChatFragment: it adds share and favorite buttons to the
 * toolbar, a message input bar, a mention suggestion layout, a live Q&A panel and reply tag
 * filters, and passes user actions up to the host activity through ChatFragmentInterface. Messages
 * are paged through a DbBackedConversationViewModel, and dated separator rows are inserted between
 * days as messages are placed. Messages sent from here get a temporary id that is kept in
 * pendingTimestamps, and the "message_status_changed_" broadcasts for this chat then update those
 * pending messages. The host is stored in onAttach and the input views are created in
 * onActivityCreated. A keyboard height listener is active only between onResume and onPause.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.JoinConversationPopup;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.messageview.FilterSelectionView;
import com.talronix.pepoandroid.customview.messageview.MessageInputBar;
import com.talronix.pepoandroid.customview.messageview.TakeLiveQaView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.ViewModel.DbBackedConversationViewModel;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.ShareData;
import com.talronix.pepoandroid.pojos.chat.IdComparator;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.MessageItem;
import com.talronix.pepoandroid.pojos.chat.ReadState;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatFragment extends BaseChatFragment implements View.OnClickListener,
    AutoSuggestLayout.UserSelectListener, FilterSelectionView.FilterListener, MessageInputBar.MessageInputListener, TakeLiveQaView.TakeLiveQaListener {

  /**
   * Input bar that receives keyboard visibility, mentions, the selected place and the default
   * reaction; it stays null until onActivityCreated, which is why most callers check it.
   */
  private MessageInputBar messageListView;
  /**
   * The host activity is held weakly, so requestPoll can return null once the host is gone, and
   * every caller checks for that.
   */
  private WeakReference<ChatFragmentInterface> listener;

  /**
   * Mention suggestion list. It is added at index 1 of the content frame and filtered by the input
   * bar's mention queries.
   */
  private AutoSuggestLayout chatInputView;
  private FilterSelectionView replyTagsView;
  private TakeLiveQaView messagePanel;

  private ImageView addMorePeopleButton;
  private ImageView favoriteHeartButton;
  private boolean hasReplyTags;
  private JoinConversationPopup membersPopup;
  /**
   * Temporary message ids mapped to -1. An entry is made when a message is started here and when
   * the base reports a temp post, and isMessageLoaded looks ids up in this map.
   */
  private HashMap<Long, Long> pendingTimestamps = new HashMap<Long, Long>();

  private int replyTagsCount = 0;
  private int memberCount = 0;
  /**
   * Last tag list passed to showTags, kept so that onResume can rebuild the filter view from it.
   */
  private ArrayList<String> replyTags = null;
  private int replyTagsIndex = -1;
  /**
   * Treats the keyboard as shown when the computed height is over a quarter of the root view
   * height. For example, a 2000 px root view needs a keypad height above 500. When shown, the
   * height is saved to preferences and AppGlobals.keyboardHeight.
   */
  private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
      Rect r = new Rect();
      getHomeLayout().getWindowVisibleDisplayFrame(r);
      int screenHeight = getHomeLayout().getRootView().getHeight();
      // The visible frame height is taken from the root view height, so whatever the window does
      // not show counts as keypad; for example a 2000 px root with a 1300 px visible frame gives
      // 700.
      int keypadHeight = screenHeight - (r.bottom - r.top);
      boolean hasMenuKey = ViewConfiguration.get(AppGlobals.application).hasPermanentMenuKey();
      boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
      // Devices with neither a permanent menu key nor a back key have AppGlobals.navigationBarHeight taken off
      // the height as well.
      if (!hasMenuKey && !hasBackKey) {
        keypadHeight -= AppGlobals.navigationBarHeight;
      }
      if (keypadHeight > screenHeight / 4) {
        if (messageListView != null) {
          messageListView.setKeyboardVisible(true);
        }
        Log.d(getClass().getName(), "Keyboard Height: " + keypadHeight);
        // The old key is removed before the new height is written and committed at once, so the
        // stored height follows the most recent layout in which the keyboard counts as shown.
        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        editor.remove("keyboardHeight");
        editor.putInt("keyboardHeight", keypadHeight);
        editor.commit();
        AppGlobals.keyboardHeight = keypadHeight;
      } else {
        if (messageListView != null) {
          messageListView.setKeyboardVisible(false);
        }
      }
    }
  };

  /**
   * Log tag for the broadcast handling in onBroadcastReceive.
   */
  protected String broadcastTag = "CF_BReceived";

  /**
   * Callbacks the host activity must implement; onAttach throws if it does not.
   */
  public interface ChatFragmentInterface {
    void onUserClicked(long userId);

    void onTextSent(String text, boolean autoSend);

    void onChatSelected(long chatId);

    void onPlaceSelected(long chatId, String chatName, String userName, String coverImageUrl, long creatorId, int chattype);

    void onSendMessage(long messageId, Editable text, long postId, boolean autoSend, String replyMessageUserName);

    void openAma(long chatId);

    void openApproveRequests();

    void openQuestionAma(long chatId);
  }

  public ChatFragment() {
    // Starts with an empty argument bundle so getArguments is never null; newInstance replaces it
    // with the chat and anchor values.
    setArguments(new Bundle());
  }

  public static ChatFragment newInstance(long chatId, long messageId, int messageIndex) {
    ChatFragment fragment = new ChatFragment();
    Bundle args = new Bundle();
    args.putLong("chat_id", chatId);
    args.putLong("anchoring_message_id", messageId);
    args.putInt("anchoring_message_index", messageIndex);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Returns the host listener, or null when none is attached or the weak reference has been
   * cleared.
   */
  public ChatFragmentInterface requestPoll() {
    ChatFragmentInterface listener = null;
    if (this.listener != null) {
      listener = this.listener.get();
    }
    return listener;
  }

  @Override
  public void refreshViews() {
    // Each header field is updated only when its value is non-empty, so earlier text stays in
    // place when a value is missing.
    if (!TextUtils.isEmpty(chatName)) {
      titleText.setText(chatName);
    }
    if (!TextUtils.isEmpty(userName)) {
      createdByText.setText(String.format(ResourceHelper.getStringValue(R.string.created_by), userName));
    }
    if (!TextUtils.isEmpty(chatVisibility)) {
      // Visibility text is matched without regard to case; any other value leaves the prefix as it
      // was.
      if ("publicly".equalsIgnoreCase(chatVisibility)) {
        titleBarVisibilityText.setText("Public - ");
      } else if ("privately".equalsIgnoreCase(chatVisibility)) {
        titleBarVisibilityText.setText("Private - ");
      } else if ("secretly".equalsIgnoreCase(chatVisibility)) {
        titleBarVisibilityText.setText("Secret - ");
      }

    }
    // memberCount keeps its previous value when membership is null, so the members label stays as
    // it was last shown.
    if (membership != null) {
      memberCount = membership.getTotalParticipants();
    }
    if (memberCount > 0) {
      titleBarMembersText.setText(memberCount + " Members");
      titleBarMembersText.setVisibility(View.VISIBLE);
    } else {
      titleBarMembersText.setVisibility(View.GONE);
    }
    if (location != null) {
      showLocation(location);
    }
    // The invite widget is given a participant count of 1 when membership is null.
    if (inviteWidget != null) {
      inviteWidget.setInviteInfo(chatName, userName, createdByLabel, chatVisibility,
          membership != null ? membership.getTotalParticipants() : 1);
    }
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (!(context instanceof ChatFragmentInterface)) {
      throw new RuntimeException(context.toString() + " must implement ChatFragmentInterface");
    }
    // The cast cannot fail, because of the instanceof check above.
    this.listener = new WeakReference<ChatFragmentInterface>((ChatFragmentInterface) context);
  }

  @Override
  protected boolean hasCover() {
    return true;
  }

  @Override
  protected boolean shouldLoadCover() {
    return true;
  }

  @Override
  protected void initViews() {
    refreshViews();
    // Builds the toolbar start and end views and registers this fragment as click handler for the
    // toolbar and the background image.
    scrollToLastVisible();
    toolbar.setOnClickListener(this);
    chatBackgroundImage.setOnClickListener(this);
  }

  @Override
  protected boolean isMessageLoaded(int offset, long messageId) {
    // True only when offset equals the current user's id and messageId is one of the temporary ids
    // recorded in pendingTimestamps.
    return offset == AppGlobals.currentUser.getUserId() &&
        pendingTimestamps.containsKey(messageId);
  }

  @Override
  protected boolean isCoverShown() {
    return false;
  }

  /**
   * Inserts a start-of-day separator (IdComparator) ahead of the message when needed and returns
   * the index the message should go to, moved past any separator added. At index 0 with a
   * separator at index 1 that falls on the same day as the message, the old separator is removed
   * and a new one is put at 0, so the message lands at 1 and only one separator heads that day.
   */
  @Override
  protected int findMessagePosition(int position, MessageData data) {
    if (position == 0 && messageAdapter.getItemCount() > 1) {
      Object item = messageAdapter.getItemAt(1);
      if (item instanceof IdComparator) {
        Log.d("Added Old Data:", "dateTimestamp:");
        if (DateUtils.isSameDayOfYear(((IdComparator) item).getId(), data.getTimestamp())) {
          messageAdapter.removeItem(1);
        }
        messageAdapter.insertItem(0, new IdComparator(DateUtils.getStartOfDay(data.getTimestamp())));
        position++;
      }
    } else if (position == 0) {
      messageAdapter.insertItem(0, new IdComparator(DateUtils.getStartOfDay(data.getTimestamp())));
      position++;
    } else {
      // Otherwise the item just before the slot decides. A message or read state from a different
      // day gets a separator at position and the result moves up by one; for example a message at
      // 3 after one from the day before returns 4. Any other item type adds nothing.
      Object item = messageAdapter.getItemAt(position - 1);
      if (item instanceof MessageItem) {
        if (!DateUtils.isSameDayOfYear(((MessageItem) item).getTimestamp(),
            data.getTimestamp())) {
          messageAdapter.insertItem(position, new IdComparator(DateUtils.getStartOfDay(data.getTimestamp())));
          position++;
        }
      } else if (item instanceof ReadState) {
        if (!DateUtils.isSameDayOfYear(((ReadState) item).getLastSentAt(),
            data.getTimestamp())) {
          messageAdapter.insertItem(position, new IdComparator(DateUtils.getStartOfDay(data.getTimestamp())));
          position++;
        }
      }
    }
    return position;
  }

  @Override
  protected boolean showsUnreadDivider() {
    return true;
  }

  private void scrollToLastVisible() {
    // Builds the share and heart buttons inside one horizontal row at the toolbar end. Both
    // buttons are given the same LayoutParams object.
    LinearLayout rightButtons = new LinearLayout(getActivity());
    rightButtons.setOrientation(LinearLayout.HORIZONTAL);
    rightButtons.setBackground(null);

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_25), ResourceHelper.getDimensionValue(R.dimen.dp_25));
    layoutParams.gravity = Gravity.BOTTOM;

    addMorePeopleButton = new ImageView(getActivity());
    addMorePeopleButton.setId(R.id.add_more_people);
    addMorePeopleButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.share_white_icon_droid));
    addMorePeopleButton.setScaleType(ImageView.ScaleType.CENTER);
    addMorePeopleButton.setOnClickListener(this);
    addMorePeopleButton.setLayoutParams(layoutParams);

    rightButtons.addView(addMorePeopleButton);

    favoriteHeartButton = new ImageView(getActivity());
    favoriteHeartButton.setId(R.id.favorite_heart);
    favoriteHeartButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.fav_heart_icon_white));
    favoriteHeartButton.setScaleType(ImageView.ScaleType.CENTER);
    favoriteHeartButton.setOnClickListener(this);

    layoutParams.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_15);
    favoriteHeartButton.setLayoutParams(layoutParams);
    rightButtons.addView(favoriteHeartButton);

    ToolbarHelper.addEndView(getActivity(), toolbar, rightButtons);
    // Sets the heart icon from the current favorited flag as soon as the button exists.
    onChatDataChanged();

    ImageView enableDrawable = new ImageView(getActivity());
    enableDrawable.setBackgroundResource(android.R.color.transparent);
    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER;
    layoutParams.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
    enableDrawable.setLayoutParams(layoutParams);
    enableDrawable.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.back_arrow_white));

    // The back arrow goes inside a clickable container with id app_bar_back. onClick has no case
    // for that id, so the click is handled by the superclass.
    headerLayout = new LinearLayout(getActivity());
    headerLayout.setId(R.id.app_bar_back);
    headerLayout.addView(enableDrawable);
    headerLayout.setOnClickListener(this);
    // The left content inset is set to 0 so the back container starts at the toolbar edge; the
    // right inset is left as it was.
    toolbar.setContentInsetsAbsolute(0, toolbar.getContentInsetRight());
    ToolbarHelper.addStartView(getActivity(), toolbar, headerLayout);

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The input views need the activity and the chat id, so they are built here rather than at
    // construction; handlers such as onMentionQuery, onUserSelected and refreshHeader use them
    // without checking for null.
    chatInputView = new AutoSuggestLayout(getActivity(), chatId);
    chatInputView.setmListener(this);
    messageListView = new MessageInputBar(getActivity());
    messageListView.setChatId(getChatId());
    messageListView.setmListener(this);
    getContentFrame().addView(chatInputView.getView(), 1);
    getContentLayout().addView(messageListView.getView());
    messagePanel = new TakeLiveQaView(getActivity());
    messagePanel.setmChatId(getChatId());
    messagePanel.setmListener(this);

    mainLayout.addView(messagePanel.getMainView());
  }

  /**
   * Applies a status broadcast to a pending message, whose object is read from the entity cache.
   * Negative statuses and messages for the accept AMA page are ignored. For replies only status 5
   * matters: it clears the pending reply and redraws the parent row, but only when that row's
   * index is above 0. For other messages, and only when the chat settings allow posting, a message
   * not yet in the adapter is posted as a temp row unless its status is 5; otherwise the status
   * and the server result id are applied to it. Exceptions thrown here propagate to
   * onConnectionStateReceived, which catches them.
   */
  private void handleTempMessageStatus(long messageId, int status, long resultMessageId) {
    PendingMessage message = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
    if (status >= 0 && !message.isAcceptAmaPage()) {
      if (message.getMessageType().isReply()) {
        if (status == 5) {
          PendingMessageEntityModel.getInstance().clearPendingReplyOfChat(chatId, message.getParentMessageId(), messageId);
          int messagePosition = messageAdapter.indexOfMessage(message.getParentMessageId());
          if (messagePosition > 0) {
            messageAdapter.notifyItemChanged(messagePosition);
          }
        }
      } else if (chatSettings.canPostMessage()) {
        if (messageAdapter.indexOfMessage(messageId) < 0 &&
            status != 5) {
          Bundle args = new Bundle();
          args.putLong("message_id", messageId);
          new ChatDataTask("post_temp_message").postTempMessage(args);
        } else {
          new ChatDataTask("post_temp_message").applyPendingMessage(messageId, status, resultMessageId);
        }
      }
    }
  }

  @Override
  public void onLiveBarClicked() {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      listener.onPlaceSelected(getChatId(), chatName, userName,
          coverImageUrl, creatorId, chatType);
    }
  }

  @Override
  public void onAddLocationClicked() {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      // Asks the host to open user 0.
      listener.onUserClicked(0);
    }
  }

  @Override
  public void onAmaStoryClicked() {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      listener.openAma(getChatId());
    }
  }

  @Override
  public void onAmaQuestionsClicked() {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      listener.openQuestionAma(getChatId());
    }
  }

  @Override
  public void onSendClicked(Editable text, Place place) {
    long messageId = startPolling();
    PendingMessageEntityModel.getInstance().insertPendingMessage(messageId, chatId, 0, 1,
        0, text, false, null,
        null, null, null, (place != null) ? place.getJson().toString() : null, true,
        "conversation", null);
    if (place != null) {
      messageListView.clearSelectedLocation();
    }
    PendingMessageEntityModel.getInstance().sendMessage(messageId);
    markLastRead();
  }

  private void markLastRead() {
    scrollToBottom();
    updateReadCountRequest();
  }

  @Override
  public void onDefaultReactionClicked(int positionChange) {
    super.scrollAppBar(positionChange);
  }

  @Override
  public void onMentionDismissed() {
    if (chatInputView != null) {
      chatInputView.hide();
    }
  }

  @Override
  public void onMentionQuery(String text) {
    chatInputView.filterSuggestions(text);
  }

  @Override
  public void onSpotlightClicked() {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      listener.onChatSelected(getChatId());
    }
  }

  @Override
  public void onAttachmentSent(Editable messageText, String attachments, boolean isAutoSend) {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      // The chat id is passed first, a new temp id is passed as the post id argument, and the
      // attachments string is passed last.
      listener.onSendMessage(getChatId(), messageText, nextTempId(), isAutoSend, attachments);
    }
  }

  @Override
  public void onJoinChatClicked() {
    // The popup is created on first use and reused for later taps.
    if (membersPopup == null) {
      membersPopup = new JoinConversationPopup(getActivity(), getChatId());
    }
    membersPopup.showPopup();
  }

  @Override
  public void onSendControlsShown() {
    if (messagePanel != null) {
      messagePanel.refreshLiveQaState(false);
    }
  }

  @Override
  public void onChatRestricted() {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      listener.openAma(chatId);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 118: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The result is not acted upon here.
        }
        return;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    registerLayoutListener();
    // Rebuilds the reply tag filter from the saved list each time the fragment resumes; a null
    // list marks the fragment as having no reply tags.
    showTags(replyTags);
  }


  @Override
  protected void showTags(ArrayList<String> tags) {
    replyTags = tags;
    // Removes the existing tag filter at index 0 only when more than one child is present, then
    // puts a new one at that index and brings the app bar to the front so it draws above the
    // filter.
    if (filtersView.getChildCount() > 1) {
      filtersView.removeViewAt(0);
    }
    if (tags != null) {
      replyTagsView = new FilterSelectionView(getActivity(), tags);
      replyTagsView.setmListener(this);
      HorizontalScrollView replyFilters = replyTagsView.getView();
      if (replyFilters != null) {
        filtersView.addView(replyFilters, 0);
        appBarLayout.bringToFront();
        hasReplyTags = true;
        // Any previous tag selection index is reset to -1 when the tags are rebuilt.
        if (replyTagsIndex >= 0) {
          replyTagsIndex = -1;
        }
      }
    } else {
      hasReplyTags = false;
    }
  }

  @Override
  protected void onScrollPositionChanged(int position) {
    if (filtersView != null) {
      // The filter bar moves up by exactly the scroll offset, so it scrolls away together with the
      // content.
      filtersView.setTranslationY(-position);
    }
  }

  @Override
  protected void onScrollIdleNearTop() {
    super.onScrollIdleNearTop();
    // When scrolling stops, the filter bar springs back to 0 near the top and slides fully out of
    // view, by its own height, near the bottom.
    filtersView.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2)).start();
  }

  @Override
  protected void onScrollIdleNearBottom() {
    super.onScrollIdleNearBottom();
    filtersView.animate().translationY(-filtersView.getHeight()).setInterpolator(new DecelerateInterpolator(2)).start();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes the keyboard layout listener added in onResume, so it does not run while the
    // fragment is paused.
    adjustAppBarExpansion();
  }

  private void registerLayoutListener() {
    getHomeLayout().getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
  }

  private void adjustAppBarExpansion() {
    getHomeLayout().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.add_more_people: {
        Log.d(getClass().getName(), "Add more people");
        // A chat that needs joining opens the join popup; otherwise the keyboard is hidden and the
        // chat listener is told about the chat, with 0 participants when membership is null.
        if (chatSettings != null && chatSettings.isJoinRequired()) {
          onJoinChatClicked();
        } else {
          ChatFragmentListener chatFragmentListener = getChatListener();
          if (chatFragmentListener != null) {
            CommonUtils.hideKeyboardForView(activity, null);
            chatFragmentListener.onChatEvent(chatId, chatName, userName,
                membership != null ? membership.getTotalParticipants() : 0, createdByLabel, chatVisibility);
          }
        }
        break;
      }

      case R.id.favorite_heart: {
        Log.d(getClass().getName(), "Add to favorites");
        CommonUtils.hideKeyboardForView(getActivity(), null);
        // The icon is chosen after toggleFavorite so it shows the new favorited value.
        toggleFavorite();
        if (favorited) {
          favoriteHeartButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.faved_heart_icon));
        } else {
          favoriteHeartButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.fav_heart_icon_white));
        }
        break;
      }

      default:
        super.onClick(view);

        break;
    }
  }

  @Override
  protected void setComposerVisible(boolean isVisible) {
    // The composer is kept hidden while the input bar holds text, whatever the caller asked for.
    if (messageListView != null && messageListView.hasText()) {
      isVisible = false;
    }
    if (messagePanel != null) {
      messagePanel.refreshLiveQaState(isVisible);
    }
  }

  @Override
  protected boolean shouldReloadOnUnfeature() {
    return false;
  }

  @Override
  public void onInviteWidgetClicked() {
    // Goes through the share button's click so the same join or share handling in onClick applies.
    addMorePeopleButton.performClick();
  }

  @Override
  public void onFeatureMenuRequested() {
    setComposerVisible(false);
  }

  @Override
  protected void bindConversationInfo(JSONObject object) {
  }

  @Override
  protected void showNewMessagesIndicator() {
    // The unread badge is shown only for a positive count; the last-page flag is set from
    // isNearBottom before the badge appears.
    if (newMessageCount > 0 && messagePanel != null) {
      messagePanel.setUnreadMessageCount(newMessageCount);
      messagePanel.setLastPageVisible(isNearBottom());
      messagePanel.showUnreadCount();
    }
  }

  @Override
  protected void hideNewMessagesIndicator() {
    // The counter is reset before it is pushed to the panel, so the panel ends with a count of 0.
    newMessageCount = 0;
    if (messagePanel != null) {
      messagePanel.hideUnreadCount();
      messagePanel.setLastPageVisible(isNearBottom());
      messagePanel.setUnreadMessageCount(newMessageCount);
    }
  }

  @Override
  protected void onMessagesUpdated() {
    if (messagePanel != null) {
      messagePanel.setLastPageVisible(isNearBottom());
      messagePanel.setPendingMessagesPresent(hasPendingMessages);
      messagePanel.updateJumpToBottom();
    }
  }

  @Override
  protected boolean isTempPostedFlag() {
    return false;
  }

  @Override
  protected void onConversationLoaded() {
    if (messagePanel != null) {
      messagePanel.refreshHostInboxCounter();
    }
  }

  @Override
  protected void onEmptyChat() {
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    AppGlobals.application.watch(this, "ChatFragment(chatId = " + chatId + ")");
  }

  @Override
  public void onDestroy() {
    Log.d(getClass().getName(), "onDestroy Called for ChatFragment");
    // Listeners and helper views are detached here. The keyboard listener is dropped after onPause
    // has already removed it from the tree observer.
    addMorePeopleButton.setOnClickListener(null);
    favoriteHeartButton.setOnClickListener(null);
    if (messagePanel != null) {
      messagePanel.release();
    }
    if (messageListView != null) {
      messageListView.release();
    }
    keyboardLayoutListener = null;
    super.onDestroy();
  }

  @Override
  public void onUserSelected(ChatUserData userData) {
    messageListView.setAtMention(userData);
  }

  @Override
  public void showPlace(Place place) {
    messageListView.setSelectedLocation(place);
  }

  @Override
  protected void initReceivers() {
    chatViewModel = new DbBackedConversationViewModel(getChatId());
  }

  @Override
  protected void refreshHeader() {
    messageListView.refreshConversation();
  }

  @Override
  protected void loadMoreData(String mode) {
    if (isScrollingDown(mode)) {
      int latestIndex = latestMessageIndex;
      // Scrolling down pages forward from the newest loaded message and its index; other modes
      // page back from the oldest one.
      chatViewModel.loadMessagesWithNextPayload(0, latestMessageId, mode, "more_data", latestIndex, null, false);
    } else {
      int oldestIndex = oldestMessageIndex;
      chatViewModel.loadMessages(0, oldestMessageId, mode, "more_data", oldestIndex, null, false);
    }
  }

  @Override
  protected void loadMessages(long messageId, int messageIndex, boolean notifyEnabled,
                              boolean isScrollable) {
    // The isScrollable flag sets the view model's notify state, stored payloads are cleared, and
    // loading then starts from the anchor message and index.
    chatViewModel.setNotifyEnabled(isScrollable);
    chatViewModel.clearPayloads();
    chatViewModel.loadMessagesFromOffset(messageId, 0, "initial_data", messageIndex,
        notifyEnabled);
  }

  @Override
  protected void onChatDataChanged() {
    if (favorited) {
      favoriteHeartButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.faved_heart_icon));
    } else {
      favoriteHeartButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.fav_heart_icon_white));
    }
  }

  @Override
  protected void fetchNewMessages(long messageId, int messageIndex) {
    // Polling turns notify off and sends the read-count JSON together with the request for
    // messages newer than messageId.
    chatViewModel.setNotifyEnabled(false);
    chatViewModel.loadMessagesWithNextPayload(0, messageId, "new", "poll_for_data", messageIndex,
        buildReadCountJson(), false);
  }

  @Override
  public void goBack() {
    super.goBack();
  }

  @Override
  public boolean handleBackPressed() {
    boolean isHandled;
    // An open suggestion list is hidden, and so returns false; a visible inline live Q&A also
    // returns false. Only otherwise does the base class decide.
    if (chatInputView.isShowing()) {
      chatInputView.hide();
      isHandled = false;
    } else if (messagePanel != null && !messagePanel.isLiveQaInlineHidden()) {
      isHandled = false;
    } else {
      isHandled = super.handleBackPressed();
    }
    return isHandled;
  }

  @Override
  protected void setReaction(Emoji reaction, boolean animate) {
    if (messageListView != null) {
      messageListView.setDefaultReaction(reaction, getChatId());
    }
  }

  @Override
  public void onFilterSelected(String text) {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      // A chosen reply tag is sent as text, with autoSend set to true.
      listener.onTextSent(text, true);
    }
  }

  @Override
  public void onLoadingStateChanged(boolean isLoading) {
    setLoadingState(isLoading);
  }

  @Override
  public void onShareRequested(ShareData shareData) {
    // Opens the system share chooser with the share heading as subject and the share text as body.
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareData.getShareHeading());
    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareData.getShareText());
    startActivity(sharingIntent);
  }

  @Override
  public void onHostInboxClicked() {
    ChatFragmentInterface listener = requestPoll();
    if (listener != null) {
      listener.openApproveRequests();
    }
  }

  @Override
  public void onJumpToBottomClicked() {
    scrollToNewestOrLoad();
  }

  @Override
  protected void onTempMessagePosted(long requestId) {
    pendingTimestamps.put(requestId, -1L);
  }

  protected long startPolling() {
    // The new temp id is recorded in pendingTimestamps before it is returned, so isMessageLoaded
    // can find it at once.
    long requestId = nextTempId();
    pendingTimestamps.put(requestId, -1L);
    return requestId;
  }

  // Negative, time-based id for messages that have not been posted yet.
  public long nextTempId() {
    return System.nanoTime() * -1;
  }

  public void scrollToBottomOrLoad() {
    if (messagePanel != null) {
      messagePanel.onTakeLiveQaClicked();
    }
  }

  @Override
  public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
    super.setBroadcastReceiverIntentFilterActions(intentFilter);
    intentFilter.addAction("message_status_changed_");
    // The join action includes the chat id, so only join broadcasts for this chat match; it
    // replaces the default id set when the field is created.
    joinChatAction = "joined_chat_" + getChatId();
    intentFilter.addAction(joinChatAction);
  }

  private String joinChatAction = PepoBroadcastReceiver.defaultId;

  @Override
  public void onBroadcastReceive(Context context, Intent intent) {
    String action = intent.getAction();
    switch (action) {
      case "message_status_changed_": {
        Log.d(broadcastTag, "calling onTempMessageStatusReceive");
        onConnectionStateReceived(context, intent);
        break;
      }
      default: {
        // Join actions are compared at run time because they include the chat id and cannot be a
        // case label; all other actions go to the superclass.
        if (joinChatAction.compareTo(action) == 0) {
          Log.d(broadcastTag, "calling onJoinChatReceive");
          onJoinChatReceive(context, intent);
        } else {
          super.onBroadcastReceive(context, intent);
        }
      }
    }
  }

  private void onConnectionStateReceived(Context context, Intent intent) {
    try {
      long messageId = intent.getLongExtra("message_id", 0);
      long targetChatId = intent.getLongExtra("chat_id", 0);
      // Broadcasts for other chats are ignored; a missing status extra reads as -1, which
      // handleTempMessageStatus skips.
      if (targetChatId == chatId) {
        int status = intent.getIntExtra("status", -1);
        long resultId = intent.getLongExtra("post_message_response", 0);
        handleTempMessageStatus(messageId, status, resultId);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onJoinChatReceive(Context context, Intent intent) {
    if (messageListView != null) {
      // After joining, the input bar reloads the conversation so its controls match the new
      // membership.
      messageListView.refreshConversation();
    }
  }

}
