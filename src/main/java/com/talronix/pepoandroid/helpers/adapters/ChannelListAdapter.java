/*
 * A RecyclerView adapter that lists channels by chat id and lets the user mark each one as joined
 * or not joined. Callers fill it with addChannel and addJoinedChannel, and set a listener with
 * setListener. Neither add method notifies the RecyclerView, so callers must refresh it after
 * adding once rows are on screen. At bind time each id is looked up in the CachedEntityGetter
 * cache and the row is filled from that conversation, its creator, its place and its statistics. A
 * tap on a row swaps the Join and Joined buttons, updates joinedChannelIds and reports the change
 * to the listener.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.util.ArrayList;

public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements View.OnClickListener {

    /**
     * May be null; onClick checks it before each call.
     */
    private ChannelActionListener listener;
    /**
     * Ids the user has joined. onBindViewHolder reads this list to pick which button to show, and
     * onClick changes it. addJoinedChannel does not check for duplicates.
     */
    private ArrayList<Long> joinedChannelIds = new ArrayList<>();
    /**
     * Row order: the row at position i shows channelIds.get(i).
     */
    private ArrayList<Long> channelIds = new ArrayList<>();

    public interface ChannelActionListener {
        void onMembershipChanged(long chatId, String action);
    }

    /**
     * Caches the row's views so binding does not repeat findViewById. It also keeps the bound chat
     * id, which onClick reads back through the view tag.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout, chatView;
        private ImageView chatImage;
        private TextView chatTitle, chatCreatedBy, chatLocation, chatDescription, selectChannelsText, statsFav, statsViews, statsParticipants, joinButton, joinedButton;
        private ImageView overlay;
        private Bitmap bitmap;
        /**
         * Set in onBindViewHolder from the cached conversation, not from channelIds directly.
         */
        private long chatId; //Conversation ChatId


        public ChannelViewHolder(View v) {
            super(v);
            mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
            chatView = (LinearLayout) v.findViewById(R.id.chat_view);
            chatImage = (ImageView) v.findViewById(R.id.chat_image);
            chatTitle = (TextView) v.findViewById(R.id.chat_title);
            chatCreatedBy = (TextView) v.findViewById(R.id.chat_created_by);
            chatLocation = (TextView) v.findViewById(R.id.chat_location);
            chatDescription = (TextView) v.findViewById(R.id.chat_description);
            selectChannelsText = (TextView) v.findViewById(R.id.select_channels_text);
            statsFav = (TextView) v.findViewById(R.id.chat_stats_fav);
            statsViews = (TextView) v.findViewById(R.id.chat_stats_views);
            statsParticipants = (TextView) v.findViewById(R.id.chat_stats_participants);
            joinButton = (TextView) v.findViewById(R.id.join_chat_btn);
            joinedButton = (TextView) v.findViewById(R.id.joined_chat_btn);
            overlay = (ImageView) v.findViewById(R.id.overlay);
        }

        /**
         * Holders are recycled, so this hides the parts that only some rows show: the header text,
         * the overlay, the description and the location. It also drops the previous image. The
         * buttons and statistics are not reset here because onBindViewHolder sets both of their
         * states explicitly on every bind.
         */
        public void reset() {
            if(this.bitmap != null){
                this.bitmap = null;
            }
            chatImage.setImageBitmap(null);
            selectChannelsText.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
            chatDescription.setVisibility(View.GONE);
            chatLocation.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.channelIds.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids follow rows and not channels.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows use one layout, so there is a single view type.
        return 1;
    }

    private Object getItem(int position) {
        // Returns the boxed Long; onBindViewHolder unboxes it.
        return this.channelIds.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.LayoutParams lparams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        // The layout is inflated with a null parent, so the layout_ attributes in its XML are not
        // applied. The params set on the next line make each row full width with wrapped height.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channels_list_item, null);
        view.setLayoutParams(lparams);
        ChannelViewHolder holder = new ChannelViewHolder(view);

        // One adapter instance handles clicks for every row. onClick finds the right holder
        // through the R.id.holder tag set at the end of onBindViewHolder.
        holder.chatView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {

        if (position >= 0) {
            long chatId = (Long) getItem(position);

            // The result is used without a null check, so every id in channelIds must already be
            // cached.
            ConversationData conversationData = CachedEntityGetter.getInstance()
                    .getConversationData(chatId);

            ChannelViewHolder holder = (ChannelViewHolder) holder1;
            // Must run before the fields below are filled, or a recycled row could keep the
            // previous channel's optional views.
            holder.reset();

            // Only the first row carries the header text; reset has already hidden it on all other
            // rows.
            if (position == 0) {
                holder.selectChannelsText.setVisibility(View.VISIBLE);
            }

            holder.chatId = conversationData.getConversationId();

            // For example, if the id is in joinedChannelIds, Join is hidden and Joined is shown.
            // Otherwise the reverse happens.
            if (joinedChannelIds.contains(holder.chatId)) {
                holder.joinButton.setVisibility(View.GONE);
                holder.joinedButton.setVisibility(View.VISIBLE);
            } else {
                holder.joinedButton.setVisibility(View.GONE);
                holder.joinButton.setVisibility(View.VISIBLE);
            }

            ImageUtil.loadImageWithFallback(holder.chatImage, conversationData.getImageUrl(), conversationData.getPepoCoverId(),
                    true, holder.overlay, conversationData.getConversationId(), null, null);

            holder.chatTitle.setText(conversationData.getTitle());

            UserData user = CachedEntityGetter.getInstance().getUserData(conversationData.getStartedBy());
            // Formats the R.string.by resource with the creator's full name, which is looked up in
            // the same cache by the conversation's starter id.
            holder.chatCreatedBy.setText(AppGlobals.application.getResources().getString(R.string.by, user.getFullName()));

            // The city is shown only when there is extended detail, it names a place entity, the
            // cache holds that entity, and its inner entity is non-null. In every other case the
            // location stays hidden from reset.
            if (conversationData.getExtendedDetail() != null &&
                    !TextUtils.isEmpty(conversationData.getExtendedDetail().getIncludedPlaceEntityId())) {
                String placeId = conversationData.getExtendedDetail().getIncludedPlaceEntityId();

                IncludedEntityData place = CachedEntityGetter.getInstance().getIncludedEntity(placeId);

                if (place != null) {
                    Place placeEntity = (Place) place.getEntity();
                    if (placeEntity != null) {
                        holder.chatLocation.setText(placeEntity.getCity());
                        holder.chatLocation.setVisibility(View.VISIBLE);
                    }
                }
            }

            if(!TextUtils.isEmpty(conversationData.getDescription())){
                holder.chatDescription.setText(conversationData.getDescription());
                holder.chatDescription.setVisibility(View.VISIBLE);
            }

            PostStats stats = conversationData.getStatistics();

            // Each count is shown only when it is above zero. For example, 0 favourites hides
            // statsFav and 12 shows "12".
            if (stats.getFavesTotal() > 0) {
                holder.statsFav.setText(String.valueOf(stats.getFavesTotal()));
                holder.statsFav.setVisibility(View.VISIBLE);
            } else {
                holder.statsFav.setVisibility(View.GONE);
            }

            if (stats.getTotalViews() > 0) {
                holder.statsViews.setText(String.valueOf(stats.getTotalViews()));
                holder.statsViews.setVisibility(View.VISIBLE);
            } else {
                holder.statsViews.setVisibility(View.GONE);
            }

            if (stats.getTotalParticipants() > 0) {
                holder.statsParticipants.setText(String.valueOf(stats.getTotalParticipants()));
                holder.statsParticipants.setVisibility(View.VISIBLE);
            } else {
                holder.statsParticipants.setVisibility(View.GONE);
            }

            // Stores the holder so that onClick can find the chat id and the button state from the
            // clicked view.
            holder.chatView.setTag(R.id.holder, holder1);
        }
    }

    public void setListener(ChannelActionListener channelActionListener) {
        this.listener = channelActionListener;
    }

    public void addChannel(long chatId) {
        this.channelIds.add(chatId);
    }

    public void addJoinedChannel(long chatId) {
        this.joinedChannelIds.add(chatId);
    }

    @Override
    public void onClick(View view) {
        long chatId;

        // The visible button decides the action. Before acting, the code checks that
        // joinedChannelIds agrees with what is shown. If it does not, the row is only rebound
        // through notifyItemChanged and no membership change is made. For example, if Joined is
        // visible but the id is no longer in the list, the rebind shows Join instead.
        switch (view.getId()) {
            case R.id.chat_view:
                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag(R.id.holder);

                if (holder instanceof ChannelViewHolder) {

                    if (((ChannelViewHolder) holder).joinedButton.getVisibility() == View.VISIBLE) {
                        chatId = ((ChannelViewHolder) holder).chatId;
                        if (!this.joinedChannelIds.contains(chatId)) {
                            notifyItemChanged(holder.getAdapterPosition());
                            break;
                        }

                        ((ChannelViewHolder) holder).joinedButton.setVisibility(View.GONE);
                        ((ChannelViewHolder) holder).joinButton.setVisibility(View.VISIBLE);

                        // The long is boxed, so this calls remove(Object) and drops only the first
                        // matching entry.
                        this.joinedChannelIds.remove(chatId);

                        if (listener != null) {
                            // For a leave, the listener receives the chat id with this text as its
                            // action string.
                            listener.onMembershipChanged(chatId, "Are you sure you want to remove %s from this channel.");
                        }
                    } else {
                        chatId = ((ChannelViewHolder) holder).chatId;
                        if (this.joinedChannelIds.contains(chatId)) {
                            notifyItemChanged(holder.getAdapterPosition());
                            break;
                        }

                        ((ChannelViewHolder) holder).joinButton.setVisibility(View.GONE);
                        ((ChannelViewHolder) holder).joinedButton.setVisibility(View.VISIBLE);
                        this.joinedChannelIds.add(chatId);

                        if (listener != null) {
                            // For a join, the action string is "add".
                            listener.onMembershipChanged(chatId, "add");
                        }
                    }
                }

                break;
        }
    }
}
