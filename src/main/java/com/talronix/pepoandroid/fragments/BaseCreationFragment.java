/*
 * Builds the post-composition screen and acts as the view for a MessageComposerViewModel.
 * onCreateView inflates the layout, wires a mention-aware text field, builds the media preview in
 * code and attaches the bottom bar and suggestion overlay. User actions go to the view model
 * through onClick and the suggestion callbacks. The view model, which setViewModel must supply
 * before onResume calls load, pushes state back through setMedia, setLoading, setPlaceName,
 * showStatus and the other view callbacks, many of which forward to the options sheet. Subclasses
 * shape the screen through the empty hooks onToolbarReady, onEditTextReady and addPostView, which
 * onCreateView calls in that order.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.FullScreenVideoPlayerActivity;
import com.talronix.pepoandroid.MessageCreationActivity;
import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.PhotoViewer;
import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.customview.EmojiPickerView;
import com.talronix.pepoandroid.customview.FullScreenLoader;
import com.talronix.pepoandroid.customview.MessageCreationBottomBar;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.toolcomponents.BaseOptionsDialog;
import com.talronix.pepoandroid.customview.toolcomponents.PostOptionsView;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.helpers.ViewModel.MessageComposerViewModel;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.MediaItem2;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.talronix.pepoandroid.pojos.mention.SuggestionsListener;
import com.talronix.production.R;

import java.util.ArrayList;

/**
 * Implements six listener interfaces so one object receives clicks, touches, mention picks, emoji
 * picks, view-model updates and query tokens; onClick and onTouch tell their sources apart by view
 * id.
 */
