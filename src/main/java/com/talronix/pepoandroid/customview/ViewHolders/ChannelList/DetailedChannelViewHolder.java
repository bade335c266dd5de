/*
 * Extends the base channel row with a chat type icon, fave and view counts, and a spotlight marker
 * with an optional countdown. bind runs the base binding first and then these three steps.
 * bindSpotlight starts an animation, and sometimes a CountDownTimer, that keep running after bind
 * returns. clearImage stops them by dropping the animation and cancelling the timer.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelList;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.BasicConversationData;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.talronix.production.R;

public class DetailedChannelViewHolder extends ChannelViewHolder {
    private TextView faveCountView;
    private TextView viewCountView;
    private ImageView chatTypeIcon;
    private LinearLayout timerView;
    private ImageView spotlightIcon;
    private TextView remainingTimeView;
    private CountDownTimer countDownTimer;
    private AnimationDrawable spotlightAnimation;

    public DetailedChannelViewHolder(View rootView) {
        super(rootView);

        faveCountView = (TextView) rootView.findViewById(R.id.fave_count);
        viewCountView = (TextView) rootView.findViewById(R.id.view_count);
        chatTypeIcon = (ImageView) rootView.findViewById(R.id.chat_type_icon);
        timerView = (LinearLayout) rootView.findViewById(R.id.timer_view);
        spotlightIcon = (ImageView) rootView.findViewById(R.id.spotlight_icon);
        // remaining_time is looked up inside timer_view, so the row layout must contain
        // timer_view.
        remainingTimeView = (TextView) timerView.findViewById(R.id.remaining_time);
    }

    @Override
    public void bind(FeedData f) {
        super.bind(f);

        ConversationData conversationData = f.getConversationData();

        bindChatTypeIcon(conversationData);
        
        bindEngagement(conversationData);

        bindSpotlight(conversationData);
    }

    protected void bindSpotlight(ConversationData conversationData) {
        if (conversationData.isSpotlightPresent()) {
            BasicConversationData.SpotlightInfo spotlight = conversationData.getEarliestSpotlight();

            // With no earliest spotlight, the timer view is hidden and nothing is started.
            if (null != spotlight) {
                long remainingMillis = DateUtils.millisUntil(spotlight.getExpiryTimestamp());

                spotlightAnimation = CommonUtils.createSpotlightLoader();
                spotlightIcon.setBackgroundDrawable(spotlightAnimation);
                // start the animation and show the icon shortly after binding
                new Handler().postDelayed(new Runnable() {@Override public void run() {
                    if(spotlightAnimation!=null) {
                        spotlightAnimation.start();
                        spotlightIcon.setVisibility(View.VISIBLE);
                    }
                }},100);
                // The timer view is shown for any spotlight. The remaining-time text appears only
                // when expiry is closer than AppGlobals.syncIntervalMs.
                timerView.setVisibility(View.VISIBLE);
                if (remainingMillis < AppGlobals.syncIntervalMs) {
                    remainingTimeView.setVisibility(View.VISIBLE);


                    // Ticks once a second with the time left. On finish it hides both the timer
                    // view and the spotlight icon. The field keeps the timer so clearImage can
                    // cancel it.
                    countDownTimer = new CountDownTimer(remainingMillis, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            remainingTimeView.setText(DateUtils.formatCountdown(millisUntilFinished));
                        }

                        @Override
                        public void onFinish() {
                            timerView.setVisibility(View.GONE);
                            spotlightIcon.setVisibility(View.GONE);
                        }
                    }.start();
                } else {
                    remainingTimeView.setVisibility(View.GONE);
                }
            } else {
                timerView.setVisibility(View.GONE);
            }
        } else {
            timerView.setVisibility(View.GONE);
        }
    }

    protected void bindChatTypeIcon(ConversationData conversation){
        ConversationPermission conversationPermission = null;

        if(null != conversation) {
            CachedEntityGetter entityGetter = CachedEntityGetter.getInstance();
            // The permission is read from the cache by conversation id. It matters only for
            // private chats.
            conversationPermission = entityGetter.getConversationPermission(conversation.getConversationId());
        }

        switch(conversation.getVisibility()){
            case "publicly":
                chatTypeIcon.setImageResource(R.drawable.public_white_icon);
                break;
            case "secretly":
                chatTypeIcon.setImageResource(R.drawable.secret_chat_icon_white);
                break;
            case "privately":
                chatTypeIcon.setImageResource(R.drawable.private_feed_icon);
                // Private chats the user may read show an open lock in place of the private icon.
                if (null != conversationPermission &&  conversationPermission.canViewMessages()) {
                    chatTypeIcon.setImageResource(R.drawable.open_lock_icon);
                }
                break;
            default:
                // Unknown visibility values clear the icon, so a recycled row shows none.
                chatTypeIcon.setImageBitmap(null);
                break;
        }
    }

    @Override public void clearImage() {
        super.clearImage();

        spotlightIcon.setImageDrawable(null);
        // Dropping the reference makes the pending delayed start in bindSpotlight do nothing.
        spotlightAnimation = null;
        spotlightIcon.setVisibility(View.GONE);

        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
    }

    protected void bindEngagement(ConversationData conversationData) {
        PostStats stats = conversationData.getStatistics();
        Drawable faveIcon;

        if(stats.getTotalFaves() > 0) {
            faveIcon = ResourceHelper.getDrawableValue(R.drawable.fav_eng_icon);
            // setCompoundDrawables draws a drawable within its own bounds, so the bounds are set
            // to its intrinsic size first. Without this the icon would have empty bounds.
            faveIcon.setBounds(0, 0, faveIcon.getIntrinsicWidth(), faveIcon.getIntrinsicHeight());

            if(conversationData.isFavedByMe()){
                // When the user has faved the conversation, the other icon replaces the first one,
                // sized the same way.
                faveIcon = ResourceHelper.getDrawableValue(R.drawable.fav_eng_icon_copy);
                faveIcon.setBounds(0, 0, faveIcon.getIntrinsicWidth(), faveIcon.getIntrinsicHeight());
            }

            faveCountView.setCompoundDrawables(faveIcon, null, null, null);
            faveCountView.setText(String.valueOf(stats.getTotalFaves()));
            faveCountView.setVisibility(View.VISIBLE);
        } else {
            faveCountView.setVisibility(View.GONE);
        }

        // The view count is always set, formatted by CommonUtils.formatCount, even when it is
        // zero.
        viewCountView.setText(CommonUtils.formatCount(stats.getTotalViews()));
    }
}
