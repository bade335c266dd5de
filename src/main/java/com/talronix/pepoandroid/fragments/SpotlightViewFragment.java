/*
 * Plays a conversation's spotlight messages as full-screen pages, one after another, with a row of
 * per-message progress bars across the top. An initial "wrap" request starts after the entry
 * animation ends, or after a short delay when there is no animation. The reply is handled by
 * processSpotlightResponse, which fills messageIds, adds bars and jumps the pager through
 * restorePosition. PageChangeListener follows swipes, advances read counts, and asks for older or
 * newer pages near either end. Reset, end-of-list and destroy all bump requestGeneration, so
 * replies to requests made before that point are dropped.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomViewPager;
import com.talronix.pepoandroid.customview.ShareClickListener;
import com.talronix.pepoandroid.customview.TrackedMediaPlayer;
import com.talronix.pepoandroid.customview.messageview.ShareMessageView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.SocketHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.SpotlightMessageAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.Conversation;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.ReactionExpiry;
import com.talronix.pepoandroid.pojos.SpotlightReadCount;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child message pages report playback progress, expiry ticks and panel or emoji-picker changes
 * through PlaybackCallbacks, and share progress through ShareProgressListener. The host activity
 * must implement FragmentInteractionListener, which onAttach enforces.
 */
public class SpotlightViewFragment extends Fragment
  implements View.OnClickListener, View.OnTouchListener, ShareClickListener.ShareProgressListener, SpotlightMessageViewFragment.PlaybackCallbacks
{
  /**
   * Read from the "conversationID" argument in onCreate; it fills the spotlight URLs and the
   * read-count lookups.
   */
  private long conversationId;

  private ViewPager.OnPageChangeListener pageChangeListener;

  /**
   * Holds the delayed processing of a later page's response; it is set back to null once that
   * runnable has run.
   */
  private Runnable pendingRunnable;
  private SpotlightMessageAdapter pagerAdapter;
  private int messageIndex;
  /**
   * Created in onCreate and released by releaseTimer, which also sets it to null, so
   * getProgressTimer can return null after back or detach.
   */
  private TrackedMediaPlayer progressTimer;
  private long spotlightMessageId;
  /**
   * Id of the page last selected without a drag, or 0 when none; restorePosition uses it to carry
   * the current bar's progress over as a seek time.
   */
  private long currentMessageId = 0L;
  private FragmentInteractionListener listener;
  private boolean paused = false;
  private ShareMessageView shareButton;

  private View rootView;
  private String errorMessage;
  private ImageView moreOptionsButton;
  /**
   * Page order for the pager: older pages are inserted at index 0 and newer ones appended.
   * resetState replaces this list, so the adapter built from it must be created again, which
   * resetAndReload does through setupPager.
   */
  private ArrayList<Long> messageIds = new ArrayList<>();

  private LinearLayout progressBarsLayout;
  private RelativeLayout topPanel;

  private ImageView closeButton;
  /**
   * 0 uses the plain spotlight endpoint and hides expired spotlights; 1, 2 and 3 use the filter
   * endpoint with "live", "expired" and "all".
   */
  private int feedFilter = 0;
  private ViewGroup endOverlay;
  private ImageView replayButton;
  private ImageView playAllButton;
  private boolean pendingScroll = false;

  private ImageView loadProgress;
  private int currentPosition = 0;
  /**
   * Page selected while a drag was in progress, applied once the drag settles; -1 means none.
   */
  private int pendingPosition = -1;
  private int anchorPosition = 0;
  /**
   * One of "old", "new", "same" or empty; passed to the adapter's hide and show calls and used to
   * pick which side to prefetch.
   */
  private String scrollDirection = "";
  private boolean pagingEnabled = true;

  private CustomViewPager viewPager;
  private boolean endOfNewPages = false;
  private boolean endOfOldPages = false;
  private boolean loading = false;
  /**
   * The opposite extremes make the first added id become both bounds; they serve as anchors for
   * paging requests in each direction.
   */
  private long oldestMessageId = Long.MAX_VALUE;
  private long newestMessageId = Long.MIN_VALUE;
  private boolean ready = false;
  private int viewedCount = 0;
  private int anchorMessageIndex = 0;
  private boolean readPending = false;

  private LinearLayout timerView;
  private TextView remainingTimeText;
  /**
   * True means a view-count request is still owed when that page is selected; the flag is cleared
   * before sending and set back to true if the server reports failure.
   */
  private HashMap<Long, Boolean> increaseViewsByMessage = new HashMap<>();
  private boolean initialLoad = false;
  private int targetPosition = 0;
  /**
   * Bars keyed by message id, each with a maximum of 1000; progress values reported by the pages
   * use that scale.
   */
  private HashMap<Long, ProgressBar> progressBars = new HashMap<>();
  private View topHandle;
  private boolean dragging;
  private int playbackDelay = AppGlobals.stateLoaded;
  /**
   * Paging cursors returned by the server and sent back unchanged on the next request in that
   * direction; an empty object marks the end.
   */
  private JSONObject previousPagePayload = new JSONObject();
  private JSONObject nextPagePayload = new JSONObject();
  /**
   * Each SpotlightLoader copies this when it is built, and its reply is processed only if the
   * value has not changed since.
   */
  private int requestGeneration = 1;

  public SpotlightViewFragment()
  {
    // Created once per instance; onDestroy sets it to null, and addMessage's posted runnable
    // checks for that.
    pageChangeListener = new SpotlightViewFragment.PageChangeListener(this);
  }

  public long getConversationId() {
    return conversationId;
  }

  public long getSpotlightMessageId(){
    return spotlightMessageId;
  }

  public int getMessageIndex() {
    return messageIndex;
  }

  public SpotlightReadCount getReadCount() {
    return CachedEntityGetter.getInstance().getSpotlightReadCount(conversationId);
  }

  public void setFeedFilter(int feedFilter) {
    this.feedFilter = feedFilter;
  }

  /**
   * Filters 1 to 3 switch to the filter endpoint, and anything else uses the plain one. For
   * example, conversation 42 with filter 2 gives
   * "api/v1/conversation/42/get-spotlights-by-filter/". Locale.US keeps the digits ASCII.
   */
  private String getSpotlightUrl()
  {
    String urlFormat = "api/v1/conversation/%d/get-spotlights/";
    String url;
    switch (feedFilter){
      case 0:
      default:
        url = urlFormat;
        break;
      case 1:
      case 2:
      case 3:
        urlFormat = "api/v1/conversation/%d/get-spotlights-by-filter/";
        url = urlFormat;
        break;
    }
    return String.format(Locale.US, url, conversationId);
  }

  private String getRequestUrl() {
    String url = getSpotlightUrl();

    return url;
  }

  @Override
  public void onShareStarted() {
    setLoading(true);
  }

  @Override
  public void onShareFinished() {
    setLoading(false);
  }

  public void setPlaybackDelay(int delay) {
    this.playbackDelay = delay;
  }

  public int getPlaybackDelay() {
    return this.playbackDelay;
  }

  public static SpotlightViewFragment newInstance(long conversationId, long spotlightMessageId) {
    return newInstance(conversationId, spotlightMessageId, null, 0);
  }

  public static SpotlightViewFragment newInstance(long conversationId)
  {
    return newInstance(conversationId, 0L, null, 0);
  }

  /**
   * The ids go into the arguments bundle so onCreate can read them; the filter is set directly on
   * the field.
   */
  public static SpotlightViewFragment newInstance(long conversationId, long spotlightMessageId, MessageData messageData, int filterOption)
  {
    SpotlightViewFragment fragment = new SpotlightViewFragment();
    Bundle args = new Bundle();
    args.putLong("conversationID", conversationId);
    args.putLong("spotlightMessageId", spotlightMessageId);
    fragment.setFeedFilter(filterOption);
    fragment.setArguments(args);
    return fragment;
  }

  public TrackedMediaPlayer getProgressTimer(){
    return progressTimer;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // If the anchor message is already cached, it can be shown before any network reply. It
    // becomes both paging bounds, and initialLoad keeps the spinner hidden during the first
    // request.
    if (getArguments() != null)
    {
      spotlightMessageId = getArguments().getLong("spotlightMessageId");
      conversationId = getArguments().getLong("conversationID");
      progressTimer = new TrackedMediaPlayer();
      MessageData messageData = CachedEntityGetter.getInstance().getMessageData(spotlightMessageId);
      if (messageData != null) {
        initialLoad = true;
        messageIndex = messageData.getPosition();
        newestMessageId = spotlightMessageId;
        oldestMessageId = spotlightMessageId;
      }
    }
  }

  /**
   * With an animation, the first load waits for it to end through AnimationEndListener. Without
   * one, the load is posted 100 ms later, and it is skipped once onPause has set "reloading", so a
   * resumed fragment does not fetch again.
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
  {
    Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
    if ((anim == null) && (nextAnim != 0)) {
      anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
    }
    if (anim != null) {
      anim.setAnimationListener(new SpotlightViewFragment.AnimationEndListener(this));
    } else if (!getArguments().getBoolean("reloading")) {
      Handler h = new Handler();
      // A weak reference keeps the pending load from holding a fragment that was destroyed during
      // the delay.
      final WeakReference<SpotlightViewFragment> fragmentRef = new WeakReference<>(this);
      h.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          SpotlightViewFragment thisFragment = (SpotlightViewFragment)fragmentRef.get();
          if (thisFragment != null) {
            new SpotlightViewFragment.SpotlightLoader(thisFragment, "initial_spotlight", (int)spotlightMessageId, "wrap").execute();
          }
        }
      }, 100L);
    }
    return anim;
  }

  /**
   * Duplicate ids and calls without an activity are ignored. Newer messages add their bar on the
   * right and older ones at the left, so bar order matches messageIds. Zero width with weight 1
   * splits the row evenly.
   */
  private void addProgressBar(long messageId, boolean isNewMessage) {
    if (progressBars.containsKey(messageId)) return;
    if (getActivity() == null) return;

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    LinearLayout progressBarView = (LinearLayout) inflater.inflate(R.layout.spotlight_progress_bar, null);

    ProgressBar progressBar = (ProgressBar) progressBarView.findViewById(R.id.progress_bar);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            ResourceHelper.getDimensionValue(R.dimen.dp_5));
    params.weight = 1.0f;
    progressBarView.setLayoutParams(params);
    if (isNewMessage){
      progressBarsLayout.addView(progressBarView);
    }else{
      progressBarsLayout.addView(progressBarView, 0);
    }

    // Set max progress
    progressBar.setMax(1000);

    progressBars.put(messageId, progressBar);
  }

  /**
   * Only the views are removed; resetState replaces the progressBars map separately.
   */
  private void clearProgressBars() {
    progressBarsLayout.removeAllViews();
  }

  public long getThreadConversationId() {
    return this.conversationId;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.fragment_spotlight_view, container, false);

    // The root consumes every touch (see onTouch), so touches do not reach views beneath the
    // viewer.
    rootView.findViewById(R.id.root_view).setOnTouchListener(this);
    viewPager = (CustomViewPager)rootView.findViewById(R.id.vpPager);
    loadProgress = (ImageView)rootView.findViewById(R.id.load_progress);
    topPanel = (RelativeLayout)rootView.findViewById(R.id.top_panel_rl);
    closeButton = (ImageView)rootView.findViewById(R.id.close_iv);
    moreOptionsButton = (ImageView)rootView.findViewById(R.id.more_options);
    shareButton = (ShareMessageView)rootView.findViewById(R.id.share_iv);
    // The share button appears only when the cached permission allows sharing; INVISIBLE keeps its
    // layout space. Its tag holds the message id to share and is updated on each page selection.
    ConversationPermission permission = CachedEntityGetter.getInstance().getConversationPermission(conversationId);
    if ((permission != null) && (permission.canShareMessage())) {
      shareButton.setTag(spotlightMessageId);
      shareButton.setListener(this);
      shareButton.setVisibility(View.VISIBLE);
    } else {
      shareButton.setVisibility(View.INVISIBLE);
    }

    timerView = (LinearLayout)rootView.findViewById(R.id.timer_view);
    remainingTimeText = (TextView)rootView.findViewById(R.id.remaining_time);

    progressBarsLayout = (LinearLayout) rootView.findViewById(R.id.progress_bars_ll);

    ToolbarHelper.expandTouchArea(closeButton, 100);
    topHandle = rootView.findViewById(R.id.top_handle);

    closeButton.setOnClickListener(this);
    moreOptionsButton.setOnClickListener(this);
    topHandle.setVisibility(View.GONE);

    endOverlay = (ViewGroup)rootView.findViewById(R.id.end_overlay);
    endOverlay.setOnClickListener(this);
    replayButton = (ImageView)endOverlay.findViewById(R.id.replay_current_list_icon);
    replayButton.setOnClickListener(this);
    playAllButton = (ImageView)endOverlay.findViewById(R.id.play_all_icon);
    playAllButton.setOnClickListener(this);
    viewPager.setOnPageChangeListener(pageChangeListener);
    return rootView;
  }

  /**
   * Advances to the next page when paging is allowed. On the last page, a filtered feed with no
   * newer pages shows the end overlay, and every other case asks the host to close. For example,
   * with 3 pages and currentPosition 2, npos is 3, which is at least 3, so the end is reached.
   */
  @Override
  public void onPlaybackFinished() {
    if (pagingEnabled) {
      int npos = currentPosition + 1;
      if(npos >= pagerAdapter.getCount()) {
        if(canLoadNewPages()){
          showEndOverlay();
        }else{
          if(listener != null){
            listener.onViewerCloseRequested();
          }
        }
      }else {
        if (viewPager != null) {
          viewPager.setCurrentItem(npos, true);
        }
      }
    }
  }

  @Override
  public void onProgressChanged(long messageId, int progress) {
    // Ids without a bar, such as inactive messages, are ignored.
    if (progressBars.containsKey(messageId)) {
      ProgressBar progressBar = progressBars.get(messageId);
      progressBar.setProgress(progress);
    }
  }

  @Override
  public void onExpiryTick(long messageId, String timeText) {
    // Only the visible page's countdown is written to the shared timer text.
    if(getCurrentMessageId() == messageId){
      remainingTimeText.setText(timeText);
    }
  }

  private long getCurrentMessageId(){
    // Returns 0 when currentPosition is past the list, for example before the first page arrives.
    return messageIds.size() > currentPosition ? messageIds.get(currentPosition) : 0;
  }

  private Long getMessageIdAt(int position){
    // Returns null rather than 0 when out of range, so callers can tell a missing page apart.
    return messageIds.size() > position ? messageIds.get(position) : null;
  }

  @Override
  public void onSpotlightExpired(long messageId) {

  }

  @Override
  public void onSpotlightInactive() {
    paused = false;
  }

  @Override
  public void onRepliesOpened() {
    paused = true;
  }

  @Override
  public void onPanelExpanded(){
    topHandle.setVisibility(View.GONE);
    topPanel.setVisibility(View.GONE);
  }

  @Override
  public void onPanelCollapsed(){
    topHandle.setVisibility(View.VISIBLE);
    topPanel.setVisibility(View.VISIBLE);
  }

  @Override
  public void onEmojiPickerOpened(){
    // The field remembers the picker state, so restorePosition does not turn paging back on while
    // the picker is open.
    pagingEnabled = false;
    viewPager.setPagingEnabled(false);
  }

  @Override
  public void onEmojiPickerClosed(){
    pagingEnabled = true;
    viewPager.setPagingEnabled(true);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void setLoading(boolean loading){
    if(loading) {
      loadProgress.setVisibility(View.VISIBLE);
      ((AnimationDrawable)loadProgress.getBackground()).start();
    } else {
      loadProgress.setVisibility(View.GONE);
      ((AnimationDrawable)loadProgress.getBackground()).stop();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    setupPager();
  }

  /**
   * Paging stays disabled until restorePosition has placed the pager. An offscreen limit of 5
   * keeps up to five pages on each side alive. A cached anchor is shown at once as the only page.
   */
  private void setupPager(){
    createPagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOffscreenPageLimit(5);
    viewPager.setPadding(0, 0, 0, 0);
    viewPager.setPageMargin(0);
    viewPager.setPagingEnabled(false);

    if ((initialLoad) && (spotlightMessageId > 0L)) {
      messageIds.add(spotlightMessageId);
      addProgressBar(spotlightMessageId, true);
      pendingScroll = true;
      restorePosition();
    }
  }

  /**
   * Runs only after a batch set pendingScroll and while an adapter exists. Copying the current
   * bar's progress into its page as a seek time lets playback continue from the same point after
   * notifyDataSetChanged rebuilds the pages. The jump is made without animation, then paging is
   * re-enabled and the read count is advanced for the page now shown.
   */
  private void restorePosition(){
    if ((!pendingScroll) || (pagerAdapter == null))
      return;

    if(currentMessageId > 0) {
      ProgressBar progressBar = progressBars.get(currentMessageId);
      if (progressBar != null) {
        SpotlightMessageViewFragment currentFragment = pagerAdapter.getFragmentById(currentMessageId);
        if (currentFragment != null) {
          currentFragment.setSeekTime(progressBar.getProgress());
        }
      }
    }

    pagerAdapter.notifyDataSetChanged();

    markProgressBars(targetPosition);
    viewPager.setCurrentItem(targetPosition, false);
    if(pagingEnabled){
      viewPager.setPagingEnabled(true);
    }
    currentPosition = targetPosition;
    pendingScroll = false;
    long messageId = getCurrentMessageId();
    if(messageId > 0){
      MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
      updateReadCount(messageId, messageData.getPosition());
    }
  }

  // Bars before the position are shown full, the rest empty
  private void markProgressBars(int position){
    // For example, with 4 ids and position 2, the first two bars are set to 1000 and the last two
    // to 0.
    int size = messageIds.size();
    for(int i = 0; i < position && i < size; i++){
      long messageId = getMessageIdAt(i);
      if(messageId > 0){
        onProgressChanged(messageId, 1000);
      }
    }
    for(int j = position; j < size; j++){
      long messageId = getMessageIdAt(j);
      if(messageId > 0){
        onProgressChanged(messageId, 0);
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Any host that does not implement the listener fails fast here.
    if ((context instanceof FragmentInteractionListener)) {
      listener = ((FragmentInteractionListener)context);
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onPause() {
    Log.d(getClass().getName(), "spotlightViewFragment paused");
    // The flag is stored in the arguments, so later animation callbacks and the no-animation path
    // skip the initial load.
    getArguments().putBoolean("reloading", true);
    super.onPause();
  }

  @Override
  public void onResume() {
    Log.d(getClass().getName(), "spotlightViewFragment resumed");
    super.onResume();
  }

  /**
   * Leaving is allowed when there is no current page, or when the page agrees through
   * handleBackPress. In that case the pending read is sent, and releaseTimer drops the timer and
   * the listener.
   */
  public boolean isReadyToLeave() {
    SpotlightMessageViewFragment fragment = (SpotlightMessageViewFragment)pagerAdapter.getFragmentAt(currentPosition);
    if (fragment == null){
      return true;
    }
    if (fragment.handleBackPress()) {
      saveReadIfDirty();
      releaseTimer();
      return true;
    }
    return false;
  }

  /**
   * The stored read only moves forward. With a stored id of 100, message 105 updates it and marks
   * it pending, while message 90 changes nothing. Nothing happens when no read count is cached.
   */
  private void updateReadCount(long messageId, int messageIndex) {
    SpotlightReadCount readCount = getReadCount();
    if ((readCount != null) && (readCount.getMessageId() < messageId)) {
      readCount.setMessageId(messageId);
      readCount.setPosition(messageIndex);
      readPending = true;
    }
  }

  private void saveReadIfDirty() {
    if (getReadCount() == null || !readPending) return;
    sendSpotlightRead();
  }

  /**
   * The pending flag is cleared before emitting. When the socket helper or its socket is missing,
   * nothing is sent.
   */
  private void sendSpotlightRead() {
    SpotlightReadCount readCount = getReadCount();
    try
    {
      readPending = false;
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("id", conversationId);
      jsonObject.put("message_id", readCount.getMessageId());
      jsonObject.put("position", readCount.getPosition());
      SocketHelper sh = AppGlobals.navigationController;
      if ((sh != null) && (sh.getSocket() != null)) {
        sh.emitEvent("markSpotlightRead", jsonObject);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onDetach() {
    Log.d(getClass().getName(), "spotlightViewFragment detached");
    // Releases the timer and the view resources before the fragment leaves its activity.
    releaseTimer();
    CommonUtils.releaseViewResources(rootView, true);
    super.onDetach();
  }

  /**
   * Unhooks listeners and the adapter. It bumps the generation so replies still in flight are
   * ignored and cancels queued page requests. All of this is wrapped so a failure during teardown
   * is only logged.
   */
  @Override
  public void onDestroy() {
    try {
      super.onDestroy();
      Log.d(getClass().getName(), "spotlightViewFragment destroyed");
      if (viewPager != null) {
        viewPager.setOnPageChangeListener(null);
      }
      closeButton.setOnClickListener(null);
      rootView.findViewById(R.id.root_view).setOnTouchListener(null);
      pageChangeListener = null;
      pagerAdapter.clearMessageFragments();
      pagerAdapter.setListener(null);
      pagerAdapter.clearMessageIds();
      pagerAdapter.clearFragments();
      pagerAdapter = null;
      viewPager.removeAllViews();
      moreOptionsButton.setOnClickListener(null);
      if (shareButton != null) {
        shareButton.setOnClickListener(null);
      }
      requestGeneration += 1;
      RequestQueue queue = VolleyManager.getRequestQueue();
      queue.cancelAll("get_spotlight");
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  private void releaseTimer(){
    // Clearing the listener here means later close requests from playback or the close button do
    // nothing.
    listener = null;
    if(progressTimer != null) {
      progressTimer.release();
      progressTimer = null;
    }
  }

  public boolean isBackAllowed() {
    // The current page decides; with no page, back is allowed.
    SpotlightMessageViewFragment fragment = (SpotlightMessageViewFragment)pagerAdapter.getFragmentAt(currentPosition);
    if(fragment != null){
      return fragment.isBackAllowed();
    }

    return true;
  }

  @Override
  public void onClick(View view)
  {
    switch(view.getId()) {
      case R.id.close_iv:
        if(listener != null){
          listener.onViewerCloseRequested();
        }
        break;
      // Only acts while a host listener is attached, and sets the current page's own message as
      // the reply target.
      case R.id.more_options:
        if(listener != null) {
          SpotlightMessageViewFragment fragment = (SpotlightMessageViewFragment)pagerAdapter.getFragmentAt(currentPosition);
          if(fragment != null){
            fragment.setReplyTarget(fragment.getMessageId(), "message");
          }
        }
        break;
      case R.id.replay_current_list_icon:
        replayCurrentList();
        break;
      case R.id.play_all_icon:
        playAll();
        break;
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Returning true for the root view consumes the whole touch sequence.
    switch (v.getId()) {
      case R.id.root_view:
        return true;
    }
    return false;
  }

  public void onItemUpdated(Place place)
  {
    // Only places tied to a positive message id are forwarded, and only to the page currently
    // shown.
    if ((place != null) && (place.getMessageId() > 0L)) {
      SpotlightMessageViewFragment fragment = (SpotlightMessageViewFragment)pagerAdapter.getFragmentAt(currentPosition);
      if(fragment != null){
        fragment.submitPlace(place);
      }
    }
  }

  /**
   * A failed reply sets the flag back to true, so selecting the page again retries the view-count
   * request.
   */
  private void handleViewIncreaseResponse(JSONObject response, String requestType, String scrollMode, long anchorMessageId) {
    try {
      boolean success = response.getBoolean("success");
      if (!success) {
        increaseViewsByMessage.put(anchorMessageId, true);
      }
    } catch(Exception e) {
      errorMessage = "Something went wrong while fetching Conversations";
      e.printStackTrace();
    }
  }

  /**
   * The stored cursor is copied through toString, so adding the filter key does not change the
   * saved payload. "wrap" starts from an empty object, and filter 0 adds no key. For example,
   * filter 1 with "old" sends the previous cursor plus filter "live".
   */
  private JSONObject buildPagePayload(String scrollMode) {
    JSONObject payload = new JSONObject();

    try {
      if(scrollMode.equalsIgnoreCase("old")){
        payload = new JSONObject(previousPagePayload.toString());
      }else if(scrollMode.equalsIgnoreCase("new")){
        payload = new JSONObject(nextPagePayload.toString());
      }

      switch (feedFilter) {
        case 1:
          payload.put("filter", "live");
          break;
        case 2:
          payload.put("filter", "expired");
          break;
        case 3:
          payload.put("filter", "all");
          break;
      }

    }catch (JSONException ex){
      ex.printStackTrace();
    }
    return payload;
  }

  // The first page is processed at once, later pages after a delay
  private void handleSpotlightResponse(JSONObject response, String requestType, String scrollMode, long anchorMessageId){
    // A later page waits 1000 ms before it is merged, and the runnable is kept in pendingRunnable.
    // The weak reference lets a destroyed fragment skip the work.
    final WeakReference<SpotlightViewFragment> fragmentRef = new WeakReference<>(this);
    if(messageIds.size() == 0){
      processSpotlightResponse(response, requestType, scrollMode, anchorMessageId);
    }else {
      pendingRunnable = new Runnable() {
        @Override
        public void run() {
          SpotlightViewFragment thisFragment = (SpotlightViewFragment)fragmentRef.get();
          if(thisFragment != null) {
            thisFragment.processSpotlightResponse(response, requestType, scrollMode, anchorMessageId);
            thisFragment.pendingRunnable = null;
          }
        }
      };
      Handler h = new Handler();
      h.postDelayed(pendingRunnable, 1000);
    }
  }

  /**
   * Merges one page of spotlights into the pager. A failure stores the server's message and ends
   * loading. On success, the messages are cached first, because addMessage reads each one back
   * through CachedEntityGetter.
   */
  private void processSpotlightResponse(JSONObject response, String requestType, String scrollMode, long anchorMessageId) {
    try {
      boolean success = response.getBoolean("success");
      if (!success) {
        JSONObject errObj = response.getJSONObject("err");
        errorMessage = errObj.getString("msg");
        setLoading(false);
        loading = false;
      } else {
        JSONObject data = response.getJSONObject("data");
        String resultType = data.getString("result_type");
        JSONArray messages = data.getJSONArray(resultType);
        MessageEntityModel.getInstance().insertOrUpdateEntitiesArray(messages);
        int size = messages.length();
        if (size > 0) {
          // Only "wrap" replies define an anchor; they replace spotlightMessageId and give the
          // anchor's index in this array.
          if (scrollMode.equalsIgnoreCase("wrap")) {
            spotlightMessageId = data.optInt("anchoring_message_id");
            anchorMessageIndex = data.optInt("anchoring_message_index");
          }
          // Keys are message ids as strings, and any non-zero value means a view-count request is
          // still owed for that message.
          JSONObject viewMappings = data.optJSONObject("increase_views_in_realtime");
          if (viewMappings != null) {
            Iterator<String> iter = viewMappings.keys();
            while (iter.hasNext()) {
              String key = iter.next();
              int valueInt = viewMappings.getInt(key);
              boolean value = valueInt != 0;
              increaseViewsByMessage.put(Long.parseLong(key), value);
            }
          }
          if (requestType.equalsIgnoreCase("initial_spotlight")) {
            initialLoad = false;
          }
          // Walking backwards while prepending keeps the array's order. Existing [D] with reply
          // [A,B,C] becomes [C,D], then [B,C,D], then [A,B,C,D].
          if (scrollMode.equalsIgnoreCase("old")) {
            for (int i = size - 1; i >= 0; i--) {
              addResponseMessage(messages, i, false);
            }
          } else if ((anchorMessageId > 0L) && (scrollMode.equalsIgnoreCase("wrap")) && (spotlightMessageId > 0L)) {
            if ((anchorMessageIndex < size) && (!messageIds.contains(messages.getJSONObject(anchorMessageIndex).optLong("id")))) {
              addResponseMessage(messages, anchorMessageIndex, true);
            }
            if (anchorMessageIndex > 0) {
              for (int i = anchorMessageIndex - 1; i >= 0; i--) {
                addResponseMessage(messages, i, false);
              }
            }
            for (int i = anchorMessageIndex + 1; i < size; i++) {
              addResponseMessage(messages, i, true);
            }
            anchorPosition = anchorMessageIndex;
          } else if ((anchorMessageId != 0L) || (!scrollMode.equalsIgnoreCase("wrap"))) {
            for (int i = 0; i < size; i++) {
              addResponseMessage(messages, i, true);
            }
          } else {
            for (int i = 0; i < size; i++) {
              addResponseMessage(messages, i, true);
            }
            anchorPosition = anchorMessageIndex;
          }
          pendingScroll = true;
          // "new" stays on the same page, since appended pages come after it. "old" shifts by the
          // page size because prepended pages push the current one right: currentPosition 3 plus
          // 10 older gives 13.
          if (scrollMode.equalsIgnoreCase("wrap")) {
            targetPosition = anchorPosition;
            setLoading(false);
          } else if (scrollMode.equalsIgnoreCase("new")) {
            targetPosition = currentPosition;
          } else if (scrollMode.equalsIgnoreCase("old")) {
            targetPosition = (currentPosition + size);
          }
          restorePosition();
        } else if (scrollMode.equalsIgnoreCase("old")) {
          endOfOldPages = true;
        } else if (scrollMode.equalsIgnoreCase("new")) {
          endOfNewPages = true;
        } else {
          setLoading(false);
        }
        loading = false;
        // Each direction saves only its own cursor; a wrap reply saves both.
        if (scrollMode.equalsIgnoreCase("old")) {
          storePreviousPayload(data);
        }else if(scrollMode.equalsIgnoreCase("new")){
          storeNextPayload(data);
        }else{
          storePreviousPayload(data);
          storeNextPayload(data);
        }
      }
    } catch (JSONException e) {
      errorMessage = "Something went wrong while fetching Conversations";
      loading = false;
      e.printStackTrace();
    }
  }

  /**
   * A missing key keeps the earlier cursor, and an empty object marks older pages as finished.
   */
  private void storePreviousPayload(JSONObject data) {
    if(data.has("previous_page_payload")) {
      try {
        previousPagePayload = data.getJSONObject("previous_page_payload");
        if (previousPagePayload.length() < 1) {
          endOfOldPages = true;
        }
      }catch (JSONException ex){
        ex.printStackTrace();
      }
    }
  }

  /**
   * Same rule as storePreviousPayload, but for newer pages.
   */
  private void storeNextPayload(JSONObject data) {
    if(data.has("next_page_payload")) {
      try {
        nextPagePayload = data.getJSONObject("next_page_payload");
        if (nextPagePayload.length() < 1) {
          endOfNewPages = true;
        }
      }catch (JSONException ex){
        ex.printStackTrace();
      }
    }
  }

  private void addResponseMessage(JSONArray messages, int position, boolean isNewMessage)
          throws JSONException {
    final JSONObject jsonObject = messages.getJSONObject(position);
    addMessage(jsonObject, isNewMessage);
  }

  /**
   * Hidden messages are skipped entirely. Visible ones move the paging bounds, but only active
   * ones become pages with bars. When the spotlight id matches, anchorPosition is set to the list
   * size at that point, which is the index an appended item takes.
   */
  private void addMessage(JSONObject jsonObject, boolean isNewMessage){
    long messageId = jsonObject.optLong("id");
    MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
    Log.d(getClass().getName(), "response::" + spotlightMessageId + "::" + messageId);
    if (isMessageVisible(messageData)) {
      Log.d(getClass().getName(), "responseININIF::" + spotlightMessageId + "::" + messageId);
      if (messageId == spotlightMessageId) {
        Log.d(getClass().getName(), "responseINIFIF::" + spotlightMessageId + "::" + messageId);
        anchorPosition = messageIds.size();
        messageIndex = messageData.getPosition();

      }
      if (messageData.isActive()) {
        if (isNewMessage) {
          messageIds.add(messageId);
          addProgressBar(messageData.getMessageId(), isNewMessage);
        } else {
          messageIds.add(0, messageId);
          addProgressBar(messageData.getMessageId(), isNewMessage);
        }
      }
      updateOldestId(messageId);
      updateNewestId(messageId);
    }
    // Posted so the listener runs after the current pass, re-marking bars and handling the page
    // shown; the null check covers teardown, where onDestroy clears the listener.
    viewPager.post(new Runnable() {
      @Override
      public void run() {
        if(pageChangeListener != null) {
          pageChangeListener.onPageSelected(viewPager.getCurrentItem());
        }
      }
    });

  }

  /**
   * Filtered feeds accept every message; the default feed needs a spotlight that has not expired.
   */
  private boolean isMessageVisible(MessageData messageData) {
    if(feedFilter != 0){
      return true;
    }

    final ReactionExpiry spotlight = messageData.getSpotlight();

    if(!messageData.hasSpotlight() || spotlight.isExpired()) {
      return false;
    }

    return true;
  }

  private void updateNewestId(long messageId) {
    if (messageId > newestMessageId) {
      newestMessageId = messageId;
    }
  }

  private void updateOldestId(long messageId) {
    if (messageId < oldestMessageId) {
      oldestMessageId = messageId;
    }
  }

  /**
   * Builds the adapter from the current messageIds and conversation, with this fragment as its
   * callback target.
   */
  public SpotlightMessageAdapter createPagerAdapter() {
    pagerAdapter = new SpotlightMessageAdapter(getChildFragmentManager(), messageIds, conversationId, this);

    return pagerAdapter;
  }

  /**
   * Bumps the generation so replies from earlier requests are dropped. Paging, anchor and read
   * state return to their initial values, while feedFilter and conversationId are kept.
   * spotlightMessageId becomes 0, so the next wrap load has no anchor.
   */
  private void resetState(){
    requestGeneration += 1;
    spotlightMessageId = 0L;
    messageIndex = 0;
    paused = false;
    messageIds = new ArrayList<>();
    currentPosition = 0;
    pendingPosition = -1;
    anchorPosition = 0;
    scrollDirection = "";
    dragging = false;
    pagingEnabled = true;
    endOfNewPages = false;
    endOfOldPages = false;
    loading = false;
    oldestMessageId = Long.MAX_VALUE;
    newestMessageId = Long.MIN_VALUE;
    ready = false;
    anchorMessageIndex = 0;
    readPending = false;
    increaseViewsByMessage = new HashMap<>();
    initialLoad = false;
    targetPosition = 0;
    progressBars = new HashMap<>();
    previousPagePayload = new JSONObject();
    nextPagePayload = new JSONObject();
  }

  private void clearViews(){
    clearProgressBars();
  }

  /**
   * True only for filtered feeds that have reached the end of newer pages; onPlaybackFinished uses
   * it to choose the overlay over closing.
   */
  private boolean canLoadNewPages() {
    if(feedFilter == 0){
      return false;
    }
    return endOfNewPages;
  }

  private void showEndOverlay(){
    // Requests in flight are invalidated and cancelled before the overlay fades in over 200 ms.
    requestGeneration += 1;
    RequestQueue queue = VolleyManager.getRequestQueue();
    queue.cancelAll("get_spotlight");
    endOverlay.setAlpha(0);
    endOverlay.setVisibility(View.VISIBLE);
    endOverlay.animate().alpha(1).setDuration(200);
  }

  private void hideEndOverlay(){
    // The overlay becomes GONE only after the fade ends, so it keeps catching clicks while fading.
    endOverlay.animate().alpha(0).setDuration(200)
            .withEndAction(new Runnable() {
              @Override
              public void run() {
                endOverlay.setVisibility(View.GONE);
              }
            });
  }

  /**
   * resetState must run before setupPager, so the new adapter is built from the fresh list;
   * clearViews removes the old bars.
   */
  private void resetAndReload(){
    resetState();
    clearViews();
    setupPager();
    RequestQueue queue = VolleyManager.getRequestQueue();
    queue.cancelAll("get_spotlight");
  }

  /**
   * When already on filter 3, this behaves like a replay; otherwise it switches to filter 3
   * ("all") and reloads from the start.
   */
  private void playAll(){
    if(feedFilter == 3) {
      replayCurrentList();
    }else {
      setFeedFilter(3);

      resetAndReload();

      new SpotlightLoader(this, "initial_spotlight", (int) spotlightMessageId, "wrap").execute();
      hideEndOverlay();
    }
  }

  private void replayCurrentList(){
    resetAndReload();

    // The anchor is 0 here because resetState cleared spotlightMessageId.
    new SpotlightLoader(this, "initial_spotlight", (int) spotlightMessageId, "wrap").execute();
    hideEndOverlay();
  }

  /**
   * Sends one request per instance. It holds the fragment weakly, so a queued reply never keeps a
   * closed viewer alive.
   */
  public static class SpotlightLoader {
    private WeakReference<SpotlightViewFragment> fragmentRef;
    private String requestType;
    private String scrollMode;
    private long anchorMessageId;
    private int requestGeneration;

    private SpotlightViewFragment getFragment() {

      SpotlightViewFragment fragment  = null;
      if(fragmentRef != null){
        fragment = fragmentRef.get();
      }
      return fragment;
    }

    // Remembers the generation so that responses to outdated requests are ignored
    private void bindFragment(SpotlightViewFragment fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
      this.requestGeneration = fragment.requestGeneration;
    }


    public SpotlightLoader(SpotlightViewFragment fragment, String type, long anchorMessageId, String direction) {
      this.bindFragment(fragment);
      requestType = type;
      this.anchorMessageId = anchorMessageId;
      scrollMode = direction;
    }

    /**
     * Leaves scrollMode null; this form is only used for "increase_views", where the mode is just
     * passed back to the handler.
     */
    public SpotlightLoader(SpotlightViewFragment fragment, String type, long anchorMessageId) {
      this.bindFragment(fragment);
      requestType = type;
      this.anchorMessageId = anchorMessageId;
    }

    private void markLoading(){
      SpotlightViewFragment fragment = getFragment();
      if(fragment != null){
        fragment.loading = true;
      }
    }

    /**
     * Initial and paging requests are skipped while another load is running, while view-count
     * requests are never gated. The spinner appears for an initial load only when no cached anchor
     * is already shown.
     */
    public void execute() {
      SpotlightViewFragment fragment = getFragment();
      if(fragment != null) {
        switch (requestType) {
          default:
            break;
          case "initial_spotlight":
            if (!fragment.loading) {
              if (!fragment.initialLoad) {
                fragment.setLoading(true);
              }
              markLoading();
              sendInitialRequest();
            }
            break;
          case "more_spotlight":
            if (!fragment.loading) {
              markLoading();
              sendMoreRequest();
            }
            break;
          case "increase_views":
            sendIncreaseViews();
            break;
        }
      }
    }

    private void sendIncreaseViews() {
      try {
        RequestQueue queue = VolleyManager.getRequestQueue();
        JSONObject jsonObject = new JSONObject();
        String urlFormat = "api/v1/message/%d/increase-view-count";
        // The message id fills the URL, and the request body is an empty object.
        String url = String.format(Locale.US, urlFormat, anchorMessageId);

        Response.Listener<JSONObject> responseListener = createViewsListener();

        ApiJsonRequest request = new ApiJsonRequest(1, url, jsonObject, null, responseListener, null);
        request.setTag((Object)"spotlightView");

        queue.add(request);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    private Response.Listener<JSONObject> createViewsListener() {
      // This listener has no generation check, so a reply still updates the retry flags after a
      // reset.
      return new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          handleResponse(response);
        }

        public void handleResponse(JSONObject response) {
          SpotlightViewFragment thisFragment = getFragment();
          if(thisFragment != null) {
            thisFragment.handleViewIncreaseResponse(response, requestType, scrollMode, anchorMessageId);
          }
        }
      };
    }

    private void sendMoreRequest() {
      SpotlightViewFragment fragment = getFragment();
      if(fragment != null) {
        RequestQueue queue = VolleyManager.getRequestQueue();

        // The body is the saved cursor for this loader's direction plus the filter.
        JSONObject jsonObject = fragment.buildPagePayload(this.scrollMode);

        String url = fragment.getRequestUrl();

        Response.Listener<JSONObject> responseListener = createResponseListener();

        ApiJsonRequest request = ApiJsonRequest.create(0, url, jsonObject, null, responseListener, null);
        // The "get_spotlight" tag lets reset, end-of-list and destroy cancel page requests in one
        // call.
        request.setTag((Object) "get_spotlight");

        Log.d("sendMoreDataRequest", "url =" + url + "\n\t request = " + jsonObject.toString());

        queue.add(request);
      }
    }

    private void sendInitialRequest() {
      SpotlightViewFragment fragment = getFragment();
      if(fragment != null) {
        try {
          RequestQueue queue = VolleyManager.getRequestQueue();

          JSONObject jsonObject = fragment.buildPagePayload(this.scrollMode);
          String url = fragment.getSpotlightUrl();
          // Marks a likely first visit when all read counts for the conversation are zero.
          if (Conversation.areConversationReadCountsZero(fragment.conversationId)) {
            jsonObject.put("probable_first_visit", 1);
          }
          // The anchor and direction are sent only for a positive anchor; otherwise the server
          // picks where to start.
          if (anchorMessageId > 0L) {
            jsonObject.put("message_id", anchorMessageId);
            jsonObject.put("scroll_direction", scrollMode);
          }
          Response.Listener<JSONObject> responseListener = createResponseListener();

          ApiJsonRequest request = ApiJsonRequest.create(0, url, jsonObject, null, responseListener, null);
          request.setTag((Object) "get_spotlight");

          queue.add(request);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    private Response.Listener<JSONObject> createResponseListener() {
      return new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          handleResponse(response);
        }

        public void handleResponse(JSONObject response) {
          SpotlightViewFragment thisFragment = getFragment();
          // For example, a loader created at generation 3 is ignored once showEndOverlay raises
          // the generation to 4.
          if(thisFragment != null && requestGeneration == thisFragment.requestGeneration) {
            thisFragment.handleSpotlightResponse(response, requestType, scrollMode, anchorMessageId);
          }
        }
      };
    }
  }

  /**
   * Holds the fragment weakly, since the fragment keeps this listener for its whole life.
   */
  private static class PageChangeListener implements ViewPager.OnPageChangeListener
  {
    private WeakReference<SpotlightViewFragment> fragmentRef;

    private SpotlightViewFragment getFragment() {

      SpotlightViewFragment fragment  = null;
      if(fragmentRef != null){
        fragment = fragmentRef.get();
      }

      return fragment;
    }

    private void bindFragment(SpotlightViewFragment fragment) {
      this.fragmentRef = new WeakReference<SpotlightViewFragment>(fragment);
    }

    public PageChangeListener(SpotlightViewFragment fragment) {
      this.bindFragment(fragment);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * Bars are re-marked on every call. During a drag, only the position is remembered until the
     * drag settles. Otherwise the page change is applied: view count, direction, hiding and
     * showing pages, read count, share tag, and prefetching.
     */
    @Override
    public void onPageSelected(int position)
    {
      SpotlightViewFragment fragment = getFragment();
      if(fragment != null) {
        fragment.markProgressBars(position);
        Log.d(this.getClass().getName(), "onPageSelected::" + position);
        if (fragment.dragging) {
          fragment.pendingPosition = position;
          Log.d(this.getClass().getName(), "onPageSelected if::" + position);
        } else {
          Long messageId = fragment.getMessageIdAt(position);
          if (messageId != null && messageId > 0L) {
            Log.d(this.getClass().getName(), "onPageSelected else::" + position + "::" + messageId);
            if (Boolean.TRUE.equals(fragment.increaseViewsByMessage.get(messageId))) {
              fragment.increaseViewsByMessage.put(messageId, false);
              new SpotlightViewFragment.SpotlightLoader(fragment, "increase_views", messageId).execute();
            }
            // Equal positions keep the previous direction, as with the posted call from
            // addMessage.
            if (fragment.currentPosition > position) {
              fragment.scrollDirection = "old";
            } else if (fragment.currentPosition < position) {
              fragment.scrollDirection = "new";
            }
            MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
            fragment.pagerAdapter.hideMessage(fragment.scrollDirection, fragment.currentPosition);
            fragment.pagerAdapter.showMessage(fragment.scrollDirection, position);
            fragment.updateReadCount(messageId, messageData.getPosition());
            fragment.currentPosition = position;
            fragment.currentMessageId = messageId;
            fragment.shareButton.setTag(messageId);
            // Older pages are fetched once the position is 10 or less. Newer ones are fetched when
            // the position is within 10 of the end: with 25 ids, position 15 gives 25 ≥ 25.
            if (fragment.scrollDirection.equalsIgnoreCase("old")) {
              if ((position - 10 <= 0) && (!fragment.endOfOldPages)) {
                new SpotlightViewFragment.SpotlightLoader(fragment, "more_spotlight", fragment.oldestMessageId, "old").execute();
              }
            } else if ((fragment.scrollDirection.equalsIgnoreCase("new")) && (position + 10 >= fragment.messageIds.size()) && (!fragment.endOfNewPages)) {
              Log.d("onPageSelected", "fetching new page");
              new SpotlightViewFragment.SpotlightLoader(fragment, "more_spotlight", fragment.newestMessageId, "new").execute();
            }
          }
        }
      }
    }

    /**
     * States 1, 2 and 0 are the pager's dragging, settling and idle states. A drag pauses the
     * current page and collapses its panel. At idle, a page chosen during the drag is processed
     * now that dragging is false. A return to the same page resumes playback with the panel
     * expanded.
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
      SpotlightViewFragment fragment = getFragment();
      if(fragment != null) {
        if ((!fragment.dragging) && (state == 1)) {
          Log.d(this.getClass().getName(), "onPageScrollStateChanged dragging");
          fragment.dragging = true;
          SpotlightMessageViewFragment currentFragment = (SpotlightMessageViewFragment) fragment.pagerAdapter.getFragmentAt(fragment.currentPosition);
          if (currentFragment != null)
          {
            currentFragment.pausePlayback();
            currentFragment.collapsePanel();
          }
          fragment.scrollDirection = "";
        } else if ((fragment.dragging) && (state == 2)) {
          Log.d(this.getClass().getName(), "onPageScrollStateChanged settling");
        } else if ((fragment.dragging) && (state == 0)) {
          fragment.dragging = false;
          if (fragment.viewPager.getCurrentItem() == fragment.pendingPosition) {
            Log.d(this.getClass().getName(), "onPageScrollStateChanged idle manual onPageCalled::" + fragment.pendingPosition);
            onPageSelected(fragment.pendingPosition);
            fragment.currentPosition = fragment.pendingPosition;
          } else if (fragment.viewPager.getCurrentItem() == fragment.currentPosition) {
            Log.d(this.getClass().getName(), "onPageScrollStateChanged idle SAME PAGE");
            fragment.scrollDirection = "same";
            SpotlightMessageViewFragment currentFragment = (SpotlightMessageViewFragment) fragment.pagerAdapter.getFragmentAt(fragment.currentPosition);
            if (currentFragment != null)
            {
              currentFragment.resumePlayback(true);
              currentFragment.expandPanel();
            }
          }
          // Cleared on every idle, so a later selection is not mistaken for one made during this
          // drag.
          fragment.pendingPosition = -1;
        }
      }
    }
  }

  /**
   * Starts the initial wrap load when the entry animation ends, unless the fragment is coming back
   * from a pause.
   */
  private static class AnimationEndListener implements Animation.AnimationListener
  {
    WeakReference<SpotlightViewFragment> fragmentRef;

    private SpotlightViewFragment getFragment() {

      SpotlightViewFragment fragment  = null;
      if(fragmentRef != null){
        fragment = fragmentRef.get();
      }

      return fragment;
    }

    private void bindFragment(SpotlightViewFragment fragment) {
      this.fragmentRef = new WeakReference<SpotlightViewFragment>(fragment);
    }

    public AnimationEndListener(SpotlightViewFragment fragment) {
      this.bindFragment(fragment);
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation)
    {
      SpotlightViewFragment fragment = getFragment();
      if(fragment != null) {
        if (!fragment.getArguments().getBoolean("reloading")) {
          SpotlightViewFragment thisFragment = fragmentRef.get();
          if (thisFragment != null) {
            new SpotlightViewFragment.SpotlightLoader(thisFragment, "initial_spotlight", (int) fragment.spotlightMessageId, "wrap").execute();
          }
        }
      }
    }
  }

  /**
   * Lets the viewer ask its host activity to close it, from the close button or at the end of
   * playback.
   */
  public abstract interface FragmentInteractionListener {

    public abstract void onViewerCloseRequested();
  }
}
