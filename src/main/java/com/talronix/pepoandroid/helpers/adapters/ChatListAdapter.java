/*
 * A RecyclerView adapter that keeps a mixed list of rows in a SortedList: FeedData chats, plus
 * JSONArray, String and TitledValue items. TitledValue items are drawn as a "no chats" message
 * row. The SortedList callback sets the order and turns list changes into notify calls. On a move,
 * it also scrolls to the top when the first row is fully visible. Two maps index the same FeedData
 * objects by conversation id and by FeedData id. addItem, updateChat, removeChat and clear keep
 * the maps and the list in step. Taps are passed to ChatListListener, and join requests are
 * blocked by interactionLocked until unlock() is called.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelList.ActivityViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelList.ChannelViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelList.RecentChannelViewHolder;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelList.SimpleChannelViewHolder;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.TitledValue;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Used for view type 3 rows; its text is the TitledValue title.
     */
    static class NoChatViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        public TextView errorText;

        public NoChatViewHolder(View v) {
            super(v);
            mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
            errorText = (TextView) v.findViewById(R.id.no_chat_error_text);
        }
    }
    /**
     * chatsById is keyed by the conversation id and chatsByName by FeedData.getId(). Both maps
     * hold the same objects that are in sortedList, so they must be changed together.
     */
    private HashMap<Long, FeedData> chatsById = new HashMap<>();
    private HashMap<String, FeedData> chatsByName = new HashMap<>();


    private ChatListListener listener;
    private MyApplication app = AppGlobals.application;
    private Resources resources = app.getResources();
    /**
     * Set from the value that onJoinRequest returns. While it is true, onClick sends no further
     * join requests, until unlock() is called.
     */
    private boolean interactionLocked = false;
    private boolean isEnabled = false;
    private Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");

    /**
     * The dp_4 dimension in pixels, cut to an int.
     */
    int padding = (int) (resources.getDimension(R.dimen.dp_4));

    /**
     * onMoved calls this without a null check, so it must be set, by the constructor or by
     * setLayoutManager, before items can move.
     */
    private com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager layoutManager;

    /**
     * chatType chooses the row holder in onCreateViewHolder. It must be set before rows are
     * created, because existing holders are not rebuilt.
     */
    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    private final LayoutInflater inflater;
    private android.support.v7.util.SortedList<Object> sortedList;
    /**
     * The empty default matches no case in onCreateViewHolder, so rows get the bare
     * SimpleChannelViewHolder.
     */
    String chatType = "";

    public void setLayoutManager(com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void notifyChatChanged(FeedData data) {
        // If the chat is not found, the index is negative and nothing is notified.
        int index = indexOfChat(data);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public interface ChatListListener {
        void onNavigate(String type, long id, ArrayList<Tag> list);

        boolean onJoinRequest(FeedData chatData);

        WrapContentLinearLayoutManager getLayoutManager();

        void onChatClick(FeedData data);
    }

    /**
     * With a null listener there is no layout manager until setLayoutManager is called.
     */
    public ChatListAdapter(ChatListListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            layoutManager = listener.getLayoutManager();
        }
        inflater = LayoutInflater.from(AppGlobals.application);
        sortedList = new android.support.v7.util.SortedList<>(Object.class, new SortedListAdapterCallback<Object>(this) {
            // Orders items by type; chats are ordered by descending score
            @Override
            public int compare(Object o1, Object o2) {
                // The default of -1 puts o1 first; 1 puts o2 first. Non-chat items are ordered
                // only against each other and against chats. A String or TitledValue goes before a
                // JSONArray, and a TitledValue goes before a String. Chats whose token is
                // "my_chats" go before JSONArray and String items, and all other chats go after
                // them. Pairs not listed fall to the final else and return 1.
                int status = -1;
                if (areItemsTheSame(o1, o2)) {
                    status = 0;
                } else {
                    if (o1 instanceof FeedData && o2 instanceof JSONArray) {
                        if (!((FeedData) o1).getToken().equalsIgnoreCase("my_chats")) {
                            status = 1;
                        }
                    } else if (o1 instanceof JSONArray && o2 instanceof FeedData) {
                        if (((FeedData) o2).getToken().equalsIgnoreCase("my_chats")) {
                            status = 1;
                        }
                    } else if (o1 instanceof FeedData && o2 instanceof FeedData) {
                        // Higher score first. For example, scores 9 and 4 order as 9, then 4.
                        // Equal scores are ordered by id.
                        if (((FeedData) o1).getScore() < ((FeedData) o2).getScore()) {
                            status = 1;
                        } else if (((FeedData) o1).getScore() == ((FeedData) o2).getScore()) {
                            // This never returns 0, because ids that are equal ignoring case were
                            // already caught by areItemsTheSame. For example, "a1" and "B2" give
                            // -1, so "a1" comes first.
                            status = ((FeedData) o1).getId().compareToIgnoreCase(((FeedData) o2).getId()) < 0 ? -1 : 1;
                        }
                    } else if (o1 instanceof String && o2 instanceof FeedData) {
                        if (((FeedData) o2).getToken().equalsIgnoreCase("my_chats")) {
                            status = 1;
                        }
                    } else if (o1 instanceof FeedData && o2 instanceof String) {
                        if (!((FeedData) o1).getToken().equalsIgnoreCase("my_chats")) {
                            status = 1;
                        }
                    } else if (o1 instanceof String && o2 instanceof JSONArray) {
                        status = -1;
                    } else if (o1 instanceof TitledValue && o2 instanceof JSONArray) {
                        status = -1;
                    } else if (o1 instanceof TitledValue && o2 instanceof String) {
                        status = -1;
                    } else {
                        status = 1;
                    }
                }
                return status;
            }

            @Override
            public boolean areContentsTheSame(Object oldItem, Object newItem) {
                // SortedList calls onChanged only when this returns false. A chat counts as
                // unchanged only if its id, uts, score, unread count and token all match. Non-chat
                // items always count as changed.
                if (oldItem instanceof FeedData && newItem instanceof FeedData) {
                    return ((FeedData) oldItem).getId().equalsIgnoreCase(((FeedData) newItem).getId())
                            && ((FeedData) oldItem).getUts() == ((FeedData) newItem).getUts()
                            && ((FeedData) oldItem).getScore() == ((FeedData) newItem).getScore()
                            && ((FeedData) oldItem).getConversationData().getUnreadCount() == ((FeedData) newItem).getConversationData().getUnreadCount()
                            && ((FeedData) oldItem).getToken().equals(((FeedData) newItem).getToken());
                }

                return false;
            }

            @Override
            public boolean areItemsTheSame(Object item1, Object item2) {
                // Chats match by id, ignoring case. Any two JSONArrays, any two Strings or any two
                // TitledValues count as the same item, so the list holds at most one of each kind;
                // adding another replaces the existing one.
                if (item1 != null && item2 != null && item1 instanceof FeedData && item2 instanceof FeedData) {
                    return ((FeedData) item1).getId().equalsIgnoreCase(((FeedData) item2).getId());
                }

                if (item1 != null && item2 != null && item1 instanceof JSONArray && item2 instanceof JSONArray) {
                    return true;
                }

                if (item1 != null && item2 != null && item1 instanceof String && item2 instanceof String) {
                    return true;
                }

                if (item1 != null && item2 != null && item1 instanceof TitledValue && item2 instanceof TitledValue) {
                    return true;
                }

                return false;
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                Log.d(getClass().getName(), "findFirstCompletelyVisibleItemPosition: " + layoutManager.findFirstCompletelyVisibleItemPosition());
                // When the user is already at the top, this keeps the view at position 0, so a
                // chat that moves to the top stays in sight.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    layoutManager.scrollToPosition(0);
                    Log.d(getClass().getName(), "Scrolled to 0");
                }

                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                Log.d(getClass().getName(), "On Changed called for position::" + position);
                // Inserts are not overridden, so they use the notify call of
                // SortedListAdapterCallback.
                notifyItemChanged(position);
            }

            @Override
            public void onRemoved(int position, int count) {
                Log.d(getClass().getName(), "On Item removed from position::" + position);
                notifyItemRemoved(position);
            }
        });
    }

    private Object getItem(int position) {
        return this.sortedList.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 3 comes from getItemViewType for TitledValue items.
        if (viewType == 3) {
            View view = inflater.inflate(R.layout.no_chats_item, parent, false);
            holder = new NoChatViewHolder(view);
        } else {
            // The holder class depends only on chatType, not on the item. Both named groups
            // inflate chat_list_item and send taps and long presses to this adapter.
            switch (chatType) {
                case "my_chats":
                case "profile_chats":
                case "hosted_chats":
                case "profile_hosted_chats":
                case "my_favorite_chats":
                    View v = inflater.inflate(R.layout.chat_list_item, parent, false);
                    holder = new ActivityViewHolder(v);
                    ((ActivityViewHolder) holder).getMainView().setOnClickListener(this);
                    ((ActivityViewHolder) holder).getMainView().setOnLongClickListener(this);
                    break;

                case "discover":
                    View v1 = inflater.inflate(R.layout.chat_list_item, parent, false);
                    holder = new RecentChannelViewHolder(v1);
                    ((RecentChannelViewHolder) holder).getMainView().setOnClickListener(this);
                    ((RecentChannelViewHolder) holder).getMainView().setOnLongClickListener(this);
                    break;
                default:
                    // A blank View with no layout and no click listeners.
                    holder = new SimpleChannelViewHolder(new View(parent.getContext()));
            }
        }


        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // TitledValue gives 3; every other item gives 1 and is bound as a chat.
        if (getItem(position) instanceof FeedData) {
            return 1;
        } else if (getItem(position) instanceof TitledValue) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= 0) {
            switch (getItemViewType(position)) {
                case 1:
                    bindChat(position, holder);
                    break;
                case 3:
                    TitledValue titledValue = (TitledValue) (sortedList.get(position));
                    NoChatViewHolder noChatViewHolder = (NoChatViewHolder) holder;
                    noChatViewHolder.errorText.setText(titledValue.getTitle());
                    break;
                default:
                    break;
            }
        }
    }

    private void bindChat(int position, RecyclerView.ViewHolder holder1) {
        FeedData feedData = (FeedData) sortedList.get(position);
        ChannelViewHolder holder = (ChannelViewHolder) holder1;
        // Clears the image before binding, so a recycled holder does not show the previous chat's
        // picture while the new one loads.
        holder.clearImage();
        holder.bind(feedData);
    }


    public void clear() {
        // Empties the list and both maps, then redraws everything.
        this.sortedList.clear();
        chatsById.clear();
        chatsByName.clear();
        notifyDataSetChanged();
    }

    public int addItem(Object item) {
        // If a chat with the same id is already stored, the stored object is removed first, so
        // that the new copy, which may have a new score, is placed fresh. For example, if chat "x"
        // moves from score 3 to 8, the old entry is removed and "x" is inserted above lower
        // scores. The return value is the new index.
        if (item instanceof FeedData && chatsByName.containsKey(((FeedData) item).getId())) {
            sortedList.remove(chatsByName.get(((FeedData) item).getId()));
        }
        int index = sortedList.add(item);
        if (item instanceof FeedData) {
            Log.d(getClass().getName(), "Adding Chats::" + ((FeedData) item).getId() + "::" + item);
            // Only FeedData items enter the maps; other kinds live only in sortedList.
            chatsById.put((long) ((FeedData) item).getConversationData().getConversationId(), (FeedData) item);
            chatsByName.put(((FeedData) item).getId(), (FeedData) item);
        }
        return index;
    }

    public int updateChat(long position, FeedData chatData) {
        // The position argument is used as the conversation-id key, both for the lookup and for
        // chatsById.
        int updatePosition = indexOfChatById(position);
        Log.d(getClass().getName(), "UpdateChatAt::" + chatData.getId() + "::" + chatsByName.get(chatData.getId()) + "::" + chatData.getToken());
        if (updatePosition < 0) {
            updatePosition = -1;
        } else {
            // Replaces the item in place, then moves it to where its possibly changed score
            // belongs. Finally both maps point at the new object. If the chat is not found,
            // nothing changes and -1 is returned.
            sortedList.updateItemAt(updatePosition, chatData);
            sortedList.recalculatePositionOfItemAt(updatePosition);
            chatsById.put(position, chatData);
            chatsByName.put(chatData.getId(), chatData);
        }
        return updatePosition;
    }

    public void removeChat(long chatId) {
        // Finds the chat by conversation id. chatsByName is cleared only when a chat was found,
        // because its key comes from that chat.
        FeedData feedData = chatsById.get(chatId);
        this.sortedList.remove(feedData);
        chatsById.remove(chatId);
        if (feedData != null) {
            chatsByName.remove(feedData.getId());
        }
    }

    public boolean containsChat(String posId) {
        return chatsByName.containsKey(posId);
    }

    public int indexOfChatById(long posId) {
        FeedData feedData = chatsById.get(posId);
        Log.d(getClass().getName(), "GetChatIndex::" + posId + "::" + feedData);
        // updateChat treats a negative result as "not present".
        return sortedList.indexOf(feedData);
    }

    public FeedData getChatByName(String posId) {
        return chatsByName.get(posId);
    }

    public FeedData getChatById(long posId) {
        return chatsById.get(posId);
    }

    public int indexOfChat(FeedData feedData) {
        return sortedList.indexOf(feedData);
    }

    @Override
    public long getItemId(int position) {
        // Chats use their conversation id; all other rows use 0.
        return getItem(position) instanceof FeedData ? ((FeedData) getItem(position)).getConversationData().getConversationId() : 0;
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }


    @Override
    public void onClick(View v) {
        // main_ll sends the listener to the profile page with id 0 and an empty tag list. For
        // view_main_layout, the view's tag must hold the row's FeedData.
        switch (v.getId()) {
            case R.id.main_ll:
                listener.onNavigate("profile_page", 0, new ArrayList<>());
                break;
            case R.id.view_main_layout:
                FeedData feedData = (FeedData) v.getTag();
                ConversationPermission conversationPermission = feedData.getConversationSettings();
                // If the permission JSON is non-empty and does not allow viewing messages, the tap
                // opens the chat through onChatClick. Otherwise it becomes a join request, unless
                // one is already locked.
                if ((conversationPermission.getRawJson().length() > 0) && !conversationPermission.canViewMessages()) {
                    if (listener != null)
                        listener.onChatClick(feedData);
                } else {
                    if (listener != null && !interactionLocked)
                        interactionLocked = this.listener.onJoinRequest(feedData);
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.view_main_layout:
                // A long press always goes to onChatClick and is consumed. Other view ids return
                // false, so default handling goes on.
                FeedData feedData = (FeedData) v.getTag();
                if (listener != null)
                    listener.onChatClick(feedData);

                return true;
        }

        return false;
    }

    public void unlock() {
        // Lets onClick send join requests again after a locked one.
        this.interactionLocked = false;
    }
}
