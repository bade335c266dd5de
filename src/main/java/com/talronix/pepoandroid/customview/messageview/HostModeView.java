/*
 * Shows and edits who may post in a conversation: all members or only hosts, plus toggles for
 * co-host requests, chained co-hosts and AMA posts. Callers set the flags and the source through
 * the setters, then call refreshView. That method picks the layout for the start-chat or
 * chat-details page and shows either the editing controls or the request and ask actions. Clicks
 * land in onClick, which flips a flag, informs the ModeManagerListener and redraws through
 * notifyManagerChanged. Switching modes through toggleMode resets the three toggles and the
 * selected co-host text before redrawing.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.FacebookToggleView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.sqlite.models.Conversation;
import com.talronix.production.R;

public class HostModeView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
  private RelativeLayout rootView;
  private FrameLayout addCohostButton;
  private TextView hostsSelectedText;
  private Toolbar appBar;
  private RelativeLayout requestCoHostView;
  private TextView requestCoHostText;
  private TextView coHostAccessRequestedText;
  private RelativeLayout askAmaView;
  private TextView askQuestionText;
  private TextView shareStoryText;
  private RadioGroup modeRadioGroup;
  private RadioButton allMembersOption;
  private RadioButton onlyHostsOption;
  private View cohostOverlay;
  private View chainCohostOverlay;
  private View acceptCoHostOverlay;
  private View amaOverlay;
  private ImageView microphoneImage;
  private TextView modeInfoTitle;
  private TextView modeInfoText;
  private FrameLayout acceptCoHostContainer;
  private FrameLayout chainCohostContainer;
  private FrameLayout acceptAmaContainer;
  private LinearLayout chatModeLayout;
  private FacebookToggleView coHostToggle;
  private FacebookToggleView chainCoHostToggle;
  private FacebookToggleView amaToggle;
  private FrameLayout coHostToggleView;
  private FrameLayout chainCoHostToggleView;
  private FrameLayout amaToggleView;
  private ModeManagerListener managerListener;

  /**
   * Boxed, so it must be set before refreshView runs in broadcast mode; unboxing a null here
   * throws NullPointerException.
   */
  private Boolean conversationCreator;
  private boolean broadcastMode;
  private boolean chainCoHost;
  private boolean acceptCoHostRequest;
  private boolean acceptAma;
  private boolean canEditBroadcastMode;
  /**
   * Boxed and read only when canEditBroadcastMode is false, so it must be set before such a
   * refreshView.
   */
  private Boolean canAddCoHosts;
  private String coHostsSelected;
  private String source;
  private boolean canRequestCoHost = false;
  private boolean coHostRequested = false;
  private boolean canPostAma = false;
  /**
   * Zero means no conversation is known; the co-host request click does nothing until a positive
   * id is set.
   */
  private long conversationId = 0;
  private Typeface semiboldItalicTypeface;
  private ImageView appBarBackButton;
  private boolean cohost = false;

  public HostModeView(Context context) {
    super(context);
    // The inflated layout isn't attached to this view; callers place the root returned by getView
    // themselves.
    rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.host_mode_management, this, false).findViewById(R.id.root_view);
    chainCohostContainer = rootView.findViewById(R.id.chain_cohost);
    acceptCoHostContainer = rootView.findViewById(R.id.accept_co_host_requests);
    acceptAmaContainer = rootView.findViewById(R.id.accept_ama);
    microphoneImage = rootView.findViewById(R.id.microphone_img);
    addCohostButton = rootView.findViewById(R.id.add_cohost);
    hostsSelectedText = rootView.findViewById(R.id.hosts_selected);
    appBar = rootView.findViewById(R.id.app_bar);

    requestCoHostView = rootView.findViewById(R.id.request_co_host_view);
    requestCoHostText = rootView.findViewById(R.id.request_co_host);
    coHostAccessRequestedText = rootView.findViewById(R.id.co_host_access_requested);
    askAmaView = rootView.findViewById(R.id.ask_ama);
    askQuestionText = rootView.findViewById(R.id.ask_question);
    shareStoryText = rootView.findViewById(R.id.share_story);

    modeRadioGroup = rootView.findViewById(R.id.radio_group);
    allMembersOption = modeRadioGroup.findViewById(R.id.all_members_option);
    onlyHostsOption = modeRadioGroup.findViewById(R.id.only_hosts_option);
    allMembersOption.setOnClickListener(this);
    onlyHostsOption.setOnClickListener(this);
    cohostOverlay = rootView.findViewById(R.id.cohost_overlay);
    chainCohostOverlay = rootView.findViewById(R.id.chain_cohost_overlay);
    acceptCoHostOverlay = rootView.findViewById(R.id.accept_co_host_overlay);
    amaOverlay = rootView.findViewById(R.id.ama_overlay);

    modeInfoTitle = rootView.findViewById(R.id.mode_info_title);
    modeInfoText = rootView.findViewById(R.id.mode_info_text);
    chatModeLayout = rootView.findViewById(R.id.chat_mode_layout);


    semiboldItalicTypeface = TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-SemiboldItalic.ttf");
    // Consumes touches on the root so they don't pass to views behind this panel.
    rootView.setOnTouchListener(this);

    appBarBackButton = new ImageView(context);
    appBarBackButton.setId(R.id.app_bar_back);
    appBarBackButton.setBackgroundResource(android.R.color.transparent);
    appBarBackButton.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight));
    appBarBackButton.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.close_blue_big));
    appBarBackButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    appBarBackButton.setOnClickListener(this);
    ToolbarHelper.addBackButtonView(context, appBar, appBarBackButton);
    // Hidden by default; only the start-chat-page branch of refreshView shows it.
    appBarBackButton.setVisibility(GONE);
  }

  public void setCohost(boolean cohost) {
    this.cohost = cohost;
  }

  public RelativeLayout getView() {
    return rootView;
  }

  /**
   * Requires setmSource first, since source is dereferenced. A source that matches neither page
   * name skips the header setup, but the rest of the method still runs.
   */
  public void refreshView() {
    if (source.equalsIgnoreCase("start_chat_page")) {
      microphoneImage.setVisibility(GONE);
      modeInfoText.setVisibility(GONE);
      appBarBackButton.setVisibility(VISIBLE);
      ToolbarHelper.setAppBarTitle(getContext(), appBar, AppGlobals.application.getString(R.string.posting_permissions));
      modeInfoTitle.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    } else if (source.equalsIgnoreCase("chat_details_page")) {
      // On the details page the toolbar is hidden, and the microphone and info text show the mode
      // instead.
      appBar.setVisibility(GONE);
      microphoneImage.setVisibility(VISIBLE);
      modeInfoText.setVisibility(VISIBLE);
      modeInfoTitle.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_84d1d4));
      modeInfoTitle.setText(AppGlobals.application.getString(R.string.posting_permissions));
    }

    // In host-only mode the info text depends on role: the creator is checked first, then a
    // co-host, and anyone else gets a generic host message.
    if (broadcastMode) {
      onlyHostsOption.setChecked(true);
      if (conversationCreator) {
        modeInfoText.setText(AppGlobals.application.getString(R.string.only_you_and_your_cohosts_can_post_new_messages_directly));
      } else if (cohost) {
        modeInfoText.setText(AppGlobals.application.getString(R.string.only_you_and_other_cohosts_can_post_new_messages_directly));
      } else {
        modeInfoText.setText(AppGlobals.application.getString(R.string.only_hosts_can_post_new_messages_directly));
      }
      // The icon is microphone for host-only mode and microphone_copy for all members.
      microphoneImage.setImageDrawable(ContextCompat.getDrawable(AppGlobals.application, R.drawable.microphone));
    } else {
      allMembersOption.setChecked(true);
      modeInfoText.setText(AppGlobals.application.getString(R.string.all_members_can_post_directly));
      microphoneImage.setImageDrawable(ContextCompat.getDrawable(AppGlobals.application, R.drawable.microphone_copy));
    }

    // The toggles are rebuilt on every refresh, so each one reflects the current flag values and
    // mode.
    if (canEditBroadcastMode) {
      setupCoHostToggle();
      setupChainCoHostToggle();
      setupAmaToggle();
      chatModeLayout.setVisibility(VISIBLE);
    } else {
      chatModeLayout.setVisibility(GONE);
    }

    // Users who can edit the mode or add co-hosts get the add button. Others see only the request
    // and ask actions, and only in host-only mode.
    if (canEditBroadcastMode || canAddCoHosts) {
      addCohostButton.setVisibility(VISIBLE);

      if (!TextUtils.isEmpty(coHostsSelected)) {
        // The button is grown to dp_100 to fit the selected names; the cast assumes its parent is
        // a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addCohostButton.getLayoutParams();
        layoutParams.height = (int)this.getContext().getResources().getDimension(R.dimen.dp_100);
        addCohostButton.setLayoutParams(layoutParams);

        hostsSelectedText.setText(coHostsSelected);
        hostsSelectedText.setVisibility(VISIBLE);
      } else {
        hostsSelectedText.setVisibility(GONE);
      }

      // Outside host-only mode the overlay covers the button and its click listener is removed, so
      // it can't be used.
      if (broadcastMode) {
        addCohostButton.setOnClickListener(this);
        cohostOverlay.setVisibility(GONE);
      } else {
        addCohostButton.setOnClickListener(null);
        cohostOverlay.setVisibility(VISIBLE);
      }
    } else {
      if (broadcastMode) {
        requestCoHostView.setVisibility(VISIBLE);

        // Once a request has been made, the pending notice replaces the request link.
        if (canRequestCoHost) {
          if (coHostRequested) {
            coHostAccessRequestedText.setVisibility(VISIBLE);
          } else {
            requestCoHostText.setVisibility(VISIBLE);
            requestCoHostText.setOnClickListener(this);
          }
        }

        if (canPostAma) {
          askAmaView.setVisibility(VISIBLE);
          askQuestionText.setVisibility(VISIBLE);
          askQuestionText.setOnClickListener(this);
          shareStoryText.setVisibility(VISIBLE);
          shareStoryText.setOnClickListener(this);
        }
      }
    }
  }

  /**
   * Reports the current flags before redrawing, so the listener sees the same values the refreshed
   * view shows.
   */
  private void notifyManagerChanged() {
    if (managerListener != null) {
      managerListener.onModeChanged(broadcastMode, acceptCoHostRequest, acceptAma, chainCoHost);
    }
    refreshView();
  }

  /**
   * Follows the same pattern as the other two toggle setups. It reuses one FacebookToggleView,
   * replaces its previous toggle view and adds a fresh one showing 1 for on and 0 for off. The
   * toggle is enabled only in host-only mode.
   */
  private void setupAmaToggle() {
    acceptAmaContainer.setVisibility(VISIBLE);
    // The whole row is clickable too; that click goes to onAcceptAmaClicked instead of flipping
    // the toggle.
    acceptAmaContainer.setOnClickListener(this);

    if (amaToggle == null) {
      amaToggle = new FacebookToggleView(getContext());
    }
    if (amaToggleView != null) {
      // The old toggle is removed when found at a position above 0, so repeated refreshes don't
      // stack toggles in the row.
      if (acceptAmaContainer.indexOfChild(amaToggleView) > 0) {
        acceptAmaContainer.removeViewAt(acceptAmaContainer.indexOfChild(amaToggleView));
      }
    }

    amaToggleView = amaToggle.createToggleView(acceptAma ? 1 : 0);
    // The id lets onClick route taps on this freshly created view to the AMA case.
    amaToggleView.setId(R.id.accept_ama_toggle);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    params.setMargins(0, 0, 20, 0);
    amaToggleView.setLayoutParams(params);
    // Inserted at child position 2, so the container is expected to hold at least two children
    // from the layout.
    acceptAmaContainer.addView(amaToggleView, 2);

    // In all-members mode an overlay covers the toggle and its listener is cleared, leaving it
    // inert.
    if (broadcastMode) {
      amaOverlay.setVisibility(GONE);
      amaToggleView.setOnClickListener(this);
    } else {
      amaOverlay.setVisibility(VISIBLE);
      amaToggleView.setOnClickListener(null);
    }
  }

  private void setupCoHostToggle() {
    acceptCoHostContainer.setVisibility(VISIBLE);

    if (coHostToggle == null) {
      coHostToggle = new FacebookToggleView(getContext());
    }
    if (coHostToggleView != null) {
      if (acceptCoHostContainer.indexOfChild(coHostToggleView) > 0) {
        acceptCoHostContainer.removeViewAt(acceptCoHostContainer.indexOfChild(coHostToggleView));
      }
    }
    // 1 shows the toggle as on and 0 as off, matching acceptCoHostRequest.
    coHostToggleView = coHostToggle.createToggleView(acceptCoHostRequest ? 1 : 0);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    params.setMargins(0, 0, 20, 0);
    coHostToggleView.setId(R.id.accept_cohost_toogle);
    coHostToggleView.setLayoutParams(params);
    acceptCoHostContainer.addView(coHostToggleView, 2);

    if (broadcastMode) {
      acceptCoHostOverlay.setVisibility(GONE);
      coHostToggleView.setOnClickListener(this);
    } else {
      acceptCoHostOverlay.setVisibility(VISIBLE);
      coHostToggleView.setOnClickListener(null);
    }
  }

  private void setupChainCoHostToggle() {
    chainCohostContainer.setVisibility(VISIBLE);

    if (chainCoHostToggle == null) {
      chainCoHostToggle = new FacebookToggleView(getContext());
    }
    if (chainCoHostToggleView != null) {
      if (chainCohostContainer.indexOfChild(chainCoHostToggleView) > 0) {
        chainCohostContainer.removeViewAt(chainCohostContainer.indexOfChild(chainCoHostToggleView));
      }
    }
    // Built from chainCoHost the same way. The new view needs its id set again because each
    // refresh creates it anew.
    chainCoHostToggleView = chainCoHostToggle.createToggleView(chainCoHost ? 1 : 0);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    params.setMargins(0, 0, 20, 0);
    chainCoHostToggleView.setId(R.id.chain_cohost_toggle);
    chainCoHostToggleView.setLayoutParams(params);
    chainCohostContainer.addView(chainCoHostToggleView, 2);

    if (broadcastMode) {
      chainCohostOverlay.setVisibility(GONE);
      chainCoHostToggleView.setOnClickListener(this);
    } else {
      chainCohostOverlay.setVisibility(VISIBLE);
      chainCoHostToggleView.setOnClickListener(null);
    }
  }

  public Boolean getConversationCreator() {
    return conversationCreator;
  }

  public void setConversationCreator(Boolean conversationCreator) {
    this.conversationCreator = conversationCreator;
  }

  public void setmBroadcastMode(boolean broadcastMode) {
    this.broadcastMode = broadcastMode;
  }

  public void setmChainCoHost(boolean chainCoHost) {
    this.chainCoHost = chainCoHost;
  }

  public void setmAcceptCoHostRequest(boolean acceptCoHostRequest) {
    this.acceptCoHostRequest = acceptCoHostRequest;
  }

  public void setmAcceptAMA(boolean acceptAma) {
    this.acceptAma = acceptAma;
  }

  public void setCanAddCoHosts(boolean canAddCoHosts) {
    this.canAddCoHosts = canAddCoHosts;
  }

  public void setCanEditBroadcastMode(Boolean canEditBroadcastMode) {
    this.canEditBroadcastMode = canEditBroadcastMode;
  }

  public void setManagerClickListener(ModeManagerListener managerClickListener) {
    this.managerListener = managerClickListener;
  }

  public void setmCoHostsSelected(String coHostsSelected) {
    this.coHostsSelected = coHostsSelected;
  }

  public void setmSource(String source) {
    this.source = source;
  }

  public void setCanRequestCoHost(boolean canRequestCoHost) {
    this.canRequestCoHost = canRequestCoHost;
  }

  public void setCoHostRequested(boolean coHostRequested) {
    this.coHostRequested = coHostRequested;
  }

  public void setCanPostAma(boolean canPostAma) {
    this.canPostAma = canPostAma;
  }

  public void setConversationId(long conversationId) {
    this.conversationId = conversationId;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Always returns true, so the root layout absorbs each touch it receives.
    return true;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.accept_ama_toggle:
        // Flips the flag and moves the toggle to match before notifying; the redraw then rebuilds
        // the toggle from the new value.
        if (acceptAma) {
          acceptAma = false;
          amaToggle.toggleOff();
        } else {
          acceptAma = true;
          amaToggle.toggleOn();
        }
        notifyManagerChanged();
        break;

      case R.id.accept_cohost_toogle:
        if (acceptCoHostRequest) {
          acceptCoHostRequest = false;
          coHostToggle.toggleOff();
        } else {
          acceptCoHostRequest = true;
          coHostToggle.toggleOn();
        }
        notifyManagerChanged();
        break;

      // The close button only notifies; dismissing the panel is left to the listener.
      case R.id.app_bar_back:
        if (managerListener != null) {
          managerListener.onManagerCloseClicked();
        }
        break;

      case R.id.chain_cohost_toggle:
        if (chainCoHost) {
          chainCoHost = false;
          chainCoHostToggle.toggleOff();
        } else {
          chainCoHost = true;
          chainCoHostToggle.toggleOn();
        }
        notifyManagerChanged();
        break;

      // Radio clicks act only when they pick the mode that isn't already active; clicking the
      // current option does nothing.
      case R.id.all_members_option:
        if (broadcastMode) {
          toggleMode();
        }
        break;

      case R.id.only_hosts_option:
        if (!broadcastMode) {
          toggleMode();
        }
        break;

      // Adding co-hosts is handed to the listener. The button has a click listener only in
      // host-only mode.
      case R.id.add_cohost:
        if (managerListener != null) {
          managerListener.onAddCoHost();
        }
        break;

      case R.id.accept_ama:
        if (managerListener != null) {
          managerListener.onAcceptAmaClicked();
        }
        break;

      case R.id.request_co_host:
        // Without a positive conversation id nothing changes and no request is sent.
        if (conversationId > 0) {
          // The view switches to the pending notice and records the request before
          // Conversation.makeAccessRequest is called, so the hidden link can't be tapped a second
          // time.
          requestCoHostText.setVisibility(GONE);
          coHostAccessRequestedText.setVisibility(VISIBLE);
          coHostRequested = true;

          Conversation.makeAccessRequest(conversationId, "co_host_request_status");
          if (managerListener != null) {
            managerListener.onRequestCoHost();
          }
        }
        break;

      case R.id.ask_question:
        if (managerListener != null) {
          managerListener.onAskSelected("question");
        }
        break;
      case R.id.share_story:
        if (managerListener != null) {
          managerListener.onAskSelected("share_story");
        }
        break;
    }
  }

  /**
   * Switching modes clears chained co-hosting and co-host requests, turns AMA on and empties the
   * selected co-host text, then flips broadcastMode. For example, leaving host-only mode with all
   * three toggles on leaves only acceptAma true.
   */
  private void toggleMode() {
    chainCoHost = false;
    acceptAma = true;
    acceptCoHostRequest = false;
    coHostsSelected = "";
    hostsSelectedText.setVisibility(GONE);
    if (broadcastMode) {
      broadcastMode = false;
    } else {
      broadcastMode = true;
    }
    notifyManagerChanged();
  }

  public interface ModeManagerListener {

    /**
     * Receives the four flags, in this order, after any toggle or mode change.
     */
    void onModeChanged(Boolean broadcastMode, Boolean acceptCoHostRequest, Boolean acceptAma, Boolean chainCoHost);

    void onAskSelected(String type);

    void onAddCoHost();

    void onManagerCloseClicked();

    void onRequestCoHost();

    void onAcceptAmaClicked();

  }
}
