/*
 * Shows one conversation's details screen, lets permitted users edit it, and sends the matching
 * server requests. The lifecycle sets the order: onCreate reads launch arguments, onCreateView
 * binds views, onActivityCreated builds the toolbar, draws the argument data and registers local
 * broadcast receivers, and onResume either fetches details or redraws from fields already held.
 * Each server action runs through a one-shot ChatActionHandler; its applyDetails copies a details
 * response into fields and permission flags, and renderDetails pushes those into views.
 * Confirmations share one reportDialog whose payload picks the action in onInstall, and a new
 * cover goes from setCoverImage through cropping, saving and GetConnectionParams to
 * UploadPhotoTask and a final bg-image update.
 */
package com.talronix.pepoandroid.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.EditTextPopup;
import com.talronix.pepoandroid.customview.JoinConversationPopup;
import com.talronix.pepoandroid.customview.OverlayHoleView;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.imagecrop.view.ImageRectCropView;
import com.talronix.pepoandroid.customview.messageview.AmaPopupView;
import com.talronix.pepoandroid.customview.messageview.HostModeView;
import com.talronix.pepoandroid.customview.typeface.PepoBoldTextView;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.GetConnectionParams;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.SessionExpiredHandler;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UploadPhotoTask;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.ParticipantsAdapter;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.ConversationApi;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ChatShareInfo;
import com.talronix.pepoandroid.pojos.CircularProgressBar;
import com.talronix.pepoandroid.pojos.ConversationAssociation;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.PendingCounts;
import com.talronix.pepoandroid.pojos.PhotoUploadItem;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.ShareData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UploadInfo;
import com.talronix.pepoandroid.pojos.ConversationStatus;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.ClientError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.os.AsyncTask;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.  Use the {@link ChatDetailFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class ChatDetailFragment extends TrackedBaseFragment implements View.OnClickListener, View.OnTouchListener, ImageRectCropView.CropTouchListener2, HostModeView.ModeManagerListener, AmaPopupView.AmaPopupListener, EditTextPopup.EditTextListener, GetConnectionParams.ParamsListener, UploadPhotoTask.UploadListener, ConversationApi.LeaveListener, InstallDialogBuilder.InstallDialogListener {

    /**
     * Key in the arguments bundle under which onPause records whether details had loaded. onResume
     * reads it back to choose between redrawing from fields and sending a fresh details request.
     */
    private final String reloadTag = "reloading";
    /**
     * Read from the "chat_id" argument in onCreate. It fills every request path built here and the
     * per-conversation broadcast action names, so for conversation 42 the tags receiver listens on
     * "chat_tags_update_42".
     */
    private long conversationId;
    /**
     * Host activity, set in onAttach and cleared in onDetach. Most callers check it for null, so a
     * response that arrives after detach does not try to navigate.
     */
    private ChatDetailListener listener;
    private String chatTitle;
    private String createdBy;
    /**
     * Starts as "created by " plus the created_by argument and is replaced in applyDetails by the
     * same prefix followed by the cached creator's full name.
     */
    private String createdByText;
    /**
     * Already formatted by DateUtils.formatCreatedOn in newInstance, so it is shown as it stands
     * and never re-formatted here.
     */
    private String creationTime;
    /**
     * Begins empty rather than null, so updateActionVisibility can compare it with "" before any
     * response arrives. applyDetails falls back to "" when reading the description throws.
     */
    private String descriptionText = "";
    private String coverPhotoUrl;
    /**
     * Together with shareUrlSuffix it is concatenated into shareLinkText and handed unchanged to
     * openPencilEdit. Both parts come from the details response or from the permalink broadcast
     * through setShareLink.
     */
    private String shareUrlPrefix;
    private String shareUrlSuffix;
    /**
     * Holds "publicly", "privately" or "secretly" for bindVisibility; any other value, or null,
     * leaves the visibility label and the chat-type row as they were. It is also passed to the
     * add, show-all and chat-type screens.
     */
    private String chatVisibility;
    /**
     * Id of the user who started the conversation, taken from getStartedBy in applyDetails and 0
     * before that. When it matches the current user, the remove button appears and the settings
     * view is told the viewer is the creator.
     */
    private int creatorId;
    /**
     * Names of co-hosts other than the creator, joined with commas and a final "and" in
     * applyDetails, then passed to the settings view for display.
     */
    private String coHostsSelected;
    /**
     * The statistic counts are held as strings ready for setText. participantsCount is also parsed
     * back to an int in applyDetails and shown inside the "show all" text.
     */
    private String messagesCount;
    private String participantsCount;
    private String reactionsCount;
    private String shareLinkText;
    private String mediaLinkCount;
    private String viewersCount;
    private String favoritesCount;
    /**
     * Number of participants beyond the five listed inline; 0 hides the summary row, the show-all
     * text, its arrow and the divider.
     */
    private int moreUsersCount;
    /**
     * Place taken from the included entity named in the details response; a successful location
     * removal sets it back to null.
     */
    private Place place;
    /**
     * The same object as this, assigned in onCreateView. It is handed as the listener to the
     * settings view, the AMA popup, GetConnectionParams and UploadPhotoTask.
     */
    ChatDetailFragment detailsFragment;
    /**
     * Assigned in onActivityCreated; dialogs, popups, toolbar views and resource lookups made
     * later all assume that call has already happened.
     */
    private Activity activity;
    private Resources resources;

    /**
     * Its leave listener is set in onCreate, so the result of the "leave" action comes back to
     * onLeaveResult on this fragment.
     */
    private ConversationApi chatEventHelper = new ConversationApi();
    private EditText dummyEditText;
    /**
     * Filled by SaveCroppedImageTask during its background step and read on the UI thread
     * afterwards, by saveBitmap and by the upload item built in onSuccess.
     */
    public Bitmap croppedBitmap;
    /**
     * Path of the JPEG written by saveBitmap. It is also the single upload target key that
     * onSuccess looks up among the returned connection params.
     */
    private String uploadFilePath;
    /**
     * Suggested tags, drawn in their second style only when there are no real tags and tags may be
     * added. It may become null when a response or tags broadcast lacks the key.
     */
    private JSONArray ghostTags = new JSONArray();
    private ArrayList<Tag> tags = new ArrayList<>();
    /**
     * Null until the first successful applyDetails. onPause treats a non-null value as "details
     * loaded" when writing the reload flag.
     */
    private ConversationData conversationData;
    private PendingCounts pendingRequests;
    /**
     * Replaced only when the response's conversation_share_info object is non-empty, so an empty
     * object keeps the earlier value for shareChatLink.
     */
    private ChatShareInfo shareInfo;
    /**
     * Flipped locally by toggleFavorite before the fave request goes out, and overwritten from the
     * server association on the next applyDetails.
     */
    boolean isFavorited = false;
    /**
     * Set by applyDetails. canAddParticipants also fills it from the entity cache when a click
     * arrives before any details response.
     */
    private ConversationPermission conversationPermission;

    /**
     * Both permission flags are recomputed from the system on every requestStorageAndCamera call,
     * so stale values do not carry over between taps.
     */
    private boolean cameraPermissionGranted = false;
    private boolean storagePermissionGranted = false;

    private boolean isCohost;

    private boolean reloadPending = false;
    private File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");
    private JSONArray pendingTagsJson = new JSONArray();

    /**
     * These receivers are created and registered in onActivityCreated, then unregistered and set
     * to null in onDetach.
     */
    private BroadcastReceiver connectionStateReceiver;
    private BroadcastReceiver dataReceiver;
    private BroadcastReceiver visibilityReceiver;
    private BroadcastReceiver tagsReceiver;
    private BroadcastReceiver chatUpdateReceiver;
    private BroadcastReceiver permalinkReceiver;
    private RelativeLayout mainLayout;
    /**
     * -1 until the pepo_cover_id argument is read. A value above 0 names a built-in cover
     * drawable, so 3 selects cover_image_3; otherwise loadCoverImage derives the drawable number
     * from conversationId.
     */
    private int coverPhotoId = -1;

    //shared prefs
    private MyApplication appContext = AppGlobals.application;
    /**
     * Shared editor from AppGlobals; updateFavoriteIcon writes through it and commits
     * synchronously.
     */
    SharedPreferences.Editor prefsEditor = AppGlobals.preferencesEditor;

    private ImageRectCropView cropView;
    FrameLayout coverPhotoFrame;
    LinearLayout chatEditView;
    Toolbar appBar;
    private FlowLayout tagsFlowLayout;
    private RelativeLayout tagsParentLayout;
    private TextView addTagsText;
    RelativeLayout locationLayout;
    /**
     * Server-given co-host request state. "invisible" hides the request option and "requested"
     * marks it as already sent; onRequestCoHost sets "requested" locally until the next response.
     */
    private String requestButtonState = "invisible";
    TextView locationText;
    private RelativeLayout notificationSettingsView;
    private RelativeLayout approveRequestsView;
    /**
     * Created in onActivityCreated or lazily by popupClickListener. onShown adds it to
     * contentFrame and onDismissed removes it again.
     */
    private EditTextPopup optionsPopup;
    /**
     * These five flags are filled by applyDetails or onModeChanged; updateBroadcastMode sends four
     * of them to the server as 1 or 0.
     */
    private boolean broadcastMode;
    private boolean chainCoHost;
    private boolean acceptCoHostRequest;
    private boolean acceptAma;
    private boolean canEditBroadcastMode;
    private ImageView pageProgressBar;
    TextView visibilityView;
    TextView chatTypeName;
    ImageView chatTypeIcon;
    RelativeLayout chatTypeView;

    // UI
    private ScrollView scrollView;
    /**
     * Tracks whether the user options frame is showing; only slideInView and slideOutView change
     * it.
     */
    private boolean optionsVisible;
    private View rootView;
    /**
     * Its view tag holds the long-pressed participant's user id. The delete, report and block
     * clicks, onInstall and removeUser all read that tag back.
     */
    private FrameLayout moreOptionsFrame;
    /**
     * Dark layer over the cover image; it is cleared for built-in covers and filled with the
     * darkening colour for fetched ones.
     */
    private View overlayView;
    private Button removeButton;
    private Button reportButton;
    private Button blockButton;
    TextView shareLinkView;
    private RelativeLayout moreUsersLayout;
    TextView moreUsersView;
    private ImageView editPhotoIcon;
    TextView descriptionView;
    TextView titleView;
    TextView creatorView;
    TextView creationTimeView;
    TextView mediaLinkCountView;
    TextView messagesCountView;
    TextView reactionsCountView;
    TextView favoritedCountView;
    TextView participantsCountView;
    TextView viewersCountView;
    RelativeLayout shareLinkLayout;
    RelativeLayout saveMediaView;
    RelativeLayout leaveChatView;
    RelativeLayout reportAbuseView;
    RelativeLayout deleteChatView;
    RelativeLayout archiveView;
    RelativeLayout mediaLinkView;
    RelativeLayout addMorePeopleView;
    RelativeLayout reopenView;
    RelativeLayout detailsLayout;
    RelativeLayout descriptionLayout;
    RelativeLayout broadcastView;
    LinearLayout rootLayout;
    View divider;
    TextView showAllText;
    TextView participantsText;
    private View separatorView;
    ImageView creatorIcon;
    ImageView pencilIcon;
    ImageView locationRemoveIcon;
    ImageView deleteIcon;
    ImageView archiveIcon;
    ImageView reopenIcon;
    ImageView leaveIcon;
    ImageView reportIcon;
    ImageView addMorePeopleIcon;
    private ImageView showAllForwardIcon;
    private ImageView coverLoadProgress;
    private TextView editPhotoSaveText;
    private ImageView backButtonView;
    private ImageView coverView;
    private ImageView favoriteHeartView;
    private ImageView addParticipantView;
    private ImageView shareIcon;
    private TextView dragToRepositionText;
    /**
     * One dialog serves leaving, reporting the chat, and removing, reporting or blocking a user.
     * The payload set before the user confirms tells onInstall which action to run.
     */
    private InstallDialogBuilder reportDialog;
    /**
     * Kept across renders so setupMessageView can move the same view into place rather than create
     * a new one each time.
     */
    private HostModeView conversationSettingsView;
    private AmaPopupView amaPopupView;
    private FrameLayout contentFrame;
    private CircularProgressBar progressBar;
    /**
     * Both lists are passed to the adapter's constructor right below, so the adapter is built
     * around these two list objects.
     */
    private ArrayList<Integer> participantIds = new ArrayList<>();
    private ArrayList<Integer> coHostIds = new ArrayList<>();
    private ParticipantsAdapter participantsAdapter = new ParticipantsAdapter(participantIds, coHostIds);
    private ListView participantsList;
    private AnimationDrawable coverLoadAnimation;
    private AnimationDrawable pageLoadAnimation;

    /**
     * Assigned in onActivityCreated after the first bindDetails, so the list receives it only when
     * bindVisibility runs again, as it does from renderDetails.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener;

    private Bitmap coverBitmap;
    /**
     * True from a non-asset setCoverImage until hideEditMode. It redirects the back button to
     * cancel editing and keeps the save text visible after a request error.
     */
    boolean isEditingCover = false;
    /**
     * Rebuilt in SaveCroppedImageTask.showResult with uploadFilePath at index 0, which onSuccess
     * uses as the lookup key for the returned destinations.
     */
    JSONArray uploadTargets = new JSONArray();

    private GetConnectionParams connectionParamsTask;
    private UploadPhotoTask uploadPhotoTask;

    private Typeface boldTypeface;
    private String bgImageUploadFilePathUnused;

    /**
     * Filled from ConversationPermission in applyDetails and all false before that, so
     * permission-gated rows stay hidden until details arrive.
     */
    boolean canLeave, canDeleteChat, canArchive, canReopen, canReport, canShare, canEditTitle, canEditDescription,
            canEditPhoto, canEditPencil, canAddPeople, canAddCoHosts, canRequestCoHost, canApproveCoHostRequest,
            canApproveInviteeRequest, canEditLocation, canShowNotificationSettings, canAddTags, canShowChatType, canPostAma;

    /**
     * Statistics from the details response; null before then, which the add-participant and
     * show-all clicks check before reading totals.
     */
    PostStats participantsInfo;

    /**
     * Opens the shared EditTextPopup over the clicked view. That source view comes back to onSave,
     * whose id decides whether a title or a description update is sent.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (optionsPopup == null) {
                optionsPopup = new EditTextPopup(activity, ChatDetailFragment.this);
            }
            // The whole details block opens the title editor
            View sourceView = view.getId() == R.id.details_layout ? titleView : view;
            optionsPopup.setSourceView(sourceView);
            optionsPopup.show();
        }
    };

    /**
     * Error handler shared by most requests built here. Whatever the cause, it ends by resetting
     * the cover and page loading indicators.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error != null && error.getCause() != null) {
                // A 401 inside the ClientError while a user is logged in is handled as an expired
                // session: the local database is cleared before SessionExpiredHandler runs.
                if (error.getCause() instanceof ClientError && ((ClientError) error.getCause()).networkResponse != null
                        && ((ClientError) error.getCause()).networkResponse.statusCode == 401 && CommonUtils.isUserLoggedIn()) {
                    CommonUtils.clearLocalDatabase();
                    new SessionExpiredHandler().handle();
                } else if (error.getCause() instanceof TimeoutError) {
                    // Timeouts and other connection failures only show a toast when
                    // AppGlobals.showNetworkErrors is set; otherwise they pass silently.
                    if (AppGlobals.showNetworkErrors) {
                        CommonUtils.showErrorToast("Oops! Request Timeout.", 0);
                    }
                } else if (AppGlobals.showNetworkErrors) {
                    CommonUtils.showErrorToast("Oops! Unable to Connect", 0);
                }
            }
            // showCoverLoading(false) makes the save text visible, so the next line hides it again
            // unless a cover is being edited.
            showCoverLoading(false);
            editPhotoSaveText.setVisibility(isEditingCover ? View.VISIBLE : View.GONE);
            showPageLoading(false);
        }
    };

    /**
     * Packs launch data into the arguments bundle so it survives fragment recreation. The creation
     * time is formatted here once, so onCreate reads a ready display string.
     */
    public static ChatDetailFragment newInstance(Long chatId, String title, String createdBy, long creationTime, String coverPhoto, int pepoCoverId) {
        ChatDetailFragment fragment = new ChatDetailFragment();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putString("created_by", createdBy);
        args.putString("creation_time", DateUtils.formatCreatedOn(creationTime));
        args.putString("title", title);
        args.putString("cover_photo", coverPhoto);
        args.putInt("pepo_cover_id", pepoCoverId);
        fragment.setArguments(args);
        return fragment;
    }

    public ChatDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // These argument values only draw the screen until the first details response replaces
            // title, creator text and cover.
            conversationId = getArguments().getLong("chat_id");
            createdBy = getArguments().getString("created_by");
            createdByText = "created by " + this.createdBy;
            creationTime = getArguments().getString("creation_time");
            chatTitle = getArguments().getString("title");
            coverPhotoUrl = getArguments().getString("cover_photo");
            coverPhotoId = getArguments().getInt("pepo_cover_id");
        }
        chatEventHelper.setLeaveListener(this);
    }

    /**
     * Inflates the layout and binds views only. Data and most click listeners are attached later
     * in onActivityCreated, once the activity is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        detailsFragment = this;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_detail, container, false);
        contentFrame = (FrameLayout) view.findViewById(R.id.content_frame);
        // The content frame consumes its own touches through onTouch, so taps on empty areas do
        // not fall through to views behind the fragment.
        contentFrame.setOnTouchListener(this);

        participantsList = (ListView) view.findViewById(R.id.participants_list);
        coverView = (ImageView) view.findViewById(R.id.cover_photo);
        mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);

        // Main Info
        mediaLinkCountView = (TextView) view.findViewById(R.id.media_link_count);
        messagesCountView = (TextView) view.findViewById(R.id.messages_count);
        reactionsCountView = (TextView) view.findViewById(R.id.reactions_count);
        favoritedCountView = (TextView) view.findViewById(R.id.favorited_count);
        participantsCountView = (TextView) view.findViewById(R.id.participants_count);
        viewersCountView = (TextView) view.findViewById(R.id.viewers_count);

        // Share Link
        shareLinkLayout = (RelativeLayout) view.findViewById(R.id.share_link_view);
        shareLinkView = (TextView) view.findViewById(R.id.share_link);
        editPhotoIcon = (ImageView) view.findViewById(R.id.edit_photo);

        //Details
        titleView = (TextView) view.findViewById(R.id.title);
        detailsLayout = (RelativeLayout) view.findViewById(R.id.details_layout);
        broadcastView = (RelativeLayout) view.findViewById(R.id.broadcast_view);
        descriptionLayout = (RelativeLayout) view.findViewById(R.id.description_view);
        chatTypeView = (RelativeLayout) view.findViewById(R.id.chat_type_view);
        chatTypeName = (TextView) view.findViewById(R.id.chat_type_name);
        chatTypeIcon = (ImageView) view.findViewById(R.id.chat_type_icon);
        descriptionView = (TextView) view.findViewById(R.id.description);
        creatorView = (TextView) view.findViewById(R.id.creator);
        creationTimeView = (TextView) view.findViewById(R.id.creation_time);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        moreUsersLayout = (RelativeLayout) view.findViewById(R.id.more_users_view);
        moreUsersView = (TextView) view.findViewById(R.id.more_users);
        showAllText = (TextView) view.findViewById(R.id.show_all_text);
        showAllForwardIcon = (ImageView) view.findViewById(R.id.show_all_forward);
        separatorView = view.findViewById(R.id.separator_8);
        creatorIcon = (ImageView) view.findViewById(R.id.creator_icon);
        pencilIcon = (ImageView) view.findViewById(R.id.pencil);
        locationRemoveIcon = (ImageView) view.findViewById(R.id.location_remove);
        deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
        archiveIcon = (ImageView) view.findViewById(R.id.archive_icon);
        reopenIcon = (ImageView) view.findViewById(R.id.reopen_icon);
        leaveChatView = (RelativeLayout) view.findViewById(R.id.leave_chat_view);
        reportAbuseView = (RelativeLayout) view.findViewById(R.id.report_abuse_view);
        archiveView = (RelativeLayout) view.findViewById(R.id.archive_view);
        deleteChatView = (RelativeLayout) view.findViewById(R.id.delete_chat_view);
        reportIcon = (ImageView) view.findViewById(R.id.report_icon);
        leaveIcon = (ImageView) view.findViewById(R.id.leave_icon);
        divider = view.findViewById(R.id.divider);
        addMorePeopleIcon = (ImageView) view.findViewById(R.id.add_more_people_icon);

        // Media Section
        saveMediaView = (RelativeLayout) view.findViewById(R.id.save_media_view);
        mediaLinkView = (RelativeLayout) view.findViewById(R.id.media_link_view);

        addMorePeopleView = (RelativeLayout) view.findViewById(R.id.add_more_people_view);
        reopenView = (RelativeLayout) view.findViewById(R.id.reopen_view);

        shareIcon = (ImageView) view.findViewById(R.id.share_icon);
        // The save-media and media-link rows are hidden here, and nothing later in this class
        // makes them visible.
        saveMediaView.setVisibility(View.GONE);
        mediaLinkView.setVisibility(View.GONE);
        pageProgressBar = (ImageView) view.findViewById(R.id.page_progress_bar);
        // The progress image's background is an AnimationDrawable that showPageLoading starts and
        // stops.
        pageLoadAnimation = (AnimationDrawable) pageProgressBar.getBackground();

        // A hidden edit text used as the target when hiding the keyboard, on resume and when
        // dialogs close.
        dummyEditText = (EditText) view.findViewById(R.id.dummy_edit_text);

        progressBar = (CircularProgressBar) view.findViewById(R.id.circular_progress_bar);
        appBar = (Toolbar) view.findViewById(R.id.app_bar);
        coverPhotoFrame = (FrameLayout) view.findViewById(R.id.cover_photo_frame_layout);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll);
        participantsText = (TextView) view.findViewById(R.id.participants_text);
        visibilityView = (TextView) view.findViewById(R.id.visibility);
        chatEditView = (LinearLayout) view.findViewById(R.id.chat_edit_view);
        cropView = (ImageRectCropView) view.findViewById(R.id.edited_chat_cover_image);
        // cropView reports touches through hideDragHint, which removes the "drag to reposition"
        // hint.
        cropView.setmTouchListener(this);
        editPhotoSaveText = (TextView) view.findViewById(R.id.edit_photo_save);
        coverLoadProgress = (ImageView) view.findViewById(R.id.cover_load_progress);
        coverLoadAnimation = (AnimationDrawable) coverLoadProgress.getBackground();

        dragToRepositionText = (TextView) view.findViewById(R.id.drag_to_reposition);
        // The edit overlay consumes touches so the page beneath does not react while a cover is
        // being repositioned.
        chatEditView.setOnTouchListener(this);
        editPhotoSaveText.setOnClickListener(this);
        //location
        locationLayout = (RelativeLayout) view.findViewById(R.id.location_layout);
        locationText = (TextView) view.findViewById(R.id.location_text);

        notificationSettingsView = (RelativeLayout) view.findViewById(R.id.notification_settings_view);
        notificationSettingsView.setOnClickListener(this);

        overlayView = view.findViewById(R.id.overlay);
        moreOptionsFrame = (FrameLayout) view.findViewById(R.id.more_options_frameLayout);
        rootView = view;
        // Copy is not offered for participants; remove stays hidden until bindVisibility finds
        // that the current user started the conversation.
        Button copyButton = (Button) moreOptionsFrame.findViewById(R.id.copy);
        copyButton.setVisibility(View.GONE);
        removeButton = (Button) moreOptionsFrame.findViewById(R.id.delete);
        removeButton.setVisibility(View.GONE);

        reportButton = (Button) moreOptionsFrame.findViewById(R.id.report);
        reportButton.setOnClickListener(this);
        blockButton = (Button) moreOptionsFrame.findViewById(R.id.block);
        blockButton.setOnClickListener(this);
        blockButton.setVisibility(View.VISIBLE);
        // Touching the options frame outside its buttons slides it out, through onTouch.
        moreOptionsFrame.setOnTouchListener(this);
        //Tags
        tagsFlowLayout = (FlowLayout) view.findViewById(R.id.tags_fl);
        tagsParentLayout = (RelativeLayout) view.findViewById(R.id.tags_parent_rl);
        addTagsText = (TextView) view.findViewById(R.id.add_tags_tv);
        // The hint text carries the maximum tag count from TagsConfig, the same limit renderTags
        // applies.
        addTagsText.setText(AppGlobals.application.getString(R.string.chat_details_add_tags, TagsConfig.getMaxTags()));
        return view;
    }

    /**
     * Maps each permission flag to its row or icon. Run it after applyDetails; before that every
     * flag is false and the gated rows hide.
     */
    private void updateActionVisibility() {
        if (!canEditPhoto) {
            editPhotoIcon.setVisibility(View.GONE);
        } else {
            editPhotoIcon.setVisibility(View.VISIBLE);
        }

        if (canShare) {
            shareLinkLayout.setVisibility(View.VISIBLE);
        } else {
            shareLinkLayout.setVisibility(View.GONE);
        }

        if (!canEditPencil) {
            pencilIcon.setVisibility(View.GONE);
        } else {
            pencilIcon.setVisibility(View.VISIBLE);
        }

        if (canReport) {
            reportAbuseView.setVisibility(View.VISIBLE);
        } else {
            reportAbuseView.setVisibility(View.GONE);
        }

        if (canLeave) {
            leaveChatView.setVisibility(View.VISIBLE);
        } else {
            leaveChatView.setVisibility(View.GONE);
        }
        if (canDeleteChat) {
            deleteChatView.setVisibility(View.VISIBLE);
        } else {
            deleteChatView.setVisibility(View.GONE);
        }
        if (canArchive) {
            archiveView.setVisibility(View.VISIBLE);
        } else {
            archiveView.setVisibility(View.GONE);
        }
        if (canReopen) {
            reopenView.setVisibility(View.VISIBLE);
        } else {
            reopenView.setVisibility(View.GONE);
        }
        if (canEditTitle) {
            titleView.setOnClickListener(popupClickListener);
            // Title taps get a larger hit area of 50 through ToolbarHelper once the title becomes
            // editable.
            ToolbarHelper.expandTouchArea(titleView, 50);
        }

        if (canEditDescription) {
            descriptionView.setOnClickListener(popupClickListener);
        } else if (descriptionText.equals("")) {
            descriptionView.setVisibility(View.GONE);
        }

        if (canAddPeople) {
            addMorePeopleView.setVisibility(View.VISIBLE);
        } else {
            addMorePeopleView.setVisibility(View.GONE);
        }

        if (canShowNotificationSettings) {
            notificationSettingsView.setVisibility(View.VISIBLE);
        } else {
            notificationSettingsView.setVisibility(View.GONE);
        }

        if (canShowChatType) {
            chatTypeView.setVisibility(View.VISIBLE);
        } else {
            chatTypeView.setVisibility(View.GONE);
        }

    }

    /**
     * Redraws the text fields from the current values, then the visibility labels and the cover.
     * It needs favoriteHeartView, created by addAddParticipantButton, because updateFavoriteIcon
     * sets its image.
     */
    private void bindDetails() {
        updateFavoriteIcon();
        titleView.setText(this.chatTitle);
        descriptionView.setText(this.descriptionText);
        creatorView.setText(this.createdByText);
        creationTimeView.setText(this.creationTime);

        bindVisibility();
        loadCoverImage(true);
    }

    /**
     * Sets the toolbar visibility label with its white icon and the chat-type row for the current
     * visibility, then reloads the cover and reattaches the long-press listener.
     */
    private void bindVisibility() {
        if (this.chatVisibility != null) {
            switch (chatVisibility) {
                case "publicly":
                    visibilityView.setText(AppGlobals.application.getResources().getString(R.string.public_t));
                    Drawable d = activity.getResources().getDrawable(R.drawable.public_white_icon);
                    // setCompoundDrawables needs explicit bounds, so each drawable is given its
                    // intrinsic size first.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    visibilityView.setCompoundDrawables(d, null, null, null);
                    chatTypeName.setText(AppGlobals.application.getResources().getString(R.string.public_t));
                    chatTypeIcon.setImageResource(R.drawable.public_icon);
                    break;
                case "privately":
                    visibilityView.setText(AppGlobals.application.getResources().getString(R.string.private_text));
                    d = activity.getResources().getDrawable(R.drawable.private_feed_icon);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    visibilityView.setCompoundDrawables(d, null, null, null);
                    chatTypeName.setText(AppGlobals.application.getResources().getString(R.string.private_text));
                    chatTypeIcon.setImageResource(R.drawable.private_icon_blue_medium);
                    break;
                case "secretly":
                    visibilityView.setText(AppGlobals.application.getResources().getString(R.string.secret_text));
                    d = activity.getResources().getDrawable(R.drawable.secret_chat_icon_white);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    visibilityView.setCompoundDrawables(d, null, null, null);
                    chatTypeName.setText(AppGlobals.application.getResources().getString(R.string.secret_text));
                    chatTypeIcon.setImageResource(R.drawable.secret_icon);
                    break;
                default:
                    break;
            }
        }
        loadCoverImage(true);
        participantsList.setOnItemLongClickListener(itemLongClickListener);

        // Only the user who started the conversation sees the remove button in the options frame.
        if (creatorId == AppGlobals.currentUser.getUserId()) {
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(this);
        }

    }

    /**
     * Adds the heart through ToolbarHelper and appends the add-participant icon at the toolbar's
     * end with 25 pixels of right padding; both send clicks to onClick.
     */
    private void addAddParticipantButton() {
        favoriteHeartView = new ImageView(activity);
        favoriteHeartView.setId(R.id.favorite_heart);
        favoriteHeartView.setBackgroundResource(android.R.color.transparent);
        favoriteHeartView.setScaleType(ImageView.ScaleType.CENTER);
        favoriteHeartView.setOnClickListener(this);
        addParticipantView = new ImageView(activity);
        addParticipantView.setId(R.id.add_participant);
        addParticipantView.setBackgroundResource(android.R.color.transparent);
        addParticipantView.setScaleType(ImageView.ScaleType.CENTER);
        addParticipantView.setOnClickListener(this);
        addParticipantView.setImageResource(R.drawable.add_people_icon_blue);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        addParticipantView.setLayoutParams(layoutParams);
        ToolbarHelper.addEndView(activity, appBar, favoriteHeartView);
        addParticipantView.setPadding(0, 0, 25, 0);
        appBar.addView(addParticipantView);
    }

    /**
     * Shows the view and records that the options frame is open; onTouch and each option button
     * close it again through slideOutView.
     */
    public void slideInView(View newView) {
        AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        newView.setVisibility(View.VISIBLE);
        optionsVisible = true;
    }


    public void slideOutView(View oldView) {
        AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom);
        oldView.setVisibility(View.GONE);
        optionsVisible = false;

    }


    /**
     * Runs once the activity exists: resources, the shared dialog, toolbar views, list wiring and
     * a first draw from arguments, then receiver registration.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
        removeButton.setText(resources.getString(R.string.remove));
        reportDialog = new InstallDialogBuilder("Report Chat", "Chatter is a safe community with 0 tolerance for bullying or abuse. Click below to Report this channel and our team will review it immediately.", activity);
        reportDialog.setListener(this);

        // The toolbar title is the part of the fragment tag before the first underscore, so a tag
        // of "Title_42" shows "Title".
        ToolbarHelper.setAppBarTitle(activity, appBar, getTag().split("_")[0]);
        backButtonView = new ImageView(activity);
        backButtonView.setId(R.id.app_bar_back);
        backButtonView.setImageResource(R.drawable.back_arrow_blue);
        backButtonView.setBackgroundResource(android.R.color.transparent);
        backButtonView.setScaleType(ImageView.ScaleType.CENTER);
        backButtonView.setOnClickListener(this);

        boldTypeface = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Bold.ttf");
        ToolbarHelper.addBackButtonView(activity, appBar, backButtonView);

        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
        // Must come before bindDetails, whose favorite icon update sets an image on the heart view
        // created here.
        addAddParticipantButton();

        editPhotoIcon.setOnClickListener(this);
        participantsList.setAdapter(participantsAdapter);
        participantsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The clicked position is mapped to a user id through the adapter before
                    // opening that profile.
                    listener.openUserProfile(participantsAdapter.getUserIdAt(position));
                }
            }
        });
        // The first draw uses the argument values only; full server details follow through
        // onResume.
        bindDetails();
        itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int
                    position, long id) {
                int userId = participantsAdapter.getUserIdAt(position);
                // Long-pressing one's own row does nothing; any other row stores its user id on
                // the options frame and slides it in.
                if (userId != AppGlobals.currentUser.getUserId()) {
                    moreOptionsFrame.setTag(userId);
                    slideInView(moreOptionsFrame);
                }

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        };
        optionsPopup = new EditTextPopup(activity, this);

        moreUsersLayout.setOnClickListener(this);
        addMorePeopleView.setOnClickListener(this);
        deleteChatView.setOnClickListener(this);
        archiveView.setOnClickListener(this);
        reopenView.setOnClickListener(this);
        leaveChatView.setOnClickListener(this);
        reportAbuseView.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        pencilIcon.setOnClickListener(this);
        chatTypeView.setOnClickListener(this);

        // Expand touch areas
        ToolbarHelper.expandTouchArea(deleteIcon, 20);
        ToolbarHelper.expandTouchArea(shareIcon, 20);
        ToolbarHelper.expandTouchArea(archiveIcon, 20);
        ToolbarHelper.expandTouchArea(reopenIcon, 20);
        ToolbarHelper.expandTouchArea(leaveIcon, 20);
        ToolbarHelper.expandTouchArea(addMorePeopleIcon, 20);
        ToolbarHelper.expandTouchArea(showAllForwardIcon, 20);
        ToolbarHelper.expandTouchArea(showAllText, 20);
        ToolbarHelper.expandTouchArea(editPhotoIcon, 20);

        // The circular progress bar takes the gallery drawable's pixel size and is centred in its
        // frame.
        Bitmap progressBitmap = BitmapFactory.decodeResource(AppGlobals.application.getResources(), R.drawable.photo_gallery_chat_details);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(progressBitmap.getWidth(), progressBitmap.getHeight());
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        progressBar.setShowDrawable(false);
        // Each receiver expects a JSON string in the "data" extra. A parse failure is logged and
        // the broadcast is dropped.
        // The receivers of an earlier view stay registered until onDetach and serve this one.
        if (connectionStateReceiver != null) {
            return;
        }
        connectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("data"));
                    onConnectionStateChanged(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("data"));
                    onUserRemoved(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(connectionStateReceiver, new IntentFilter("connection_state"));
        // A user blocked (here, from the members list, or elsewhere) leaves the members list.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dataReceiver, new IntentFilter("block_user_state"));
        visibilityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("data"));
                    // A visibility change made elsewhere updates the field and redraws the labels
                    // without a fetch.
                    chatVisibility = data.getString("visibility");
                    bindVisibility();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(visibilityReceiver, new IntentFilter("chatLocalVisibilityChange_" + conversationId));

        tagsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("data"));
                    JSONArray tagsArray = data.getJSONArray("tags");
                    // The tags are written to the tag cache first, then the in-memory list is
                    // rebuilt from the same array before rendering.
                    TagEntityModel.getInstance().insertOrUpdateEntitiesArray(tagsArray);
                    tags.clear();
                    for (int i = 0; i < tagsArray.length(); i++) {
                        JSONObject tagJsonObject = tagsArray.getJSONObject(i);
                        tags.add(new Tag(tagJsonObject));
                    }
                    // ghost_tags is optional, as AddTagsFragment sends it: a missing one gives a null
                    // ghostTags, which renderTags accepts.
                    ghostTags = data.optJSONArray("ghost_tags");
                    renderTags();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(tagsReceiver, new IntentFilter("chat_tags_update_" + conversationId));

        permalinkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("data"));
                    // A new permalink redraws the share link from its prefix and permalink parts.
                    setShareLink(data.getString("url_prefix"), data.getString("permalink"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(permalinkReceiver, new IntentFilter("chat_permalink_update_" + conversationId));
    }

    /**
     * Removes a blocked user's row from the list; a missing user_id throws JSONException, which
     * the receiver catches and logs.
     */
    private void onUserRemoved(JSONObject data) throws JSONException {
        int userId = data.getInt("user_id");
        if (participantsAdapter != null) {
            participantsAdapter.removeUser(userId);
        }
    }

    /**
     * Only "internet_connected" triggers work, a full reload of the details. Socket and
     * disconnection states are only logged.
     */
    private void onConnectionStateChanged(JSONObject data) throws JSONException {
        switch (data.getString("state")) {
            case "socket_connected":
                Log.d(getClass().getName(), "Socket Connected. Stopping Polling.");
                break;
            case "socket_disconnected":
            case "socket_error_connected":
            case "socket_error_timeout":
                Log.d(getClass().getName(), "Socket disconnected. Starting polling.");
                break;
            case "internet_connected":
                Log.d(getClass().getName(), "Internet Connected.");
                reloadDetails();
                break;
            case "internet_disconnected":
                Log.d(getClass().getName(), "Internet Disconnected.");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the delete confirmation from three styled pieces and offers archive or reopen on a
     * second line.
     */
    private void showDeleteDialog() {
        int messageColor = R.color.color_435353;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_chat_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Typeface lightTypeface = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Light.ttf");
        TextView messageTxt = (TextView) dialog.findViewById(R.id.delete_chat_dialog_text);
        TextView archiveMsg = (TextView) dialog.findViewById(R.id.archive_message);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_action);
        TextView delete = (TextView) dialog.findViewById(R.id.delete_action);

        SpannableString ss1 = new SpannableString(resources.getString(R.string.are_you_sure_text));
        int ss1_length = ss1.length();
        ss1.setSpan(new ForegroundColorSpan(resources.getColor(messageColor)), 0, ss1_length, 0);
        // Each piece gets a colour span and a typeface span over its whole length: body pieces use
        // the light face and grey colour, the highlighted phrase the bold face and accent colour.
        ss1.setSpan(new CustomTypefaceSpan("", lightTypeface), 0, ss1_length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString ss2 = new SpannableString(resources.getString(R.string.delete_this_chat));

        int ss2_length = ss2.length();
        ss2.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_30b3c5)), 0, ss2_length, 0);
        ss2.setSpan(new CustomTypefaceSpan("", boldTypeface), 0, ss2_length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString ss3 = new SpannableString(resources.getString(R.string.delete_chat_dialog_remaining));
        int ss3_length = ss3.length();
        ss3.setSpan(new ForegroundColorSpan(resources.getColor(messageColor)), 0, ss3_length, 0);
        ss3.setSpan(new CustomTypefaceSpan("", lightTypeface), 0, ss3_length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        messageTxt.setText(TextUtils.concat(ss1, " ", ss2, ss3));

        SpannableString archiveText = null;
        // The second line offers archive when permitted, otherwise reopen; its click handler below
        // checks the two flags in the same order.
        if (canArchive) {
            archiveText = new SpannableString(resources.getString(R.string.archive));
            int archiveTextLength = archiveText.length();
            archiveText.setSpan(new ForegroundColorSpan(resources.getColor(messageColor)), 0, archiveTextLength, 0);
            archiveText.setSpan(new CustomTypefaceSpan("", lightTypeface), 0, archiveTextLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (canReopen) {
            archiveText = new SpannableString(resources.getString(R.string.reopen_dialog));
            int archiveTextLength = archiveText.length();
            archiveText.setSpan(new ForegroundColorSpan(resources.getColor(messageColor)), 0, archiveTextLength, 0);
            archiveText.setSpan(new CustomTypefaceSpan("", lightTypeface), 0, archiveTextLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        SpannableString ss4 = new SpannableString(resources.getString(R.string.this_chat));
        int ss4_length = ss4.length();
        ss4.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_30b3c5)), 0, ss4_length, 0);
        ss4.setSpan(new CustomTypefaceSpan("", boldTypeface), 0, ss4_length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        archiveMsg.setText(TextUtils.concat(archiveText, " ", ss4));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog closes first, then the delete request goes out; a successful delete
                // closes the screen through onChatLeft.
                new ChatActionHandler("delete").execute(null);
            }
        });
        archiveMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (canArchive) {
                    new ChatActionHandler("archive").execute(null);
                } else if (canReopen) {
                    new ChatActionHandler("reopen").execute(null);
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Hides the keyboard through dummyEditText whenever the dialog goes away.
                CommonUtils.hideKeyboardForView(activity, dummyEditText);
            }
        });
        dialog.show();
    }

    /**
     * Same three-piece layout as the delete dialog, with a single archive action.
     */
    private void showArchiveDialog() {
        int messageColor = R.color.color_435353;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.archive_chat_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Typeface lightTypeface = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Light.ttf");
        Typeface boldTypeFace = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Bold.ttf");
        TextView messageTxt = (TextView) dialog.findViewById(R.id.archive_chat_dialog_text);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_action);
        TextView archive = (TextView) dialog.findViewById(R.id.archive_action);

        SpannableString ss1 = new SpannableString(resources.getString(R.string.are_you_sure_text));
        int ss1_length = ss1.length();
        ss1.setSpan(new ForegroundColorSpan(resources.getColor(messageColor)), 0, ss1_length, 0);
        ss1.setSpan(new CustomTypefaceSpan("", lightTypeface), 0, ss1_length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString ss2 = new SpannableString(resources.getString(R.string.archive_this));

        int ss2_length = ss2.length();
        ss2.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_30b3c5)), 0, ss2_length, 0);
        ss2.setSpan(new CustomTypefaceSpan("", boldTypeFace), 0, ss2_length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString ss3 = new SpannableString(resources.getString(R.string.archive_chat_dialog_remaining));
        int ss3_length = ss3.length();
        ss3.setSpan(new ForegroundColorSpan(resources.getColor(messageColor)), 0, ss3_length, 0);
        ss3.setSpan(new CustomTypefaceSpan("", lightTypeface), 0, ss3_length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        messageTxt.setText(TextUtils.concat(ss1, " ", ss2, ss3));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new ChatActionHandler("archive").execute(null);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CommonUtils.hideKeyboardForView(activity, dummyEditText);
            }
        });
        dialog.show();
    }

    /**
     * Updates the icon at once; onClick sends the new value to the server right after this
     * returns.
     */
    private void toggleFavorite() {
        isFavorited = !isFavorited;
        updateFavoriteIcon();
    }

    /**
     * The share text comes from shareInfo through CommonUtils.buildShareData; when it is empty no
     * share sheet opens.
     */
    private void shareChatLink() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        ShareData shareData = CommonUtils.buildShareData(shareInfo, "share_tray", "");
        if (!TextUtils.isEmpty(shareData.getShareText())) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareData.getShareHeading());
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareData.getShareText());
            startActivity(sendIntent);
        }
    }

    /**
     * The tracking data gets conversation_id from buildTrackingParams plus the invite action
     * before it is sent.
     */
    private void trackInviteShare() {
        JSONObject data = buildTrackingParams();
        try {
            data.put("action", "invite_via_share_tray");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", data);
    }

    /**
     * The host must implement ChatDetailListener; any other host throws at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChatDetailListener) {
            listener = (ChatDetailListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    /**
     * Drops the listeners held by views, tasks and popups and unregisters every receiver, so
     * callbacks arriving later find nothing to call back into. Receivers are unregistered through
     * the activity saved in onActivityCreated.
     */
    @Override
    public void onDetach() {
        listener = null;
        popupClickListener = null;
        if (conversationSettingsView != null) {
            conversationSettingsView.setManagerClickListener(null);
            conversationSettingsView = null;
        }
        if (amaPopupView != null) {
            amaPopupView = null;
        }
        if (connectionParamsTask != null) {
            connectionParamsTask.setListener((GetConnectionParams.ParamsListener) null);
        }
        if (uploadPhotoTask != null) {
            uploadPhotoTask.setListener(null);
        }

        if (optionsPopup != null) {
            optionsPopup.setmListener(null);
        }

        if (cropView != null) {
            cropView.setmTouchListener(null);
        }
        if (backButtonView != null) {
            backButtonView.setOnClickListener(null);
        }

        if (editPhotoIcon != null) {
            editPhotoIcon.setOnClickListener(null);
        }

        if (participantsList != null) {
            participantsList.setOnItemClickListener(null);
            participantsList.setOnItemLongClickListener(null);
            itemLongClickListener = null;
        }
        if (moreUsersLayout != null) {
            moreUsersLayout.setOnClickListener(null);
        }

        if (addMorePeopleView != null) {
            addMorePeopleView.setOnClickListener(null);
        }
        if (deleteChatView != null) {
            deleteChatView.setOnClickListener(null);
        }
        if (archiveView != null) {
            archiveView.setOnClickListener(null);
        }
        if (reopenView != null) {
            reopenView.setOnClickListener(null);
        }
        if (leaveChatView != null) {
            leaveChatView.setOnClickListener(null);
        }
        if (reportAbuseView != null) {
            reportAbuseView.setOnClickListener(null);
        }
        if (shareIcon != null) {
            shareIcon.setOnClickListener(null);
        }
        if (pencilIcon != null) {
            pencilIcon.setOnClickListener(null);
        }
        if (titleView != null) {
            titleView.setOnClickListener(null);
        }
        if (descriptionView != null) {
            descriptionView.setOnClickListener(null);
        }
        if (locationLayout != null) {
            locationLayout.setOnClickListener(null);
        }

        if (contentFrame != null) {
            contentFrame.setOnTouchListener(null);
        }
        if (chatEditView != null) {
            chatEditView.setOnTouchListener(null);
        }
        coverLoadAnimation = null;
        pageLoadAnimation = null;
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(connectionStateReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(dataReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(visibilityReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(tagsReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(chatUpdateReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(permalinkReceiver);
        connectionStateReceiver = null;
        visibilityReceiver = null;
        dataReceiver = null;
        tagsReceiver = null;
        chatUpdateReceiver = null;
        permalinkReceiver = null;
        CommonUtils.releaseViewResources(contentFrame, true);
        if (removeButton != null) {
            removeButton.setOnClickListener(null);
        }

        if (reportButton != null) {
            reportButton.setOnClickListener(null);
        }

        if (blockButton != null) {
            blockButton.setOnClickListener(null);
        }
        super.onDetach();
    }

    /**
     * Request codes match requestStorageAndCamera: 101 asks for camera alone, 103 for storage
     * alone, 104 for both. The picker opens only when each requested permission is granted and a
     * listener is still attached.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 101:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && listener != null) {
                    listener.openImagePicker();
                }
                break;
            case 103:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && listener != null) {
                    listener.openImagePicker();
                }
                break;
            case 104:
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && listener != null) {
                    listener.openImagePicker();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Public entry for a full refetch, used after reconnection and after some failed updates.
     */
    public void reloadDetails() {
        new ChatActionHandler("reload").execute(null);
    }

    /**
     * A favorited state stores AppGlobals.scrollOffset under "fave_clicks", commits it, and plays
     * the compress animation before showing the filled heart.
     */
    private void updateFavoriteIcon() {
        if (isFavorited) {
            prefsEditor.putInt("fave_clicks", AppGlobals.scrollOffset);
            prefsEditor.commit();
            Animation childAnimation = AnimationUtils.loadAnimation(AppGlobals.application, R.anim.compress_and_expand);
            favoriteHeartView.startAnimation(childAnimation);
            favoriteHeartView.setImageResource(R.drawable.faved_heart_icon);
        } else {
            favoriteHeartView.setImageResource(R.drawable.fav_heart_icon_blue);
        }

    }

    /**
     * Public; called by the permalink receiver. Stores both parts and shows their concatenation.
     */
    public void setShareLink(String shareUrlPrefix, String shareUrlSuffix) {
        this.shareUrlPrefix = shareUrlPrefix;
        this.shareUrlSuffix = shareUrlSuffix;
        shareLinkText = this.shareUrlPrefix + this.shareUrlSuffix;
        shareLinkView.setText(shareLinkText);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending requests tagged "chatDetails", so responses to anything sent with that tag
        // before pausing are not delivered.
        VolleyManager.getRequestQueue().cancelAll("chatDetails");
        // The flag goes into the arguments bundle, which outlives the view and is restored with
        // the fragment. Once details have loaded, the next onResume redraws from the fields
        // already held instead of fetching again. Before that, the flag stays false so that the
        // cancelled first fetch is sent again.
        getArguments().putBoolean(reloadTag, conversationData != null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden on every resume.
        CommonUtils.hideKeyboardForView(activity, dummyEditText);
        if (getArguments().getBoolean(reloadTag)) {
            // The adapter is set on the list again before redrawing from the held fields.
            participantsList.setAdapter(participantsAdapter);
            renderDetails();
        } else {
            // Until details have loaded, each resume sends a fresh details request.
            new ChatActionHandler("get_details").execute(null);
        }
    }


    /**
     * The view shows the new text immediately; a failed title update later puts chatTitle back,
     * while a failed description update only logs.
     */
    @Override
    public void onSave(View responseView, String editText) {
        Log.d(getClass().getName(), "onSaveFromPopup:: text: " + editText);
        if (responseView instanceof TextView) {
            ((TextView) responseView).setText(editText);
            switch (responseView.getId()) {
                case R.id.title:
                    new ChatActionHandler("update_title").execute(editText);
                    break;
                case R.id.description:
                    new ChatActionHandler("update_desc").execute(editText);
                    break;
                default:
                    Log.d(getClass().getName(), "IMP: popup opened by unknown source:" + responseView.getId());
                    break;
            }
        } else {
            Log.d(getClass().getName(), "IMP: popup opened by unknown source view: " + responseView.getId());
        }
        // Restores what onShown changed: the heart becomes visible and the window goes back to
        // resize mode.
        favoriteHeartView.setVisibility(View.VISIBLE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onShown() {
        Log.d(getClass().getName(), "onPopupInit");
        favoriteHeartView.setVisibility(View.GONE);
        // The popup is inserted at index 1 of the content frame; pan mode keeps it in view while
        // the keyboard is up.
        contentFrame.addView(optionsPopup, 1);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDismissed() {
        Log.d(getClass().getName(), "onPopupDismiss");
        contentFrame.removeView(optionsPopup);
        favoriteHeartView.setVisibility(View.VISIBLE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    // UI Listeners

    @Override
    public void onClick(View v) {
        // Single click dispatcher for every view that registered this fragment, keyed by view id.
        switch (v.getId()) {
            case R.id.add_participant:
                // canAddParticipants returns the join-required permission, so when joining is
                // required the join popup appears instead of the add screen.
                if (canAddParticipants() && activity != null) {
                    new JoinConversationPopup(getActivity(), conversationId).showPopup();
                } else if (listener != null && participantsInfo != null) {
                    listener.openAddParticipants(conversationId, chatTitle, createdBy, participantsInfo != null ? participantsInfo.getTotalParticipants() : 0, shareLinkText, chatVisibility, "participants");
                }
                break;
            case R.id.add_tag:
            case R.id.tags_parent_rl:
                if (listener != null) {
                    listener.openTagPage("chat_page", conversationId, tags);
                }
                break;
            case R.id.app_bar_back:
                // While a cover is being edited, back cancels the edit instead of closing the
                // screen.
                if (isEditingCover) {
                    onBackPressedHandled();
                } else if (listener != null) {
                    listener.closeDetails();
                }
                break;
            case R.id.favorite_heart:
                toggleFavorite();
                // toggleFavorite has already flipped isFavorited, so the request carries the new
                // value.
                new ChatActionHandler("fave_status").execute(isFavorited);
                break;
            case R.id.share_icon:
                shareChatLink();
                trackInviteShare();

                break;
            case R.id.delete:
                slideOutView(moreOptionsFrame);
                // The payload is set before confirmation; onInstall reads it to send remove_user.
                reportDialog.setPayload("remove_user");
                int userId = (Integer) moreOptionsFrame.getTag();
                // Ids of 0 or below, and users missing from the cache, show no dialog at all.
                if (userId > 0) {
                    UserData user = CachedEntityGetter.getInstance().getNullableUserData(userId);
                    if (user != null) {
                        String name = user.getFullName();
                        String text = String.format(Locale.US, "Are you sure you want to remove %s from this channel.", name);
                        SpannableString ss1 = new SpannableString(text);
                        // The bold span covers the name found inside the formatted sentence: the
                        // fixed prefix is 32 characters, so for a three-letter name indexOf
                        // returns 32 and bold covers 32 to 35.
                        int nameIndex = text.indexOf(name);
                        ss1.setSpan(new CustomTypefaceSpan("", boldTypeface), nameIndex, nameIndex + name.length(),
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        reportDialog.setSpannableText(ss1);
                        reportDialog.setHeading("Remove User");
                        reportDialog.setShowBottom(false);
                        reportDialog.setListener(this);
                        reportDialog.show();
                    }
                }
                break;
            case R.id.report:
                slideOutView(moreOptionsFrame);
                reportDialog.setPayload("report_user");
                int userToReport = (Integer) moreOptionsFrame.getTag();
                if (userToReport > 0) {
                    UserData reportedUser = CachedEntityGetter.getInstance().getNullableUserData(userToReport);

                    if (reportedUser != null) {
                        reportedUser.getFullName();
                        String text = String.format(Locale.US, resources.getString(R.string.report_user_text));
                        reportDialog.setText(text);
                        reportDialog.setHeading(resources.getString(R.string.report_user));
                        reportDialog.setShowBottom(false);
                        reportDialog.setListener(this);
                        reportDialog.show();
                    }
                }
                break;
            case R.id.block:
                slideOutView(moreOptionsFrame);
                // Block adds a "learn more" bottom line, which onBottomClick answers.
                moreOptionsFrame.setVisibility(View.GONE);
                reportDialog.setHeading(resources.getString(R.string.block_user));
                int userToBlock = (Integer) moreOptionsFrame.getTag();
                if (userToBlock > 0) {
                    UserData blockedUser = CachedEntityGetter.getInstance().getNullableUserData(userToBlock);
                    if (blockedUser != null) {
                        String text = String.format(Locale.US, resources.getString(R.string.block_user_text), blockedUser.getFullName());
                        reportDialog.setText(text);
                        reportDialog.setHeading(resources.getString(R.string.block_user));
                        reportDialog.setListener(this);
                        reportDialog.setPayload("block_user");
                        reportDialog.setShowBottom(false);
                        reportDialog.setBottomMessage(new SpannableString(resources.getString(R.string.learn_more)));
                        reportDialog.show();

                    }
                }
                break;
            case R.id.edit_photo:
                if (canEditPhoto) {
                    // When a permission is missing, the picker opens later from
                    // onRequestPermissionsResult instead.
                    requestStorageAndCamera();
                }
                break;
            case R.id.location_remove:
                // The label resets at once; updateLocation with action 0 then asks the server to
                // remove the place.
                locationText.setText("Add Location");
                locationRemoveIcon.setVisibility(View.GONE);
                updateLocation(0, null);
                break;
            case R.id.edit_photo_save:
                SaveCroppedImageTask task = new SaveCroppedImageTask(cropView);
                // Cropping runs on AppGlobals.taskExecutor, off the UI thread.
                task.executeOnExecutor(AppGlobals.taskExecutor, new Void[0]);
                break;
            case R.id.approve_requests_view:
                if (listener != null) {
                    listener.openApproveRequests();
                }
                break;
            case R.id.chat_type_view:
                listener.openChatType(conversationId, chatVisibility);
                break;
            case R.id.pencil:
                if (listener != null) {
                    listener.openPencilEdit(conversationId, shareUrlPrefix, shareUrlSuffix, true);
                }
                break;
            case R.id.add_more_people_view:
                if (listener != null) {
                    CommonUtils.hideKeyboardForView(activity, null);
                    listener.openAddParticipants(conversationId, chatTitle, createdBy, participantsInfo != null ? participantsInfo.getTotalParticipants() : 0, shareLinkText, chatVisibility, "participants");
                }
                break;
            case R.id.more_users_view:
                if (listener != null && participantsInfo != null) {
                    listener.openAllParticipants(conversationId, creatorId, canAddPeople, chatTitle, createdBy, participantsInfo.getTotalParticipants(), shareLinkText, this.chatVisibility);
                }
                break;
            case R.id.notification_settings_view:
                // Notification settings open through onConversationOpened with the "conversation"
                // kind.
                listener.onConversationOpened("conversation", conversationId);
                break;
            case R.id.archive_view:
                showArchiveDialog();
                break;
            case R.id.reopen_view:
                // Reopen runs straight away, without a confirmation dialog.
                new ChatActionHandler("reopen").execute(null);
                break;
            case R.id.leave_chat_view:
                reportDialog.setText(resources.getString(R.string.are_you_sure_leave_chat));
                reportDialog.setHeading(resources.getString(R.string.leave_chat));
                reportDialog.setShowBottom(false);
                reportDialog.setListener(this);
                reportDialog.show();
                // The payload is read only when the user confirms, so setting it after show still
                // reaches onInstall.
                reportDialog.setPayload("leave");
                break;
            case R.id.report_abuse_view:
                reportDialog.setPayload("report");
                reportDialog.setShowBottom(false);
                reportDialog.setText(resources.getString(R.string.report_text));
                reportDialog.setHeading(resources.getString(R.string.report_chat));
                reportDialog.show();
                break;
            case R.id.delete_chat_view:
                showDeleteDialog();
                break;
            case R.id.tag_tv:
                if (listener != null) {
                    // Tag views carry their Tag object in the view tag, set in renderTags.
                    listener.openTag((Tag) v.getTag(), 0);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event. The options frame closes on touch; the edit overlay
        // and content frame only swallow touches.
        boolean consumed = false;
        switch (v.getId()) {
            case R.id.more_options_frameLayout:
                slideOutView(moreOptionsFrame);
                consumed = true;
                break;
            case R.id.chat_edit_view:
            case R.id.content_frame:
                consumed = true;
                break;
            default:
                break;
        }
        return consumed;
    }

    @Override
    public void onInstall(final String payload) {
        // Runs when reportDialog is confirmed. The two user actions pass the long-pressed id from
        // the options frame's tag; remove_user reads the same tag later in removeUser.
        switch (payload) {
            case "report":
                new ChatActionHandler("report").execute(null);
                break;
            case "remove_user":
                new ChatActionHandler("remove_user").execute(null);
                break;
            case "report_user":
                new ChatActionHandler("report_user").execute(moreOptionsFrame.getTag());
                break;
            case "block_user":
                new ChatActionHandler("block_user").execute(moreOptionsFrame.getTag());
                break;
            case "leave":
                new ChatActionHandler("leave").execute(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(String payload) {

    }

    @Override
    public void onBottomClick(String payload) {
        // Only block_user has a bottom action, a help page opened through the listener.
        switch (payload) {
            case "block_user":
                if (listener != null) {
                    listener.openUrl("https://chatter.example/faq?ref=androidapp.chatdetail.blockuser", "Faq", "https://chatter.example/");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the join-required permission, loaded from the cache on first use if no response has
     * set it; with no permission at all it returns false.
     */
    private boolean canAddParticipants() {
        if (conversationPermission == null) {
            conversationPermission = CachedEntityGetter.getInstance().getConversationPermission(conversationId);
        }
        return conversationPermission != null ? conversationPermission.isJoinRequired() : false;
    }

    /**
     * With a URL, the encoded URL goes to the shared image loader and the result replaces the
     * cover; without one, usePlaceholder picks a built-in drawable.
     */
    private void loadCoverImage(boolean usePlaceholder) {
        if (!TextUtils.isEmpty(coverPhotoUrl)) {
            try {
                String encodedUrl = ImageUtil.encodeImageUrl(coverPhotoUrl);
                VolleyManager.getImageLoader().loadImage(encodedUrl, new ImageLoader.ImageResponseListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The fallback number is conversationId % 7 + 1, so conversation 20 gives
                        // 6 + 1 and cover_image_7; non-negative ids land in 1 to 7. This error
                        // path ignores coverPhotoId.
                        String imageResource = "drawable/cover_image_" + ((conversationId % 7) + 1);
                        // getIdentifier resolves the drawable by its name at run time.
                        int imageResId = resources.getIdentifier(imageResource, null, AppGlobals.application.getPackageName());
                        coverView.setImageResource(imageResId);
                        overlayView.setBackground(null);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                            coverView.setImageBitmap(bitmap);
                            coverBitmap = bitmap;
                            // A built-in cover id leaves the cover clear; otherwise the darkening
                            // colour is laid over it.
                            if (coverPhotoId > 0) {
                                overlayView.setBackground(null);
                            } else {
                                overlayView.setBackgroundColor(resources.getColor(R.color.black_20o));
                            }
                        }
                    }

                    @Override
                    public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> imageUrls) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else if (usePlaceholder) {
            // A positive coverPhotoId wins over the derived number, so id 4 gives cover_image_4.
            String imageResource = "drawable/cover_image_" + (coverPhotoId > 0 ? coverPhotoId : (conversationId % 7) + 1);
            int imageResId = resources.getIdentifier(imageResource, null, AppGlobals.application.getPackageName());
            coverView.setImageResource(imageResId);
            overlayView.setBackground(null);

        }
    }

    /**
     * Pushes the fields filled by applyDetails into every section; onResume calls it directly when
     * details are already held.
     */
    private void renderDetails() {
        mainLayout.setVisibility(View.VISIBLE);
        if (moreUsersCount > 0) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
        // Scrolling is disabled around the adapter refresh and enabled again after it.
        scrollView.setEnabled(false);
        participantsList.setFocusable(false);
        // The adapter receives the creator's id through setCurrentUserId.
        participantsAdapter.setCurrentUserId(creatorId);
        participantsAdapter.notifyDataSetChanged();
        scrollView.setEnabled(true);
        setupMessageView();
        setupApproveRequests();
        setupLocationView(false);
        bindDetails();
        updateActionVisibility();
        renderMoreUsers();
        renderTags();
        viewersCountView.setText(viewersCount);
        mediaLinkCountView.setText(mediaLinkCount);
        reactionsCountView.setText(reactionsCount);
        participantsCountView.setText(participantsCount);
        favoritedCountView.setText(favoritesCount);
        messagesCountView.setText(messagesCount);
        shareLinkView.setText(shareLinkText);
    }

    /**
     * Clears the flow layout and rebuilds it from tags, ghostTags and canAddTags on every call.
     */
    private void renderTags() {
        try {
            int ghostIndex = 0;
            tagsFlowLayout.removeAllViews();
            tagsParentLayout.setVisibility(View.VISIBLE);
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                    FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            int dp5 = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5);
            params.bottomMargin = dp5;
            params.topMargin = dp5;
            params.rightMargin = dp5;
            params.leftMargin = dp5;
            // The add button is created in any case but joins the layout only when tags may be
            // added.
            TextView addTextView = new PepoBoldTextView(getActivity());
            if (canAddTags) {
                // Always add PLUS button
                addTextView.setAllCaps(true);
                addTextView.setPadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                        (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5),
                        (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                        (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
                addTextView.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.add_tag_bg));
                addTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                addTextView.setTextColor(AppGlobals.application.getResources().getColor(R.color.white));
                addTextView.setCompoundDrawablesWithIntrinsicBounds(AppGlobals.application.getResources().getDrawable(R.drawable.tag_icon_white), null, null, null);
                addTextView.setCompoundDrawablePadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
                addTextView.setId(R.id.add_tag);
                addTextView.setOnClickListener(this);
                addTextView.setLayoutParams(params);
                tagsFlowLayout.addView(addTextView);
                tagsParentLayout.setOnClickListener(this);
                addTagsText.setVisibility(View.VISIBLE);
            } else {
                addTagsText.setVisibility(View.GONE);
            }
            if (tags != null && tags.size() > 0) {
                addTextView.setText(AppGlobals.application.getResources().getString(R.string.edit_tag));
                // The hint stays only while more tags fit: with a maximum of 5, three tags keep it
                // and five hide it.
                if (canAddTags && tags.size() < TagsConfig.getMaxTags()) {
                    addTagsText.setVisibility(View.VISIBLE);
                } else {
                    addTagsText.setVisibility(View.GONE);
                }
                // Tags beyond the maximum are not drawn.
                for (int i = 0; i < tags.size() && i < TagsConfig.getMaxTags(); i++) {
                    Tag tag = tags.get(i);
                    TextView tagTv = CommonUtils.createTagView(tag.getName(), false);
                    tagTv.setOnClickListener(this);
                    tagTv.setTag(tag);
                    tagsFlowLayout.addView(tagTv);
                }
            } else if (canAddTags) {
                addTextView.setText(AppGlobals.application.getResources().getString(R.string.add_tag));
                // Ghost tags are drawn in their second style, up to the maximum.
                for (; ghostTags != null && ghostIndex < ghostTags.length() && ghostIndex < TagsConfig.getMaxTags(); ghostIndex++) {
                    Tag tag = new Tag(ghostTags.getJSONObject(ghostIndex));
                    tagsFlowLayout.addView(CommonUtils.createTagView(tag.getName(), true));
                }
            } else {
                // Users who cannot add tags and have none see a single placeholder tag.
                tagsFlowLayout.addView(CommonUtils.createTagView(resources.getString(R.string.noTagsUpdated), true));
            }

        } catch (Exception e) {
            // A failure part way, such as a malformed ghost tag, leaves the tags drawn so far in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * With 8 participants moreUsersCount is 3, so the summary uses 3 and the show-all text "8"; 0
     * hides the summary, text and arrow.
     */
    private void renderMoreUsers() {
        if (moreUsersCount <= 0) {
            moreUsersView.setVisibility(View.GONE);
            showAllText.setVisibility(View.GONE);
            showAllForwardIcon.setVisibility(View.GONE);
        } else {
            moreUsersView.setText(resources.getString(R.string.and_more, moreUsersCount));
            showAllText.setText(resources.getString(R.string.show_all, participantsCount));
            moreUsersView.setVisibility(View.VISIBLE);
            showAllText.setVisibility(View.VISIBLE);
            showAllForwardIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Result of chatEventHelper's leave request; success closes the screen through onChatLeft,
     * failure only logs.
     */
    @Override
    public void onLeaveResult(JSONObject response, long id) {
        try {
            showPageLoading(false);
            if (!response.getBoolean("success")) {
                JSONObject error = response.getJSONObject("err");
                Log.d(getClass().getName(), "Error in onLeave: " + error);
            } else {
                listener.onChatLeft(conversationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * renderDetails passes false, so a redraw shows the held place without sending anything; true
     * would send it through onPlaceSelected.
     */
    private void setupLocationView(boolean placeChanged) {
        if (canEditLocation) {
            locationLayout.setVisibility(View.VISIBLE);
            locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.openLocationPicker();
                    }
                }
            });
            ToolbarHelper.expandTouchArea(locationLayout, 20);
            if (placeChanged) {
                onPlaceSelected(place);
            } else {
                showPlace(place);
            }
        } else {
            showPlace(place);
        }
    }

    /**
     * The try absorbs the failure a late response would cause once onDetach has set
     * pageLoadAnimation to null.
     */
    private void showPageLoading(boolean show) {
        try {
            if (show) {
                pageProgressBar.setVisibility(View.VISIBLE);
                pageLoadAnimation.start();
            } else {
                pageProgressBar.setVisibility(View.GONE);
                pageLoadAnimation.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null place leaves the row untouched; users who may edit also get the remove icon.
     */
    private void showPlace(Place selectedPlace) {
        if (selectedPlace != null) {
            try {
                locationText.setText(selectedPlace.getDisplayText2());
                locationLayout.setVisibility(View.VISIBLE);
                if (canEditLocation) {
                    locationRemoveIcon.setVisibility(View.VISIBLE);
                    locationRemoveIcon.setOnClickListener(this);
                    ToolbarHelper.expandTouchArea(locationRemoveIcon, 20);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called with the place chosen in the picker: it is shown and then sent with action 1.
     */
    public void onPlaceSelected(Place selectedPlace) {
        showPlace(selectedPlace);
        locationRemoveIcon.setVisibility(View.VISIBLE);
        updateLocation(1, selectedPlace);
    }

    /**
     * Reuses the settings view across renders. A view can have only one parent, so the old one is
     * detached before it is added to broadcastView again.
     */
    private void setupMessageView() {
        if (conversationSettingsView != null) {
            RelativeLayout view = conversationSettingsView.getView();
            ((RelativeLayout) view.getParent()).removeView(view);
        } else {
            conversationSettingsView = new HostModeView(activity);
            conversationSettingsView.setManagerClickListener(detailsFragment);
        }
        conversationSettingsView.setConversationCreator(creatorId == AppGlobals.currentUser.getUserId());
        conversationSettingsView.setmBroadcastMode(broadcastMode);
        conversationSettingsView.setmChainCoHost(chainCoHost);
        conversationSettingsView.setmAcceptCoHostRequest(acceptCoHostRequest);
        conversationSettingsView.setmAcceptAMA(acceptAma);
        conversationSettingsView.setmCoHostsSelected(coHostsSelected);
        conversationSettingsView.setCanAddCoHosts(canAddCoHosts);
        conversationSettingsView.setmSource("chat_details_page");
        // Co-host requests are offered only with permission and a state other than "invisible".
        conversationSettingsView.setCanRequestCoHost(canRequestCoHost && !requestButtonState.equalsIgnoreCase("invisible"));
        conversationSettingsView.setCoHostRequested(requestButtonState.equalsIgnoreCase("requested"));
        conversationSettingsView.setCanPostAma(canPostAma);
        conversationSettingsView.setConversationId(conversationId);
        conversationSettingsView.setCanEditBroadcastMode(canEditBroadcastMode);
        conversationSettingsView.setCohost(isCohost);
        // refreshView runs after all setters, so it draws the final values.
        conversationSettingsView.refreshView();
        RelativeLayout view = conversationSettingsView.getView();
        broadcastView.addView(view);
    }

    /**
     * Called by the settings view; the new flags are stored and posted at once.
     */
    @Override
    public void onModeChanged(Boolean broadcast, Boolean acceptCoHostRequest, Boolean acceptAma, Boolean chainCoHost) {
        this.broadcastMode = broadcast;
        this.acceptCoHostRequest = acceptCoHostRequest;
        this.acceptAma = acceptAma;
        this.chainCoHost = chainCoHost;
        updateBroadcastMode();
    }

    /**
     * Opens the add screen with the "Co-hosts" source, passing 0 participants when statistics are
     * missing.
     */
    @Override
    public void onAddCoHost() {
        if (listener != null) {
            listener.openAddParticipants(conversationId, chatTitle, createdBy, participantsInfo != null ? participantsInfo.getTotalParticipants() : 0, shareLinkText, chatVisibility, "Co-hosts");
        }
    }

    @Override
    public void onManagerCloseClicked() {}

    @Override
    public void onAcceptAmaClicked() {
        // A new popup is created per call, animated in and added to content_frame; onCloseClicked
        // removes it.
        amaPopupView = new AmaPopupView(activity);
        amaPopupView.setmListener(detailsFragment);
        RelativeLayout view = amaPopupView.getView();
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom));
        ((FrameLayout) rootView.findViewById(R.id.content_frame)).addView(view);
    }

    @Override
    public void onCloseClicked() {
        if (amaPopupView != null) {
            RelativeLayout view = amaPopupView.getView();
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom));
            ((FrameLayout) view.getParent()).removeView(view);
            amaPopupView = null;
        }
    }

    @Override
    public void onGoLiveClicked() {}

    /**
     * Only local state changes here; the next setupMessageView reflects it.
     */
    @Override
    public void onRequestCoHost() {
        requestButtonState = "requested";
    }

    @Override
    public void onAskSelected(String type) {
        // Join-required conversations prompt to join first; otherwise "question" opens the
        // question form and any other type the AMA form.
        if (canAddParticipants() && activity != null) {
            new JoinConversationPopup(getActivity(), conversationId).showPopup();
        } else if (listener != null) {
            if (type.equalsIgnoreCase("question")) {
                listener.openQuestionAma(conversationId);
            } else {
                listener.openAma(conversationId);
            }
        }
    }

    /**
     * Posts all four flags as 1 or 0, for conversation 42 to
     * api/v1/conversation/42/update/broadcast-mode; success triggers a reload so the screen shows
     * the server's values.
     */
    private void updateBroadcastMode() {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            String path = String.format(Locale.US, "api/v1/conversation/%d/update/broadcast-mode", conversationId);
            JSONObject params = new JSONObject();
            params.put("broadcast", broadcastMode ? 1 : 0);
            params.put("co_hosts_can_add_other_co_hosts", chainCoHost ? 1 : 0);
            params.put("request_co_host_allowed", acceptCoHostRequest ? 1 : 0);
            params.put("hosts_accepting_ama_post", acceptAma ? 1 : 0);
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null, broadcastModeListener(), errorListener);
            request.setTag((Object) "chatDetails");
            queue.add(request);
        } catch (Exception e) {
            Toast.makeText(AppGlobals.application, "Something went wrong!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private Response.ResponseListener<JSONObject> broadcastModeListener() {
        return new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                applyDetails(response);
            }

            public void applyDetails(JSONObject response) {
                try {
                    if (!response.getBoolean("success")) {
                        JSONObject error = response.getJSONObject("err");
                        Log.d("Update Broadcast mode", error.toString());
                        Toast.makeText(AppGlobals.application, error.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        new ChatActionHandler("reload").execute(null);
                    }
                } catch (Exception e) {
                    Toast.makeText(AppGlobals.application, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Looked up on each render. Shown only to users allowed to approve invitees, with the pending
     * count when it is above 0.
     */
    private void setupApproveRequests() {
        approveRequestsView = (RelativeLayout) rootView.findViewById(R.id.approve_requests_view);
        if (conversationPermission != null && conversationPermission.canApproveInviteeRequest()) {
            approveRequestsView.setVisibility(View.VISIBLE);
            TextView countView = (TextView) rootView.findViewById(R.id.pending_requests_count);
            if (pendingRequests != null && pendingRequests.getPendingParticipationRequests() > 0) {
                countView.setText(String.valueOf(pendingRequests.getPendingParticipationRequests()));
                countView.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.GONE);
            }
            approveRequestsView.setOnClickListener(this);
        } else {
            approveRequestsView.setVisibility(View.GONE);
            approveRequestsView.setOnClickListener(null);
        }
    }

    /**
     * Action 1 posts the place with its id used twice, as included_place_entity_id and as the key
     * inside included_entities, whose entry has content_type "place" and a payload; any other
     * action posts an empty body to the remove path.
     */
    private void updateLocation(int action, Place selectedPlace) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();
            String path;
            boolean added;
            // action 1 sets the given place, anything else removes the location
            if (action == 1) {
                path = String.format(Locale.US, "api/v1/conversation/%d/update/location", conversationId);
                params.put("included_place_entity_id", selectedPlace.getGooglePlaceId());
                JSONObject payload = new JSONObject();
                payload.put("google_place_id", selectedPlace.getGooglePlaceId());
                payload.put("display_text", selectedPlace.getDisplayText());
                JSONObject entity = new JSONObject();
                entity.put("content_type", "place");
                entity.put("payload", payload);
                params.put("included_entities", new JSONObject().put(selectedPlace.getGooglePlaceId(), entity));
                added = true;
            } else {
                path = String.format(Locale.US, "api/v1/conversation/%d/remove/location", conversationId);
                added = false;
            }
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null, locationUpdateListener(added), errorListener);
            request.setTag((Object) "chatDetails");
            queue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure reloads so the screen falls back to the server's location; a successful removal
     * clears place.
     */
    private Response.ResponseListener<JSONObject> locationUpdateListener(final boolean added) {
        return new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                applyDetails(response);
            }

            public void applyDetails(JSONObject response) {
                try {
                    if (!response.getBoolean("success")) {
                        Log.d("Update Location", response.getJSONObject("err").toString());
                        Toast.makeText(AppGlobals.application, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        new ChatActionHandler("reload").execute(null);
                    } else if (!added) {
                        place = null;
                    }
                } catch (Exception e) {
                    Toast.makeText(AppGlobals.application, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns true when the back press was not consumed by the fragment.
     */
    public boolean onBackPressedHandled() {
        // Handling order: cover editing first, then an open AMA popup, otherwise the host handles
        // the back press.
        boolean propagate = false;
        if (isEditingCover) {
            hideEditMode();
            cropView.setImageBitmap(null);
        } else if (amaPopupView != null) {
            onCloseClicked();
        } else {
            propagate = true;
        }
        return propagate;
    }

    /**
     * Undoes the toolbar changes that setCoverImage made and restores the title taken from the
     * fragment tag.
     */
    private void hideEditMode() {
        isEditingCover = false;
        chatEditView.setVisibility(View.GONE);
        editPhotoSaveText.setVisibility(View.GONE);
        favoriteHeartView.setVisibility(View.VISIBLE);
        addParticipantView.setVisibility(View.VISIBLE);
        backButtonView.setImageResource(R.drawable.back_arrow_blue);
        ToolbarHelper.setAppBarTitle(activity, appBar, getTag().split("_")[0]);
    }

    /**
     * Connection params have arrived for the saved file. The entry keyed by the first upload
     * target carries the destination. coverPhotoUrl becomes its href, which updateBgImage
     * later sends as bg_image_url.
     */
    @Override
    public void onSuccess(long cid, String path, long partialSize, HashMap<String, UploadInfo> normalUrls, HashMap<String, UploadInfo> bbUrls) {
        try {
            // When the first upload target has no entry, nothing is uploaded and nothing is
            // reported.
            if (normalUrls != null && normalUrls.containsKey(uploadTargets.getString(0))) {
                UploadInfo targetImage = normalUrls.get(uploadTargets.getString(0));
                String url = targetImage.getUrl();
                coverPhotoUrl = targetImage.getHref();
                String contentType = targetImage.getMimeType();
                JSONObject meta = targetImage.getMetadata();
                ArrayList<PhotoUploadItem> items = new ArrayList<>();
                items.add(new PhotoUploadItem("image", url, uploadFilePath, contentType,
                        meta, null, croppedBitmap, null));
                // One image item with zero ids; the upload's completion arrives in onComplete.
                uploadPhotoTask = new UploadPhotoTask(items, 0L, 0L, "chat_details_page",
                        0L);
                uploadPhotoTask.setListener(detailsFragment);
                uploadPhotoTask.uploadAll();
                CommonUtils.displayImage(coverPhotoUrl, croppedBitmap, true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(long cid) {

    }

    @Override
    public void onComplete(long cid, String path, long totalSize, long uploadId, boolean success) {
        Log.d(getClass().getName(), "Image Uploaded====>" + coverPhotoUrl);
        // Once the upload has succeeded, the server record is pointed at the cover name held in
        // coverPhotoUrl.
        if (success) {
            new ChatActionHandler("update_chat_bg_image").execute(null);
        }

    }

    @Override
    public void onUploadError(long cid, long uploadId) {

    }

    @Override
    public void onProgress(long cid, String path, long partialSize, long uploadId, int progress) {
        Log.d(getClass().getName(), "Image progress:: " + progress);
    }

    @Override
    public void hideDragHint() {
        dragToRepositionText.setVisibility(View.GONE);
    }

    /**
     * Picks a request code by which of the two permissions is missing; with both granted the
     * picker opens at once.
     */
    private void requestStorageAndCamera() {
        try {
            storagePermissionGranted = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            cameraPermissionGranted = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            if (storagePermissionGranted && cameraPermissionGranted) {
                if (listener != null) {
                    listener.openImagePicker();
                }
            } else if (!storagePermissionGranted && !cameraPermissionGranted) {
                requestPermissions(
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                        },
                        104);
            } else if (!storagePermissionGranted) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        103);
            } else if (!cameraPermissionGranted) {
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        101);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry after the user picks a cover. It first clears coverPhotoId and coverPhotoUrl,
     * so the following steps set only the one that applies.
     */
    public void setCoverImage(Image image) {
        String imageUrl = image.getValue();
        coverPhotoId = 0;
        coverPhotoUrl = "";
        try {
            if (image.isAssets()) {
                // A built-in cover's value is its number, so "4" gives coverPhotoId 4; the
                // drawable shows at once and the server gets an empty URL with that id, without
                // entering edit mode.
                coverPhotoId = Integer.parseInt(imageUrl);
                loadCoverImage(true);
                new ChatActionHandler("update_chat_bg_image").execute(null);
                return;
            }
            // Other images enter edit mode: the crop view shows, toolbar icons hide and the back
            // arrow becomes a close icon.
            isEditingCover = true;
            chatEditView.setVisibility(View.VISIBLE);
            editPhotoSaveText.setVisibility(View.VISIBLE);
            // The Image is stored as the crop view's tag, where CoverImageLoadTask reads it in its
            // constructor.
            cropView.setTag(image);
            addParticipantView.setVisibility(View.GONE);
            favoriteHeartView.setVisibility(View.GONE);
            backButtonView.setImageResource(R.drawable.close_blue_big);

            if (image.isLocal()) {
                CoverImageLoadTask task = new CoverImageLoadTask(cropView);
                task.executeOnExecutor(AppGlobals.taskExecutor, new Void[0]);
            } else if (image.isAssets()) {
                String imageName = "cover_image_" + imageUrl;
                Bitmap assetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.class.getField(imageName).getInt(null));
                cropView.setImageBitmap(assetBitmap);
                dragToRepositionText.setVisibility(View.VISIBLE);
            } else if (image.isWebImage()) {
                showCoverLoading(true);
                // Web images load from getExtra rather than getValue.
                final String imagePath = image.getExtra();
                VolleyManager.getImageLoader().loadImage(imagePath, new ImageLoader.ImageResponseListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showCoverLoading(false);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            Log.d(getClass().getName(), "Image width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                            // An image with either side at or above AppGlobals.maxImageSize is
                            // scaled with AppGlobals.maxPhotoWidth as its limit before cropping.
                            if (bitmap.getWidth() >= AppGlobals.maxImageSize) {
                                bitmap = BitmapUtils.scaleToMax(bitmap, AppGlobals.maxPhotoWidth);
                            } else if (bitmap.getHeight() >= AppGlobals.maxImageSize) {
                                bitmap = BitmapUtils.scaleToMax(bitmap, AppGlobals.maxPhotoWidth);
                            }
                            showCoverLoading(false);
                            cropView.setImageBitmap(bitmap);
                            dragToRepositionText.setVisibility(View.VISIBLE);

                        }
                    }

                    @Override
                    public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> imageUrls) {

                    }
                });


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the editing paths reach this title; the built-in cover returns earlier.
        ToolbarHelper.setAppBarTitle(activity, appBar, "Preview");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showCoverLoading(boolean show) {
        // Loading hides the save text so saving is not offered mid-load; finishing shows it again.
        if (show) {
            coverLoadProgress.setVisibility(View.VISIBLE);
            coverLoadAnimation.start();
            editPhotoSaveText.setVisibility(View.GONE);
        } else {
            coverLoadProgress.setVisibility(View.GONE);
            // coverLoadAnimation may already be null after onDetach.
            if (coverLoadAnimation != null) {
                coverLoadAnimation.stop();
            }
            editPhotoSaveText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds conversation_id to the base tracking fields.
     */
    @Override
    public JSONObject buildTrackingParams() {
        JSONObject data = super.buildTrackingParams();
        try {
            data.put("conversation_id", conversationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Navigation and picker callbacks the host activity must provide.
     */
    public interface ChatDetailListener {
        void onChatLeft(long id);

        void openAllParticipants(long conversationId, int creatorId, boolean canAddPeople, String title, String createdBy, int participantsCount, String shareLink, String visibility);

        void openImagePicker();

        void openAddParticipants(long conversationId, String title, String createdBy, int participantsCount, String shareLink, String visibility, String source);

        void openTag(Tag tag, int position);

        void openTagPage(String source, long conversationId, ArrayList<Tag> tags);

        void openUserProfile(int userId);

        void openUrl(String url, String title, String baseUrl);

        void closeDetails();

        void openAma(long id);

        void openQuestionAma(long id);

        void openLocationPicker();

        void onConversationOpened(String conversation, long id);

        void openChatType(long id, String visibility);

        void openPencilEdit(long conversationId, String shareUrlPrefix, String shareUrlSuffix, boolean editableAreaName);

        void openApproveRequests();
    }

    /**
     * One handler object per action: the name given to the constructor picks the branch in
     * execute. Requests it queues carry the "chatDetails" tag, so onPause cancels them.
     */
    public class ChatActionHandler {

        private JSONObject responseData;
        Object actionArg;
        String actionName;
        private boolean faved;

        public ChatActionHandler(String actionName) {
            this.actionName = actionName;
        }

        /**
         * The argument's type depends on the action: Boolean for fave_status, String for title and
         * description, Integer for report_user and block_user; the other actions ignore it.
         */
        public void execute(Object arg) {
            actionArg = arg;
            switch (actionName) {
                case "get_details":
                    showPageLoading(true);
                    fetchDetails();
                    break;
                case "fave_status":
                    faved = (Boolean) actionArg;
                    faveConversation();
                    break;
                case "update_title":
                    showPageLoading(true);
                    updateTitle((String) actionArg);
                    break;
                case "update_desc":
                    showPageLoading(true);
                    updateDescription((String) actionArg);
                    break;
                case "delete":
                    showPageLoading(true);
                    deleteConversation();
                    break;
                case "archive":
                    showPageLoading(true);
                    archiveConversation();
                    break;
                case "reopen":
                    showPageLoading(true);
                    reopenConversation();
                    break;
                case "leave":
                    // The leave goes through chatEventHelper, not the tagged queue requests, so
                    // the cancel in onPause does not cover it.
                    chatEventHelper.leaveConversation(conversationId, "leave_conversation");
                    showPageLoading(true);
                    break;
                case "reload":
                    showPageLoading(true);
                    fetchDetails();
                    break;
                case "update_chat_bg_image":
                    showPageLoading(true);
                    updateBgImage();
                    break;
                // Report, remove, report-user and block run without the page loading indicator.
                case "report":
                    reportConversation();
                    break;
                case "remove_user":
                    removeUser();
                    break;
                case "report_user":
                    reportUser((Integer) actionArg);
                    break;
                case "block_user":
                    blockUser((Integer) actionArg);
                    break;
                default:
                    break;
            }
        }

        /**
         * Posts the reported user's id; the request is built with no error listener.
         */
        private void reportUser(int reportedUserId) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                params.put("reported_user_id", reportedUserId);
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, "api/v1/report-abuse/user", params, null,
                        reportUserListener(), null);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> reportUserListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        Log.d(getClass().getName(), "onReportUser response:: " + response.toString());
                        if (!success) {
                            response.getJSONObject("err");
                        } else {
                            JSONObject data = response.getJSONObject("data");
                            String status = data.getString("status");
                            String message = AppGlobals.application.getResources().getString(R.string.user_reported);
                            // "unhandled" and "auto_approved" show the same toast; other statuses
                            // pass without one.
                            if (status.equalsIgnoreCase("unhandled")) {
                                CommonUtils.showSuccessToast(message, 0);
                            } else if (status.equalsIgnoreCase("auto_approved")) {
                                CommonUtils.showSuccessToast(message, 0);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

        }

        private void blockUser(int blockedUserId) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                // The user id goes in the path and the body is empty.
                String path = String.format(Locale.US, "api/v1/user/%d/block", blockedUserId);
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null,
                        blockUserListener(), null);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> blockUserListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        Log.d(getClass().getName(), "onReportUser response:: " + response.toString());
                        if (!success) {
                            response.getJSONObject("err");
                        } else {
                            // actionArg still holds the blocked id, which is broadcast and then
                            // used to find the name for the toast.
                            CommonUtils.broadcastUserBlocked((Integer) actionArg);
                            String message = AppGlobals.application.getResources().getString(R.string.blocked_user);
                            UserData user = CachedEntityGetter.getInstance().getNullableUserData((Integer) actionArg);
                            if (user != null) {
                                CommonUtils.showSuccessToast(String.format(Locale.US, message, user.getFullName()), 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Sends both cover fields: an uploaded cover has its href with id 0, a built-in one an
         * empty URL with its number.
         */
        private void updateBgImage() {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                params.put("bg_image_url", coverPhotoUrl);
                params.put("pepo_cover_id", coverPhotoId);
                String path = "api/v1/conversation/" + conversationId + "/update/bg-image-url";
                ApiJsonRequest request = ApiJsonRequest.create(Request.Method.POST, path, params, null,
                        updateBgImageListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> updateBgImageListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        showPageLoading(false);
                        boolean success = response.getBoolean("success");
                        // A refused update triggers a reload so the cover returns to the server's.
                        if (!success) {
                            JSONObject error = response.getJSONObject("err");
                            Log.d(getClass().getName(), "Error in updateBgImage: " + error);
                            reloadDetails();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private void reportConversation() {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                params.put("conversation_id", conversationId);
                // The body carries the conversation id and the current user's id.
                params.put("reported_user_id", AppGlobals.currentUser.getUserId());
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST,
                        "api/v1/report-abuse/conversation", params, null,
                        reportConversationListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> reportConversationListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            JSONObject error = response.getJSONObject("err");
                            Log.d(getClass().getName(), "Error in onReport: " + error);
                        } else {
                            JSONObject data = response.getJSONObject("data");
                            String status = data.getString("status");
                            if (status.equalsIgnoreCase("unhandled")) {
                                CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", 0);
                            } else if (status.equalsIgnoreCase("auto_approved")) {
                                CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", 0);
                                listener.onChatLeft(conversationId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private void removeUser() {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                String path = String.format(Locale.US, "api/v1/conversation/%d/block-user", conversationId);
                // The id comes from the options frame's tag at send time, and the response handler
                // reads the tag again to remove the row.
                params.put("block_user_id", ((Integer) moreOptionsFrame.getTag()).intValue());
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null,
                        removeUserListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> removeUserListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            JSONObject error = response.getJSONObject("err");
                            Log.d(getClass().getName(), "Error in onReport: " + error);
                        } else {
                            participantsAdapter.removeUser((Integer) moreOptionsFrame.getTag());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private void reopenConversation() {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                String path = String.format(Locale.US, "api/v1/conversation/%d/reopen", conversationId);
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null,
                        reopenListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> reopenListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        showPageLoading(false);
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            JSONObject error = response.getJSONObject("err");
                            Log.d(getClass().getName(), "Error in onReopen: " + error);
                        } else {
                            // Success refetches through refreshDetails so the rows reflect the new
                            // state.
                            refreshDetails();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private void archiveConversation() {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                String path = String.format(Locale.US, "api/v1/conversation/%d/archive", conversationId);
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null,
                        archiveListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> archiveListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        showPageLoading(false);
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            JSONObject error = response.getJSONObject("err");
                            Log.d(getClass().getName(), "Error in onArchive: " + error);
                        } else {
                            refreshDetails();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private void deleteConversation() {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                String path = String.format(Locale.US, "api/v1/conversation/%d/delete", conversationId);
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null,
                        deleteListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> deleteListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        showPageLoading(false);
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            JSONObject error = response.getJSONObject("err");
                            Log.d(getClass().getName(), "Error in onDelete: " + error);
                        } else {
                            // Success closes the screen through onChatLeft.
                            listener.onChatLeft(conversationId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private void updateTitle(String title) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                params.put("title", title);
                // suppress_error is sent along with the new title.
                params.put("suppress_error", true);
                String path = String.format(Locale.US, "api/v1/conversation/%d/update/title", conversationId);
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null,
                        updateTitleListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> updateTitleListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        showPageLoading(false);
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            JSONObject error = response.getJSONObject("err");
                            // A failure shows the server's display_text and restores the previous
                            // title in the view.
                            CommonUtils.showErrorToast(error.getString("display_text"), 0);
                            titleView.setText(chatTitle);
                            Log.d(getClass().getName(), "Error in onUpdateTitleStatus: " + error);
                        } else {
                            refreshDetails();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Turns this handler into a get_details one and runs it, so the loading indicator shows
         * and a fresh fetch goes out.
         */
        private void refreshDetails() {
            actionName = "get_details";
            execute(null);
        }

        private void updateDescription(String description) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                params.put("description", description);
                String path = String.format(Locale.US, "api/v1/conversation/%d/update/description", conversationId);
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, path, params, null,
                        descriptionListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> descriptionListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    applyDetails(response);
                }

                public void applyDetails(JSONObject response) {
                    try {
                        showPageLoading(false);
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            // A failure only logs; the edited text stays in the view.
                            JSONObject error = response.getJSONObject("err");
                            Log.d(getClass().getName(), "Error in onUpdateDescStatus: " + error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }


        /**
         * Uses a fresh ConversationApi; no result is handled here.
         */
        private void faveConversation() {
            new ConversationApi().faveConversation(conversationId, faved);
        }

        /**
         * GET with an empty body; the return value is null in every case.
         */
        private String fetchDetails() {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                ApiJsonRequest request = ApiJsonRequest.create(Request.Method.GET,
                        String.format(Locale.US, "api/v1/conversation/%d/get-details", conversationId), params, null,
                        detailsListener(), errorListener);
                request.setTag((Object) "chatDetails");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private Response.ResponseListener<JSONObject> detailsListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleDetails(response);
                }

                // Fields are filled before the render, and the indicator is hidden once both steps
                // finish.
                public void handleDetails(JSONObject response) {
                    try {
                        ChatActionHandler.this.applyDetails(response);
                        renderDetails();
                        showPageLoading(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
        }

        /**
         * A response with "success" false changes nothing. Otherwise the conversation entity is
         * cached first, and every later value is read back through CachedEntityGetter.
         */
        private void applyDetails(JSONObject response) {
            try {
                int nameIndex = 0;
                if (!response.getBoolean("success")) {
                    response.getJSONObject("err");
                } else {
                    responseData = response.getJSONObject("data");
                    String.valueOf(conversationId);
                    JSONObject conversationEntity = responseData.optJSONObject("conversation");
                    if (conversationEntity != null) {
                        ConversationEntityModel.getInstance().insertOrUpdateEntityJson(conversationEntity);
                    }
                    conversationData = CachedEntityGetter.getInstance().getConversationData(conversationId);
                    // A missing cache entry throws here, past the JSONException catch below, into
                    // handleDetails.
                    isCohost = conversationData.getAssociation().isCoHost();

                    if (responseData.getJSONObject("conversation_share_info").length() > 0) {
                        shareInfo = conversationData.getShareInfo();
                    }
                    ghostTags = responseData.optJSONArray("ghost_tags");
                    // Ghost tags are cached as tag entities as well.
                    TagEntityModel.getInstance().insertOrUpdateEntitiesArray(ghostTags);
                    pendingRequests = conversationData.getHostInboxStats();
                    ConversationExtendedDetail extendedDetail = conversationData.getExtendedDetail();
                    tags.clear();
                    tags = extendedDetail.getTags();
                    participantsInfo = conversationData.getStatistics();
                    participantsCount = String.valueOf(participantsInfo.getTotalParticipants());
                    messagesCount = String.valueOf(participantsInfo.getTotalMessages());
                    viewersCount = String.valueOf(participantsInfo.getTotalViews());
                    mediaLinkCount = String.valueOf(participantsInfo.getTotalMedia());
                    reactionsCount = String.valueOf(participantsInfo.getTotalReactions());
                    favoritesCount = String.valueOf(participantsInfo.getFavesTotal());
                    chatTitle = conversationData.getTitle();
                    broadcastMode = conversationData.isBroadcast();
                    chainCoHost = conversationData.isCoHostsCanAddOthers();
                    acceptCoHostRequest = conversationData.isRequestCoHostAllowed();
                    long liveExpiry = extendedDetail.getHostLiveExpiry();
                    // AMA counts as open when hosts accept it or the live expiry, in seconds, is
                    // still ahead: with now at 1000 s and expiry at 1500 s, acceptAma is true.
                    acceptAma = conversationData.isHostsAcceptingAma() || (liveExpiry > (new Date().getTime() / 1000L));
                    requestButtonState = responseData.getString("request_button_state");
                    try {
                        descriptionText = extendedDetail.getDescription();
                    } catch (Exception e) {
                        e.printStackTrace();
                        descriptionText = "";
                    }
                    chatVisibility = conversationData.getVisibility();
                    creatorId = conversationData.getStartedBy();
                    // The creator text uses the cached creator's full name.
                    createdByText = "created by " + CachedEntityGetter.getInstance().getUserData(creatorId).getFullName();
                    coverPhotoUrl = conversationData.getImageUrl();
                    coverPhotoId = conversationData.getPepoCoverId();
                    ConversationAssociation associationInfo = conversationData.getAssociation();
                    isFavorited = associationInfo.isFaved();
                    conversationPermission = conversationData.getPermission();
                    canDeleteChat = conversationPermission.canDeleteConversation();
                    canLeave = conversationPermission.canLeave();
                    canArchive = conversationPermission.canArchive();
                    canReopen = conversationPermission.canReopen();
                    canReport = conversationPermission.canReportAbuse();
                    canEditTitle = conversationPermission.canEditTitle();
                    canEditDescription = conversationPermission.canEditDescription();
                    canEditPhoto = conversationPermission.canEditBgImage();
                    canEditPencil = conversationPermission.canEditPermalink();
                    canEditLocation = conversationPermission.canEditLocation();
                    canAddTags = conversationPermission.canEditTags();
                    canShowChatType = conversationPermission.canEditVisibility();
                    canShowNotificationSettings = conversationPermission.canEditNotificationSetting();
                    canAddPeople = conversationPermission.canAddInvitee();
                    canAddCoHosts = conversationPermission.canAddCoHost();
                    canPostAma = conversationPermission.isAllowedFor(liveExpiry, conversationData.isHostsAcceptingAma());
                    canRequestCoHost = conversationPermission.canRequestCoHost();
                    canApproveCoHostRequest = conversationPermission.canApproveCoHostRequest();
                    canApproveInviteeRequest = conversationPermission.canApproveInviteeRequest();
                    canShare = conversationPermission.canViewPermalink();
                    shareUrlPrefix = extendedDetail.getUrlPrefix();
                    shareUrlSuffix = extendedDetail.getPermalink();
                    canEditBroadcastMode = conversationPermission.canEditBroadcastMode();
                    shareLinkText = shareUrlPrefix + shareUrlSuffix;
                    // Five participants are listed inline, the rest are summarised
                    if (Integer.parseInt(participantsCount) > 5) {
                        moreUsersCount = Integer.parseInt(participantsCount) - 5;
                    } else {
                        moreUsersCount = 0;
                    }
                    String resultType = responseData.getString("result_type");
                    // result_type names the array that holds the participants.
                    JSONArray participants = responseData.getJSONArray(resultType);
                    int participantsLength = participants.length();
                    // The adapter is emptied before refilling, so each response replaces the list.
                    participantsAdapter.clear();
                    coHostsSelected = "";
                    UserEntityModel.getInstance().insertOrUpdateEntitiesArray(participants);
                    ArrayList<String> cohostNames = new ArrayList<>();
                    for (int i = 0; i < participantsLength; ++i) {
                        JSONObject participant = participants.getJSONObject(i);
                        int pid = participant.getInt("id");
                        UserData participantData = new UserData(participant);
                        ConversationStatus associationData = CachedEntityGetter.getInstance().getUserAssociationData(pid);
                        // Each participant is added with its co-host flag from the cached
                        // association.
                        participantsAdapter.addUserWithCoHost(pid, associationData.isCoHostFlag());
                        // The creator's name is left out of the co-host names.
                        if (!associationData.isCreatorFlag() && associationData.isCoHostFlag()) {
                            cohostNames.add(participantData.getFullName());
                        }
                    }

                    // Joining: one name stays as is, two become "A and B", three "A, B and C".
                    for (; nameIndex < cohostNames.size(); nameIndex++) {
                        if (nameIndex > 0) {
                            coHostsSelected += (nameIndex == cohostNames.size() - 1 ? " and " : ", ");
                        }
                        coHostsSelected += cohostNames.get(nameIndex);
                    }
                    String placeEntityId = extendedDetail.getIncludedPlaceEntityId();
                    // The place is taken only when the id is non-empty and its entity is cached;
                    // otherwise place keeps its old value.
                    if (!TextUtils.isEmpty(placeEntityId)) {
                        IncludedEntityData placeEntity = CachedEntityGetter.getInstance().getIncludedEntity(placeEntityId);
                        if (placeEntity != null) {
                            place = (Place) placeEntity.getEntity();
                        }
                    }
                }
            } catch (JSONException e) {
                // Only JSON errors are caught here; others reach the caller's catch.
                e.printStackTrace();
            }
        }
    }


    /**
     * Crops in the background and hands back "success" or null; on the UI thread the result saves
     * the image and starts the upload chain.
     */
    public class SaveCroppedImageTask extends AsyncTask {
        ImageRectCropView cropView;

        public SaveCroppedImageTask(ImageRectCropView cropView) {
            this.cropView = cropView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return crop((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object imageRes) {
            showResult((String) imageRes);
        }


        /**
         * Any failure while cropping returns null. showResult then saves and uploads nothing.
         */
        protected String crop(Void... arg0) {
            String resultImagePath;
            try {
                cropImage();
                resultImagePath = "success";
            } catch (Exception e) {
                e.printStackTrace();
                resultImagePath = null;
            }
            return resultImagePath;
        }

        protected void showResult(String resultImagePath) {
            // Does nothing once the fragment has no listener, which onDetach clears, or when
            // cropping failed.
            if (listener != null && resultImagePath != null) {
                // The cropped image shows on the cover before any upload.
                coverView.setImageBitmap(croppedBitmap);
                detailsLayout.setBackgroundColor(getResources().getColor(R.color.black_20o));
                hideEditMode();
                // saveBitmap sets uploadFilePath, which has to happen before the path goes into
                // uploadTargets.
                saveBitmap();
                // Clears the fragment's crop view through the outer instance.
                ChatDetailFragment.this.cropView.setImageBitmap(null);
                uploadTargets = new JSONArray();
                uploadTargets.put(uploadFilePath);
                // GetConnectionParams answers in onSuccess with the destinations for the saved
                // file.
                connectionParamsTask = new GetConnectionParams(uploadTargets, new JSONArray(), detailsFragment);
                connectionParamsTask.executeOnExecutor(AppGlobals.taskExecutor, new Void[0]);
            }
        }

        private void saveBitmap() {
            // The file name is the current time in milliseconds plus ".jpg", inside the cache
            // directory.
            uploadFilePath = cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(uploadFilePath);
                // JPEG at quality 100; the stream closes in finally whether or not writing fails.
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null) {
            }
        }

        private void cropImage() {
            // With no crop view, croppedBitmap keeps whatever it held.
            if (cropView != null) {
                croppedBitmap = cropView.getCroppedImage();
            }
        }
    }

    /**
     * Decodes a local image in the background and puts it in the crop view.
     */
    public class CoverImageLoadTask extends AsyncTask {
        Bitmap bitmap = null;
        ImageRectCropView cropView;
        Image image;
        String imagePath;

        public CoverImageLoadTask(ImageRectCropView cropView) {
            this.cropView = cropView;
            // Reads the Image stored by setCoverImage, so the tag has to be set before
            // construction.
            image = (Image) cropView.getTag();
            if (image != null) {
                imagePath = image.getValue();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator shows before the background work starts.
            showCoverLoading(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object imageRes) {
            showResult((String) imageRes);
        }


        protected String loadBitmap(Void... arg0) {
            String resultImagePath;
            try {
                decodeCover();
                resultImagePath = "success";
            } catch (Exception e) {
                e.printStackTrace();
                resultImagePath = null;
            }
            return resultImagePath;
        }

        /**
         * Runs whether or not decoding produced a bitmap; a null bitmap clears the crop view.
         */
        protected void showResult(String resultImagePath) {
            // Skipped once the fragment has left its activity.
            if (getActivity() != null) {
                showCoverLoading(false);
                cropView.setImageBitmap(bitmap);
                dragToRepositionText.setVisibility(View.VISIBLE);
                layoutCropView();
            }

        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null) {
                showCoverLoading(false);
            }
        }

        private void decodeCover() {
            try {
                if (imagePath != null) {
                    bitmap = BitmapFactory.decodeFile(imagePath);
                    if (bitmap != null) {
                        Log.d(getClass().getName(), "Image width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                        // Large images are decoded again with half of AppGlobals.maxImageSize as
                        // the target along the dimension that reached the limit; only smaller
                        // images get recompression and EXIF rotation.
                        if (bitmap.getWidth() >= AppGlobals.maxImageSize) {
                            bitmap = BitmapUtils.decodeScaledFileByDimension(imagePath, AppGlobals.maxImageSize / 2, "width");
                        } else if (bitmap.getHeight() >= AppGlobals.maxImageSize) {
                            bitmap = BitmapUtils.decodeScaledFileByDimension(imagePath, AppGlobals.maxImageSize / 2, "height");
                        } else {
                            bitmap = BitmapUtils.compressAndDecodeJpeg(bitmap, bitmap.getWidth(), bitmap.getHeight());
                            bitmap = BitmapUtils.applyExifRotation(bitmap, imagePath);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sizes an OverlayHoleView to the crop rectangle and gives it full-size layout params.
         */
        private void layoutCropView() {
            RectF rect = cropView.getCropRect();
            OverlayHoleView editOverlayView = new OverlayHoleView(getActivity(), (int) rect.width(), (int) rect.height());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            editOverlayView.setBackground(null);
            editOverlayView.setLayoutParams(layoutParams);
        }
    }

}
