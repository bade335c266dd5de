/*
 * Builds and binds feed cards that suggest a channel to join, on top of the shared
 * FeedWidgetAdapter binding flow. The adapter inflates one ChannelSuggestionViewHolder per card.
 * FeedWidgetAdapter.onBindViewHolder clears the holder with unbind, stores the item id and then
 * calls attachClickListeners. That call loads the conversation and its starter from
 * CachedEntityGetter and fills the title, image, author, description, location, stats and join
 * button. Clicks go through the holder's onClick: root and remove taps reach the base listener
 * calls, and the action button reports onJoinClicked to the ChannelSuggestionListener the adapter
 * holds.
 */
package com.talronix.pepoandroid.helpers.adapters.feed.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationAssociation;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

/**
 * Adapter that holds the layout information for the feed channel suggestion widget
 */
public class ChannelSuggestionWidgetAdapter extends FeedWidgetAdapter {

    /**
     * Callback for a channel card. Besides the base item and remove callbacks, it receives the
     * bound conversation id when the join button is tapped.
     */
    public interface ChannelSuggestionListener extends FeedWidgetListener{
        void onJoinClicked(Long itemId);
    }

    /**
     * Returns the stored listener through the narrowed getter, so callers using the base type get
     * the same object the join callback uses.
     */
    @Override
    public FeedWidgetAdapter.FeedWidgetListener getListener() {
        return this.getChannelListener();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The listener must implement ChannelSuggestionListener; any other FeedWidgetListener fails
     * this cast with a ClassCastException before it is stored.
     */
    @Override
    public void setListener(FeedWidgetAdapter.FeedWidgetListener listener){
        super.setListener((ChannelSuggestionListener)listener);
    }

    /**
     * Reads the weakly held listener from FeedWidgetAdapter and narrows it. It yields null when no
     * listener is set or the listener has been garbage collected.
     */
    public ChannelSuggestionListener getChannelListener(){
        return (ChannelSuggestionListener)super.getListener();
    }

    /**
     * Inflates channel_suggestion_widget_item without attaching it to parent, because RecyclerView
     * attaches it itself, and wraps it in a holder. viewType is not read, so every position gets
     * the same layout.
     */
    public ChannelSuggestionViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.channel_suggestion_widget_item, parent, false);
        ChannelSuggestionViewHolder viewHolder = new ChannelSuggestionViewHolder(rootView);
        return viewHolder;
    }

    /**
     * Holds the views of one channel card. Its bound state lives only between unbind and the next
     * attachClickListeners, which FeedWidgetAdapter.onBindViewHolder calls in that order.
     */
    public static class ChannelSuggestionViewHolder extends FeedWidgetViewHolder{

        private ImageView mainImage = null;
        private TextView channelName = null;
        private TextView createdBy = null;
        private TextView description = null;
        private TextView location = null;
        private TextView descriptionTitle = null;
        private TextView actionButton = null;
        private TextView joinedChatButton = null;
        private TextView totalFaves = null;
        private TextView totalViews = null;
        private TextView totalMembers = null;
        private LinearLayout statsLayout;
        private ImageView contentContainer;

        /**
         * Looks up every child view once, so rebinding a recycled card needs no further
         * findViewById calls. The base constructor has already found the remove button.
         */
        public ChannelSuggestionViewHolder(View view) {
            super(view);

            this.rootView = (ViewGroup) view;
            //get views
            mainImage = (ImageView) rootView.findViewById(R.id.main_image);
            channelName = (TextView) rootView.findViewById(R.id.channel_name);
            createdBy = (TextView) rootView.findViewById(R.id.channel_created_by);
            description = (TextView) rootView.findViewById(R.id.channel_description);
            location = (TextView) rootView.findViewById(R.id.channel_location);
            statsLayout = (LinearLayout) rootView.findViewById(R.id.channel_stats);

            descriptionTitle = (TextView) rootView.findViewById(R.id.description_title);
            totalFaves = (TextView) rootView.findViewById(R.id.total_faves);
            totalViews = (TextView) rootView.findViewById(R.id.total_views);
            totalMembers = (TextView) rootView.findViewById(R.id.total_members);
            actionButton = (TextView) rootView.findViewById(R.id.action_button);
            joinedChatButton = (TextView) rootView.findViewById(R.id.joined_chat_btn);
            this.contentContainer = (ImageView) rootView.findViewById(R.id.content_container);
        }

        /**
         * Routes the base click helpers to the adapter's listener, cast to
         * ChannelSuggestionListener.
         */
        @Override
        public FeedWidgetListener getListener(){
            return this.getChannelListener();
        }

        /**
         * Runs after unbind and setItemId, so every view starts hidden and only the parts that
         * have data are turned on here. The base call wires root and remove clicks before any data
         * is read.
         */
        public void attachClickListeners(){
            super.attachClickListeners();
            Long itemId = getBoundItemId();

            ConversationData channelData = CachedEntityGetter.getInstance().getNullableConversationData(itemId);
            // The conversation is not in the local cache, so the placeholder image is shown
            // instead of content.
            if(null == channelData) {
                showPlaceholder();
            }else{
                UserData userData =
                        CachedEntityGetter.getInstance().getUserData(channelData.getStartedBy());
                // Without the starter's user record, the card stays as unbind cleared it, while
                // the root and remove clicks attached by the base call stay active.
                if(null == userData){
                    return;
                }
                channelName.setText(channelData.getTitle());
                channelName.setVisibility(View.VISIBLE);
                ImageUtil.loadImageWithFallback(mainImage, channelData.getImageUrl(), channelData.getPepoCoverId(),
                        true, null, 0, null, null);

                createdBy.setText(ResourceHelper.getFormattedString(R.string.by, userData.getFullName()));

                // An empty or null description keeps both the text and its title hidden, as unbind
                // left them.
                if(!TextUtils.isEmpty(channelData.getDescription())){
                    description.setText(channelData.getDescription());
                    description.setVisibility(View.VISIBLE);
                    descriptionTitle.setVisibility(View.VISIBLE);
                }

                bindLocation(channelData.getExtendedDetail());

                bindStats(channelData.getStatistics());

                rootView.setOnClickListener(this);

                //Check if the user has participated on this chat
                ConversationAssociation association = channelData.getAssociation();
                // A missing association counts as not having joined.
                boolean isParticipant = null != association && association.isParticipant();

                setJoinButtonState(isParticipant);
            }
        }

        /**
         * There are three outcomes. With no place id, the default pepo_location text is shown.
         * With an id whose entity is cached, its short address is shown. With an id that has no
         * cached entity, the text stays empty from unbind. In every case the view is then made
         * visible.
         */
        private void bindLocation(ConversationExtendedDetail extendetDetails){
            String locationId = extendetDetails.getIncludedPlaceEntityId();
            if(!TextUtils.isEmpty(locationId)){
                IncludedEntityData locationData =
                        CachedEntityGetter.getInstance().getIncludedEntity(locationId);
                if(null != locationData){
                    Place location = (Place) locationData.getEntity();
                    this.location.setText(location.getShortAddress());
                }
            }else{
                this.location.setText(ResourceHelper.getStringValue(R.string.pepo_location));
            }

            this.location.setVisibility(View.VISIBLE);
        }

        /**
         * Each counter is hidden first and shown only when positive. For example, faves 0, views
         * 1500 and members 3 shows only views and members, formatted by CommonUtils.formatCount.
         * The stats row appears whenever stats is non-null, even if every counter is zero.
         */
        private void bindStats(PostStats stats){
            totalFaves.setVisibility(View.GONE);
            totalViews.setVisibility(View.GONE);
            totalMembers.setVisibility(View.GONE);

            if(null != stats){
                if(stats.getFavesTotal() > 0) {
                    totalFaves.setText(CommonUtils.formatCount(stats.getFavesTotal()));
                    totalFaves.setVisibility(View.VISIBLE);
                }
                if(stats.getTotalViews() > 0) {
                    totalViews.setText(CommonUtils.formatCount(stats.getTotalViews()));
                    totalViews.setVisibility(View.VISIBLE);
                }
                if(stats.getTotalParticipants() > 0) {
                    totalMembers.setText(CommonUtils.formatCount(stats.getTotalParticipants()));
                    totalMembers.setVisibility(View.VISIBLE);
                }

                statsLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Ties the action button's listener to its visibility. A participant sees the joined
         * label, and the hidden action button gets no listener, so it cannot raise onJoinClicked.
         * Otherwise the action button is shown and routes taps to onClick.
         */
        private void setJoinButtonState(boolean isParticipant){
            if(isParticipant){
                actionButton.setVisibility(View.GONE);
                joinedChatButton.setVisibility(View.VISIBLE);
                //Remove the click listener
                actionButton.setOnClickListener(null);
            }else{
                joinedChatButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(this);
            }
        }

        /**
         * Returns the card to its all-hidden baseline, so a recycled holder carries no text,
         * image, visibility or click listener from its previous item.
         */
        @Override
        public void unbind() {
            super.unbind();
            mainImage.setImageBitmap(null);
            channelName.setText("");
            channelName.setVisibility(View.GONE);
            createdBy.setText("");
            description.setText("");
            description.setVisibility(View.GONE);
            location.setText("");
            location.setVisibility(View.GONE);
            statsLayout.setVisibility(View.GONE);

            actionButton.setOnClickListener(null);
            descriptionTitle.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            joinedChatButton.setVisibility(View.GONE);
            contentContainer.setVisibility(View.GONE);
        }

        public ChannelSuggestionListener getChannelListener(){
            return (ChannelSuggestionListener)super.getListener();
        }

        /**
         * The base call handles root and remove taps first; a tap on the action button then also
         * raises the join callback.
         */
        @Override
        public void onClick(View view) {
            super.onClick(view);
            if(this.actionButton == view){
                notifyJoinClicked();
            }
        }

        /**
         * Only when a listener is present, the id is reported and the button switches to the
         * joined state at once, without waiting for any result of the join.
         */
        protected void notifyJoinClicked(){
            ChannelSuggestionListener listener = this.getChannelListener();
            if(null != listener){
                listener.onJoinClicked(getBoundItemId());
                setJoinButtonState(true);
            }
        }

        /**
         * Used when the conversation is not cached. The remove button is hidden here, overriding
         * the visibility onBindViewHolder set.
         */
        private void showPlaceholder() {
            this.contentContainer.setVisibility(View.VISIBLE);
            this.mainImage.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.placeholder_image_widget));
            this.removeButton.setVisibility(View.GONE);
        }
    }
}
