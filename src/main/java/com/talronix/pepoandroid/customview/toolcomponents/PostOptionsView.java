/*
 * Builds the rows of a post-options dialog: location, tags, a "post in" channel picker, a Facebook
 * share toggle and a post button. Clicks on these rows are passed to a host Listener. Each public
 * setter stores its value in a field and changes a view only once viewCreated is true.
 * addOptionViews builds the views and then replays every stored value through the setters, so the
 * setters may be called before or after the views exist. The Facebook toggle is backed by a
 * FacebookConnectHelper: its callbacks redraw the toggle, and onActivityResult forwards login
 * results to it. The post button sends the toggle state to the host.
 */
package com.talronix.pepoandroid.customview.toolcomponents;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginResult;
import com.talronix.pepoandroid.customview.FacebookToggleView;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.typeface.PepoBoldTextView;
import com.talronix.pepoandroid.customview.typeface.PepoEmojiconTextView;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.config.PostLimitsConfig;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PostOptionsView extends BaseOptionsDialog implements FacebookConnectHelper.FacebookListener {
    private static String logTag = "PostOptions";
    private static boolean debugLogging = false;
    /**
     * Set to true only at the end of addOptionViews. Every setter checks it, so it must not become
     * true before all the view fields below are assigned.
     */
    private boolean viewCreated = false;

    private boolean postToFacebook;
    private boolean showPostIn = true;

    private List<Tag> tags;
    private String channelName;
    private String locationName;
    private boolean showShare;
    /**
     * Read from resources when the object is built. Unless setPostLabel changes it, the button
     * keeps the same string that createPostButton already sets.
     */
    private String postLabel = ResourceHelper.getStringValue(R.string.post);

    private TextView postButton;
    private FlowLayout tagsFlow;
    private PepoEmojiconTextView locationText;
    private PepoEmojiconTextView postInChannelText;
    private View divider;
    private View postInLayout;
    private View socialPostLayout;
    private View locationLayout;
    private View locationDivider;
    private PepoTextView facebookText;
    private FacebookToggleView facebookToggle;
    /**
     * Created in addOptionViews. getFacebookHelper returns null before that, and
     * updateFacebookState would throw if it ran first.
     */
    private FacebookConnectHelper facebookHelper = null;

    /**
     * Starts as an empty reference, so onClick does nothing until onAttach finds a host that
     * implements Listener. Being weak, it does not keep that host from being garbage-collected.
     */
    private WeakReference<Listener> listener = new WeakReference<>(null);

    @Override
    void addOptionViews(LinearLayout holder) {
        // The helper must exist before any view or callback uses it. updateFacebookState and the
        // facebook_icon click branch call it without a null check.
        initFacebookHelper();
        // Rows are added from top to bottom in this order: location, divider, tags, divider,
        // post-in, divider, social share, full-width separator, post button. The location divider,
        // post-in divider and post-in row are kept in fields so the setters can hide them later.
        locationLayout = createLocationLayout();
        holder.addView(locationLayout);
        locationDivider = createDivider();
        holder.addView(locationDivider);
        holder.addView(createTagsLayout());
        holder.addView(createDivider());
        postInLayout = createPostInLayout();
        holder.addView(postInLayout);
        divider = createDivider();
        holder.addView(divider);
        socialPostLayout = createSocialPostLayout();
        holder.addView(socialPostLayout);
        holder.addView(createSeparator());
        postButton = createPostButton();
        holder.addView(postButton);
        // The flag is raised only after every view field is assigned. The setter calls below rely
        // on this, because they now change views instead of only storing values.
        viewCreated = true;

        // The stored values are replayed in a fixed order. Both setShowPostIn and setShowShare set
        // the visibility of the same divider field. setShowShare runs later, so that divider ends
        // up visible or gone according to showShare. For example, showPostIn=true with
        // showShare=false leaves it GONE.
        setShowPostIn(showPostIn);
        setTags(tags);
        setChannel(channelName);
        setShowShare(showShare);
        setPostToFacebook(postToFacebook);
        setLocation(locationName);
        setPostLabel(postLabel);
    }

    /**
     * Stores the label. It reaches the post button right away once the views exist, or later
     * through the replay in addOptionViews.
     */
    public void setPostLabel(String label){
        this.postLabel = label;
        if(viewCreated){
            postButton.setText(this.postLabel);
        }
    }

    /**
     * Despite its name, this setter only shows or hides the location row and its divider. Passing
     * true makes both VISIBLE; passing false makes both GONE.
     */
    public void setPostToFacebook(boolean postToFacebook) {
        this.postToFacebook = postToFacebook;
        if(viewCreated) {
            locationLayout.setVisibility(postToFacebook ? View.VISIBLE : View.GONE);
            locationDivider.setVisibility(postToFacebook ? View.VISIBLE : View.GONE);
        }
    }

    public void setLocation(String location){
        this.locationName = location;
        if(viewCreated) {
            // A null location shows the "pick the location" prompt instead. An empty string is not
            // null, so it is shown as empty text.
            locationText.setText(locationName == null ? ResourceHelper.getStringValue(R.string.pick_the_location) : locationName);
        }
    }

    /**
     * Hides the post-in row together with the divider field. setShowShare writes the same divider,
     * so the last of the two calls decides its visibility.
     */
    public void setShowPostIn(boolean showPostIn) {
        this.showPostIn = showPostIn;
        if(viewCreated){
            divider.setVisibility(showPostIn ? View.VISIBLE : View.GONE);
            postInLayout.setVisibility(showPostIn ? View.VISIBLE : View.GONE);
        }
    }

    public void setTags(List<Tag> tags) {
        // A null list is ignored. The old tags and the chips on screen stay as they were,
        // including when addOptionViews replays a null field.
        if (tags != null) {
            // A copy is kept, so later changes to the caller's list do not affect the stored tags.
            this.tags = new ArrayList<>(tags);
            // The chips are rebuilt only when the views exist and a Context is available.
            // Otherwise the copy is just stored and applied at the next replay.
            if(viewCreated && getContext() != null){
                // All chips are cleared first, so repeated calls do not stack old chips. This also
                // removes the "add" chip that createTagsLayout created.
                tagsFlow.removeAllViews();
                // With no tags, an "add" chip is drawn instead. It is styled like the one in
                // createTagsLayout and uses the same add_tag id.
                if (this.tags.size() == 0) {
                    //Add the add button.
                    PepoBoldTextView addTagText = new PepoBoldTextView(getContext());
                    addTagText.setAllCaps(true);
                    addTagText.setPadding((int)AppGlobals.application.getResources().getDimension(R.dimen.dp_14),
                            (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_7),
                            (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_14),
                            (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_7));
                    addTagText.setBackground(ResourceHelper.getDrawableValue(R.drawable.add_tag_bg_blue));
                    addTagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    addTagText.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_75a9b0));
                    addTagText.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.tag_icon_fl), null, null, null);
                    addTagText.setCompoundDrawablePadding((int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
                    addTagText.setId(R.id.add_tag);
                    addTagText.setText(ResourceHelper.getStringValue(R.string.add));
                    addTagText.setAllCaps(true);
                    tagsFlow.addView(addTagText);
                }
                // At most getMaxAllowedTags chips are drawn. For example, with 7 tags and a limit
                // of 5, only indexes 0 to 4 get a chip, while all 7 stay in the stored copy.
                for (int i = 0; i < tags.size() && i < PostLimitsConfig.getMaxAllowedTags() ; i++) {
                    Tag tag = tags.get(i);
                    TextView tagView = CommonUtils.createTagView(tag.getName(), false, 13);
                    // Each chip holds its Tag object as the view tag, so code that reads the chip
                    // can get the Tag back.
                    tagView.setTag(tag);
                    tagsFlow.addView(tagView);
                }
            }
        }
    }

    public void setChannel(String channelName) {
        this.channelName = channelName;
        if(viewCreated) {
            // An empty or null channel leaves the current text unchanged. On first build that is
            // the "select chat" prompt; after that it is the last channel set.
            if(!TextUtils.isEmpty(channelName)){
                postInChannelText.setText(channelName);
            }
        }
    }

    public void setShowShare(boolean showShare) {
        this.showShare = showShare;
        if(viewCreated) {
            // Showing the share row always redraws the Facebook toggle as unchecked, even if the
            // user had turned it on before. Hiding it also hides the shared divider.
            if(showShare){
                divider.setVisibility(View.VISIBLE);
                socialPostLayout.setVisibility(View.VISIBLE);
                updateFacebookIcon(false);
            }else{
                divider.setVisibility(View.GONE);
                socialPostLayout.setVisibility(View.GONE);
            }
        }
    }

    public FacebookConnectHelper getFacebookHelper() {
        return facebookHelper;
    }

    private void updateFacebookState(){
        // The toggle is shown as connected only when sharing is shown and the helper reports
        // publish permissions. If either is false, the toggle is unchecked.
        updateFacebookIcon(showShare && facebookHelper.hasPublishPermissions());
    }

    /**
     * Does nothing before the views exist. Both branches use the same inactive Facebook drawable;
     * only the toggle's checked state and the text colour change (charcoal grey when connected,
     * 9aaaaa when not).
     */
    private void updateFacebookIcon(boolean connected) {
        if(facebookToggle != null && viewCreated) {
            if (connected) {
                facebookToggle.check();
                Drawable start = ResourceHelper.getDrawableValue(R.drawable.share_on_fb_inactive);
                facebookText.setCompoundDrawablesWithIntrinsicBounds(start, null, null, null);
                facebookText.setTextColor(ResourceHelper.getColorValue(R.color.charcoal_grey));
            } else {
                facebookToggle.uncheck();
                Drawable start = ResourceHelper.getDrawableValue(R.drawable.share_on_fb_inactive);
                facebookText.setCompoundDrawablesWithIntrinsicBounds(start, null, null, null);
                facebookText.setTextColor(ResourceHelper.getColorValue(R.color.color_9aaaaa));
            }
        }
    }

    /**
     * Creates the helper, gives it the publish permission set, registers this class for its
     * callbacks and turns on profile fetching after login. setReadLogin(false) is set last.
     */
    private void initFacebookHelper(){
        facebookHelper = new FacebookConnectHelper();
        facebookHelper.setReadPermissions(FacebookConnectHelper.PUBLISH_PERMISSIONS);
        facebookHelper.setListener(this);
        facebookHelper.setFetchProfileOnLogin(true);
        facebookHelper.setReadLogin(false);
    }

    /**
     * A full-width 1dp line with no side margins. It is used only above the post button.
     */
    private View createSeparator() {
        View separator = new View(getContext());
        separator.setBackgroundColor(ResourceHelper.getColorValue(R.color.color_e6f6f6));
        separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_1)));
        return separator;
    }

    /**
     * A 1dp line with 12dp side margins, used between the option rows.
     */
    private View createDivider() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_1));
        layoutParams.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_12), 0, ResourceHelper.getDimensionValue(R.dimen.dp_12), 0);
        View dividerView = new View(getContext());
        dividerView.setBackgroundColor(ResourceHelper.getColorValue(R.color.color_e6f6f6));
        dividerView.setLayoutParams(layoutParams);
        return dividerView;
    }

    /**
     * The text is set here and again by setPostLabel. The R.id.post id is the one onClick checks
     * to send onPost.
     */
    private TextView createPostButton(){
        PepoBoldTextView postButton = new PepoBoldTextView(getContext());
        postButton.setId(R.id.post);
        postButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_69)));
        postButton.setText(ResourceHelper.getStringValue(R.string.post));
        postButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        postButton.setTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
        postButton.setAllCaps(true);
        postButton.setGravity(Gravity.CENTER);
        // The dialog itself handles the click, and onClick picks the branch by view id.
        postButton.setOnClickListener(this);
        return postButton;
    }

    /**
     * Builds the share row: Facebook text on the left and the toggle's layout aligned to the
     * right, inside a 22dp-high inner layout. It also assigns facebookText and facebookToggle,
     * which updateFacebookIcon needs.
     */
    private View createSocialPostLayout() {
        RelativeLayout socialPostRL = new RelativeLayout(getContext());
        socialPostRL.setId(R.id.social_post_rl);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_12),
                ResourceHelper.getDimensionValue(R.dimen.dp_20),
                ResourceHelper.getDimensionValue(R.dimen.dp_12),
                ResourceHelper.getDimensionValue(R.dimen.dp_20));
        socialPostRL.setLayoutParams(layoutParams);

        RelativeLayout shareFbLayout = new RelativeLayout(getContext());
        shareFbLayout.setId(R.id.share_fb_layout);
        shareFbLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionValue(R.dimen.dp_22)));

        facebookText = new PepoTextView(getContext());
        facebookText.setId(R.id.facebook_block);
        RelativeLayout.LayoutParams facebookTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        facebookText.setLayoutParams(facebookTextParams);
        facebookText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        facebookText.setTextColor(ResourceHelper.getColorValue(R.color.color_9aaaaa));
        facebookText.setText(ResourceHelper.getStringValue(R.string.share_on_facebook));
        facebookText.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.share_on_fb_inactive), null, null, null);
        facebookText.setCompoundDrawablePadding(ResourceHelper.getDimensionValue(R.dimen.dp_10));
        shareFbLayout.addView(facebookText);

        facebookToggle = new FacebookToggleView(getContext());
        // Only the layout returned by the toggle view is added to the row. It gets the
        // facebook_icon id, so clicks on it reach the toggle branch in onClick.
        FrameLayout fbToggleIcon = facebookToggle.getToggleLayout(0);
        fbToggleIcon.setId(R.id.facebook_icon);
        RelativeLayout.LayoutParams fbToggleIconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fbToggleIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        fbToggleIcon.setLayoutParams(fbToggleIconParams);
        shareFbLayout.addView(fbToggleIcon);
        fbToggleIcon.setOnClickListener(this);

        socialPostRL.addView(shareFbLayout);
        return socialPostRL;
    }

    /**
     * Builds the heading with the channel text below it (RelativeLayout BELOW rule). Only the
     * channel text is clickable, not the whole row.
     */
    private View createPostInLayout() {
        RelativeLayout postInRL = new RelativeLayout(getContext());
        postInRL.setId(R.id.post_in);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_12),
                ResourceHelper.getDimensionValue(R.dimen.dp_15),
                ResourceHelper.getDimensionValue(R.dimen.dp_12),
                ResourceHelper.getDimensionValue(R.dimen.dp_14));
        postInRL.setLayoutParams(layoutParams);

        PepoBoldTextView postInHeadingTV = new PepoBoldTextView(getContext());
        postInHeadingTV.setId(R.id.post_in_heading_tv);
        postInHeadingTV.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        postInHeadingTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        postInHeadingTV.setTextColor(ResourceHelper.getColorValue(R.color.color_75a9b0));
        postInHeadingTV.setAllCaps(true);
        postInHeadingTV.setText(ResourceHelper.getStringValue(R.string.post_in));
        postInRL.addView(postInHeadingTV);

        postInChannelText = new PepoEmojiconTextView(getContext());
        postInChannelText.setId(R.id.post_in_channel_tv);
        RelativeLayout.LayoutParams channelNameParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        channelNameParam.addRule(RelativeLayout.BELOW, postInHeadingTV.getId());
        channelNameParam.setMargins(0, ResourceHelper.getDimensionValue(R.dimen.dp_8), 0, 0);
        postInChannelText.setLayoutParams(channelNameParam);
        postInChannelText.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourceHelper.getDrawableValue(R.drawable.arrow_down_black), null);
        postInChannelText.setCompoundDrawablePadding(ResourceHelper.getDimensionValue(R.dimen.dp_9));
        postInChannelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        postInChannelText.setTextColor(ResourceHelper.getColorValue(R.color.color_435353));
        // Prompt shown until setChannel receives a non-empty name. Long names are cut to one line
        // ending in an ellipsis.
        postInChannelText.setText(ResourceHelper.getStringValue(R.string.select_chat));
        postInChannelText.setMaxLines(1);
        postInChannelText.setEllipsize(TextUtils.TruncateAt.END);
        postInRL.addView(postInChannelText);
        postInChannelText.setOnClickListener(this);

        return postInRL;
    }

    /**
     * Builds the location heading with the pickable location text below it. The click listener is
     * on the whole row, whose location_layout id onClick maps to onLocationClicked.
     */
    private View createLocationLayout() {
        RelativeLayout locationRL = new RelativeLayout(getContext());
        locationRL.setId(R.id.location_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_12),
                ResourceHelper.getDimensionValue(R.dimen.dp_15),
                ResourceHelper.getDimensionValue(R.dimen.dp_12),
                ResourceHelper.getDimensionValue(R.dimen.dp_15));
        locationRL.setLayoutParams(layoutParams);

        PepoBoldTextView locationHeadingTV = new PepoBoldTextView(getContext());
        locationHeadingTV.setId(R.id.location_name);
        locationHeadingTV.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        locationHeadingTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        locationHeadingTV.setTextColor(ResourceHelper.getColorValue(R.color.color_75a9b0));
        locationHeadingTV.setAllCaps(true);
        locationHeadingTV.setText(ResourceHelper.getStringValue(R.string.location));
        locationRL.addView(locationHeadingTV);

        //Post Location TextView
        locationText = new PepoEmojiconTextView(getContext());
        locationText.setId(R.id.location_tv);
        RelativeLayout.LayoutParams locationTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        locationTextParams.addRule(RelativeLayout.BELOW, locationHeadingTV.getId());
        locationTextParams.setMargins(0, ResourceHelper.getDimensionValue(R.dimen.dp_8), 0, 0);
        locationText.setLayoutParams(locationTextParams);
        locationText.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.location_black_icon), null, null, null);
        locationText.setCompoundDrawablePadding(ResourceHelper.getDimensionValue(R.dimen.dp_5));
        locationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        locationText.setTextColor(ResourceHelper.getColorValue(R.color.color_435353));
        locationText.setText(ResourceHelper.getStringValue(R.string.pick_the_location));
        locationText.setMaxLines(1);
        locationText.setEllipsize(TextUtils.TruncateAt.END);

        locationRL.addView(locationText);
        locationRL.setOnClickListener(this);
        return locationRL;
    }

    /**
     * Builds the tags heading with a FlowLayout of chips below it. At first the flow holds only
     * the "add" chip, until setTags replaces it.
     */
    private View createTagsLayout() {
        RelativeLayout tagsParentView = new RelativeLayout(getContext());
        tagsParentView.setId(R.id.tags_parent_rl);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ResourceHelper.getDimensionValue(R.dimen.dp_12),
                ResourceHelper.getDimensionValue(R.dimen.dp_15),
                ResourceHelper.getDimensionValue(R.dimen.dp_12),
                ResourceHelper.getDimensionValue(R.dimen.dp_15));
        tagsParentView.setLayoutParams(layoutParams);

        PepoBoldTextView tagHeadingTV = new PepoBoldTextView(getContext());
        tagHeadingTV.setId(R.id.tags_heading_tv);
        tagHeadingTV.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tagHeadingTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tagHeadingTV.setTextColor(ResourceHelper.getColorValue(R.color.color_75a9b0));
        tagHeadingTV.setAllCaps(true);
        tagHeadingTV.setText(ResourceHelper.getStringValue(R.string.tags));
        tagsParentView.addView(tagHeadingTV);

        tagsFlow = new FlowLayout(getContext());
        tagsFlow.setId(R.id.tags_fl);
        tagsFlow.removeAllViews();
        PepoBoldTextView addTagText = new PepoBoldTextView(getContext());
        addTagText.setAllCaps(true);
        addTagText.setPadding((int)AppGlobals.application.getResources().getDimension(R.dimen.dp_14),
                (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_7),
                (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_14),
                (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_7));
        addTagText.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.add_tag_bg_blue));
        addTagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addTagText.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_75a9b0));
        addTagText.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.tag_icon_fl), null, null, null);
        addTagText.setCompoundDrawablePadding(ResourceHelper.getDimensionValue(R.dimen.dp_5));
        addTagText.setId(R.id.add_tag);
        addTagText.setText(ResourceHelper.getStringValue(R.string.add));
        addTagText.setAllCaps(true);
        tagsFlow.addView(addTagText);

        RelativeLayout.LayoutParams tagsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The flow is placed by the heading's id, which was set on tagHeadingTV above. This rule
        // depends on that id matching.
        tagsParams.addRule(RelativeLayout.BELOW, R.id.tags_heading_tv);
        tagsParams.setMargins(0, ResourceHelper.getDimensionValue(R.dimen.dp_7), 0, 0);
        tagsFlow.setLayoutParams(tagsParams);

        tagsParentView.addView(tagsFlow);
        // Both the flow and its parent row are listened to, and onClick sends both ids to
        // onTagsClicked.
        tagsFlow.setOnClickListener(this);
        tagsParentView.setOnClickListener(this);

        return tagsParentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is taken from the attaching Context only if it implements Listener. Otherwise
        // the empty reference stays and clicks are ignored.
        if (context instanceof PostOptionsView.Listener) {
            listener = new WeakReference<>((PostOptionsView.Listener) context);
        }
    }

    @Override
    public void onClick(View v) {
        // The weak reference is read once per click. If the host has been collected or was never
        // set, no branch runs.
        Listener current = listener.get();
        if(current != null) {
            switch (v.getId()) {
                case R.id.post_in_channel_tv:
                    current.onChannelClicked();
                    break;
                case R.id.tags_parent_rl:
                case R.id.tags_fl:
                    current.onTagsClicked();
                    break;
                case R.id.location_layout:
                    current.onLocationClicked();
                    break;
                case R.id.facebook_icon:
                    // A checked toggle is simply unchecked with no Facebook call. An unchecked
                    // toggle either starts a login (if publish permissions are missing) or becomes
                    // checked right away. After a login, the helper callbacks call
                    // updateFacebookState to redraw it.
                    if(facebookToggle.isChecked()){
                        updateFacebookIcon(false);
                    } else{
                        // Log in first unless publish permissions were already granted.
                        if(!facebookHelper.hasPublishPermissions()){
                            requestFacebookLogin();
                            facebookHelper.login();
                        }else{
                            updateFacebookIcon(true);
                        }
                    }
                    break;
                case R.id.post:
                    // The host receives one boolean under the key "facebook", taken from the
                    // toggle's current checked state.
                    Bundle options = new Bundle();
                    options.putBoolean("facebook", facebookToggle.isChecked());
                    current.onPost(options);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login results are passed to the helper's callback manager. The check for null covers
        // results that arrive before addOptionViews has run.
        if(facebookHelper!= null && facebookHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            Log.d(this.getClass().getName(), "Facebook Connect OnActivityResult");
        }
    }

    @Override
    public void onLoginResult(LoginResult loginResult) {
        if(debugLogging) {
            Log.d(logTag, "onSuccess of FB received.");
        }
        // After a successful login, the toggle is redrawn from the helper's permission state,
        // which can turn the toggle on.
        updateFacebookState();
    }

    @Override
    public void onReady() {
        if(debugLogging) {
            Log.d(logTag, "onUpdatedUserDetails of FB received.");
        }
        onFacebookUpdated();
    }

    @Override
    public void onError(String status) {
        if(debugLogging) {
            Log.d(logTag, "onErrorReceived of FB received.");
        }
        // After an error, the toggle is redrawn from the current permission state.
        updateFacebookState();
        onFacebookUpdated();
    }

    @Override
    public void onLoginFailed(ApiError error) {
        if(debugLogging) {
            Log.d(logTag, "onFbAccountAlreadyInUse of FB received.");
        }
        if(facebookToggle != null && !viewCreated) {
            facebookToggle.uncheck();
        }
        onFacebookUpdated();
    }

    @Override
    public void onProfileSynced(UserData userData) {
        if(debugLogging) {
            Log.d(logTag, "onFbDisconnnect of FB received.");
        }
        // After a profile sync, the toggle is redrawn from the current permission state.
        updateFacebookState();
        onFacebookUpdated();
    }

    @Override
    public void onSessionExpired() {
        if(debugLogging) {
            Log.d(logTag, "onPermissionRevoked of FB received.");
        }
        // When the session expires, the toggle is redrawn from the current permission state, and
        // it stays unchecked once publish permissions are gone.
        updateFacebookState();
        onFacebookUpdated();
    }

    /**
     * The friend count is only logged when debug logging is on; the view does not change.
     */
    @Override
    public void onFriendsCount(int friends) {
        if(debugLogging) {
            Log.d(logTag, "onFriendsUsingAppCountReceived of FB received.");
        }
    }

    private void requestFacebookLogin(){

    }

    private void onFacebookUpdated(){

    }

    /**
     * Implemented by the attaching host to receive the row clicks. onPost gets a Bundle that holds
     * the "facebook" boolean.
     */
    public interface Listener {
        void onTagsClicked();
        void onChannelClicked();
        void onLocationClicked();
        void onPost(Bundle options);
    }
}
