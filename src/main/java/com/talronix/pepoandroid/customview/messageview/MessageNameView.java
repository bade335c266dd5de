/*
 * Shows a message below a header that holds the sender name, user type, badge and time. The
 * constructor inflates the header layout, builds the message view through createMessageView and
 * places it below the name row. bindMessage rebinds the inner message view, then fills the header
 * from the same data. Taps on the name are passed, with the sender's user id, to a weakly held
 * NameViewListener.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class MessageNameView extends RelativeLayout implements View.OnClickListener {


  protected BaseMessageView messageView;

  protected TextView userNameView;
  protected TextView userTypeView;

  protected TextView timeView;

  protected MessageBadgeView badgeView;

  protected RelativeLayout rootLayout;
  protected RelativeLayout userNameLayout;

  protected Resources resources;
  protected BaseMessageData chatData;
  protected WeakReference<NameViewListener> listenerRef;
  private boolean isFilterFragment = false;

  public MessageNameView(final Context context, int truncateAtLength) {
    // Passes Integer.MAX_VALUE as the image width limit.
    this(context, truncateAtLength, Integer.MAX_VALUE);
  }

  public MessageNameView(final Context context, int truncateAtLength, int maxImageWidth) {
    super(context);

    View view = LayoutInflater.from(context).inflate(R.layout.chat_message_name_layout, this, false);
    rootLayout = view.findViewById(R.id.chat_message_name_layout);

    resources = context.getResources();

    userNameView = view.findViewById(R.id.user_name);
    userTypeView = view.findViewById(R.id.user_type);
    timeView = view.findViewById(R.id.chat_time);
    // Must run before messageView is given its layout params below. An override runs during this
    // constructor, before any subclass field initializers.
    createMessageView(context, truncateAtLength, maxImageWidth);

    userNameView.setOnClickListener(this);
    badgeView = view.findViewById(R.id.message_badge_view);


    userNameLayout = view.findViewById(R.id.user_name_view);

    LayoutParams contentViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    contentViewParams.addRule(RelativeLayout.BELOW, R.id.user_name_view);
    messageView.setLayoutParams(contentViewParams);
    rootLayout.addView(messageView);
    addView(rootLayout);
  }

  public BaseMessageData getChatData() {
    return chatData;
  }

  /**
   * Hook for subclasses to supply a different message view; any override must assign messageView.
   */
  protected void createMessageView(final Context context, int truncateAtLength, int maxImageWidth) {
    messageView = new BaseMessageView(context, truncateAtLength, maxImageWidth);
  }

  public void setFilterFragment(boolean filterFragment) {
    isFilterFragment = filterFragment;
  }

  public void clearMessage() {
    messageView.unbind();
  }

  public void unbind() {
    clearMessage();
  }

  public void bind(BaseMessageData chatData, FormattedBaseMessage formattedMessage) {
    bindMessage(chatData, formattedMessage);
  }

  public TextView getUserNameView() {
    return userNameView;
  }

  public void setChatMessageViewInterface(NameViewListener mMessageInteractionListener) {
    // The same listener is passed to the inner message view, so one object handles both name taps
    // and message interactions.
    listenerRef = new WeakReference<>(mMessageInteractionListener);
    messageView.setBaseMessageInteractionInterface(mMessageInteractionListener);
  }

  public void setBaseContentViewInterface(BaseMessageView.MessageViewListener baseMessageView) {
    messageView.setBaseMessageViewInterface(baseMessageView);
  }

  private NameViewListener getListener() {
    return listenerRef != null ? listenerRef.get() : null;
  }

  public void bindMessage(BaseMessageData chatData, FormattedBaseMessage formattedMessage) {
    this.chatData = chatData;
    // Unbinding first clears whatever the previous bind left in the inner view.
    messageView.unbind();
    messageView.bind(chatData, formattedMessage);
    setUserName(chatData.getLegacyUserName());

    badgeView.setMessageData(chatData);
    // Label precedence: co-host posts show as host even if they are also a guest post or a
    // question. Questions hidden from co-hosts read as guest questions, and anything else gets an
    // empty label.
    if (chatData.isByCoHost()) {
      setUserType(resources.getString(R.string.host));
    } else if (chatData.getSubKind().isGuestPost()) {
      setUserType(resources.getString(R.string.guest_post));
    } else if (chatData.getSubKind().isQuestion()) {
      if (chatData.isHiddenFromCoHost()) {
        setUserType(resources.getString(R.string.guest_question));
      } else {
        setUserType(resources.getString(R.string.question));
      }
    } else {
      setUserType("");
    }
    setMessageTime(formatTime(chatData));
  }

  /**
   * Subclasses can override this to hide the time; setMessageTime then hides timeView and ignores
   * the text.
   */
  protected boolean isTimeVisible() {
    return true;
  }

  private String formatTime(BaseMessageData chatData) {
    // Uses a relative date-time in the filter fragment and a plain time otherwise.
    return isFilterFragment ? DateUtils.formatRelativeDateTime(chatData.getTimestamp()) : DateUtils.formatTime(chatData.getTimestamp());
  }


  public void setUserName(String userName) {
    userNameView.setText(userName);
  }

  public void setUserType(String userType) {
    userTypeView.setText(userType);
  }

  public void setMessageTime(String messageTime) {
    if (isTimeVisible()) {
      timeView.setText(messageTime);
      timeView.setVisibility(VISIBLE);
    } else {
      timeView.setVisibility(GONE);
    }
  }

  @Override
  public void onClick(View v) {
    NameViewListener clickListener = getListener();
    switch (v.getId()) {
      case R.id.user_name:
        if (clickListener != null) {
          // chatData is set by bindMessage; a tap before any bind would dereference null.
          clickListener.onInt(chatData.getUserId());
        }
        break;
    }
  }


  public interface NameViewListener extends BaseMessageView.MessageInteractionListener {
    /**
     * Receives the user id of the sender whose name was tapped.
     */
    void onInt(int userId);
  }
}
