/*
 * Shows conversations by id in a RecyclerView, using one layout for every row. Callers fill the id
 * lists with addChatId and addJoinedChatId, set the mode and query, and then refresh.
 * onBindViewHolder reads each conversation from the shared CachedEntityGetter cache at bind time
 * and fills the title, image, location, member stats, join state and tags. Row 0 also carries the
 * section heading. A tap on a row's chat view finds its holder through a view tag and reaches the
 * listener as an "add" action.
 */
package com.talronix.pepoandroid.helpers.adapters.feed;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Shown in quotes in row 0's empty-state text. It is read only when suggestionMode is false
     * and there is exactly one id.
     */
    private String searchQuery;

    /**
     * True by default. It picks the row 0 heading and decides whether row 0 shows its
     * conversation; false means search results.
     */
    private boolean suggestionMode;

    /**
     * Ids listed here show the joined button instead of the join button. clear() leaves this list
     * untouched.
     */
    private ArrayList<Long> joinedChatIds;

    /**
     * Backing list: an index here is the adapter position, and the list size is the item count.
     */
    private ArrayList<Long> chatIds;

    /**
     * May stay null; onClick then drops the tap.
     */
    private ChannelActionListener listener;

    public ChannelListAdapter() {
        super();
        this.joinedChatIds = new ArrayList();
        this.suggestionMode = true;
        this.chatIds = new ArrayList();
    }

    @Override
    public int getItemCount() {
        return this.chatIds.size();
    }

    @Override
    public long getItemId(int i) {
        // Returns the position rather than the chat id, so a row's id changes when the list
        // changes.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout; onBindViewHolder tells row 0 apart by its position, not
        // by its type.
        return 1;
    }

    private Object getItem(int position) {
        return this.chatIds.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The params are set by hand because
        // inflating with a null parent drops the layout's root params.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_list_item, null);
        itemView.setLayoutParams(layoutParams);
        ChannelViewHolder viewHolder = new ChannelViewHolder(itemView);
        // The adapter is the click listener of every row. onClick finds the row through the holder
        // tag that is set at the end of onBindViewHolder.
        viewHolder.chatView.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < 0) {
            return;
        }
        Long chatId = (Long)this.getItem(position);
        // Content comes from the cache at bind time, so a row reflects cache changes only once it
        // is bound again.
        ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(chatId.longValue());
        ChannelViewHolder channelHolder = (ChannelViewHolder)holder;
        // Holders are recycled, so the state that is set only under some conditions below is
        // cleared first: heading, location, empty view, stats text and image. Without this, a
        // recycled row could keep row 0's heading.
        channelHolder.reset();
        // Example: in search mode with three ids, row 0 shows only the search heading with its
        // conversation hidden, and rows 1 and 2 show conversations. In suggestion mode, row 0
        // shows both the heading and its conversation.
        if (position != 0) {
            channelHolder.chatView.setVisibility(View.VISIBLE);
        } else {
            // the first row carries the section heading and, for a single result, the empty-state text
            channelHolder.topPepoSuggestionText.setVisibility(View.VISIBLE);
            String topPepoSuggestionText;
            if (this.suggestionMode) {
                topPepoSuggestionText = ResourceHelper.getStringValue(R.string.top_pepo_suggestions);
            } else {
                topPepoSuggestionText = ResourceHelper.getStringValue(R.string.search_results_heading);
            }
            channelHolder.topPepoSuggestionText.setText(topPepoSuggestionText);
            channelHolder.chatView.setVisibility((this.suggestionMode) ? View.VISIBLE : View.GONE);
            // In search mode a count of one means row 0 is the only row and its conversation is
            // hidden, so the quoted query is shown in its place.
            if (!this.suggestionMode && this.getItemCount() == 1) {
                channelHolder.emptyView.setVisibility(View.VISIBLE);
                final SpannableString spannableString = new SpannableString("'" + this.searchQuery + "'");
                // The colour span covers the whole quoted string, quotes included.
                spannableString.setSpan(new ForegroundColorSpan(ResourceHelper.getColorValue(R.color.color_30b3c5)), 0, spannableString.length(), 34);
                channelHolder.emptyPageText.setText(TextUtils.concat(ResourceHelper.getStringValue(R.string.channel_selection_empty_text), "\n", spannableString));
            }
        }
        // Stored for onClick. The id is taken from the loaded conversation, not from the list
        // entry.
        channelHolder.chatId = conversationData.getConversationId();
        // contains compares boxed Longs by value. Each branch sets both buttons because reset()
        // does not touch them.
        if (this.joinedChatIds.contains(chatId)) {
            channelHolder.joinChatButton.setVisibility(View.GONE);
            channelHolder.joinedChatButton.setVisibility(View.VISIBLE);
        }
        else {
            channelHolder.joinedChatButton.setVisibility(View.GONE);
            channelHolder.joinChatButton.setVisibility(View.VISIBLE);
        }
        // INVISIBLE, unlike GONE, keeps the icon's space, so the row layout stays the same either
        // way.
        channelHolder.hostedChatIcon.setVisibility((conversationData.isHostsAcceptingAma()) ? View.VISIBLE : View.INVISIBLE);
        ImageUtil.loadImage(conversationData.getImageUrl(), channelHolder.chatImage, true);
        channelHolder.chatTitle.setText(conversationData.getTitle());
        // Hidden by default. It is shown only when the whole chain resolves: extended detail, then
        // included place id, then cached included entity, then its Place.
        channelHolder.chatLocation.setVisibility(View.GONE);
        if (conversationData.getExtendedDetail() != null && !TextUtils.isEmpty(conversationData.getExtendedDetail().getIncludedPlaceEntityId())) {
            final String locationId = conversationData.getExtendedDetail().getIncludedPlaceEntityId();
            final IncludedEntityData includedEntity = CachedEntityGetter.getInstance().getIncludedEntity(locationId);
            if (includedEntity != null) {
                final Place place = (Place)includedEntity.getEntity();
                if (place != null) {
                    channelHolder.chatLocation.setText(place.getFormattedAddress());
                    channelHolder.chatLocation.setVisibility(View.VISIBLE);
                }
            }
        }
        final String visibility = conversationData.getVisibility();
        // Example: the unicode_dot string, a space, the formatted participant count, a space and
        // the members_text_small_case string. The matched visibility label is then put in front of
        // it.
        final String memberText = ResourceHelper.getStringValue(R.string.unicode_dot) + " " + CommonUtils.formatCount(conversationData.getStatistics().getTotalParticipants()) + " " + ResourceHelper.getStringValue(R.string.members_text_small_case);
        // Matching ignores case. Any other value sets no text here, and reset() leaves this
        // field empty.
        if (!TextUtils.isEmpty(visibility)) {
            if ("publicly".equalsIgnoreCase(visibility)) {
                channelHolder.channelStats.setText(ResourceHelper.getStringValue(R.string.public_t) + " " + memberText);
            }
            else if ("privately".equalsIgnoreCase(visibility)) {
                channelHolder.channelStats.setText(ResourceHelper.getStringValue(R.string.private_t) + " " + memberText);
            }
            else if ("secretly".equalsIgnoreCase(visibility)) {
                channelHolder.channelStats.setText(ResourceHelper.getStringValue(R.string.secret) + " " + memberText);
            }

        }
        // An empty list is passed when there is no extended detail, so renderTags still removes
        // tag views left over from a recycled row.
        this.renderTags(channelHolder.tagsLayout, (conversationData.getExtendedDetail() != null) ? conversationData.getExtendedDetail().getTags() : new ArrayList<Tag>());
        // Lets onClick get from the clicked view back to its holder and chat id.
        channelHolder.chatView.setTag(R.id.holder, holder);
    }

    public void setListener(final ChannelActionListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the RecyclerView; the new mode shows only on rows bound afterwards.
     */
    public void setSuggestionMode(final boolean suggestionMode) {
        this.suggestionMode = suggestionMode;
    }

    /**
     * Also does not notify; the query appears only when row 0 is bound again.
     */
    public void setSearchQuery(final String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Clears the layout, then adds at most TagsConfig.getMaxTags() tag views in list order. With a
     * limit of 3 and 5 tags, only the first 3 appear. Each tag view carries its Tag as its view
     * tag and the adapter as its click listener, but onClick reacts only to the chat_view id. A
     * null layout does nothing.
     */
    public void renderTags(final FlowLayout flowLayout, final List<Tag> list) {
        if (flowLayout != null) {
            flowLayout.removeAllViews();
            for (int i = 0; i < list.size() && i < TagsConfig.getMaxTags(); ++i) {
                final Tag tag = list.get(i);
                final TextView tagView = CommonUtils.createTagView(tag.getName(), false);
                tagView.setOnClickListener(this);
                tagView.setTag(tag);
                flowLayout.addView(tagView);
            }
        }
    }

    /**
     * Empties only chatIds, then notifies; the joined ids stay.
     */
    public void clear() {
        this.chatIds.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Does not notify, so a new id appears only after the next notify or rebind.
     */
    public void addChatId(final long chatId) {
        this.chatIds.add(chatId);
    }

    public void addJoinedChatId(final long chatId) {
        this.joinedChatIds.add(chatId);
    }

    @Override
    public void onClick(final View view) {
        // Only the chat_view id is handled; any other clicked view is ignored. A missing or
        // foreign holder tag fails the instanceof check and does nothing.
        switch (view.getId()) {
            case R.id.chat_view: {
                final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag(R.id.holder);
                if (holder instanceof ChannelViewHolder) {
                    final long chatId = ((ChannelViewHolder)holder).chatId;
                    if (this.listener != null) {
                        this.listener.onChatAction(chatId, "add");
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Receives a conversation id and an action string; this adapter sends only "add", for a tapped
     * row.
     */
    public interface ChannelActionListener
    {
        void onChatAction(long chatId, String action);
    }

    /**
     * Looks up each child view once at construction, so binding needs no further findViewById
     * calls.
     */
    private static class ChannelViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout chatView;
        private ImageView chatImage;
        private final ImageView hostedChatIcon;
        private TextView chatTitle;
        private TextView chatLocation;
        private TextView topPepoSuggestionText;
        private final FlowLayout tagsLayout;
        private TextView joinChatButton;
        private TextView joinedChatButton;
        /**
         * Set on each bind and read by onClick; it is 0 until the first bind.
         */
        private long chatId;
        private final TextView channelStats;
        private final RelativeLayout emptyView;
        private final TextView emptyPageText;
        private Bitmap cachedBitmap;

        public ChannelViewHolder(final View view) {
            super(view);
            this.chatView = (RelativeLayout)view.findViewById(R.id.chat_view);
            this.chatImage = (ImageView)view.findViewById(R.id.chat_image);
            this.hostedChatIcon = (ImageView)view.findViewById(R.id.hosted_chat_iv);
            this.chatTitle = (TextView)view.findViewById(R.id.chat_title);
            this.chatLocation = (TextView)view.findViewById(R.id.chat_location);
            this.topPepoSuggestionText = (TextView)view.findViewById(R.id.top_pepo_suggestion_tv);
            this.tagsLayout = (FlowLayout)view.findViewById(R.id.flow_layout_tags);
            this.joinChatButton = (TextView)view.findViewById(R.id.join_chat_btn);
            this.joinedChatButton = (TextView)view.findViewById(R.id.joined_chat_btn);
            this.channelStats = (TextView)view.findViewById(R.id.channel_stats);
            this.emptyView = (RelativeLayout)view.findViewById(R.id.empty_view);
            this.emptyPageText = (TextView)view.findViewById(R.id.empty_page_text);
        }

        /**
         * Clears only what onBindViewHolder sets conditionally. The bind itself always sets the
         * title, join buttons and hosted icon.
         */
        public void reset() {
            if (this.cachedBitmap != null) {
                this.cachedBitmap = null;
            }
            this.chatImage.setImageBitmap(null);
            this.topPepoSuggestionText.setVisibility(View.GONE);
            this.chatLocation.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.channelStats.setText("");
        }
    }
}