public class BaseCreationFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener,
        AutoSuggestLayout.UserSelectListener,
        EmojiPickerView.EmojiSelectionListener,
        MessageComposerViewModel.MessageComposerView, SuggestionsListener {

    /**
     * Container that receives the suggestion overlay and the reaction picker as extra children on
     * top of the inflated layout.
     */
    private FrameLayout rootView;

    private Toolbar toolbar;
    private ImageView closeView;
    private RelativeLayout postLayout;
    private LinearLayout linkMetaView;

    private MentionsEditText editText;
    private AutoSuggestLayout suggestionView;

    private RelativeLayout bottomView;
    private MessageCreationBottomBar bottomToolbar;
    private TextView remainingCharsText;

    private EmojiPickerView reactionsView;

    /**
     * Set in onAttach and cleared in onDetach; the close button calls canSeekBackward on it.
     */
    private CreationCloseListener listener;
    /**
     * Assigned only through setViewModel; onResume and most click paths call into it, so it must
     * be set before the fragment resumes.
     */
    private MessageComposerViewModel viewModel;

    /**
     * Counts ACTION_MOVE events on the scroll container since the last down event, to tell a tap
     * from a scroll.
     */
    private int moveCount;

    /**
     * Options sheet obtained in onCreate; next_page shows it, showStatus dismisses it, and several
     * view callbacks forward their values to it.
     */
    private PostOptionsView toolSheet;
    private FrameLayout videoFrame;
    private ImageView videoImage;
    private ImageView removeButton;
    private ImageView playButton;

    /**
     * Last Editable passed to setText; onResume writes it back into the field.
     */
    private Editable savedText;

    /**
     * Created lazily by showStatus; its view is added to and removed from homeLayout.
     */
    private FullScreenLoader errorView;
    /**
     * Found in the activity's view hierarchy in onActivityCreated; showStatus returns early while
     * it is null.
     */
    private CustomFrameLayout homeLayout;

    private TextView locationText;
    private TextView nextPageText;

    private FrameLayout askQuestionFrame;

    public TextView getRemainingCharsText() {
        return remainingCharsText;
    }

    public LinearLayout getLinkMetaView() {
        return linkMetaView;
    }

    public FrameLayout getAskQuestionFrame() {
        return askQuestionFrame;
    }

    public TextView getLocationText() {
        return locationText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before any view exists, so the setters that forward to the sheet have a target
        // once the view model starts calling back.
        toolSheet = (PostOptionsView) MyApplication.getHelper().loadPackageInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_base_creation, container, false);
        rootView = (FrameLayout) view.findViewById(R.id.root_view);
        toolbar = (Toolbar) view.findViewById(R.id.app_bar);

        closeView = (ImageView) view.findViewById(R.id.close_view);
        nextPageText = (TextView) view.findViewById(R.id.next_page);
        // Touches on the scroll container go to onTouch, where a gesture with little movement
        // focuses the text field and opens the keyboard.
        view.findViewById(R.id.scroll_container).setOnTouchListener(this);
        locationText = (TextView) view.findViewById(R.id.location_text);
        bottomView = (RelativeLayout) view.findViewById(R.id.message_bottom_view);
        linkMetaView = (LinearLayout) view.findViewById(R.id.link_meta_view);
        view.findViewById(R.id.location_name);
        askQuestionFrame = (FrameLayout) view.findViewById(R.id.ask_ques_fl);
        remainingCharsText = (TextView) view.findViewById(R.id.remaining_chars_description);
        // Fills the min_x_chars format string with AppGlobals.pageSize as its only argument.
        remainingCharsText.setText(ResourceHelper.getFormattedString(R.string.min_x_chars,
                String.valueOf(AppGlobals.pageSize)));


        editText = (MentionsEditText) view.findViewById(R.id.edit_text);
        // Registers this fragment as the field's query-token receiver, and its touches also reach
        // onTouch.
        editText.setQueryTokenReceiver(this);
        editText.setOnTouchListener(this);
        postLayout = (RelativeLayout) view.findViewById(R.id.post_ll);

        // Set Clicks
        locationText.setOnClickListener(this);
        closeView.setOnClickListener(this);


        // The hooks run after every view above has been found, so overrides can use those fields.
        // addPostView gets the media frame to place; the base version does nothing with it.
        onToolbarReady(toolbar);
        onEditTextReady(editText);

        View videoView = createVideoPreview();
        addPostView(postLayout, videoView);
        setupBottomToolbar();

        // Added last to rootView, a FrameLayout, so the suggestion overlay draws above the
        // inflated content.
        suggestionView = new AutoSuggestLayout(getActivity(), 0L);
        suggestionView.setmListener(this);
        rootView.addView(suggestionView.getView());

        return view;
    }

    /**
     * Hook with an empty body; an override places videoView inside parent. Without one the media
     * preview is never attached to the layout.
     */
    protected void addPostView(RelativeLayout parent, View videoView) {

    }

    /**
     * Overridable point through which every link card enters linkMetaView.
     */
    protected void addChildView(LinearLayout parent, View child) {
        parent.addView(child);
    }

    /**
     * Besides enabling and recolouring the button, attaches or removes the click listener, so a
     * disabled next button never reaches onClick.
     */
    protected void setNextPageEnabled(boolean enabled) {
        nextPageText.setEnabled(enabled);
        nextPageText.setTextColor(ResourceHelper.getColorValue(enabled ? R.color.color_30b3c5 : R.color.color_daf2f1));

        if(enabled) {
            nextPageText.setOnClickListener(this);
        }
        else {
            nextPageText.setOnClickListener(null);
        }
    }

    /**
     * Builds in code a frame holding a square image, a remove button in the top end corner and a
     * centred play icon. The frame starts GONE and the play icon stays hidden until setMedia
     * reports a video.
     */
    private View createVideoPreview() {

        videoFrame = new FrameLayout(getContext());
        videoFrame.setId(R.id.video_view_frame_layout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        videoFrame.setLayoutParams(params);
        videoFrame.setVisibility(View.GONE);


        videoImage = new ImageView(getContext());
        videoImage.setId(R.id.video_image);

        // Width and height are both the screen width, so on a 1080 px wide screen the preview is
        // 1080 by 1080.
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(AppGlobals.screenWidthPx, AppGlobals.screenWidthPx);
        imageParams.setMargins(0, ResourceHelper.getDimensionValue(R.dimen.dp_5), 0, ResourceHelper.getDimensionValue(R.dimen.dp_10));

        videoImage.setLayoutParams(imageParams);
        videoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoFrame.addView(videoImage);

        removeButton = new ImageView(getContext());
        removeButton.setId(R.id.remove_button);
        FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_17), ResourceHelper.getDimensionValue(R.dimen.dp_17));
        buttonLayout.setMargins(0, ResourceHelper.getDimensionValue(R.dimen.dp_18), ResourceHelper.getDimensionValue(R.dimen.dp_12), 0);
        buttonLayout.gravity = Gravity.END | Gravity.TOP;
        removeButton.setLayoutParams(buttonLayout);
        removeButton.setPadding(ResourceHelper.getDimensionValue(R.dimen.dp_12), ResourceHelper.getDimensionValue(R.dimen.dp_12), ResourceHelper.getDimensionValue(R.dimen.dp_12), ResourceHelper.getDimensionValue(R.dimen.dp_12));
        removeButton.setScaleType(ImageView.ScaleType.CENTER);
        removeButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.close_small_white));
        removeButton.setBackground(ResourceHelper.getDrawableValue(R.drawable.black_30t_circle));

        videoFrame.addView(removeButton);

        playButton = new ImageView(getContext());
        playButton.setId(R.id.play_button);

        FrameLayout.LayoutParams playButtonLayout = new FrameLayout.LayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_50), ResourceHelper.getDimensionValue(R.dimen.dp_50));
        playButtonLayout.gravity = Gravity.CENTER;

        playButton.setLayoutParams(playButtonLayout);
        playButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.play_button));
        playButton.setVisibility(View.GONE);

        videoFrame.addView(playButton);

        // Both clicks route to onClick, which depends on the ids set above to tell them apart.
        videoImage.setOnClickListener(this);
        removeButton.setOnClickListener(this);

        return videoFrame;
    }

    protected void onEditTextReady(EditText editText) {
        // Do nothing
    }

    /**
     * Reuses an existing bar and detaches its view from any previous parent first, since a view
     * that already has a parent cannot be added to another. The activity is cast to
     * MessageCreationActivity, so it must be that type.
     */
    private void setupBottomToolbar() {
        if(bottomToolbar == null) {
            bottomToolbar = new MessageCreationBottomBar((MessageCreationActivity) getActivity());
        }
        RelativeLayout layout = bottomToolbar.getView();
        if(layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }

        // The bar gets full width and a fixed 45dp height inside bottomView.
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_45)));
        bottomView.addView(layout);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement CreationCloseListener throws at once rather
        // than failing later on the close button.
        if (context instanceof CreationCloseListener) {
            listener = (CreationCloseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up from the activity, not from this fragment's view; showStatus needs it for the
        // status overlay.
        homeLayout = (CustomFrameLayout) getActivity().findViewById(R.id.home_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view model loads first, then the saved text is restored and onQueryChanged receives
        // the field's current text.
        getViewModel().load();
        editText.setText(savedText);
        onQueryChanged(editText.getText().toString());

    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the view model's reference to this fragment.
        getViewModel().setView(null);
        if (listener != null) {
            listener = null;
        }
    }

    protected void onToolbarReady(Toolbar toolbar) {

    }
    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.close_view:
                CommonUtils.hideKeyboardForView(getContext(), editText);
                listener.canSeekBackward();
                break;

            case R.id.next_page:
                // The latest text is handed to the view model before suggestTags, then the
                // keyboard is hidden and the options sheet opened.
                getViewModel().setText(editText.getEditableText());
                getViewModel().suggestTags();
                CommonUtils.hideKeyboardForView(getContext(), editText);
                 toggleToolSheet(true);
                break;

            case R.id.location_text:
                CommonUtils.hideKeyboardForView(getContext(), editText);
                showLocationPicker();
                break;


            case R.id.remove_button:
                // After the media is cleared the next button is re-evaluated from the current text
                // length.
                getViewModel().clearMedia();
                setNextPageEnabled(getViewModel().isTextLongEnough(editText.getText().toString()));
                break;

            case R.id.video_image:
                // Looks up the cached media item by the view model's media id. A video opens the
                // player with its thumbnail's processed path as preview; anything else opens the
                // photo viewer; an empty processed path does nothing.
                int mediaId = getViewModel().getMediaId();
                MediaItem2 mediaItem2 = CachedEntityGetter.getInstance().getLocalMediaInfo(mediaId);

                if(!TextUtils.isEmpty(mediaItem2.getProcessedPath())) {
                    if(mediaItem2.isVideo()) {
                        MediaItem2 thumbnail = CachedEntityGetter.getInstance().getLocalMediaInfo(mediaItem2.getThumbnailMediaId());
                        openVideoPlayer(mediaItem2.getProcessedPath(), thumbnail.getProcessedPath());
                    }
                    else {
                        openPhotoViewer(mediaItem2.getProcessedPath());
                    }
                }
                break;

        }
    }

    /**
     * Shown through the child fragment manager, so the dialog belongs to this fragment.
     */
    public void showLocationPicker() {
        BaseOptionsDialog dialog = MyApplication.getHelper().getLocationPicker();
        dialog.show(getChildFragmentManager(), dialog.getTag());
    }

    @Override
    public void onQueryStarted(QueryToken token) {
        // The token's query text filters the mention suggestion list.
        suggestionView.filterSuggestions(token.getQuery());
    }

    @Override
    public void onSuggestionsFetched(ArrayList<String> urls, ArrayList<MentionsEditText.Suggestion> mentions) {
        MessageComposerViewModel viewModel = getViewModel();
        // Detected URLs are handed to the view model, which fetches their link metadata.
        viewModel.fetchLinks(urls);
    }

    @Override
    public void onSuggestionsDismissed() {
        if (suggestionView != null) {
            suggestionView.hide();
        }
    }

    /**
     * Empty hook that onResume and setText call with the field's current text.
     */
    @Override
    public void onQueryChanged(String query) {

    }

    @Override
    public void onUserSelected(ChatUserData chatUserData) {
        editText.insertMention(chatUserData);
    }

    public MessageComposerViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Always clears existing cards and hides the container first. When show is true it walks the
     * field's URLs in order and stops after two cards or at the end of the list; with no URLs the
     * container stays hidden.
     */
    @Override
    public void setLoading(boolean show) {
        linkMetaView.removeAllViews();
        linkMetaView.setVisibility(View.GONE);

        if(show) {
            ArrayList<String> links = editText.getUrlStrings();
            if(links == null || links.size() <= 0) {
                return;
            }

            MessageComposerViewModel viewModel = getViewModel();
            int i=0;
            int childCount = 0;
            // childCount counts cards actually added, not URLs seen. For URLs a, b, c where a has
            // no metadata: a is skipped, b gives 1, c gives 2 and the loop ends.
            while( i < links.size() && childCount < 2) {
                String entityId = viewModel.getLinkMeta(links.get(i));
                if(!TextUtils.isEmpty(entityId)) {
                    IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(entityId);
                    childCount += addLinkPreview(includedEntityData);
                }
                ++i;
            }

            linkMetaView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSubmitEnabled(boolean enabled) {
        toolSheet.setPostToFacebook(enabled);
    }

    /**
     * Implemented by the host activity; canSeekBackward is called when the close view is tapped.
     */
    public interface CreationCloseListener {
        void canSeekBackward();
    }

    @Override
    public void setLocation(String location) {
        toolSheet.setPostLabel(location);
    }

    /**
     * A null URL hides the preview frame; otherwise the image loads into the square preview and
     * the play icon shows only for video. The next button is re-evaluated in both cases.
     */
    @Override
    public void setMedia(String url, boolean isVideo) {
        if(url != null) {
            ImageUtil.loadImage(url, videoImage, null, false, true, null);
            if(isVideo) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
            videoFrame.setVisibility(View.VISIBLE);
        }
        else {
            videoFrame.setVisibility(View.GONE);
        }

        setNextPageEnabled(getViewModel().isTextLongEnough(editText.getText().toString()));
    }

    /**
     * A null name hides the location text. An empty string leaves the text and its visibility
     * unchanged. A non-empty name is shown and also passed to the options sheet.
     */
    @Override
    public void setPlaceName(String placeName) {
        if(placeName == null) {
            locationText.setVisibility(View.GONE);
        }
        else if(!TextUtils.isEmpty(placeName)) {
            locationText.setText(placeName);
            locationText.setVisibility(View.VISIBLE);
            toolSheet.setLocation(placeName);
        }
    }

    @Override
    public void setDefaultReaction(Emoji emoji) {
        if(bottomToolbar != null) {
            bottomToolbar.setSmileyPreview(emoji);
        }
    }

    /**
     * Keeps the Editable in savedText so onResume can restore it; text must not be null, since
     * toString is called on it.
     */
    @Override
    public void setText(Editable text) {
        editText.setText(text);
        onQueryChanged(text.toString());
        savedText = text;
    }

    /**
     * Links both ways: the fragment keeps the view model and registers itself as its view.
     */
    public void setViewModel(MessageComposerViewModel viewModel) {
        this.viewModel = viewModel;
        viewModel.setView(this);
    }
    @Override
    public void setEditable(boolean value) {
        toolSheet.setShowPostIn(value);
    }

    @Override
    public void setConversationFlag(boolean value) {
        toolSheet.setShowShare(value);
    }

    @Override
    public void setTags(ArrayList<Tag> tags) {
        toolSheet.setTags(tags);
    }

    @Override
    public void setDescription(String url) {
        toolSheet.setChannel(url);
    }

    @Override
    public void setTagLine(String title, String subTitle) {
        // Puts title and subTitle in the toolbar as a two-line title.
        ToolbarHelper.setTwoLineTitle(getActivity(), toolbar, title, subTitle, false);
    }

    /**
     * Copies the field's text into the view model and returns true in every case.
     */
    public boolean onSubmit() {
        MessageComposerViewModel viewModel = getViewModel();
        viewModel.setText(editText.getEditableText());

        return true;
    }

    /**
     * Returns false for the scroll container, so its normal scrolling still runs, and true for
     * root_fl, consuming that event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        switch (v.getId()) {
            case R.id.scroll_container:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // For example, a touch with 3 moves counts as a tap and one with 10 or
                        // more as a scroll.
                        moveCount++;
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Reset on every new pointer so the count covers only the current gesture.
                        moveCount = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                        // Treat a touch with little movement as a tap on the text area
                        if (moveCount < 10) {
                            editText.requestFocus();
                            CommonUtils.showKeyboardForActivityView(getActivity(), editText);
                        }
                        break;
                }
                break;

            case R.id.root_fl:
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Returns how many cards it added, 0 or 1, so setLoading can count toward its limit of two.
     */
    public int addLinkPreview(IncludedEntityData includedEntity) {
        LinearLayout view = createLinkMetaView(includedEntity);
        if(view == null) {
            return 0;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_12), ResourceHelper.getDimensionValue(R.dimen.dp_6), ResourceHelper.getDimensionValue(R.dimen.dp_12), ResourceHelper.getDimensionValue(R.dimen.dp_6));
        view.setLayoutParams(params);
        addChildView(linkMetaView, view);
        return 1;
    }

    /**
     * Returns null for null data, for a content type that is neither an HTML alias nor video, and
     * for a video whose player type is disabled. HTML aliases are read as LinkPreview and videos
     * as VideoContent.
     */
    private LinearLayout createLinkMetaView(IncludedEntityData includedEntityData) {
        LinearLayout view = null;
        if(includedEntityData == null) {
            return null;
        }


        IncludedEntityData.ContentType contentType = includedEntityData.getContentType();
        String data = null;
        String desc = null;
        String domain = null;
        String image = null;

        if(contentType.isHtmlTypeAlias()) {
            LinkPreview linkPreview = (LinkPreview) includedEntityData.getEntity();
            data = linkPreview.getTitle();
            desc = linkPreview.getDescription();
            domain = linkPreview.getDomain();
            image = linkPreview.getImageUrl();
        }
        else if(contentType.isVideoType()) {
            if(!includedEntityData.getPlayerType().isEnabled()) {
                return null;
            }

            VideoContent videoContent = (VideoContent) includedEntityData.getEntity();
            data = videoContent.getTitle();
            desc = videoContent.getDescription();
            domain = videoContent.getDomain();
            image = videoContent.getImageUrl();
        }
        else {
            return null;
        }


        // Inflated with the application context and no parent; addLinkPreview sets its layout
        // params afterwards.
        view = (LinearLayout) View.inflate(AppGlobals.application, R.layout.web_link_meta_info_view, null);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.desc);
        TextView domainView = (TextView) view.findViewById(R.id.domain);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        // Each field is hidden when empty or when it equals the text null in any letter case, so a
        // title of NULL is hidden as well.
        if(TextUtils.isEmpty(data) || "null".equalsIgnoreCase(data)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(data);
            title.setVisibility(View.VISIBLE);
        }

        if(TextUtils.isEmpty(desc) || "null".equalsIgnoreCase(desc)) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(desc);
            description.setVisibility(View.VISIBLE);
        }

        if(TextUtils.isEmpty(domain) || "null".equalsIgnoreCase(domain)) {
            domainView.setVisibility(View.GONE);
        } else {
            domainView.setText(domain);
            domainView.setVisibility(View.VISIBLE);
        }

        if(TextUtils.isEmpty(image) || "null".equalsIgnoreCase(image)) {
            imageView.setVisibility(View.GONE);
        } else {
            ImageUtil.loadImage(image, imageView);
            imageView.setVisibility(View.VISIBLE);
        }

        // The card's entity is stored as the tag of its main layout, and its clicks go to onClick.
        view.findViewById(R.id.main_layout).setTag(includedEntityData.getEntity());

        view.findViewById(R.id.main_layout).setOnClickListener(this);



        return view;
    }

    /**
     * Copies the field's text into the view model, as onSubmit does, without a result.
     */
    public void syncEditText() {
        MessageComposerViewModel viewModel = getViewModel();
        viewModel.setText(editText.getEditableText());
    }

    /**
     * Creates a new picker on each call, binds it to the view model's conversation id and slides
     * it in over rootView.
     */
    public void showReactions() {
        reactionsView = new EmojiPickerView(getActivity());
        reactionsView.setmListener(this);
        reactionsView.initViews();
        reactionsView.setmChatId(getViewModel().getConversationId());
        reactionsView.setmHeading("All Reactions");
        animateInView(reactionsView);
    }

    /**
     * The view is added to rootView before the animation starts; fillAfter keeps it at the
     * animation's end position.
     */
    public void animateInView(View reactionsView) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        rootView.addView(reactionsView);
        reactionsView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Slides the view down by 5.2 times its own height over 400 ms and removes it from rootView in
     * the same call. The emoji is applied in onAnimationEnd only when it is non-null with
     * non-empty text.
     */
    public void animateOutView(final View reactionsView, final Emoji emoji) {
        TranslateAnimation slideAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.2f);
        slideAction.setDuration(400);
        slideAction.setFillAfter(true);
        slideAction.setFillEnabled(true);
        reactionsView.startAnimation(slideAction);
        rootView.removeView(reactionsView);

        slideAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (emoji != null && !TextUtils.isEmpty(emoji.getText())) {


                    // The chosen reaction is stored in the view model and shown on the bottom bar
                    // preview.
                    MessageComposerViewModel viewModel = getViewModel();
                    viewModel.setDefaultReaction(emoji);
                    setDefaultReaction(emoji);

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    @Override
    public void onEmojiPicked(Emoji emoji, long from, long to) {
        // Any exception while closing the picker is printed and swallowed.
        try {
            animateOutView(reactionsView, emoji);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Closes the picker with a null emoji, so no reaction is applied.
        animateOutView(reactionsView, null);
    }

    /**
     * An empty URL is ignored; the viewer gets the URL and an empty SpannableString as its message
     * extra.
     */
    public void openPhotoViewer(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Intent intent = new Intent(getContext(), PhotoViewer.class);

            intent.putExtra("image_url", imageUrl);
            intent.putExtra("message", new SpannableString(""));

            startActivity(intent);

        }
    }

    /**
     * An empty video URL shows a toast instead of opening the player.
     */
    public void openVideoPlayer(String videoUrl, String previewImage) {
        if (!TextUtils.isEmpty(videoUrl)) {
            Intent intent = new Intent(getActivity(), FullScreenVideoPlayerActivity.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("image_url", previewImage);
            startActivity(intent);
        }
        else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.invalid_video_url), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * true shows the sheet through the child fragment manager; false dismisses it.
     */
    private void toggleToolSheet(boolean shouldOpen) {
        if(shouldOpen) {
            toolSheet.show(getChildFragmentManager(), toolSheet.getTag());
        }
        else {
            toolSheet.dismiss();
        }
    }

    @Override
    public void showStatus(boolean show, final String heading, String message, final int status) {
        if(errorView == null) {
            errorView = new FullScreenLoader(getContext());
        }

        if(homeLayout == null || errorView == null) {
            return;
        }
        final View loaderView = errorView.getView();
        // Removing first means the same loader view is never added to homeLayout twice.
        homeLayout.removeView(loaderView);
        errorView.hideProgress();
        if(show) {
            toggleToolSheet(false);
            homeLayout.addView(loaderView);

            // For Errors
            if(status == -1) {
                errorView.showError(message,new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleToolSheet(true);
                        showStatus(false, "", "", 0);
                    }
                });
            }
            else if(status == 1) {
                errorView.showSuccessAction(heading, message, getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MessageCreationActivity) getActivity()).finishToFeed();
                    }
                });
            }
            else if(status == 2) {
                ((MessageCreationActivity) getActivity()).finishToFeed();
            }
            else {
                errorView.showProgress(message);
            }
        }
    }

    /**
     * Hands activity results to the Facebook callback manager held by the sheet's helper, and logs
     * when it reports the result as handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (toolSheet != null) {
            FacebookConnectHelper helper = toolSheet.getFacebookHelper();
            if (helper != null && helper.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
                Log.d(getClass().getName(), "Facebook Connect OnActivityResult");
            }
        }
    }

}
