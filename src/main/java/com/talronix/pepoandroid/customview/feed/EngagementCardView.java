/*
 * Feed card that shows an engagement card's background image, heading and sub-heading, looked up
 * from the entity cache by the bound entity id. bindData sizes the card from the image's aspect
 * ratio and wires up the click targets. Tapping the card tracks the click, forwards its goTo JSON
 * and then removes the card, while the remove button tracks a removal. Each removal posts the
 * card's JSON to its remove URL through Volley and passes the content id to the fragment listener.
 */
package com.talronix.pepoandroid.customview.feed;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.feed.EngagementCardData;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.production.R;

import org.json.JSONObject;

public class EngagementCardView extends FeedContentView implements View.OnClickListener {
    TextView headingTextView = null;
    TextView subHeadingTextView = null;
    ImageView thumbnailView = null;
    RelativeLayout containerLayout = null;
    FrameLayout removeButton = null;

    public EngagementCardView(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        View view = (View) LayoutInflater.from(getContext()).inflate(R.layout.engagement_card, this, true);
        containerLayout = (RelativeLayout) view.findViewById(R.id.container_relative_layout);
        headingTextView = (TextView) view.findViewById(R.id.heading_text);
        subHeadingTextView = (TextView) view.findViewById(R.id.sub_heading_text);
        thumbnailView = (ImageView) view.findViewById(R.id.image_view);
        removeButton = (FrameLayout) view.findViewById(R.id.remove_button);
        // The remove button is optional in the layout; its touch target is widened only when it is
        // present.
        if (removeButton != null)
            ToolbarHelper.expandTouchArea(removeButton, 50);
    }

    @Override
    protected TextView getSubHeadingTextView() {
        return this.subHeadingTextView;
    }

    @Override
    protected TextView getHeadingTextView() {
        return headingTextView;
    }

    @Override
    public void resetView() {
        // Clears the text, the image and both click listeners so a recycled card keeps nothing
        // from its previous entity.
        SpannableStringBuilder blankStr = new SpannableStringBuilder("");
        setHeading(blankStr);
        setSubHeading(blankStr);
        thumbnailView.setImageURI(null);
        removeButton.setOnClickListener(null);
        containerLayout.setOnClickListener(null);
    }

    @Override
    public void bindData(Object restoreState) {
        EngagementCardData data = getData();
        if (null != data) {
            long bgImageEntityId = data.getBgImageEntityId();
            // An id of zero or less means there is no background image, and in that case the
            // remove button is left as it was.
            if (bgImageEntityId > 0) {
                IncludedEntityData entityData = CachedEntityGetter.getInstance().getIncludedEntity(bgImageEntityId);
                // An image missing from the cache leaves the card at its current size and without
                // a new image.
                if (entityData != null) {
                    ImageContent content = (ImageContent) entityData.getEntity();
                    applyAspectRatio(content.getWidth(), content.getHeight());
                    ImageUtil.loadImage(content.getImageUrl(), thumbnailView);
                }

                /**
                 * show hide remove button
                 */
                if (removeButton != null && !data.isRemovable()) {
                    removeButton.setVisibility(GONE);
                } else {
                    removeButton.setVisibility(VISIBLE);
                    removeButton.setOnClickListener(this);
                }
            }
        }

        // The card is clickable even when no data is found; onCardClicked then does nothing.
        containerLayout.setOnClickListener(this);
    }

    @Override
    protected EngagementCardData getData() {
        // Data is read from the cache again on every call rather than stored, so click handlers
        // see the currently cached card.
        return CachedEntityGetter.getInstance().getEngagementCardData(getEntityId());
    }

    private void applyAspectRatio(int width, int height) {
        float aspectRatio;
        // Ratio is width over height, so a 1000x400 image gives 2.5, and on a 1080 px wide screen
        // the image height is 432 px plus the dp_100 dimension. Missing or zero sizes fall back to
        // 2.5.
        if (width > 0 && height > 0) {
            aspectRatio = (float) width / (float) height;
        } else {
            aspectRatio = 2.5f; // default value.
        }
        int displayHeight = (int) (AppGlobals.screenWidthPx / aspectRatio);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                displayHeight + ResourceHelper.getDimensionValue(R.dimen.dp_100));
        containerLayout.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        // Click targets are told apart by identity against the two stored views.
        if (containerLayout == view) {
            onCardClicked();
        } else if (removeButton == view) {
            onRemoveClicked(true);
        }
    }

    private void onCardClicked() {
        FeedMessageInteractionListener feedInteractionListener = getFeedMessageInteractionListener();
        final EngagementCardData data = getData();
        // Needs both a listener and cached data; otherwise the click is ignored entirely.
        if ((null != feedInteractionListener) && (null != data)) {
            track("item_clicked", data);
            JSONObject goTo = data.getGoTo();
            if (null != goTo) {
                feedInteractionListener.onTrackingEvent(goTo);
                // After the goTo is handed on, the card is removed with track false, so only
                // "item_clicked" is logged, not "remove".
                onRemoveClicked(false);
            }
        }
    }


    private void onRemoveClicked(boolean track) {
        if (track) {
            track("remove", this.getData());
        }
        // The remove request is posted in both paths, whether or not the click is tracked.
        trackRemoveEvent();
        FeedFragmentInteractionListener listener = getFeedFragmentInteractionListener();
        if (null != listener) {
            listener.onFeedLinkOpened(getContentId());
        }
    }

    private void trackRemoveEvent() {
        EngagementCardData data = getData();
        if (null != data) {
            String url = data.getRemoveUrl();
            if (null != url) {
                // The card's own JSON is the request body; the request is queued on the shared
                // Volley queue, and nothing in this class reads the reply.
                JSONObject params = data.getEngagementCardJson();
                ApiJsonRequest jsonObjectRequest = new ApiJsonRequest(com.android.volley.Request.Method.POST, url, params, null, null, null);
                VolleyManager.getRequestQueue().add(jsonObjectRequest);
            }
        }
    }

}
