/*
 * Builds a reply preview inside a RelativeLayout from a ReplyData, taken either from the entity
 * cache by id or passed in directly. setData tags the view with the reply's ids, keeps the reply,
 * and for an active reply adds children in a fixed order: user name, optional city line, message
 * text, and an optional image or video thumbnail. Each child is placed with a BELOW rule on the id
 * of an earlier child, so the add order matters. addLocationView writes messageAnchorId, which
 * addMessageView then reads, so the location step must run before the message step.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.emoji.ExpandableTextLayout;
import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldTextView;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedConversation;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.production.R;

public class ReplyView extends RelativeLayout{

    /**
     * Loaded once per class from the application, with no view instance needed; it is read only by
     * getTypeface.
     */
    private static Typeface semiboldTypeface = TypefaceLoader.getTypeface(AppGlobals.application,"fonts/SourceSansPro-Semibold.ttf");

    /**
     * Width in pixels, used both for this container's layout params and for the message view's
     * width.
     */
    private int replyWidth;

    /**
     * Line limit handed to the message view in addMessageView.
     */
    private final int maxLines;

    /**
     * Null until setData gets a non-null ReplyData; the add and lookup methods read it without a
     * null check, so they must run after that.
     */
    private ReplyData reply;

    /**
     * Id of the view the message is placed below, either R.id.message_location or R.id.user_name.
     */
    private int messageAnchorId;

    /**
     * The container gets a fixed width and wrap-content height, plus the id R.id.reply_container.
     */
    public ReplyView(Context context,int replyWidth, int maxLines) {
        super(context);
        this.maxLines = maxLines;
        this.replyWidth = replyWidth;

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(replyWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setId(R.id.reply_container);
    }

    /**
     * If the cache has no entry for the id, the overload below returns at once and the view keeps
     * its current tags and children.
     */
    public void setData(long replyId){
        ReplyData replyData = CachedEntityGetter.getInstance().getReplyData(replyId);
        setData(replyData);
    }

    public void setData(ReplyData replyData){


        if(replyData == null)
            return;

        // The tags are set before the isActive check, so an inactive reply still carries its ids
        // while showing no children: its own id and the id of the message it replies to.
        setTag(R.id.reply_id,replyData.getMessageId());
        setTag(R.id.message_id,replyData.getParentMessageId());

        // The reply is kept even when inactive, but no children are built for it then.
        reply = replyData;

        if(!replyData.isActive())
            return;

        // User name goes first because the location and message rules refer to R.id.user_name, and
        // the media view refers to R.id.message added just before it.
        addView(getReplyUserNameView());

        addLocationView();

        addMessageView();

        addMediaView();
    }

    // adds the image or video thumbnail of the reply below the message
    private void addMediaView(){

        // A missing entity or content type leaves both flags false, so no media view is added.
        IncludedEntityData entity = reply.getPrimaryEntity();

        boolean showImage = false;
        boolean showVideo = false;

        if(entity != null && entity.getContentType() != null){
            IncludedEntityData.ContentType contentType = entity.getContentType();

            showImage = contentType.isImageType();
            showVideo = contentType.isVideoType();
        }

        if(showVideo || showImage){

            RelativeLayout replyMediaView = new RelativeLayout(MyApplication.getInstance().getApplicationContext());
            replyMediaView.setId(R.id.reply_media_view);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.BELOW,R.id.message);
            replyMediaView.setLayoutParams(layoutParams);

            ImageView replyImageView = new ImageView(MyApplication.getInstance().getApplicationContext());
            replyImageView.setId(R.id.reply_image);

            replyImageView.setBackgroundColor(ResourceHelper.getColorValue(R.color.color_a1a1a1));
            replyImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            replyMediaView.addView(replyImageView);


            // The spinner is centered over the thumbnail and given to ImageUtil.loadImage together
            // with the image view.
            ProgressBar progressBar = new ProgressBar(MyApplication.getInstance().getApplicationContext());

            LayoutParams pbLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pbLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

            progressBar.setLayoutParams(pbLayoutParams);
            replyMediaView.addView(progressBar);

            // Shared by both branches; only the 5dp top margin is set here, and the width and
            // height are filled in below.
            RelativeLayout.LayoutParams imageLayoutParams    = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageLayoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_5);


            if(showImage){
                // The cast relies on an image content type always carrying an ImageContent entity.
                ImageContent imageContent = (ImageContent) entity.getEntity();

                // displayDensity is on both sides, so it cancels and only width/height counts. For
                // example, 1080x1350 gives 0.8, and with dp_150 at 450 px the uncapped width is
                // 360 px.
                float imageRatio = (imageContent.getWidth()*AppGlobals.displayDensity)/(imageContent.getHeight()*AppGlobals.displayDensity);

                // The height is fixed at dp_150, and this value is used only to scale the width
                // from the ratio.
                float maxHeight = ResourceHelper.getDimensionValue(R.dimen.dp_150);

                float maxWidth = imageRatio*maxHeight;

                imageLayoutParams.height = ResourceHelper.getDimensionValue(R.dimen.dp_150);
                // The width is the smaller of the ratio-derived width and
                // AppGlobals.screenWidthPx, while the height is fixed at dp_150.
                imageLayoutParams.width = Math.min((int) maxWidth,AppGlobals.screenWidthPx);

                replyImageView.setLayoutParams(imageLayoutParams);

                ImageUtil.loadImage(imageContent.getImageUrl(),replyImageView,progressBar);

            }else {

                // Same sizing as the image branch. If the height is zero, the float ratio is
                // infinite, the int cast gives Integer.MAX_VALUE, and the width falls back to
                // screenWidthPx.
                VideoContent videoContent = (VideoContent) entity.getEntity();

                float imageRatio = (videoContent.getWidth()*AppGlobals.displayDensity)/(videoContent.getHeight()*AppGlobals.displayDensity);

                float maxHeight = ResourceHelper.getDimensionValue(R.dimen.dp_150);

                float maxWidth = imageRatio*maxHeight;

                imageLayoutParams.height = ResourceHelper.getDimensionValue(R.dimen.dp_150);
                imageLayoutParams.width = Math.min((int) maxWidth,AppGlobals.screenWidthPx);

                replyImageView.setLayoutParams(imageLayoutParams);

                ImageView playButton = new ImageView(MyApplication.getInstance().getApplicationContext());
                playButton.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.play_button));

                RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_20),ResourceHelper.getDimensionValue(R.dimen.dp_20));
                playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

                playButton.setLayoutParams(playButtonParams);
                // It starts hidden and is passed to ImageUtil.loadImage along with the image view
                // and the spinner.
                playButton.setVisibility(GONE);

                replyMediaView.addView(playButton);

                ImageUtil.loadImage(videoContent.getImageUrl(),replyImageView,progressBar,playButton);
            }

            // Added after the message view, so the BELOW rule on R.id.message points to a view
            // that is already present.
            addView(replyMediaView);
        }

    }


    public String getMessageLocationText(){
        // A city is looked up only when the reply carries a location entity id that is cached,
        // otherwise null is returned.
        if(!TextUtils.isEmpty(reply.getTaggedPlace()) && CachedEntityGetter.getInstance().getIncludedEntity(reply.getTaggedPlace()) != null){
            // The entity is fetched from the cache a second time here, because the lookup result
            // from the check above is not kept.
            Place location = (Place) CachedEntityGetter.getInstance().getIncludedEntity(reply.getTaggedPlace()).getEntity();
            return location.getCity();
        }
        return null;
    }


    // adds the location line if present and picks the view the message is placed below
    protected void addLocationView() {

        // A null or empty city gives no location line and puts the message right under the user
        // name.
        String location = getMessageLocationText();

        if(!TextUtils.isEmpty(location)){
            PepoTextView messageLocationView = new PepoTextView(getContext());
            messageLocationView.setId(R.id.message_location);

            messageLocationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            messageLocationView.setTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
            messageLocationView.setLinksClickable(true);

            messageLocationView.setBackground(null);
            messageLocationView.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.location_blue_icon),null,null,null);
            messageLocationView.setCompoundDrawablePadding(ResourceHelper.getDimensionValue(R.dimen.dp_5));

            messageLocationView.setEllipsize(TextUtils.TruncateAt.END);
            messageLocationView.setSingleLine(true);

            messageLocationView.setText(location);

            messageLocationView.setPadding(0,ResourceHelper.getDimensionValue(R.dimen.dp_2),0,0);

            RelativeLayout.LayoutParams layoutParams    = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW,R.id.user_name);

            layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_3);

            messageLocationView.setLayoutParams(layoutParams);
            addView(messageLocationView);

            // The message view will be placed under this city line instead of the user name.
            messageAnchorId = R.id.message_location;

        }else {
            messageAnchorId = R.id.user_name;
        }
    }

    protected void addMessageView() {

        // The formatted text is used both as the view's text and as the emptiness check below.
        FormattedConversation formattedConversation = new FormattedConversation(reply);

        // The message takes the full replyWidth, while the name and location views wrap their
        // content.
        RelativeLayout.LayoutParams layoutParams    = new RelativeLayout.LayoutParams (replyWidth, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW,messageAnchorId);
        layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_3);

        ExpandableTextLayout messageTv = new ExpandableTextLayout(getContext());

        messageTv.setId(R.id.message);

        // Together with END ellipsizing, this cuts long replies to maxLines.
        messageTv.setMaxLines(maxLines);
        messageTv.setLinksClickable(true);

        messageTv.setLineSpacing(1f, 1.2f);
        messageTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        messageTv.setEllipsize(TextUtils.TruncateAt.END);
        messageTv.setTextColor(ResourceHelper.getColorValue(R.color.color_435353));

        messageTv.setText(formattedConversation);


        messageTv.setLayoutParams(layoutParams);

        // An empty message is hidden but still added, so R.id.message exists as the anchor for the
        // media view.
        if(TextUtils.isEmpty(formattedConversation))
            messageTv.setVisibility(GONE);

        addView(messageTv);
    }

    protected TextView getReplyUserNameView(){

        RelativeLayout.LayoutParams layoutParams    = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The name is pinned to the top; the other children are placed relative to it, directly or
        // through the location line.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);

        // Built with the application context, unlike the location and message views, which use the
        // view's own context.
        PepoSemiBoldTextView pepoSemiBoldTextView = new PepoSemiBoldTextView(MyApplication.getInstance().getApplicationContext());
        pepoSemiBoldTextView.setId(R.id.user_name);
        pepoSemiBoldTextView.setLinksClickable(true);
        pepoSemiBoldTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        pepoSemiBoldTextView.setText(reply.getUserName());
        pepoSemiBoldTextView.setTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
        pepoSemiBoldTextView.setLayoutParams(layoutParams);

        return pepoSemiBoldTextView;
    }

    /**
     * Wraps the shared semibold typeface in a new span with an empty family name on each call.
     */
    protected CustomTypefaceSpan getTypeface(){
        return new CustomTypefaceSpan("", semiboldTypeface);
    }

}
