/*
 * Shows a list of chat previews in a RecyclerView, where any TitledValue item is drawn as a "no
 * chats" message row and every other item is treated as a FeedData chat row. Items live in one
 * ordered list, and FeedData entries are also indexed in two maps, by conversation id and by their
 * string id; addItem, removeChat and clear keep the list and maps in step. Taps and long presses
 * on a chat row go through the adapter's own click handlers to a ChatListener. updateChat combines
 * removeChat and addItem to move a changed chat to the top.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelList.ChannelPreviewViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelList.ChannelViewHolder;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.TitledValue;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    // View types
    private static final int ChannelHolder = 1;
    private static final int NoChats = 2;

    private final LayoutInflater inflater;
    private ArrayList<Object> items = null;
    private WrapContentLinearLayoutManager layoutManager = null;
    /**
     * Keyed by the conversation id widened to long; getChat, removeChat and updateChat look chats
     * up here.
     */
    private HashMap<Long, FeedData> chatsById = new HashMap<>();
    /**
     * Keyed by FeedData.getId(); only hasChat reads it, and removeChat drops the entry through the
     * removed chat's id.
     */
    private HashMap<String, FeedData> chatsByName = new HashMap<>();

    private ChatListener listener = null;
    private MyApplication app = AppGlobals.application;
    private Resources resources = app.getResources();

    /**
     * Holds whatever the listener's onChatAction returned for the last tap that reached that
     * branch.
     */
    private boolean chatSelected = false;
    private boolean isSearching = false;
    String query = "";

    public ChatsAdapter(ChatListener chatListener) {
        this.listener = chatListener;
        inflater = LayoutInflater.from(AppGlobals.application);
        items = new ArrayList<>();
    }

    public void setLayoutManager(WrapContentLinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    private Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;
        if (viewType == NoChats) {
            v = inflater.inflate(R.layout.no_chats_item, parent, false);
            vh = new NoChatsViewHolder(v);
        } else if (viewType == ChannelHolder) {
            v = inflater.inflate(R.layout.secret_chat_list_item, parent, false);
            vh = new ChannelPreviewViewHolder(v);
            ((ChannelPreviewViewHolder) vh).getMainLayout().setOnClickListener(this);
            ((ChannelPreviewViewHolder) vh).getMainLayout().setOnLongClickListener(this);
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        // Any object that is not a TitledValue is treated as a chat, so bindChat will cast it to
        // FeedData.
        return obj instanceof TitledValue ? NoChats : ChannelHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A holder that is no longer attached can report a negative position, so binding is
        // skipped then.
        if (position < 0)
            return;
        switch (getItemViewType(position)) {
            case ChannelHolder:
                bindChat(position, holder);
                break;

            case NoChats:
                TitledValue message = (TitledValue) items.get(position);
                ((NoChatsViewHolder) holder).errorText.setText(message.getTitle());
                break;
        }
    }

    /**
     * The image is cleared before bind because holders are reused across positions and may still
     * show the previous chat's picture.
     */
    private void bindChat(int position, RecyclerView.ViewHolder holder) {
        FeedData feedData = (FeedData) items.get(position);
        ((ChannelViewHolder) holder).clearImage();
        ((ChannelViewHolder) holder).bind(feedData);
    }

    /**
     * Empties the list and both indexes together, then redraws everything.
     */
    public void clear() {
        items.clear();
        chatsById.clear();
        chatsByName.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the row index used for the insert notification; with atTop the item goes to index 0
     * and shifts every other row down by one.
     */
    public int addItem(Object item, boolean atTop) {
        if (atTop)
            items.add(0, item);
        else
            items.add(item);
        // indexOf finds the first equal element, so an item equal to one already listed would
        // report the earlier index.
        int position = items.indexOf(item);
        if (item instanceof FeedData) {
            Log.d(getClass().getName(), "Adding Chats::" + ((FeedData) item).getId() + "::" + item);
            // A second chat with the same conversation id or string id replaces the earlier map
            // entry while both stay in the list.
            chatsById.put((long) ((FeedData) item).getConversationData().getConversationId(), (FeedData) item);
            chatsByName.put(((FeedData) item).getId(), (FeedData) item);
        }
        notifyItemInserted(position);
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Non-chat rows all report id 0.
        return getItem(position) instanceof FeedData ? ((FeedData) getItem(position)).getConversationData().getConversationId() : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_main_layout:
                FeedData conversationEntity = (FeedData) v.getTag();
                ConversationPermission settings = conversationEntity.getConversationSettings();

                // A chat whose permission JSON is non-empty and denies viewing messages goes to
                // onChatSelected; all other chats, including those with empty permission JSON, go
                // to onChatAction.
                if (settings.getRawJson().length() > 0 && !settings.canViewMessages()) {
                    if (listener != null) {
                        listener.onChatSelected(conversationEntity);
                    }
                } else {
                    if (listener != null) {
                        chatSelected = listener.onChatAction(conversationEntity);
                    }
                }

                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean rv = false;
        switch (v.getId()) {
            case R.id.view_main_layout:
                FeedData conversationEntity = (FeedData) v.getTag();
                if (listener != null) {
                    listener.onChatSelected(conversationEntity);
                }
                // The long press is reported as handled even when no listener is set, so no normal
                // click follows it.
                rv = true;
                break;


        }
        return rv;
    }

    public FeedData getChat(long id) {
        return chatsById.get(id);
    }

    public boolean hasChat(String id) {
        return chatsByName.containsKey(id);
    }

    /**
     * Position is taken before removal so the notification names the row's former index; with no
     * stored chat for the id, the list and string index are left alone.
     */
    public void removeChat(long addAction) {
        FeedData chatItem = chatsById.get(addAction);
        int pos = items.indexOf(chatItem);
        items.remove(chatItem);
        chatsById.remove(addAction);
        if (chatItem != null)
            chatsByName.remove(chatItem.getId());
        notifyItemRemoved(pos);
    }

    /**
     * Expects a chat already stored under currentChannel.
     */
    public void updateChat(long currentChannel, FeedData feedData) {
        FeedData currentFeed = chatsById.get(currentChannel);
        // Replaces only when the string id differs ignoring case or the pagination timestamp
        // changed, e.g. same id with timestamp 100 becoming 200 moves the chat to the top.
        if (!feedData.getId().equalsIgnoreCase(currentFeed.getId())
                || feedData.getPaginationTimestamp() != currentFeed.getPaginationTimestamp()) {
            //replace
            removeChat(currentChannel);
            addItem(feedData, true);
        }
    }

    /**
     * Holder for the message row; errorText receives the TitledValue title.
     */
    static class NoChatsViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView errorText;

        public NoChatsViewHolder(View view) {
            super(view);

            container = (LinearLayout) view.findViewById(R.id.main_layout);
            errorText = (TextView) view.findViewById(R.id.no_chat_error_text);

        }
    }

    /**
     * onChatAction's boolean result is stored in chatSelected.
     */
    public interface ChatListener {
        boolean onChatAction(FeedData conversationEntity);

        void onChatSelected(FeedData feedData);
    }
}
