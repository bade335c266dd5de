/*
 * Shows the replies to one message of a conversation in a paged RecyclerView and lets the user
 * type and queue a reply, optionally with a place, mentions or a camera or gallery attachment.
 * Replies reach the screen through MessageRepliesViewModel callbacks. DataLoadTask starts each
 * load, and the scroll listener asks for older or newer pages, gated by isLoading and the
 * noOldData and noNewData flags. The more-options overlay keeps the chosen reply id in its view
 * tag, and the copy, resend, delete, notify and report actions read that id back. The host
 * activity must implement OnAddReplyFragmentInteractionListener. The first load runs when the
 * enter animation ends, and the "reloading" argument set in onPause makes onResume reuse the
 * existing adapter.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.BaseActivity;
import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.JoinConversationPopup;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.ViewModel.MessageRepliesViewModel;
import com.talronix.pepoandroid.helpers.adapters.RepliesAdapter;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.postmessage.MessageRetrialService;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddReplyFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener, AutoSuggestLayout.UserSelectListener, JoinConversationPopup.JoinPopupListener,
        MessageRepliesViewModel.MessageRepliesListener, RepliesAdapter.ReplyListener,
        InstallDialogBuilder.InstallDialogListener, MentionQueryCallback {

    /**
     * Scroll state is static, so every instance of this fragment shares it. scrollListener writes
     * it, and onRepliesLoaded and updateMessage read it.
     */
    private static int visibleCount;
    private static int totalItemCount;
    /**
     * Because these are static, a new fragment starts with the positions left by the previous one
     * until its own first scroll event.
     */
    private static int firstVisibleItem = 0;
    private static int lastVisibleItem = 0;
    private FrameLayout baseLayout;
    private FrameLayout outerLayout;
    private LinearLayout typeReplyLayout;
    private ImageView sendButton;
    private ImageView locationIcon;
    private ImageView removeLocationIcon;
    private TextView selectedLocationText;
    private BroadcastReceiver messageReceiver;
    private FrameLayout moreOptionsLayout;
    private Button copyButton;
    private Button deleteButton;
    private Button reportButton;
    private Button resendButton;
    private Button resendAllButton;
    private Button notifyUsersButton;
    private Activity activity;
    private UserData currentUser;
    private InstallDialogBuilder reportDialog;
    private ImageView cameraIcon;
    private ImageView galleryIcon;
    private RelativeLayout uploadOptionsOut;
    private ImageView cameraIconOut;
    private ImageView galleryIconOut;
    private RelativeLayout uploadOptions;
    private ImageView addIcon;
    private FrameLayout addIconLayout;
    private ImageView hideKeyboardIcon;
    private View homeLayout;
    private Animation rotateAnimation;
    private Animation antiRotateAnimation;
    private AutoSuggestLayout suggestionsView;
    private MessageData conversation;
    private MessageRepliesViewModel viewModel;
    /**
     * Detects the soft keyboard by comparing the window's visible frame with the root view height
     * on every layout pass of the activity's home layout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            homeLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = homeLayout.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - (r.bottom - r.top);
            boolean hasHardNavKey = ViewConfiguration.get(AppGlobals.application).
                    hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // On devices with neither a permanent menu key nor a hardware back key, navigationBarHeight is
            // taken off the measured height before the comparison.
            if (!hasHardNavKey && !hasBackKey) {
                keypadHeight -= AppGlobals.navigationBarHeight;
            }
            // The keyboard counts as open once it covers more than a quarter of the screen. With a
            // 2000 px screen the limit is 500, so 800 counts as open.
            if (keypadHeight > screenHeight / 4) {
                // keyboard is opened
                isKeyboardShown = true;
                addIconLayout.setVisibility(View.VISIBLE);
                uploadOptionsOut.setVisibility(View.GONE);
                Log.d(getClass().getName(), "Keyboard Height: " + keypadHeight);
                // While the keyboard is open, its measured height is stored in shared preferences
                // and in AppGlobals on each layout pass. commit() writes synchronously.
                SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
                editor.remove("keyboardHeight");
                editor.putInt("keyboardHeight", keypadHeight);
                editor.commit();
                AppGlobals.keyboardHeight = keypadHeight;
            } else {
                // keyboard is closed
                isKeyboardShown = false;
                // This only applies while isAddOptionsOpen is true, which toggleAddOptions sets
                // when the text box is shown. An empty box then swaps the add icon for the outer
                // camera and gallery icons.
                if (isAddOptionsOpen) {
                    if (TextUtils.isEmpty(replyEditText.getText())) {
                        addIconLayout.setVisibility(View.GONE);
                        uploadOptionsOut.setVisibility(View.VISIBLE);
                    } else {
                        addIconLayout.setVisibility(View.VISIBLE);
                        uploadOptionsOut.setVisibility(View.GONE);
                    }
                }
            }

        }
    };

    /**
     * Set in onAttach and cleared in onDetach. Every call through it is guarded against null.
     */
    private OnAddReplyFragmentInteractionListener listener;
    private FrameLayout replyBox;
    private MentionsEditText replyEditText;
    private boolean hasPendingLoad = false;
    private boolean isInitialLoadDone = false;
    private boolean isReplyFocused = false;
    private Toolbar toolbar;
    private RecyclerView repliesRecyclerView;
    /**
     * Number of rows from either end of the list at which the scroll listener asks for another
     * page.
     */
    private int prefetchThreshold = 10;
    private boolean isLoading = false;
    /**
     * -1 means no page has been shown yet. onRepliesLoaded compares lastVisibleItem with
     * lastItemCount - 1 to tell whether the user was on the last row.
     */
    private int lastItemCount = -1;
    /**
     * Each flag is set when a load in its direction returns no replies, and loadMore then skips
     * that direction. Any non-empty page clears noNewData. noOldData is private and no method here
     * clears it, so once set it stays set for the fragment's life.
     */
    private boolean noNewData = false;
    private boolean noOldData = false;
    /**
     * Local ids of replies queued from the send button, each stored with -1 as its value.
     */
    private HashMap<Long, Long> pendingIds = new HashMap<>();
    /**
     * Added to System.nanoTime() by nextLocalId so that two ids taken in the same nanosecond still
     * differ.
     */
    private int localIdCounter = 0;
    private Resources resources = AppGlobals.application.getResources();
    /**
     * Taken from the cached conversation's host flag when the enter animation starts. When true,
     * onMoreOptions offers delete on any visible reply.
     */
    private boolean isPrivileged = false;
    private WrapContentLinearLayoutManager layoutManager;
    /**
     * Records the visible range on every scroll, then asks for a page when the user nears either
     * end of the list, as long as no load is running.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            visibleCount = recyclerView.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            if (!isLoading) {
                if (dy > 0) {
                    // A positive dy moves toward the end of the list. With 100 items, 8 children
                    // and the last visible at 85, 92 <= 95, so newer replies are requested.
                    if ((totalItemCount - visibleCount) <= (lastVisibleItem + prefetchThreshold)) {
                        loadMore("new");
                    }
                } else if (dy < 0) {
                    // Scrolling toward the top asks for older replies once the first visible row
                    // is within prefetchThreshold of position 0.
                    if (firstVisibleItem <= prefetchThreshold) {
                        loadMore("old");
                    }
                }
            }

        }
    };
    /**
     * Written by layoutListener, onFocusChange and the hide-keyboard button. toggleAddOptions
     * reads it to choose the hide-keyboard icon and whether to refocus the text box.
     */
    private boolean isKeyboardShown = false;
    private boolean isAddOptionsOpen = false;
    ImageView backButton;
    /**
     * Place attached to the next reply. Its JSON is sent as the reply's metadata, and the field is
     * cleared once the reply has been handed off.
     */
    private Place replyTarget;
    /**
     * Smallest and largest reply positions seen since the last resetPagination.
     */
    private int minReplyId;
    private int maxReplyId;
    /**
     * Set by newInstance and restored from the arguments in onCreate.
     */
    private long conversationId;
    private long messageId;
    /**
     * Created on the first onResume and kept across pause and resume so that already loaded rows
     * survive.
     */
    private RepliesAdapter repliesAdapter;

    /**
     * The ids are kept in fields and in the arguments bundle, which later also carries the
     * "reloading" flag set in onPause.
     */
    public static AddReplyFragment newInstance(long conversationId, long messageId) {
        AddReplyFragment add = new AddReplyFragment();
        Bundle fargs = new Bundle();
        fargs.putLong("conversation_id", conversationId);
        fargs.putLong("message_id", messageId);
        add.setArguments(fargs);
        add.conversationId = conversationId;
        add.messageId = messageId;
        return add;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are zero after the system recreates the fragment, but the arguments bundle
        // survives, so the ids are read back from it. The current field values serve as fallbacks.
        Bundle args = getArguments();
        if (args != null) {
            conversationId = args.getLong("conversation_id", conversationId);
            messageId = args.getLong("message_id", messageId);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the transaction names an animation resource that super does not load, it is loaded
        // here so that a listener can be attached. With no animation, anim stays null and neither
        // the privilege lookup nor the initial load runs from here.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Reads the current user and the host flag each time the enter animation
                    // starts. The id is narrowed to int for the cache lookup.
                    currentUser = AppGlobals.currentUser;
                    ConversationData convo = CachedEntityGetter.getInstance().
                            getNullableConversationData((int) conversationId);
                    // A conversation that is not in the cache leaves isPrivileged as it was.
                    if (convo != null)
                        isPrivileged = convo.getAssociation().isHost();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (replyEditText != null) {
                        replyEditText.requestFocus();
                    }
                    // The arguments come from newInstance. After a pause the flag is true, so a
                    // returning fragment keeps its rows instead of reloading them.
                    if (!getArguments().getBoolean("reloading")) {
                        loadInitialData();
                    }
                }
            });
        }
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_reply, container, false);
        baseLayout = (FrameLayout) view.findViewById(R.id.base_fl);
        outerLayout = (FrameLayout) view.findViewById(R.id.outer_ll);
        // Touches on the outer layout are consumed in onTouch, so they do not fall through to
        // views behind the fragment.
        outerLayout.setOnTouchListener(this);
        locationIcon = (ImageView) view.findViewById(R.id.embedded_location_icon);
        removeLocationIcon = (ImageView) view.findViewById(R.id.location_remove);
        removeLocationIcon.setOnClickListener(this);
        selectedLocationText = (TextView) view.findViewById(R.id.selected_location);
        typeReplyLayout = (LinearLayout) view.findViewById(R.id.type_reply_ll);
        sendButton = (ImageView) view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        replyBox = (FrameLayout) view.findViewById(R.id.reply_box);
        replyEditText = (MentionsEditText) view.findViewById(R.id.reply_edit_text);
        replyEditText.setQueryTokenReceiver(this);
        toolbar = (Toolbar) view.findViewById(R.id.app_bar);
        repliesRecyclerView = (RecyclerView) view.findViewById(R.id.replies_recycler_view);
        repliesRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = repliesRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        layoutManager = new WrapContentLinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(true);
        repliesRecyclerView.setLayoutManager(layoutManager);
        repliesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each scroll event can trigger loadMore through this listener.
        repliesRecyclerView.addOnScrollListener(scrollListener);
        moreOptionsLayout = (FrameLayout) view.findViewById(R.id.more_options_frameLayout);
        // The action buttons live inside the more-options overlay. onMoreOptions decides which of
        // them are visible for the chosen reply.
        copyButton = (Button) moreOptionsLayout.findViewById(R.id.copy);
        resendButton = (Button) moreOptionsLayout.findViewById(R.id.resend);
        resendAllButton = (Button) moreOptionsLayout.findViewById(R.id.resend_all);
        deleteButton = (Button) moreOptionsLayout.findViewById(R.id.delete);
        reportButton = (Button) moreOptionsLayout.findViewById(R.id.report);
        notifyUsersButton = (Button) moreOptionsLayout.findViewById(R.id.msg_notify_users);
        cameraIcon = (ImageView) view.findViewById(R.id.camera_icon);
        galleryIcon = (ImageView) view.findViewById(R.id.gallery_icon);
        uploadOptionsOut = (RelativeLayout) view.findViewById(R.id.upload_options_out);
        cameraIconOut = (ImageView) view.findViewById(R.id.camera_icon_out);
        galleryIconOut = (ImageView) view.findViewById(R.id.gallery_icon_out);
        uploadOptions = (RelativeLayout) view.findViewById(R.id.upload_options);
        addIcon = (ImageView) view.findViewById(R.id.add_icon);
        addIconLayout = (FrameLayout) view.findViewById(R.id.add_icon_fl);
        hideKeyboardIcon = (ImageView) view.findViewById(R.id.hide_keyboard);
        cameraIcon.setOnClickListener(this);
        galleryIcon.setOnClickListener(this);
        cameraIconOut.setOnClickListener(this);
        galleryIconOut.setOnClickListener(this);
        // A touch on the overlay's background closes it (see onTouch).
        moreOptionsLayout.setOnTouchListener(this);
        copyButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        notifyUsersButton.setOnClickListener(this);
        addIcon.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        resendAllButton.setOnClickListener(this);
        hideKeyboardIcon.setOnClickListener(this);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // The mention suggestion list is created with the conversation and message ids and
        // overlaid on baseLayout. onQueryStarted filters it.
        suggestionsView = new AutoSuggestLayout(getActivity(), conversationId, messageId);
        suggestionsView.setmListener(this);
        baseLayout.addView(suggestionsView.getView());
        // The keyboard listener measures the activity's home layout, not this fragment's view, so
        // this must be found before onResume registers layoutListener.
        homeLayout = activity.findViewById(R.id.home_layout);
        rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.button_rotate);
        antiRotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.button_anti_rotate);
        // The dialog's text is set here and set again in onClick before each report.
        reportDialog = new InstallDialogBuilder("Report Message",
                "Brightchat is a safe community with 0 tolerance for bullying or abuse. Click below to Report this message and user and our team will review it immediately.",
                activity);
        // ADJUST_RESIZE makes the window shrink when the keyboard opens, and that shrink is what
        // layoutListener measures.
        CommonUtils.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        CommonUtils.showKeyboardForEditText(replyEditText);
        // The title is the part of the fragment tag before the first underscore, so a tag of
        // "Replies_42" gives "Replies". The tag must be non-null.
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, getTag().split("_")[0]);
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        ((AppCompatActivity) getActivity()).
                setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        // The toolbar title comes from ToolbarHelper, so the action bar's own title is hidden.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // DataLoadTask and ActionCall call into this view model. onDetach sets it to null, after
        // which their calls throw inside their try blocks.
        viewModel = new MessageRepliesViewModel(messageId, conversationId);
        viewModel.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonUtils.hideKeyboardForView(getActivity(), replyEditText);
        // Marks the fragment as returning, so onResume reuses the adapter and the enter animation
        // does not reload data.
        getArguments().putBoolean("reloading", true);
        // Removed on each pause and added again in onResume, so only one registration is active
        // while the fragment is shown.
        homeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (replyEditText != null) {
            replyEditText.requestFocus();
        }
        ((BaseActivity) getActivity()).setErrorText(resources.getString(R.string.lost_internet_connection));
        // On return, the adapter kept in the field is attached again with its rows intact.
        if (getArguments().getBoolean("reloading") && repliesAdapter != null) {
            Log.d(getClass().getName(), "Reloading fragment! Adapter size: " +
                    repliesAdapter.getItemCount());
            repliesRecyclerView.setAdapter(repliesAdapter);
        } else {
            // On a first show a new adapter is created empty. Its rows arrive after
            // loadInitialData runs at the end of the enter animation.
            repliesAdapter = new RepliesAdapter(conversationId, messageId);
            repliesAdapter.setActivity(getActivity());
            repliesRecyclerView.setHasFixedSize(true);
            repliesRecyclerView.setDrawingCacheEnabled(true);
            repliesRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            repliesRecyclerView.setAdapter(repliesAdapter);
            repliesRecyclerView.setNestedScrollingEnabled(false);
        }
        // Set on every resume because onDetach clears the adapter's listener.
        repliesAdapter.setListener(this);
        adjustWindowFlags();
        homeLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Leaves isAddOptionsOpen true, which shows the text box and hides the upload row.
        if (!isAddOptionsOpen) {
            toggleAddOptions();
        }
        // Has an effect only when the reply box holds no visible text.
        disableSendButton();
    }

    public void adjustWindowFlags() {
        // Leaving fullscreen lets the window resize for the keyboard as set in onActivityCreated.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }


    public void goBack() {
        if (listener != null) listener.canSeekBackward();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interaction interface. Any other context fails fast
        // with a RuntimeException.
        if (context instanceof OnAddReplyFragmentInteractionListener) {
            listener = (OnAddReplyFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAddReplyFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(getClass().getName(), "onDetach called!!");
        listener = null;
        if (replyEditText != null) {
            replyEditText.setQueryTokenReceiver(null);
            replyEditText.setOnTouchListener(null);
        }
        if (repliesAdapter != null) {
            repliesAdapter.setListener((RepliesAdapter.ReplyListener) null);
        }
        if (viewModel != null) {
            viewModel.setListener(null);
            viewModel = null;
        }
        outerLayout.setOnTouchListener(null);
        sendButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        typeReplyLayout.setOnClickListener(null);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        messageReceiver = null;
        copyButton.setOnClickListener(null);
        deleteButton.setOnClickListener(null);
        resendButton.setOnClickListener(null);
        resendAllButton.setOnClickListener(null);
        reportButton.setOnClickListener(null);
        notifyUsersButton.setOnClickListener(null);
        moreOptionsLayout.setOnTouchListener(null);
        CommonUtils.releaseViewResources(outerLayout, true);
        reportDialog.setListener((InstallDialogBuilder.InstallDialogListener) null);
        locationIcon.setOnClickListener(null);
        removeLocationIcon.setOnClickListener(null);
        cameraIcon.setOnClickListener(null);
        galleryIcon.setOnClickListener(null);
        cameraIconOut.setOnClickListener(null);
        galleryIconOut.setOnClickListener(null);
        hideKeyboardIcon.setOnClickListener(null);
        addIcon.setOnClickListener(null);
        // After this, layoutListener is null.
        homeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;
        super.onDetach();
    }

    /**
     * Stores the reply locally under a fresh local id with the place JSON as metadata, then asks
     * the model to send that stored entry. Any exception is only printed.
     */
    private void queuePendingMessage(Editable text) {
        try {
            long localId = createPendingId();
            PendingMessageEntityModel.getInstance().insertPendingMessage(localId, conversationId,
                    messageId, 1, 0, text, false, null, null, null, null,
                    replyTarget != null ? replyTarget.getJson().toString() : null,
                    false, "add_reply_page", null);
            // The place is cleared right after the insert, so it is not attached to the next
            // reply.
            if (replyTarget != null) {
                clearLocation();
            }
            PendingMessageEntityModel.getInstance().sendMessage(localId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each id handed out here is recorded in pendingIds with -1 as its value.
     */
    private long createPendingId() {
        long localId = nextLocalId();
        pendingIds.put(localId, -1L);
        return localId;
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getName(), "onDestroy called!!");
        ((BaseActivity) getActivity()).setErrorText("No Internet Connection");
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_bar_back:
                goBack();
                break;
            case R.id.copy:
                copyMessage();
                moreOptionsLayout.setVisibility(View.GONE);
                break;
            case R.id.resend:
                PendingMessageEntityModel.getInstance().sendMessage
                        ((long) moreOptionsLayout.getTag());
                moreOptionsLayout.setVisibility(View.GONE);
                break;
            case R.id.resend_all:
                resendAllMessages();
                moreOptionsLayout.setVisibility(View.GONE);
                break;
            case R.id.msg_notify_users:
                moreOptionsLayout.setVisibility(View.GONE);
                if (listener != null) {
                    // This local variable shadows the field: it is the chosen reply's id taken
                    // from the overlay tag, not the parent message id.
                    long messageId = (long) moreOptionsLayout.getTag();
                    listener.onNotify(messageId, conversationId);
                }
                break;
            case R.id.delete:
                moreOptionsLayout.setVisibility(View.GONE);
                deleteReply((long) moreOptionsLayout.getTag());
                break;
            case R.id.report:
                moreOptionsLayout.setVisibility(View.GONE);
                // The text and listener are set again before each show because onDetach clears the
                // listener. The user's choice comes back through onInstall.
                reportDialog.setPayload("report_message");
                reportDialog.setText("Brightchat is a safe community with 0 tolerance for bullying or abuse. Click below to Report this message and user and our team will review it immediately.");
                reportDialog.setHeading("Report Message");
                reportDialog.setListener(this);
                reportDialog.show();
                break;
            case R.id.location_remove:
                clearLocation();
                break;
            case R.id.camera_icon:
            case R.id.camera_icon_out:
                // Hands the attachment off to the host. If the upload row was showing, the
                // fragment then switches back to the text box.
                sendWithAttachment(false);
                if (listener != null && !isAddOptionsOpen) {
                    toggleAddOptions();
                }
                break;
            case R.id.gallery_icon:
            case R.id.gallery_icon_out:
                sendWithAttachment(true);
                if (listener != null && !isAddOptionsOpen) {
                    toggleAddOptions();
                }
                break;
            case R.id.add_icon:
                toggleAddOptions();
                break;
            case R.id.embedded_location_icon:
                // The location icon is only clickable while enableSendButton has registered this
                // listener on it.
                if (listener != null)
                    listener.onAddMention();
                break;
            case R.id.hide_keyboard:
                CommonUtils.hideKeyboardForView(activity, replyEditText);
                isKeyboardShown = false;
                hideKeyboardIcon.setVisibility(View.GONE);
                break;
            case R.id.send_button:
                // The typed content is taken before the box is cleared. Empty text is not queued.
                Editable text = replyEditText.getText();
                clearReplyText();
                if (!TextUtils.isEmpty(text.toString())) {
                    sendButton.setEnabled(true);
                    sendButton.setAlpha(1f);
                    CommonUtils.hideKeyboardForView(getActivity(), replyEditText);
                    queuePendingMessage(text);
                }
                break;
            case R.id.embedded_camera_icon:
                sendWithAttachment(false);
                break;
        }
    }

    private void clearReplyText() {
        replyEditText.setText("");
    }

    /**
     * Starts the retrial service for all queued replies of this conversation and message.
     */
    private void resendAllMessages() {
        Intent intent = new Intent(getActivity(), MessageRetrialService.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        CommonUtils.startMessageRetrialService(getActivity(), intent);
    }

    /**
     * The host receives the current text, a new local id and the place JSON. The place and text
     * are cleared only when a listener is present.
     */
    private void sendWithAttachment(boolean fromGallery) {
        if (listener != null) {
            listener.onSendReply(conversationId, messageId, fromGallery,
                    replyEditText.getEditableText(), nextLocalId(),
                    replyTarget != null ? replyTarget.getJson().toString() : null);
            clearLocation();
            clearReplyText();
        }
    }

    /**
     * A hidden reply is deleted locally and removed from the adapter at once, with no prompt. A
     * visible reply needs confirmation first. The id must map to a ReplyData.
     */
    private void deleteReply(long id) {
        ReplyData data = (ReplyData) repliesAdapter.getReply(id);
        if (data.isHidden()) {
            PendingMessageEntityModel.getInstance().deleteMessage(id);
            repliesAdapter.removeReply(id);
        } else {
            showDeleteDialog(id);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.chat_edit_text:
                if (hasFocus) {
                    isKeyboardShown = true;
                    addIconLayout.setVisibility(View.VISIBLE);
                    uploadOptionsOut.setVisibility(View.GONE);
                } else {
                    isKeyboardShown = false;
                    if (TextUtils.isEmpty(replyEditText.getText())) {
                        addIconLayout.setVisibility(View.GONE);
                        uploadOptionsOut.setVisibility(View.VISIBLE);
                    } else {
                        addIconLayout.setVisibility(View.VISIBLE);
                        uploadOptionsOut.setVisibility(View.GONE);
                    }
                    clearFocusAndHideKeyboard();
                }
                break;
        }
    }

    public void clearFocusAndHideKeyboard() {
        // Focus moves to the list before the text box clears its own focus. The send button is
        // then disabled if the box is empty.
        CommonUtils.hideKeyboard(activity);
        repliesRecyclerView.requestFocus();
        replyEditText.clearFocus();
        disableSendButton();
    }

    /**
     * Switches between two states. In the closed state, the text box is hidden and the upload row
     * slides in from the left. In the open state, the upload row is hidden and the text box is
     * shown, refocused if the keyboard is up. Each switch starts the matching rotate animation on
     * the add icon.
     */
    public void toggleAddOptions() {
        if (isAddOptionsOpen) {
            addIcon.startAnimation(rotateAnimation);
            isAddOptionsOpen = false;
            if (isKeyboardShown) {
                hideKeyboardIcon.setVisibility(View.VISIBLE);
            } else {
                hideKeyboardIcon.setVisibility(View.GONE);
            }
            replyEditText.setVisibility(View.INVISIBLE);
            replyBox.setVisibility(View.INVISIBLE);
            // The row starts one screen width to the left, then slides to 0 and fades in over 500
            // ms.
            uploadOptions.setTranslationX(AppGlobals.screenWidthPx * -1);
            uploadOptions.setVisibility(View.VISIBLE);
            uploadOptions.animate().translationX(0).alpha(1.0f).setDuration(500);
        } else {
            addIcon.startAnimation(antiRotateAnimation);
            isAddOptionsOpen = true;
            // The offset is reset even while hidden, so the next opening starts off-screen.
            uploadOptions.setTranslationX(AppGlobals.screenWidthPx * -1);
            uploadOptions.setVisibility(View.GONE);
            replyEditText.setVisibility(View.VISIBLE);
            replyBox.setVisibility(View.VISIBLE);
            if (isKeyboardShown) {
                replyEditText.requestFocus();
            }
        }
    }

    public void setLocation(Place place) {
        // A null place is ignored. The 30 dp bottom padding leaves room for the place label under
        // the text.
        if (place != null) {
            replyTarget = place;
            selectedLocationText.setText(place.getFormattedAddress());
            locationIcon.setVisibility(View.GONE);
            replyEditText.setPadding
                    ((int) resources.getDimension(R.dimen.dp_8),
                            (int) resources.getDimension(R.dimen.dp_8),
                            (int) resources.getDimension(R.dimen.dp_35),
                            (int) resources.getDimension(R.dimen.dp_30));
            selectedLocationText.setVisibility(View.VISIBLE);
            removeLocationIcon.setVisibility(View.VISIBLE);
        }
    }

    private void clearLocation() {
        selectedLocationText.setText("");
        selectedLocationText.setVisibility(View.GONE);
        removeLocationIcon.setVisibility(View.GONE);
        replyTarget = null;
        int referenceSize = (int) resources.getDimension(R.dimen.dp_8);
        int referenceEndPadding = (int) resources.getDimension(R.dimen.dp_35);
        // Restores the 8 dp padding on three sides and the 35 dp end padding used when no place is
        // shown.
        replyEditText.setPadding(referenceSize, referenceSize, referenceEndPadding, referenceSize);
        locationIcon.setVisibility(View.VISIBLE);
    }

    private void copyMessage() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        long idToCopy = (long) moreOptionsLayout.getTag();
        // Ids that are not positive are ignored, and so is any entry that is not a ReplyData. The
        // copied text is what the adapter renders for the reply.
        if (idToCopy > 0) {
            Object object = repliesAdapter.getReply(idToCopy);
            if (object instanceof ReplyData) {
                ReplyData data = (ReplyData) object;
                clipboard.setText(repliesAdapter.loadContent(data));
                Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public long getConversationId() {
        return conversationId;
    }

    private void showDeleteDialog(final long id) {
        // The dialog text joins three styled string resources with spaces. Confirming dispatches
        // delete_message through ActionCall, and any dismissal hides the keyboard.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_message_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Typeface lightTypeFace = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Light.ttf");
        final Typeface boldTypeFace = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Bold.ttf");
        TextView deleteText = (TextView) dialog.findViewById(R.id.delete_chat_dialog_text);
        TextView cancelAction = (TextView) dialog.findViewById(R.id.cancel_action);
        TextView deleteAction = (TextView) dialog.findViewById(R.id.delete_action);
        SpannableString thisMessage = new SpannableString(resources.getString(R.string.this_message));
        int len = thisMessage.length();
        thisMessage.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)),
                0, len, 0);
        thisMessage.setSpan(new CustomTypefaceSpan("", lightTypeFace),
                0, len, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        SpannableString deletedPermanently = new SpannableString(resources.getString(R.string.permanently_deleted));
        len = deletedPermanently.length();
        deletedPermanently.setSpan(new
                        ForegroundColorSpan(resources.getColor(R.color.color_30b3c5)),
                0, len, 0);
        deletedPermanently.setSpan(new CustomTypefaceSpan("", boldTypeFace),
                0, len, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        SpannableString areYouSure = new SpannableString(resources.getString(R.string.are_you_sure));
        len = areYouSure.length();
        areYouSure.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)),
                0, len, 0);
        areYouSure.setSpan(new CustomTypefaceSpan("", lightTypeFace),
                0, len, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        deleteText.setText(TextUtils.concat(thisMessage, " ", deletedPermanently, " ", areYouSure));
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        deleteAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new ActionCall("delete_message").dispatch(id);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CommonUtils.hideKeyboard(activity);
            }
        });
        dialog.show();
    }

    private void loadMore(String direction) {
        // Each direction is skipped once it is marked exhausted. For example, "old" with noOldData
        // set does nothing, while "new" still loads unless noNewData is set.
        if (!isLoading) {
            if (!noOldData || !"old".equalsIgnoreCase(direction))
                if (!noNewData || !"new".equalsIgnoreCase(direction))
                    new DataLoadTask("more_data", direction).load(null);
        }
    }

    private void insertMention(ChatUserData data) {
        replyEditText.insertMention(data);
    }

    @Override
    public void onQueryStarted(QueryToken queryToken) {
        new ActionCall("get_suggestions").dispatch(queryToken.getQuery());
    }

    @Override
    public void onSuggestionsDismissed() {
        if (suggestionsView != null)
            suggestionsView.hide();
    }

    @Override
    public void onQueryChanged(String query) {
        if (query != null && !query.equals("")) {
            enableSendButton();
        } else {
            disableSendButton();
        }
    }

    private void enableSendButton() {
        // Enabling also makes the location icon active and clickable.
        if (!replyEditText.getText().toString().trim().equals("")) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1f);
            locationIcon.setAlpha(1f);
            locationIcon.setOnClickListener(this);
        }
    }

    private void disableSendButton() {
        // Disabling dims the send and location icons and removes the location icon's click
        // listener.
        if (replyEditText.getText().toString().trim().equals("")) {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.5f);
            locationIcon.setAlpha(0.5f);
            locationIcon.setOnClickListener(null);
        }
    }

    @Override
    public void onReportAbuse(long replyId) {
        // Reuses the report button's click path: putting the id in the tag lets onClick show the
        // report dialog for this reply.
        moreOptionsLayout.setTag(replyId);
        reportButton.performClick();
    }

    @Override
    public void onUserClick(int mode) {
        if (listener != null) listener.onModeChanged(mode);
    }

    @Override
    public void onMediaClick(long messageId) {
        if (listener != null)
            listener.onLongPair(conversationId, messageId);
    }

    @Override
    public void onShowAllReactions(long messageId) {

    }

    @Override
    public void onAddReaction(long messageId) {

    }

    @Override
    public void onMoreOptions(long messageId) {
        moreOptionsLayout.setTag(messageId);
        reportButton.setVisibility(View.GONE);
        Object object = repliesAdapter.getReply(messageId);
        if (object instanceof ReplyData) {
            ReplyData data = (ReplyData) object;
            if (data.isHidden()) {
                if (data.getCachedMessageStatus() != null &&
                        data.getCachedMessageStatus().equalsIgnoreCase("is_temp_failed")) {
                    resendButton.setVisibility(View.VISIBLE);
                    resendAllButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    copyButton.setVisibility(View.GONE);
                    notifyUsersButton.setVisibility(View.GONE);
                    moreOptionsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (TextUtils.isEmpty(data.getText())) {
                    copyButton.setVisibility(View.GONE);
                } else {
                    copyButton.setVisibility(View.VISIBLE);
                }
                // Delete is offered to a host, to the author of the parent message once it has
                // loaded, and to the reply's own author.
                if (isPrivileged ||
                        (conversation != null && currentUser.getUserId() == conversation.getUserId()) ||
                        data.getUserId() == currentUser.getUserId()) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                notifyUsersButton.setVisibility(View.VISIBLE);
                moreOptionsLayout.setVisibility(View.VISIBLE);
                resendAllButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onReactionsClick(long conversationId, long messageId) {
        if (listener != null)
            listener.onPairEdit(AddReplyFragment.this.conversationId, messageId);
    }

    @Override
    public void onLinkTracked(String message, String userName, String name) {
        if (listener != null)
            listener.onLinkTracked(message, userName, name);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = true;
        switch (view.getId()) {
            case R.id.more_options_frameLayout:
                moreOptionsLayout.setVisibility(View.GONE);
                break;
            case R.id.outer_ll:
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onInstall(String tag) {
        switch (tag) {
            case "report_message":
                new ActionCall("report_message").
                        dispatch((long) moreOptionsLayout.getTag());
                break;
        }
    }

    @Override
    public void onCancel(String tag) {

    }

    @Override
    public void onBottomClick(String tag) {

    }

    @Override
    public void onUserSelected(ChatUserData data) {
        insertMention(data);
    }

    private long nextLocalId() {
        // For example, a counter of 3 and a nanoTime of 1000 give 1003, and the counter becomes 4.
        return localIdCounter++ + System.nanoTime();
    }

    private void scrollToBottom() {
        repliesRecyclerView.getLayoutManager().scrollToPosition(repliesAdapter.getItemCount() - 1);
    }

    private void scrollToPosition(int position) {
        repliesRecyclerView.getLayoutManager().scrollToPosition(position);
    }

    /**
     * Does nothing while a load is running. Otherwise it clears the rows, resets the bounds and
     * asks for the newest page plus any pending messages.
     */
    private void loadInitialData() {
        if (!isLoading) {
            clearMessages();
            resetPagination();
            new DataLoadTask("initial_data", "new").load(null);
        }
    }

    private void resetPagination() {
        // MAX_VALUE and 0 make the first page's Math.min and Math.max take that page's positions.
        minReplyId = Integer.MAX_VALUE;
        maxReplyId = 0;
        lastItemCount = -1;
    }

    private void clearMessages() {
        // Rows are cleared only after the parent message has loaded (see onMessageLoaded).
        if (conversation != null && repliesAdapter != null) {
            repliesAdapter.clear();
        }
    }

    @Override
    public void onMessageLoaded(MessageData convo) {
        conversation = convo;
    }

    @Override
    public void onRepliesLoaded(final ArrayList<ReplyData> replies, final boolean clearLoaded,
                                boolean doAddToTop, final String direction, boolean fromCache) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (replies != null && replies.size() > 0) {
                    int addedCount;
                    // After the negation, hasToScroll is true when no page has been shown yet or
                    // when the last row was visible. With lastItemCount 40, lastVisibleItem 39
                    // scrolls to the bottom, while 25 keeps the user's place.
                    boolean hasToScroll = (lastVisibleItem != lastItemCount - 1 &&
                            lastItemCount > 0);
                    hasToScroll = !hasToScroll;

                    if (clearLoaded) {
                        clearMessages();
                    }

                    for (ReplyData data : replies) {
                        minReplyId = Math.min(minReplyId, data.getPosition());
                        maxReplyId = Math.max(maxReplyId, data.getPosition());
                    }
                    addedCount = 0;
                    // addReplies reports how many rows it added, which sets the offset for the
                    // older-page case below.
                    addedCount += repliesAdapter.addReplies(replies, direction);

                    if (hasToScroll) {
                        scrollToBottom();
                    } else {
                        // Keeps the same rows on screen after insertion above. For example, with
                        // 20 older rows added and the first visible at 3, it scrolls to 23.
                        scrollToPosition("old".equalsIgnoreCase(direction)
                                ? addedCount + firstVisibleItem : firstVisibleItem);
                    }
                    // Saved for the next page's at-bottom check.
                    lastItemCount = repliesAdapter.getItemCount();
                    noNewData = false;
                    if (clearLoaded) {
                        // A clearing load also removed the local pending rows, so they are asked
                        // for again.
                        viewModel.loadPendingMessages();
                    }
                } else {
                    // An empty page marks its direction as exhausted. Any direction other than
                    // "new" counts as old.
                    if ("new".equalsIgnoreCase(direction)) {
                        noNewData = true;
                    } else {
                        noOldData = true;
                    }
                }
            }
        });
        isLoading = false;
    }

    @Override
    public void onMessageNotFound() {

    }

    @Override
    public void onReplyDeleted(long messageId) {
        repliesAdapter.removeReply(messageId);
    }

    @Override
    public void onMessageChanged(MessageData data) {

    }

    @Override
    public void onReplyUpdated(ReplyData data) {
        int index = repliesAdapter.indexOfMessage(data.getMessageId());
        if (index >= 0) {
            repliesAdapter.replaceReply(index, data, data.getMessageId());
        }
    }

    @Override
    public void onRepliesAdded(int direction, ArrayList<ReplyData> data) {
        for (ReplyData replyData : data) {
            updateMessage(direction, replyData);
        }
    }

    private void updateMessage(int direction, ReplyData data) {
        // Looks up the device id first, so a server copy of a locally queued reply takes over its
        // pending row, then falls back to the server id.
        int index = repliesAdapter.indexOfMessage(data.getDeviceMessageId());
        if (index < 0) {
            index = repliesAdapter.indexOfMessage(data.getMessageId());
        }
        // With direction 1 and a match, the row is replaced. In every other case an active reply
        // is appended, and a negative result means it was not added.
        if (direction == 1 && index >= 0) {
            repliesAdapter.replaceReply(index, data, data.getMessageId());
        } else {
            if (data.isActive() && repliesAdapter.appendItem(data) >= 0) {
                // After an append, second-to-last is the old last row. With 30 rows, a
                // lastVisibleItem of 28 means the user was at the bottom, so the list follows the
                // new reply.
                if (AddReplyFragment.lastVisibleItem == repliesAdapter.getItemCount() - 2) {
                    // if the second last item is being viewed, scroll repliesList to bottom
                    scrollToBottom();
                }
            }
        }
    }

    @Override
    public void onReactionChanged(String parentId, boolean isActive) {
    }

    @Override
    public void onJoinedChat() {

    }

    @Override
    public void onFirstReplyPopup() {
        JoinConversationPopup popup = new JoinConversationPopup(getActivity(), conversationId);
        popup.setShowThanks(true);
        popup.setShowGoToChannel(true);
        popup.setListener(this);
        popup.showPopup();
    }

    @Override
    public void onMessageSent() {
    }

    @Override
    public void onOpenChat(long messageId) {
        if (listener != null)
            listener.onReply(messageId);
    }

    @Override
    public void onDismissed() {

    }

    // Hides the keyboard; the back press is always consumed
    public boolean onBackPressed() {
        CommonUtils.hideKeyboardForView(getActivity(), replyEditText);
        return true;
    }

    /**
     * Host callbacks. For example, onLongPair comes from a media tap, onPairEdit from a reactions
     * tap, onSendReply from the camera and gallery actions, onNotify from the overlay,
     * canSeekBackward from the back button and onAddMention from the location icon.
     */
    public interface OnAddReplyFragmentInteractionListener {
        void onLongPair(long conversationId, long messageId);

        void onSendReply(long conversationId, long messageId, boolean isImage, Editable replyText,
                         long localConversationId, String metadata);

        void onLinkTracked(String profileUrl, String fromWhere, String category);

        void onModeChanged(int mode);

        void onReply(long messageId);

        void onPairEdit(long conversationId, long messageId);

        void onNotify(long messageId, long conversationId);

        void canSeekBackward();

        void onAddMention();
    }

    /**
     * One-shot command named by its action string. dispatch casts its argument to match the
     * action, and any exception is only printed.
     */
    public class ActionCall {
        JSONObject conversationParams = new JSONObject();
        JSONObject messageParams = new JSONObject();
        JSONObject extras = new JSONObject();
        JSONArray mentionList = new JSONArray();
        JSONObject userParams = new JSONObject();
        boolean hasParams = false;
        boolean isSilent = false;
        boolean shouldRetry = true;
        String suggestionQuery = "";
        String lastQuery = "";
        JSONObject params = new JSONObject();
        JSONObject meta = new JSONObject();
        private String action;
        private int retryCount = 0;
        private long targetId;

        public ActionCall(String action) {
            this.action = action;
        }

        private void dispatch(Object data) {
            try {
                // Unknown actions do nothing. report_message reads the overlay tag again instead
                // of using data.
                switch (action) {
                    case "get_suggestions":
                        requestSuggestions((String) data);
                        break;
                    case "delete_message":
                        // The argument must be a boxed Long, or the cast throws and the delete is
                        // only logged.
                        targetId = (long) data;
                        viewModel.deleteItem(targetId, "reply");
                        break;
                    case "report_message":
                        long replyId = (long) moreOptionsLayout.getTag();
                        viewModel.reportAbuse(replyId, "reply");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void requestSuggestions(String query) {
            suggestionsView.filterSuggestions(query);
        }
    }

    /**
     * Marks the fragment as loading, then asks the view model for a page at offset 0 in the given
     * direction. isLoading stays true until onRepliesLoaded clears it.
     */
    private class DataLoadTask {
        String action;
        String direction;

        public DataLoadTask(String action, String direction) {
            this.action = action;
            this.direction = direction;
        }

        protected void markLoading() {
            isLoading = true;
        }

        protected Void load(Object data) {
            try {
                switch (action) {
                    case "initial_data":
                        markLoading();
                        // The initial load also asks for pending local messages.
                        viewModel.loadReplies(direction, 0);
                        viewModel.loadPendingMessages();
                        break;
                    case "more_data":
                        markLoading();
                        viewModel.loadReplies(direction, 0);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns null. Results arrive later through the view model callbacks.
            return null;
        }
    }
}
