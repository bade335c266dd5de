/*
 * A playback-control overlay for a video player that inflates a controller layout, drives a
 * host-supplied MediaPlayerControl from its buttons, keys and seek bar, and can also show a chat
 * message's author, badge, time, place and reaction, reply and view counts. The one-argument
 * constructor inflates the layout, setAnchorView puts that layout inside this frame, and
 * setMediaPlayer supplies the player. show then adds this view to the anchor and posts
 * SHOW_PROGRESS and FADE_OUT messages to a weakly-referencing Handler, and hide removes it. Each
 * SHOW_PROGRESS tick calls updateProgress, which maps the player position onto a 0–1000 seek bar
 * and formats the time labels. User input re-shows the controls with a 3-second auto-hide.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class MediaControllerView extends FrameLayout {

	/**
	 * Holds only a weak reference so delayed messages still in the queue do not keep the view and
	 * its Context reachable. Messages that arrive after the view is collected, or before a player
	 * is set, are dropped.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<MediaControllerView> controllerRef;

		MessageHandler(MediaControllerView controller) {
			controllerRef = new WeakReference<MediaControllerView>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaControllerView controller = controllerRef.get();
			if(controller != null && controller.mediaPlayer != null) {
				int pos;
				switch(msg.what) {
					case FADE_OUT:
						controller.hide();
						break;
					case SHOW_PROGRESS:
						// The next tick is timed to land on the next whole second of playback. For
						// example, a position of 12,340 ms leaves a remainder of 340, so the delay
						// is 660 ms and the next tick comes at about 13,000 ms. The chain stops
						// while dragging, detached or paused; show and onStopTrackingTouch start
						// it again.
						pos = controller.updateProgress();
						if(!controller.isDragging && controller.isAttached && controller.mediaPlayer.isPlaying()) {
							msg = obtainMessage(SHOW_PROGRESS);
							sendMessageDelayed(msg, 1000 - (pos%1000));
						}
						break;
				}
			}
		}
	}

	private MediaPlayerControl mediaPlayer;
	private Context context;
	private ViewGroup anchorView;
	private View controllerView;
	private ImageButton pauseButton;
	private ImageButton fullscreenButton;
	private ImageButton fastForwardButton;
	private ImageButton rewindButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageView closeIcon;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView viewCountView;
	private TextView chatTimeView;
	private TextView chatMessageView;
	private TextView chatLocationView;
	private TextView totalTimeView;
	/**
	 * The formatter writes into this builder, and formatTime empties it before each use, so the
	 * two always travel together.
	 */
	StringBuilder formatBuilder;
	Formatter formatter;

	/**
	 * True from the moment show adds this view to the anchor until hide runs. It keeps show from
	 * adding the view a second time, since ViewGroup.addView throws for a child that already has a
	 * parent.
	 */
	private boolean isAttached;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private long userId;
	private String userName;
	private String profileImageUrl;

	private long timestampMillis;
	/**
	 * Set while the user drags the seek bar, so updateProgress leaves the thumb and labels alone
	 * instead of pulling them back to the player position.
	 */
	private boolean isDragging;
	private boolean isLive;
	private boolean hasNextPrev;
	private boolean showSkipButtons;
	private View.OnClickListener nextClickListener;
	private View.OnClickListener prevClickListener;
	private LinearLayout messageDetailsLayout;
	private ImageView profileImageView;
	private FrameLayout verifiedBadgeView;
	private TextView userNameView;
	private TextView reactionCountView;
	private TextView replyCountView;
	private SpannableStringBuilder messageText;
	private int reactionCount;
	private int replyCount;
	/**
	 * bindMessage only ever sets the details layout VISIBLE when this is true; false leaves the
	 * current visibility as it is.
	 */
	private boolean showMessageDetails;
	private View inflatedView;

	private Handler handler = new MessageHandler(this);

	/**
	 * Stores the flags only and inflates nothing, so every view field stays null until
	 * createControllerView runs.
	 */
	public MediaControllerView(Context context, boolean showSkipButtons) {
		super(context);
		this.context = context;
		this.showSkipButtons = showSkipButtons;
	}

	/**
	 * Enables the skip buttons and keeps the inflated layout so setAnchorView can add it later.
	 */
	public MediaControllerView(Context context) {
		this(context, true);
		inflatedView = createControllerView();
	}

	public void hideCounts(){
		reactionCountView.setVisibility(GONE);
		replyCountView.setVisibility(GONE);
		viewCountView.setVisibility(GONE);
	}

	/**
	 * A null stats object gives zero for all three counts, which bindMessage shows as plain labels
	 * with no number.
	 */
	public void bindMessageWithStats(long userId, String userName, String profileImageUrl, SpannableStringBuilder messageText,
									 long timestampMillis, EntityStats entityStats, String taggedPlace) {

		int reactions = 0;
		int replies = 0;
		int views = 0;

		if(entityStats != null) {
			reactions = entityStats.getTotalReactions();
			replies = entityStats.getTotalReplies();
			views = entityStats.getTotalViews();
		}

		bindMessage(userId, userName, profileImageUrl, messageText, timestampMillis, reactions, replies, views, taggedPlace);
	}

	/**
	 * Overwrites every message view on each call, so a recycled controller shows only the latest
	 * message. The view count goes only to its label and is not stored.
	 */
	public void bindMessage(long userId, String userName, String profileImageUrl, SpannableStringBuilder messageText,
							long timestampMillis, int reactionCount, int replyCount, int viewCount, String taggedPlace) {
		this.userId = userId;
		this.userName = userName;
		this.profileImageUrl = profileImageUrl;
		this.messageText = messageText;
		this.timestampMillis = timestampMillis;
		this.reactionCount = reactionCount;
		this.replyCount = replyCount;
		userNameView.setText(userName);
		chatMessageView.setText(messageText);

		// TextUtils.isEmpty treats both null and "" as empty, and either one hides the message
		// line.
		if(!TextUtils.isEmpty(messageText)){
			chatMessageView.setVisibility(VISIBLE);
		}else{
			chatMessageView.setVisibility(GONE);
		}

		chatTimeView.setText(DateUtils.formatTimeAmPm(timestampMillis));
		// The author is looked up in the local cache by the id cast to int. If there is no entry,
		// the badge is hidden and the profile image view is left as it was.
		final UserData userData = CachedEntityGetter.getInstance().getNullableUserData((int) userId);
		// The verified check comes first, so a user who is both verified and internal gets the
		// verified icon.
		if(userData != null && userData.isVerified()) {
			ImageView badgeImv = verifiedBadgeView.findViewById(R.id.verified_icon);
			badgeImv.setImageResource(R.drawable.verified_small_icon);
			verifiedBadgeView.setVisibility(VISIBLE);
		}
		else if(userData != null && userData.isPepoInternal()){
			ImageView badgeImv = verifiedBadgeView.findViewById(R.id.verified_icon);
			badgeImv.setImageResource(com.talronix.production.R.drawable.pepo_badge);
			verifiedBadgeView.setVisibility(VISIBLE);
		}
		else{
			verifiedBadgeView.setVisibility(GONE);
		}

		if(userData != null && !TextUtils.isEmpty(userData.getProfileImg())) {
			String encodedUrl = CommonUtils.buildEncodedUrl(userData.getProfileImg());
			ImageUtil.loadImage(encodedUrl, profileImageView, false);
		}

		// The location is hidden first so that a message without a place never shows the previous
		// bind's address.
		chatLocationView.setVisibility(GONE);
		if(!TextUtils.isEmpty(taggedPlace)){
			// taggedPlace is parsed as a numeric content id. A non-numeric value throws
			// NumberFormatException.
			int contentId = Integer.valueOf(taggedPlace);
			IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(contentId);
			if(includedEntityData != null){
				if(includedEntityData.getContentType().isPlaceType()){
					// The location is hidden above and only made visible here when this bind
					// has a place.
					Place place = (Place) includedEntityData.getEntity();
					chatLocationView.setText(place.getFormattedAddress());
					chatLocationView.setVisibility(VISIBLE);
				}
			}
		}

		// A count of 1 uses the singular bracketed string, for example 1 formats
		// reaction_with_bracket. A count of 5 uses the plural one. A count of 0 or less shows the
		// bare label with no number. The reply and view blocks below follow the same rule.
		if(reactionCount > 0){
			if(reactionCount == 1){
				reactionCountView.setText(ResourceHelper.getResources().getString(R.string.reaction_with_bracket, reactionCount));
			}else{
				reactionCountView.setText(ResourceHelper.getResources().getString(R.string.reactions_with_bracket, reactionCount));
			}
		}else{
			reactionCountView.setText(ResourceHelper.getResources().getString(R.string.reactions));
		}

		if(replyCount > 0){
			if(replyCount == 1){
				replyCountView.setText(ResourceHelper.getResources().getString(R.string.reply_with_bracket, replyCount));
			}else{
				replyCountView.setText(ResourceHelper.getResources().getString(R.string.replies_with_bracket, replyCount));
			}
		}else{
			replyCountView.setText(ResourceHelper.getResources().getString(R.string.reply));
		}

		if(viewCount > 0){
			if(viewCount == 1){
				viewCountView.setText(ResourceHelper.getResources().getString(R.string.view_with_bracket, viewCount));
			}else{
				viewCountView.setText(ResourceHelper.getResources().getString(R.string.views_with_bracket, viewCount));
			}
		}else{
			viewCountView.setText(ResourceHelper.getResources().getString(R.string.views));
		}

		if(showMessageDetails){
			messageDetailsLayout.setVisibility(VISIBLE);
		}
	}

	public void setShowMessageDetails(boolean showMessageDetails){
		this.showMessageDetails = showMessageDetails;
	}

	/**
	 * Views are re-wired only when createControllerView has already produced controllerView;
	 * otherwise there is nothing to bind.
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		if(controllerView != null) {
			initViews(controllerView);
		}
	}

	/**
	 * Refreshes both icons right away. Each refresh does nothing if the layout is not inflated.
	 */
	public void setMediaPlayer(MediaPlayerControl player) {
		mediaPlayer = player;
		updatePlayPauseButton();
		updateFullscreenButton();
	}

	/**
	 * Stores the anchor that show and hide use, and puts the inflated layout inside this frame.
	 * removeAllViews comes first so that a repeated call can re-add the same child without a
	 * parent conflict.
	 */
	public void setAnchorView(ViewGroup view) {
		anchorView = view;
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		frameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		removeAllViews();
		addView(inflatedView, frameParams);
	}

	/**
	 * Inflates with a null parent, so the layout params on the XML root are not applied. The
	 * controls are then bound at once.
	 */
	protected View createControllerView() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		controllerView = inflater.inflate(R.layout.video_controller_view, null);
		initViews(controllerView);
		return controllerView;
	}

	/**
	 * Each control is looked up by id and null-checked, so a layout may leave any of them out. The
	 * Formatter uses Locale.US so time digits are always ASCII.
	 */
	private void initViews(View v) {
		pauseButton = (ImageButton)v.findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseClickListener);
		}

		fullscreenButton = (ImageButton)v.findViewById(R.id.fullscreen);
		if(fullscreenButton != null) {
			fullscreenButton.requestFocus();
			fullscreenButton.setOnClickListener(fullscreenClickListener);
		}

		fastForwardButton = (ImageButton)v.findViewById(R.id.ffwd);
		if(fastForwardButton != null) {
			fastForwardButton.setOnClickListener(fastForwardClickListener);
			// Skip-button visibility is set only when not live; showSkipButtons false hides both
			// skip buttons.
			if(!isLive) {
				fastForwardButton.setVisibility(showSkipButtons ? VISIBLE : GONE);
			}
		}

		rewindButton = (ImageButton)v.findViewById(R.id.rew);
		if(rewindButton != null) {
			rewindButton.setOnClickListener(rewindClickListener);
			if(!isLive) {
				rewindButton.setVisibility(showSkipButtons ? VISIBLE : GONE);
			}
		}

		nextButton = (ImageButton)v.findViewById(R.id.next);
		// Next and previous stay hidden unless hasNextPrev is set.
		if(nextButton != null && !isLive && !hasNextPrev) {
			nextButton.setVisibility(GONE);
		}

		prevButton = (ImageButton)v.findViewById(R.id.prev);
		if(prevButton != null && !isLive && !hasNextPrev) {
			prevButton.setVisibility(GONE);
		}

		seekBar = (SeekBar)v.findViewById(R.id.mediacontroller_progress);
		if(seekBar != null) {
			seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
			// A max of 1000 makes progress per-mille of the duration; updateProgress and
			// onProgressChanged both use this scale.
			seekBar.setMax(1000);
		}

		totalTimeView = (TextView)v.findViewById(R.id.time);
		currentTimeView = (TextView)v.findViewById(R.id.time_current);

		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.US);

		closeIcon = v.findViewById(R.id.collapse);

		messageDetailsLayout = v.findViewById(R.id.message_details_ll);
		profileImageView = v.findViewById(R.id.image_meta_profile_img);
		verifiedBadgeView = v.findViewById(R.id.verified_badge_view);
		userNameView = v.findViewById(R.id.image_meta_user_name);
		chatTimeView = v.findViewById(R.id.chat_time);
		chatMessageView = v.findViewById(R.id.image_meta_chat_message);
		reactionCountView = v.findViewById(R.id.image_meta_reaction_count);
		replyCountView = v.findViewById(R.id.image_meta_replies_count);
		viewCountView = v.findViewById(R.id.image_meta_views_count);
		chatLocationView = v.findViewById(R.id.image_meta_chat_location);

		// Binds the current next and previous listeners; a null listener leaves that button
		// disabled.
		updateNavButtons();
	}

	public LinearLayout getmMessageDetails() {
		return messageDetailsLayout;
	}

	public LinearLayout getBottomViewLayout(){
		// Searched inside the details layout, so it returns null if that layout has no such child.
		return messageDetailsLayout.findViewById(R.id.message_details_bottom_view);
	}

	public ImageView getmCloseIV() {
		return closeIcon;
	}

	public void setShowFullScreenButton(boolean showFullScreenButton) {
		if(showFullScreenButton) {
			fullscreenButton.setVisibility(VISIBLE);
		}else {
			fullscreenButton.setVisibility(GONE);
		}
	}

	/**
	 * Only ever disables buttons; re-enabling is left to setEnabled. If the player raises
	 * IncompatibleClassChangeError, the remaining checks are skipped and those buttons keep their
	 * state.
	 */
	private void disableUnavailableButtons() {
		if(mediaPlayer != null) {
			try {
				if(pauseButton != null && !mediaPlayer.canPause()) {
					pauseButton.setEnabled(false);
				}
				if(rewindButton != null && !mediaPlayer.canSeekBackward()) {
					rewindButton.setEnabled(false);
				}
				if(fastForwardButton != null && !mediaPlayer.canSeekForward()) {
					fastForwardButton.setEnabled(false);
				}
			} catch (IncompatibleClassChangeError ex) {
			}
		}
	}

	/**
	 * Attaches the view only when it is not attached and an anchor exists. Every call refreshes
	 * the icons, starts a progress tick and, for a nonzero timeout, resets the auto-hide. A
	 * timeout of 0 cancels nothing, so a FADE_OUT already queued still fires.
	 */
	public void show(final int timeout) {
		if(!isAttached && anchorView != null) {
			updateProgress();
			if(pauseButton != null) {
				pauseButton.requestFocus();
			}
			disableUnavailableButtons();


			// The bottom-alignment rule takes effect only when the anchor is a RelativeLayout.
			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			frameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			anchorView.addView(this, frameParams);
			isAttached = true;
		}
		updatePlayPauseButton();
		updateFullscreenButton();

		handler.sendEmptyMessage(SHOW_PROGRESS);

		Message msg = handler.obtainMessage(FADE_OUT);
		if(timeout != 0) {
			// Clearing the old FADE_OUT first means only the latest timeout counts. For example,
			// show(3000) at 0 ms and again at 2,000 ms hides the view at 5,000 ms, not at 3,000
			// ms.
			handler.removeMessages(FADE_OUT);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	/**
	 * Does nothing without an anchor. Otherwise it detaches the view and stops the tick chain.
	 * isAttached is cleared even when the catch runs, so the next show re-adds the view.
	 */
	public void hide() {
		if(anchorView == null) {
			return;
		}

		try {
			anchorView.removeView(this);
			handler.removeMessages(SHOW_PROGRESS);
		} catch (IllegalArgumentException ex) {
			Log.w("MediaController", "already removed");
		}
		isAttached = false;
	}

	/**
	 * Examples: 3,725,000 ms is 3,725 s, which shows as 1:02:05; 65,000 ms shows as 01:05. Hours
	 * appear only when nonzero, and minutes wrap at 60.
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours   = totalSeconds / 3600;

		formatBuilder.setLength(0);
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
			: formatter.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * Returns the position in ms for the handler's tick timing, or 0 while dragging or with no
	 * player.
	 */
	private int updateProgress() {
		if(mediaPlayer == null || isDragging) {
			return 0;
		}

		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if(seekBar != null) {
			if(duration > 0) {
				// The 1000L forces long arithmetic; in int, 1000 × position overflows beyond about
				// 2,147,483 ms. Example: 30,000 of 120,000 ms gives 250. A duration of 0 or less
				// leaves the bar unchanged, but the labels are still written.
				long pos = 1000L * position / duration;
				seekBar.setProgress( (int) pos);
			}
			int percent = mediaPlayer.getBufferPercentage();
			// Maps a 0–100 buffer percentage onto the 0–1000 bar, so 45% becomes 450.
			seekBar.setSecondaryProgress(percent * 10);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(formatTime(duration));
		}
		if(currentTimeView != null) {
			currentTimeView.setText(formatTime(position));
		}

		return position;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch re-shows the controls for 3 seconds and consumes the event.
		show(3000);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		// Returns false so the trackball event keeps propagating after the controls are shown.
		show(3000);
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With no player attached, every key is consumed and nothing happens.
		if(mediaPlayer == null) {
			return true;
		}

		int keyCode = event.getKeyCode();
		// True only for the first ACTION_DOWN, so a held key does not toggle repeatedly. Up events
		// and repeats are still consumed by the branches below.
		final boolean uniqueDown = event.getRepeatCount() == 0
			&& event.getAction() == KeyEvent.ACTION_DOWN;
		if(keyCode ==  KeyEvent.KEYCODE_HEADSETHOOK
			|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
			|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if(uniqueDown) {
				doPauseResume();
				show(3000);
				if(pauseButton != null) {
					pauseButton.requestFocus();
				}
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if(uniqueDown && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				updatePlayPauseButton();
				show(3000);
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if(uniqueDown && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				updatePlayPauseButton();
				show(3000);
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// don't show the controls for volume adjustment
			return super.dispatchKeyEvent(event);
		} else if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			// Back and Menu only hide the controls and are consumed, so they do not reach the rest
			// of the view tree.
			if(uniqueDown) {
				hide();
			}
			return true;
		}

		// Any other key re-shows the controls and is then dispatched normally.
		show(3000);
		return super.dispatchKeyEvent(event);
	}

	public void updatePlayPauseButton() {
		if (controllerView == null || pauseButton == null || mediaPlayer == null) {
			return;
		}
		// While playing the button shows the pause icon, and otherwise the play icon.
		if (mediaPlayer.isPlaying()) {
			pauseButton.setImageResource(R.drawable.jc_pause_normal);
		} else {
			pauseButton.setImageResource(R.drawable.jc_play_normal);
		}
	}

	public void updateFullscreenButton() {
		if (controllerView == null || fullscreenButton == null || mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isFullScreen()) {
			fullscreenButton.setImageResource(R.drawable.small_screen_arrows);
		} else {
			fullscreenButton.setImageResource(R.drawable.enter_fullscreen);
		}
	}

	private void doPauseResume() {
		if(mediaPlayer == null) {
			return;
		}

		if(mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
		updatePlayPauseButton();
	}

	private void doToggleFullscreen() {
		if(mediaPlayer == null) {
			return;
		}

		mediaPlayer.toggleFullScreen();
	}

	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
			show(3000);
		}
	};

	private View.OnClickListener fullscreenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doToggleFullscreen();
			show(3000);
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// A one-hour timeout keeps the controls from fading during a long drag. Stopping the
			// ticks keeps the handler from fighting the user's thumb.
			show(3600000);

			isDragging = true;

			handler.removeMessages(SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Programmatic setProgress calls from updateProgress arrive with fromuser false and
			// are ignored, so they never trigger a seek.
			if(mediaPlayer == null || !fromuser) {
				return;
			}

			// Converts per-mille back to ms; for example, 250 of a 120,000 ms duration seeks to
			// 30,000. The long cast keeps duration × progress from overflowing.
			long newposition = (long)mediaPlayer.getDuration() * progress / 1000L;
			mediaPlayer.seekTo( (int) newposition);
			if(currentTimeView != null) {
				currentTimeView.setText(formatTime( (int) newposition));
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			// Clears the drag flag before updateProgress, since that method skips work while
			// dragging. It then resets the 3-second hide and restarts the tick chain.
			isDragging = false;
			updateProgress();
			updatePlayPauseButton();
			show(3000);

			handler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	private View.OnClickListener rewindClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mediaPlayer == null) {
				return;
			}

			// Moves back 5 seconds from the current position. Bounds are left to the player's
			// seekTo, so near the start a negative target is passed through.
			int pos = mediaPlayer.getCurrentPosition() - 5000;
			mediaPlayer.seekTo(pos);
			updateProgress();
			show(3000);
		}
	};

	private View.OnClickListener fastForwardClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mediaPlayer == null) {
				return;
			}

			// Moves forward 15 seconds. Any limit at the end of the media is left to the player.
			int pos = mediaPlayer.getCurrentPosition() + 15000;
			mediaPlayer.seekTo(pos);
			updateProgress();
			show(3000);
		}
	};

	@Override
	public void setEnabled(boolean enabled) {
		// Next and previous can be enabled only when a listener is set. disableUnavailableButtons
		// runs after the others so that controls the player cannot support stay disabled.
		if(pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if(fastForwardButton != null) {
			fastForwardButton.setEnabled(enabled);
		}
		if(rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}
		if(nextButton != null) {
			nextButton.setEnabled(enabled && nextClickListener != null);
		}
		if(prevButton != null) {
			prevButton.setEnabled(enabled && prevClickListener != null);
		}
		if(seekBar != null) {
			seekBar.setEnabled(enabled);
		}
		disableUnavailableButtons();
		super.setEnabled(enabled);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Reports this class name to accessibility services in place of FrameLayout.
		event.setClassName(MediaControllerView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(MediaControllerView.class.getName());
	}

	/**
	 * The contract the host's player implements. Positions and durations are in ms, as formatTime
	 * assumes. getBufferPercentage is scaled by 10 onto the 1000-step bar, so it is expected to
	 * range from 0 to 100.
	 */
	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen();
	}

	/**
	 * Called from initViews, so listeners assigned later take effect only when this runs again.
	 */
	private void updateNavButtons() {
		if(nextButton != null) {
			nextButton.setOnClickListener(nextClickListener);
			nextButton.setEnabled(nextClickListener != null);
		}

		if(prevButton != null) {
			prevButton.setOnClickListener(prevClickListener);
			prevButton.setEnabled(prevClickListener != null);
		}
	}
}
