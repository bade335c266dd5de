/*
 * Renders one chat message as three stacked children built in the constructor: a tagged-place
 * line, the caption text, and a vertical container of web link, image and video previews. bind
 * stores the data and fills the text, then the location, then the previews, because adding an
 * attachment preview hides the caption that bindMessageText just showed and appends a copy under
 * the preview. unbind must run before the view is bound again, since previews are only ever
 * appended and includedCount is reset nowhere else. Clicks go to a weakly held
 * MessageInteractionListener, and a MessageViewListener learns whether the previews call for a
 * side container.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.emoji.ExpandableTextLayout;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.LinkPreview;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.production.R;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Also serves as the click listener for the link cards and thumbnails it inflates; onClick tells
 * them apart by view id.
 */
public class BaseMessageView extends RelativeLayout implements View.OnClickListener {

    public BaseMessageData getBaseMessageData() {
        return  baseMessageData;
    }

    private PepoTextView locationView;
    private ExpandableTextLayout messageView;
    private LinearLayout includesContainer;
    private BaseMessageData baseMessageData;
    /**
     * Number of previews actually added since the last unbind; bindIncludes stops adding message
     * includes once it reaches 2, while attachments are added without this limit.
     */
    private int includedCount = 0;
    /**
     * Kept after bind so getCaptionTextView can place a copy of the caption beneath an attachment
     * preview.
     */
    private FormattedBaseMessage captionText;
    /**
     * Held weakly so this view does not keep the listener alive; getmListener returns null when
     * none was set or the referenced one has been collected, and every caller checks for that.
     */
    private WeakReference<MessageInteractionListener> interactionListener;
    private WeakReference<MessageViewListener> viewListener;
    /**
     * Width in pixels given to every image and video preview box; computeDimensions and
     * getSixteenIsToNineDimensions derive the heights from it.
     */
    private int availableWidth;
    /**
     * Line limit for the caption and its copy; the two-argument constructor passes
     * Integer.MAX_VALUE, which leaves the text unlimited in practice.
     */
    private final int maxLines;

    /**
     * Side margins shared by the location line, the caption and the caption copy; subclasses
     * override these hooks to indent the message body.
     */
    protected int getLeftMargin() {
        return ResourceHelper.getDimensionValue(R.dimen.dp_10);
    }

    protected int getRightMargin() {
        return ResourceHelper.getDimensionValue(R.dimen.dp_10);
    }

    /**
     * Added only to the left margin of each preview, on top of any web link margin.
     */
    protected int getIncludesLeftMargin() {
        return 0;
    }

    /**
     * Extra side margins given only to web link cards and YouTube videos, so other previews have
     * no side margins apart from getIncludesLeftMargin.
     */
    protected int getWebLinkLeftMargin() {
        return ResourceHelper.getDimensionValue(R.dimen.dp_10);
    }

    protected int getWebLinkRightMargin() {
        return ResourceHelper.getDimensionValue(R.dimen.dp_10);
    }

    public void setBaseMessageInteractionInterface(MessageInteractionListener listener) {
        interactionListener = new WeakReference<MessageInteractionListener>(listener);
    }

    public MessageInteractionListener getmListener() {
        if (interactionListener != null) {
            return interactionListener.get();
        } else {
            return null;
        }
    }

    public void setBaseMessageViewInterface(MessageViewListener listener) {
        viewListener = new WeakReference<MessageViewListener>(listener);
    }

    public MessageViewListener getViewmListener() {
        if (viewListener != null) {
            return viewListener.get();
        } else {
            return null;
        }
    }

    /**
     * Shortcut for a caption with no practical line limit.
     */
    public BaseMessageView(Context context, int availableWidth) {
        this(context, availableWidth, Integer.MAX_VALUE);
    }
    
    /**
     * maxLines is assigned before initViews because addMessageView applies it to the caption view.
     */
    public BaseMessageView(Context context, int availableWidth, int maxLines) {
        super(context);
        this.availableWidth = availableWidth;
        setId(R.id.message_view);
        this.maxLines = maxLines;
        initViews(context);
    }
    
