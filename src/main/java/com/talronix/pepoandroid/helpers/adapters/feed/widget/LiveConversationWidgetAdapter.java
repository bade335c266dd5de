/*
 * Builds and binds feed cards for conversations whose host is live, sharing FeedWidgetAdapter's
 * bind flow. After unbind and setItemId, attachClickListeners loads the conversation from
 * CachedEntityGetter. When the conversation has extended details, it fills the cover, title, host
 * avatar, location and tags. It also starts a CountDownTimer that rewrites the live label every
 * second until the host's live time runs out. The holder owns the timer and cancels it in unbind
 * and before any restart. Taps on the action button go to LiveConversationListener.onAskClicked;
 * other taps fall through to the base item and remove callbacks.
 */
package com.talronix.pepoandroid.helpers.adapters.feed.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.util.ArrayList;

/**
 * Adapter that holds the layout information for the feed Live Widget
 */
public class LiveConversationWidgetAdapter extends FeedWidgetAdapter {

    /**
     * Adds a callback for the ask button, given the bound conversation id.
     */
    public interface LiveConversationListener extends FeedWidgetListener{
        void onAskClicked(Long itemId);
    }

    @Override
    public FeedWidgetListener getListener() {
        return this.getLiveListener();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The listener must implement LiveConversationListener; any other FeedWidgetListener fails
     * this cast.
     */
    @Override
    public void setListener(FeedWidgetListener listener){
        super.setListener((LiveConversationListener)listener);
    }

    /**
     * Null when no listener was set or the listener has been collected.
     */
    public LiveConversationListener getLiveListener(){
        return (LiveConversationListener)super.getListener();
    }

    /**
     * viewType is not read, so every position inflates live_conversation_widget_item, unattached
     * so RecyclerView can add it.
     */
    public LiveConversationViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.live_conversation_widget_item, parent, false);
        LiveConversationViewHolder viewHolder = new LiveConversationViewHolder(rootView);
        return viewHolder;
    }

    /**
     * Holds one card's views and its countdown timer; the timer is tied to the bind that started
     * it.
     */
    public static class LiveConversationViewHolder extends FeedWidgetViewHolder{

        private ImageView mainImage = null;
        private ImageView profileImage = null;
        private ImageView liveIcon = null;
        private TextView askAboutTitle = null;
        private TextView liveText = null;
        private TextView channelName = null;
        private TextView channelLocation = null;
        private TextView askAbout = null;
        private TextView actionButton = null;
        /**
         * Its ticks update liveText on this holder; unbind cancels it and clears the field.
         */
        private CountDownTimer countDownTimer;
        private ImageView contentContainer;

        public LiveConversationViewHolder(View view) {
            super(view);

            this.rootView = (ViewGroup) view;
            //get views
            mainImage = (ImageView) rootView.findViewById(R.id.main_image);
            profileImage = (ImageView) rootView.findViewById(R.id.user_profile_image);
            liveIcon = (ImageView) rootView.findViewById(R.id.user_live);
            liveText = (TextView) rootView.findViewById(R.id.live_text);
            askAboutTitle = (TextView) rootView.findViewById(R.id.ask_about_title);
            channelName = (TextView) rootView.findViewById(R.id.channel_name);
            channelLocation = (TextView) rootView.findViewById(R.id.channel_location);
            askAbout = (TextView) rootView.findViewById(R.id.ask_about);
            actionButton = (TextView) rootView.findViewById(R.id.action_button);
            this.contentContainer = (ImageView) rootView.findViewById(R.id.content_container);
        }

        @Override
        public FeedWidgetListener getListener(){
            return this.getLiveListener();
        }

        /**
         * Runs after unbind has hidden everything; the base call first wires root and remove
         * clicks.
         */
        public void attachClickListeners(){
            super.attachClickListeners();
            Long itemId = getBoundItemId();

            ConversationData channelData = CachedEntityGetter.getInstance().getNullableConversationData(itemId);

            if(null == channelData) {
                showPlaceholder();
            }else{
                ConversationExtendedDetail extendedDetail = channelData.getExtendedDetail();
                // Without extended details nothing more is bound: the card keeps its cleared
                // state, and the action button stays hidden with no listener.
                if(null != extendedDetail) {
                    ImageUtil.loadImageWithFallback(mainImage, channelData.getImageUrl(),
                            channelData.getPepoCoverId(), true, null, 0, null, null);
                    channelName.setText(channelData.getTitle());
                    channelName.setVisibility(View.VISIBLE);

                    bindHost(extendedDetail.getHostIdGoingLive(), channelData.getStartedBy());
                    startCountdown(extendedDetail.getHostLiveExpiry());
                    bindLocation(extendedDetail);
                    bindTags(extendedDetail);

                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(this);
                    rootView.setOnClickListener(this);
                }
            }
        }

        /**
         * A positive hostId selects the user going live; zero or less falls back to the
         * conversation starter. hostId is cast to int for the cache lookup. If the chosen user is
         * not cached, the avatar stays as unbind cleared it.
         */
        private void bindHost(long hostId, int startedBy){
            UserData userData = null;
            if(0 < hostId){
                userData = CachedEntityGetter.getInstance().getUserData((int)hostId);
                if(null == userData){
                    return;
                }
            }else{
                userData = CachedEntityGetter.getInstance().getUserData(startedBy);
                if(null == userData){
                    return;
                }
            }

            ImageUtil.loadImage(userData.getProfileImg(), profileImage, true);
        }

        /**
         * Any earlier timer is cancelled first, so two timers never write liveText. With time
         * left, for example 90000 ms, the timer ticks every 1000 ms and shows live_now plus
         * DateUtils.formatCountdown of the remaining time, then onFinish switches to
         * ask_questions. With no time left, the live icon is hidden and ask_questions is shown at
         * once.
         */
        private void startCountdown(long liveExpiry){
            long millisLeft = DateUtils.millisUntil(liveExpiry);
            if(null != countDownTimer){
                countDownTimer.cancel();
            }
            if(0 < millisLeft) {
                countDownTimer = new CountDownTimer(millisLeft, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        LiveConversationViewHolder.this.liveText.setText(
                                ResourceHelper.getStringValue(R.string.live_now) + " - "
                                        + DateUtils.formatCountdown(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {
                        LiveConversationViewHolder.this.liveText.setText(
                                ResourceHelper.getStringValue(R.string.ask_questions));
                    }
                };
                countDownTimer.start();
                liveIcon.setVisibility(View.VISIBLE);
            }else{
                liveIcon.setVisibility(View.GONE);
                liveText.setText(ResourceHelper.getStringValue(R.string.ask_questions));
            }
        }

        /**
         * With no place id, the default pepo_location text is shown. With a cached place entity,
         * its short address is shown. Otherwise the text stays empty. The view is made visible in
         * every case.
         */
        private void bindLocation(ConversationExtendedDetail extendetDetails){
            String locationId = extendetDetails.getIncludedPlaceEntityId();
            if(!TextUtils.isEmpty(locationId)){
                IncludedEntityData locationData = CachedEntityGetter.getInstance()
                        .getIncludedEntity(locationId);
                if (null != locationData) {
                    Place location = (Place) locationData.getEntity();
                    this.channelLocation.setText(location.getShortAddress());
                }
            }else{
                this.channelLocation.setText(ResourceHelper.getStringValue(R.string.pepo_location));
            }

            this.channelLocation.setVisibility(View.VISIBLE);
        }

        /**
         * Joins tag names with a leading space before each name and a comma between names, so
         * "music" and "art" give " music, art". The result is empty only for an empty list, which
         * hides both the text and its title.
         */
        private void bindTags(ConversationExtendedDetail extendedDetail){
            ArrayList<Tag> tagList = extendedDetail.getTags();
            String tags = "";
            for(int i = 0; i < tagList.size(); i++){
                Tag tag = tagList.get(i);
                tags += " " + tag.getName();

                if(i != tagList.size() - 1){
                    tags += ",";
                }
            }
            if(TextUtils.isEmpty(tags)){
                this.askAbout.setText("");
                this.askAbout.setVisibility(View.GONE);
                this.askAboutTitle.setVisibility(View.GONE);
            }else {
                this.askAbout.setText(tags);
                this.askAbout.setVisibility(View.VISIBLE);
                this.askAboutTitle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Cancels and drops the timer so a recycled card stops showing the previous conversation's
         * countdown, then returns every view and listener to hidden or cleared.
         */
        @Override
        public void unbind() {
            super.unbind();
            mainImage.setImageBitmap(null);
            profileImage.setImageBitmap(null);
            liveText.setText("");
            liveIcon.setVisibility(View.GONE);
            askAboutTitle.setVisibility(View.GONE);
            channelName.setText("");
            channelName.setVisibility(View.GONE);
            channelLocation.setText("");
            channelLocation.setVisibility(View.GONE);
            askAbout.setVisibility(View.GONE);
            if(null != countDownTimer){
                countDownTimer.cancel();
                countDownTimer = null;
            }

            contentContainer.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            rootView.setOnClickListener(null);
            actionButton.setOnClickListener(null);
        }

        /**
         * Used when the conversation is not cached. The avatar gets a drawable from the
         * color_cacaca resource, and the remove button is hidden, overriding the choice
         * onBindViewHolder made.
         */
        private void showPlaceholder() {
            this.contentContainer.setVisibility(View.VISIBLE);
            this.mainImage.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.placeholder_image_widget));
            this.profileImage.setImageDrawable(ResourceHelper.getDrawableValue(R.color.color_cacaca));
            this.removeButton.setVisibility(View.GONE);
        }

        /**
         * The action button is handled here alone; root and remove taps go to the base handler.
         */
        @Override
        public void onClick(View view) {
            if(this.actionButton == view){
                notifyAskClicked();
            }else {
                super.onClick(view);
            }
        }

        /**
         * Goes through the adapter's listener; null when the adapter or the listener is no longer
         * reachable.
         */
        public LiveConversationListener getLiveListener(){
            FeedWidgetListener listener = super.getListener();
            return null == listener ? null : (LiveConversationListener)listener;
        }

        /**
         * Does nothing when no listener is reachable; otherwise reports the bound id.
         */
        protected void notifyAskClicked(){
            LiveConversationListener listener = this.getLiveListener();
            if(null != listener){
                listener.onAskClicked(getBoundItemId());
            }
        }


    }
}