    /**
     * The relative rules chain the children by id: the caption sits below message_location and the
     * previews container below message.
     */
    private void initViews(Context context) {
        addLocationView(context);
        addMessageView();
        addIncludesView(context);
    }

    /**
     * Starts GONE; bindLocation shows it only when a cached place is tagged. Single-line with an
     * end ellipsis so long addresses do not wrap.
     */
    private void addLocationView(Context context) {
        locationView = new PepoTextView(context);
        locationView.setId(R.id.message_location);
        locationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        locationView.setTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
        locationView.setLinksClickable(true);
        locationView.setBackground(null);
        locationView.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.location_blue_icon), null, null, null);
        locationView.setCompoundDrawablePadding(ResourceHelper.getDimensionValue(R.dimen.dp_5));
        locationView.setEllipsize(TextUtils.TruncateAt.END);
        locationView.setSingleLine(true);
        locationView.setVisibility(View.GONE);
        locationView.setPadding(0, ResourceHelper.getDimensionValue(R.dimen.dp_2), 0, 0);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.leftMargin = getLeftMargin();
        layoutParams.rightMargin = getRightMargin();
        locationView.setLayoutParams(layoutParams);
        addView(locationView);
    }

    /**
     * The size set here is replaced on every bind by getTextSize; the LinkMovementMethod lets link
     * spans in the caption receive taps.
     */
    private void addMessageView() {
        messageView = new ExpandableTextLayout(getContext());
        messageView.setId(R.id.message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setTextColor(ResourceHelper.getColorValue(R.color.color_435353));
        messageView.setLinksClickable(true);
        messageView.setLineSpacing(1f, 1.2f);
        messageView.setMovementMethod(new LinkMovementMethod());
        messageView.setLinkTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
        messageView.setPadding(0, ResourceHelper.getDimensionValue(R.dimen.dp_8), 0, 0);
        messageView.setMaxLines(maxLines);
        LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams2.addRule(RelativeLayout.BELOW, R.id.message_location);
        layoutParams2.leftMargin = getLeftMargin();
        layoutParams2.rightMargin = getRightMargin();
        messageView.setLayoutParams(layoutParams2);
        addView(messageView);
    }

    /**
     * MATCH_PARENT width with no side margins, so each preview's own margins set in
     * addIncludedEntity decide its inset.
     */
    private void addIncludesView(Context context) {
        includesContainer = new LinearLayout(context);
        includesContainer.setOrientation(LinearLayout.VERTICAL);
        includesContainer.setId(R.id.includes);
        includesContainer.setPadding(0, 0, 0, ResourceHelper.getDimensionValue(R.dimen.dp_3));
        includesContainer.setBackground(null);
        LayoutParams layoutParams3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams3.addRule(RelativeLayout.BELOW, R.id.message);
        includesContainer.setLayoutParams(layoutParams3);
        addView(includesContainer);
    }

    /**
     * Requires a non-null baseMessageData whose includes and attachments lists are non-null, since
     * bindLocation and bindIncludes read them without checks.
     */
    public void bind(BaseMessageData baseMessageData, FormattedBaseMessage captionText) {
        this.baseMessageData = baseMessageData;
        this.captionText = captionText;
        bindMessageText();
        bindLocation();
        bindIncludes();
    }

    /**
     * Calls reset on the reused text view before any new text; a null or empty caption hides the
     * view. Typeface and size are applied on every bind so the subclass hooks win over the
     * constructor's defaults.
     */
    private void bindMessageText() {
        messageView.reset();
        if (!TextUtils.isEmpty(captionText)) {
            messageView.setText(captionText);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setText(null);
            messageView.setVisibility(View.GONE);
        }
        messageView.setTypeface(getTextTypeface(getContext()));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
    }

    /**
     * Shows the line only when the message tags a place and the cache holds that entity, which is
     * then cast to Place. The address is tappable only when the place has a URL: the tap reports
     * that URL with empty title and domain and the touch area is widened; otherwise any listener
     * left from a previous message is cleared.
     */
    public void bindLocation() {
        if (!TextUtils.isEmpty(baseMessageData.getTaggedPlace())
                && CachedEntityGetter.getInstance().getIncludedEntity(baseMessageData.getTaggedPlace()) != null) {
            final Place place = (Place) CachedEntityGetter.getInstance().getIncludedEntity(baseMessageData.getTaggedPlace()).getEntity();
            locationView.setText(place.getAddressWithVicinity());
            locationView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(place.getUrl())) {
                locationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageInteractionListener listener = getmListener();
                        if (listener != null) {
                            listener.onLinkTracked(place.getUrl(), "", "");
                        }
                    }
                });
                ToolbarHelper.expandTouchArea(locationView, 20);
            } else {
                locationView.setOnClickListener(null);
            }
        } else {
            locationView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the image resize registered under the message id that bindIncludes stored as the
     * container tag, and resets includedCount so the next bind starts a fresh limit of two
     * includes.
     */
    public void unbind() {
        includesContainer.removeAllViews();
        final Object o = includesContainer.getTag();
        if (o != null) {
            ImageUtil.cancelResize((long) o);
        }
        baseMessageData = null;
        includedCount = 0;
    }

    public void bindIncludes() {
        // The tag is the message id boxed as a Long; unbind reads it back with a long cast to
        // cancel the resize.
        includesContainer.setTag(Long.valueOf(baseMessageData.getMessageId()));
        ArrayList<String> includes = baseMessageData.getIncludes();
        ArrayList<String> attachments = baseMessageData.getAttachments();
        boolean showRightContainer = false;
        if (includes.size() > 0 || attachments.size() > 0) {
            Boolean allowCaption = false;

            // Every attachment is added whatever includedCount is, and any attachment skips the
            // includes loop below, so a message with attachments shows none of its link or media
            // includes.
            for (String attachmentId : attachments) {
                addIncludedEntity(attachmentId, true);
                allowCaption = true;
                showRightContainer = true;
            }

            // When a place is tagged and cached with a place type, the entity named by its
            // link_included_entity_id is dropped from includes so it is not previewed alongside
            // the location line; a missing key yields an empty id.
            if (!allowCaption) {
                if (includes.size() > 0 && !TextUtils.isEmpty(baseMessageData.getTaggedPlace())) {
                    IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(baseMessageData.getTaggedPlace());
                    if (includedEntityData != null && includedEntityData.getContentTypeInfo().isPlaceType()) {
                        Place place = (Place) includedEntityData.getEntity();
                        JSONObject json = place.getJson();
                        String includedEntityId = json.optString("link_included_entity_id", "");
                        includes.remove(includedEntityId);
                    }
                }

                // Stops after two previews. Example: includes of a link, an image and a video, all
                // cached, add the link and the image (count 2), and the video hits the break;
                // showRightContainer turns true at the link. Includes that are not cached or not
                // previewable add nothing and do not count.
                for (String include : includes) {
                    if (includedCount < 2) {
                        addIncludedEntity(include, false);
                        // The side-container flag is decided from the cached type, separately from
                        // whether addIncludedEntity produced a view.
                        if (!showRightContainer) {
                            IncludedEntityData includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(include);
                            if (includedEntityData != null && (includedEntityData.getContentTypeInfo().isHtmlTypeAlias() || includedEntityData.getContentTypeInfo().isVideoType() || includedEntityData.getContentTypeInfo().isImageType())) {
                                showRightContainer = true;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
            // Hidden messages never ask for the side container, whatever they include.
            if (baseMessageData.isHidden()) {
                showRightContainer = false;
            }
            // The listener hears the outcome on every bind, with false when there is nothing to
            // include.
            includesContainer.setVisibility(View.VISIBLE);
            MessageViewListener listener = getViewmListener();
            if (listener != null) {
                listener.onIncludesChanged(showRightContainer);
            }
        } else {
            includesContainer.setVisibility(View.GONE);
            MessageViewListener listener = getViewmListener();
            if (listener != null) {
                listener.onIncludesChanged(false);
            }
        }
    }
    
    /**
     * Only cached entities of web link, image or video type produce a view; other types and
     * unknown ids are ignored and do not count. Each preview gets a dp_10 top margin, and
     * includedCount rises only when a view is actually added.
     */
    public void addIncludedEntity(String messageIncludedEntityId, boolean isAttachment) {
        IncludedEntityData includedEntityData;
        includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(messageIncludedEntityId);
        if (includedEntityData != null) {
            int margin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
            final IncludedEntityData.ContentType contentType = includedEntityData.getContentType();
            if (contentType.isHtmlTypeAlias() || contentType.isImageType() || contentType.isVideoType()) {
                LinearLayout includeView = createMetaView(includedEntityData);
                if (includeView != null) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int leftMargin = 0;
                    int rightMargin = 0;
                    if (contentType.isHtmlTypeAlias() || (contentType.isVideoType() && includedEntityData.getPlayerType().isYoutube())) {
                        leftMargin += getWebLinkLeftMargin();
                        rightMargin += getWebLinkRightMargin();
                    }
                    layoutParams.setMargins(leftMargin + getIncludesLeftMargin(), margin, rightMargin, 0);
                    includeView.setLayoutParams(layoutParams);
                    includesContainer.addView(includeView);
                    // The main messageView is hidden and a caption copy is appended after this
                    // preview. This runs for every preview added with isAttachment, and
                    // subclasses can turn it off through shouldShowCaption.
                    if (isAttachment && shouldShowCaption()) {
                        View captionTextView = getCaptionTextView();
                        messageView.setVisibility(View.GONE);
                        if (captionTextView != null) {
                            includesContainer.addView(captionTextView);
                        }
                    }
                    includedCount++;
                }
            }
        }
    }
    
    /**
     * Subclasses return false to keep the caption in its usual place above attachment previews
     * instead of repeating it beneath them.
     */
    protected boolean shouldShowCaption() {
        return true;
    }

    /**
     * Returns null for any other content type after logging it, which addIncludedEntity treats as
     * nothing to add. Previews are inflated from AppGlobals.application rather than this view's
     * context.
     */
    private LinearLayout createMetaView(IncludedEntityData includedEntityData) {
        LinearLayout metaView = null;
        Log.d(getClass().getName(), "Found meta for entity: " + includedEntityData.getContentTypeInfo());
        IncludedEntityData.ContentType contentType = includedEntityData.getContentType();
        // Link card: each of title, description, domain and image is hidden when empty or the
        // literal text "null" in any case; main_layout carries the LinkPreview as its tag so
        // onClick can report its href, title and domain.
        if (contentType.isHtmlTypeAlias()) {
            final LinkPreview linkPreview = (LinkPreview) includedEntityData.getEntity();
            metaView = (LinearLayout) View.inflate(AppGlobals.application, R.layout.web_link_meta_info_view, null);
            TextView titleView = (TextView) metaView.findViewById(R.id.title);
            TextView descView = (TextView) metaView.findViewById(R.id.desc);
            TextView domainView = (TextView) metaView.findViewById(R.id.domain);
            ImageView imageView = (ImageView) metaView.findViewById(R.id.image);
            String title = linkPreview.getTitle();
            String desc = linkPreview.getDescription();
            String domain = linkPreview.getDomain();
            String imageUrl = linkPreview.getImageUrl();
            if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(desc) && !"null".equalsIgnoreCase(desc)) {
                descView.setText(desc);
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(domain) && !"null".equalsIgnoreCase(domain)) {
                domainView.setText(domain);
                domainView.setVisibility(View.VISIBLE);
            } else {
                domainView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(imageUrl) && !"null".equalsIgnoreCase(imageUrl)) {
                ImageUtil.loadImage(imageUrl, imageView);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            metaView.findViewById(R.id.main_layout).setTag(linkPreview);
            metaView.findViewById(R.id.main_layout).setOnClickListener(this);
        } else if (contentType.isImageType()) {
            ImageContent imageItem = (ImageContent) includedEntityData.getEntity();
            metaView = (LinearLayout) View.inflate(AppGlobals.application, R.layout.image_link_meta_info_view, null);
            float imageWidth = imageItem.getWidth();
            float imageHeight = imageItem.getHeight();
            ImageView imageView = (ImageView) metaView.findViewById(R.id.image);
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            Dimensions dimensions = computeDimensions(imageWidth, imageHeight);
            frameParams.width = dimensions.getWidth();
            frameParams.height = dimensions.getHeight();
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(frameParams);
            ProgressBar progressBar = (ProgressBar) metaView.findViewById(R.id.load_progress);
            baseMessageData.getMessageId();
            if (imageItem.getImageUrl() != null && !"null".equalsIgnoreCase(imageItem.getImageUrl())) {
                String url = imageItem.getImageUrl();
                if (baseMessageData.isHidden()) {
                    imageView.setImageURI(Uri.parse(url));
                } else {
                    ImageUtil.loadImage(url, imageView, progressBar, true, true, null);
                }
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(this);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else if (contentType.isVideoType()) {
            final VideoContent videoItem = (VideoContent) includedEntityData.getEntity();
            metaView = (LinearLayout) View.inflate(AppGlobals.application, R.layout.video_link_meta_info_view, null);
            ImageView playButton = (ImageView) metaView.findViewById(R.id.play_button);
            LinearLayout videoViewExpandable = (LinearLayout) metaView.findViewById(R.id.video_view_container);
            FrameLayout videoViewContainer = (FrameLayout) metaView.findViewById(R.id.video_view_frame_layout);
            ProgressBar progressBar = (ProgressBar) metaView.findViewById(R.id.load_progress);
            ImageView imageView = (ImageView) metaView.findViewById(R.id.image);
            TextView duration = (TextView) metaView.findViewById(R.id.video_duration);
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            if (includedEntityData.getPlayerType().isYoutube()) {
                videoViewExpandable.setBackgroundColor(Color.WHITE);
                videoViewExpandable.setBackground(ResourceHelper.getDrawableValue(R.drawable.web_link_border));
                String title = videoItem.getTitle();
                String desc = videoItem.getDescription();
                String domain = videoItem.getDomain();
                if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
                    TextView titleView = (TextView) metaView.findViewById(R.id.title);
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(desc) && !"null".equalsIgnoreCase(desc)) {
                    TextView descView = (TextView) metaView.findViewById(R.id.desc);
                    descView.setText(desc);
                    descView.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(domain) && !"null".equalsIgnoreCase(domain)) {
                    TextView domainView = (TextView) metaView.findViewById(R.id.domain);
                    domainView.setText(domain);
                    domainView.setVisibility(View.VISIBLE);
                }
                duration.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_8);
                params.rightMargin = ResourceHelper.getDimensionValue(R.dimen.dp_8);
                params.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.dp_8);
                videoViewContainer.setLayoutParams(params);
                Dimensions dimensions = getSixteenIsToNineDimensions();
                frameParams.width = dimensions.getWidth();
                frameParams.height = dimensions.getHeight();
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(frameParams);
            } else if (includedEntityData.getPlayerType().isNative()) {
                int durationInSeconds = videoItem.getDuration();
                if (durationInSeconds > 0) {
                    duration.setText(CommonUtils.formatDuration(durationInSeconds));
                    duration.setVisibility(View.VISIBLE);
                } else {
                    duration.setVisibility(View.GONE);
                }
                float imageWidth = videoItem.getWidth();
                float imageHeight = videoItem.getHeight();
                Dimensions dimensions = computeDimensions(imageWidth, imageHeight);
                frameParams.width = dimensions.getWidth();
                frameParams.height = dimensions.getHeight();
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(frameParams);
            }
            // Hidden messages set the thumbnail URL directly; others load it through ImageUtil
            // with the progress bar and play button. The thumbnail is made clickable and visible
            // even when there is no URL.
            String url = videoItem.getImageUrl();
            if (!TextUtils.isEmpty(url) && !"null".equalsIgnoreCase(url)) {
                getViewmListener();
                if (baseMessageData.isHidden()) {
                    imageView.setImageURI(Uri.parse(url));
                } else {
                    ImageUtil.loadImage(url, imageView, progressBar, playButton);
                }
            }
            imageView.setOnClickListener(this);
            imageView.setVisibility(View.VISIBLE);
        } else {
            Log.d(getClass().getName(), "Unexpected entity: " + contentType);
        }
        return metaView;
    }

    // Landscape images get a 4:3 box, square and portrait images a square one.
    private Dimensions computeDimensions(float imageWidth, float imageHeight) {
        // Worked example at availableWidth 1080: a 1920x1080 image gives ratio 1.78, so 1080x810;
        // 600x800 gives 0.75, so 1080x1080; a zero or negative side keeps ratio 1, so the box is
        // square. The 4:3 height uses integer division, so width 1001 gives 750.
        float ratio = 1f;
        if (imageWidth > 0 && imageHeight > 0) {
            ratio = imageWidth / imageHeight;
        }
        boolean isSquareRatio = false;
        boolean isAspectRatio43 = false;
        if (ratio == (float) 1) {
            isSquareRatio = true;
        } else if (ratio > (float) 1) {
            isAspectRatio43 = true;
        } else {
            isSquareRatio = true;
        }
        int width = availableWidth;
        int height = 0;
        if (isSquareRatio) {
            height = width;
        } else if (isAspectRatio43) {
            height = (width * 3) / 4;
        }
        return new Dimensions(width, height);
    }

    /**
     * Used only for YouTube thumbnails; width 1080 gives 1080*9/16 = 607 after integer truncation.
     */
    private Dimensions getSixteenIsToNineDimensions() {
        int width = availableWidth;
        int height = (width * 9) / 16;
        return new Dimensions(width, height);
    }

    /**
     * Returns null when the caption is empty, in which case the main text is already GONE and
     * nothing is appended. Builds a new view on each call, so every attachment preview gets its
     * own copy with the caption's side margins and dp_10 above.
     */
    private View getCaptionTextView() {
        View v = null;
        if (!TextUtils.isEmpty(captionText)) {
            v = LayoutInflater.from(AppGlobals.application).inflate(R.layout.basic_emojicon_text_view, null);
            ExpandableTextLayout textView = (ExpandableTextLayout) v.findViewById(R.id.emojicon_text_view);
            textView.setTextColor(ResourceHelper.getColorValue(R.color.color_435353));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setMaxLines(maxLines);
            textView.setLinksClickable(true);
            textView.setTextColor(ResourceHelper.getColorValue(R.color.color_435353));
            textView.setLineSpacing(1f, 1.2f);
            FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textViewParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
            textViewParams.leftMargin = getLeftMargin();
            textViewParams.rightMargin = getRightMargin();
            textView.setLayoutParams(textViewParams);
            textView.setText(captionText);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        MessageInteractionListener listener = getmListener();
        switch (view.getId()) {
            case R.id.main_layout:
                if (listener != null) {
                    LinkPreview linkPreview = (LinkPreview) view.getTag();
                    listener.onLinkTracked(linkPreview.getHref(), linkPreview.getTitle(), linkPreview.getDomain());
                }
                break;
            case R.id.image:
                if (listener != null) {
                    listener.onMessageDataClicked(baseMessageData);
                }
                break;
        }
    }

    /**
     * Applied on each bind; subclasses override this and getTextSize, which is read in sp, to
     * restyle the caption.
     */
    protected Typeface getTextTypeface(Context context) {
        return TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf");
    }

    protected int getTextSize() {
        return 14;
    }
    
    /**
     * Width and height pair in pixels returned by the preview sizing helpers.
     */
    public static class Dimensions {
        private int width;
        private int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Receives taps: thumbnails report the bound message, while link cards and place lines report
     * a URL with title and domain, both empty for places.
     */
    public interface MessageInteractionListener {
        void onMessageDataClicked(BaseMessageData messageData);
        void onLinkTracked(String url, String title, String domain);
    }

    /**
     * Called at the end of every bindIncludes; the flag is true only for a non-hidden message with
     * any attachment or with an include of web link, video or image type.
     */
    public interface MessageViewListener {
        void onIncludesChanged(boolean showRightContainer);
    }

}
