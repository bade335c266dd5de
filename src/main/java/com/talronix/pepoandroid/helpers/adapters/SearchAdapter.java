/*
 * Shows search results in a RecyclerView, mixing HistoryItem header rows and SearchItem text rows
 * in one SortedList whose comparator sets their order. The SortedList's callback forwards each
 * insert, removal, move and change to the adapter's notify methods, so addItem, replaceItem, clear
 * and removeItemsWithKey redraw the list without extra calls. Taps on a text row report its
 * SearchItem, and taps on a header's clear button report a clear request, both to a
 * SearchListener. Binding and click handling catch and print any exception instead of letting it
 * propagate.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.pojos.HistoryItem;
import com.talronix.pepoandroid.pojos.SearchItem;
import com.talronix.production.R;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    //Constants
    private static final int CATEGORY_SEARCH = 0;
    private static final int CATEGORY_HISTORY = 1;
    private SearchListener listener = null;
    /**
     * The comparator groups rows by the type strings "history" and "suggested_chats", putting
     * "history" content first and "suggested_chats" content after it.
     */
    private SortedList<Object> items = new SortedList<>(Object.class, new SortedListAdapterCallback<Object>(this) {
        @Override
        public int compare(Object o1, Object o2) {
            // Items that share an identity key compare equal whatever their type.
            if(areItemsTheSame(o1,o2))
                return 0;
            if(o1 instanceof  HistoryItem && o2 instanceof  HistoryItem){
                // A "history" header sorts before any other header; other pairs return 1, so the
                // first argument goes after.
                return ((HistoryItem)o1).getType().equalsIgnoreCase("history") ? -1 : 1;
            }

            if(o1 instanceof  HistoryItem && o2 instanceof  SearchItem){
                // A "history" header goes before any text row, and any header goes before a
                // "suggested_chats" text row.
                return ((HistoryItem)o1).getType().equalsIgnoreCase("history") ? -1 : ((SearchItem)o2).getType().equalsIgnoreCase("suggested_chats") ? -1: 1;
            }
            if(o1 instanceof  SearchItem && o2 instanceof  HistoryItem){
                // A "suggested_chats" text row goes after any header; other text rows go before a
                // header only when that header is "suggested_chats".
                return ((SearchItem)o1).getType().equalsIgnoreCase("suggested_chats") ? 1 : ((HistoryItem)o2).getType().equalsIgnoreCase("suggested_chats") ? -1: 1;
            }

            if(o1 instanceof  SearchItem && o2 instanceof  SearchItem){
                if(((SearchItem)o1).getType().equalsIgnoreCase("history") && ((SearchItem)o2).getType().equalsIgnoreCase("suggested_chats"))
                    return -1;
                // Besides the type rule, higher rank comes first: ranks 5 and 3 give -1 for
                // compare(5, 3), so the rank 5 item is placed above.
                return ((SearchItem)o1).getType().equalsIgnoreCase("suggested_chats") && ((SearchItem)o2).getType().equalsIgnoreCase("history") ? 1 : ((SearchItem)o1).getRank() < ((SearchItem)o2).getRank() ? 1 : ((SearchItem)o1).getRank() > ((SearchItem)o2).getRank() ? -1 : 0;
            }
            // Mixed or unknown types are always placed after.
            return 1;
        }

        @Override
        public boolean areItemsTheSame(Object newItem, Object oldItem) {
            if (newItem instanceof SearchItem && oldItem instanceof SearchItem)
                return ((SearchItem) newItem).getText().equalsIgnoreCase(((SearchItem) oldItem).getText());
            if(newItem instanceof  HistoryItem && oldItem instanceof HistoryItem)
                return ((HistoryItem) newItem).getType().equalsIgnoreCase(((HistoryItem)oldItem).getType());
            return false;
        }

        @Override
        public boolean areContentsTheSame(Object newItem, Object oldItem) {
            if (newItem instanceof SearchItem && oldItem instanceof SearchItem)
                return ((SearchItem) newItem).getText().equalsIgnoreCase(((SearchItem) oldItem).getText());
            if(newItem instanceof  HistoryItem && oldItem instanceof HistoryItem)
                return ((HistoryItem) newItem).getType().equalsIgnoreCase(((HistoryItem)oldItem).getType());
            return false;
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }
    });

    /**
     * Listener for search items.
     */
    public interface SearchListener {
        void onItemClick(SearchItem item);

        void onClearHistory();//Called when the clear button is clicked.
    }

    public SearchAdapter(SearchListener listener) {
        this.listener = listener;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void addItem(Object item) {
        items.add(item);
    }

    public void replaceItem(Object oldItem, Object newItem) {
        // The new item is added only when the old one was found and removed, so the list never
        // gains a row without losing one.
        if (items.remove(oldItem)) {
            items.add(newItem);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;
        switch (viewType) {
            case CATEGORY_SEARCH:
                // Text rows take taps on their container; header rows take taps only on the clear
                // button.
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_string_item, null);
                vh = new ItemViewHolder(v);
                ((ItemViewHolder) vh).container.setOnClickListener(this);
                break;
            case CATEGORY_HISTORY:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_string_header_item, null);
                vh = new HeaderViewHolder(v);
                ((HeaderViewHolder) vh).clearButton.setOnClickListener(this);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            switch (getItemViewType(position)) {
                case CATEGORY_HISTORY:
                    HeaderViewHolder historyHolder = (HeaderViewHolder) holder;
                    HistoryItem historyItem = (HistoryItem) items.get(position);
                    // The header's clear button carries its bound position, which onClick uses to
                    // find the item.
                    historyHolder.clearButton.setTag(position);
                    historyHolder.typeText.setText(historyItem.getTitle());
                    if (historyItem.getType().equalsIgnoreCase("history"))
                        historyHolder.clearButton.setVisibility(View.VISIBLE);
                    else
                        historyHolder.clearButton.setVisibility(View.GONE);
                    break;
                case CATEGORY_SEARCH:
                    ItemViewHolder searchHolder = (ItemViewHolder) holder;
                    SearchItem searchItem = (SearchItem) items.get(position);
                    // The container carries its holder so onClick can ask for the live adapter
                    // position.
                    searchHolder.container.setTag(searchHolder);
                    searchHolder.textView.setText(searchItem.getText());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.main_layout:
                    if (listener != null) {
                        // Only a SearchItem at that position is reported; any other item is
                        // ignored.
                        Object item = items.get(((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition());
                        if (item instanceof SearchItem)
                            listener.onItemClick((SearchItem) item);
                    }
                    break;
                case R.id.clear_history:
                    // A clear request is sent only when the tagged position still holds a
                    // HistoryItem.
                    if (listener != null && items.get((Integer) v.getTag()) instanceof HistoryItem)
                        listener.onClearHistory();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        items.clear();
    }

    /**
     * Removes every header or text row whose type matches key ignoring case; for [a, b, c] where a
     * and b match, a is removed and i returns to 0, b has shifted there and is removed, and c
     * stays.
     */
    public void removeItemsWithKey(String key) {
        int i = 0;
        while (i < items.size()) {
            Object item = items.get(i);
            if (item instanceof SearchItem) {
                if (((SearchItem) item).getType().equalsIgnoreCase(key)) {
                    items.remove(item);
                    // Stepping back one keeps i on the element that moved into the removed slot.
                    i--;
                }
            } else if (item instanceof HistoryItem) {
                if (((HistoryItem) item).getType().equalsIgnoreCase(key)) {
                    items.remove(item);
                    i--;
                }
            }
            i++;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Any other object gives -1, for which onCreateViewHolder makes no holder.
        return item instanceof SearchItem ? CATEGORY_SEARCH :
                item instanceof HistoryItem ? CATEGORY_HISTORY : -1;
    }

    /**
     * Returns null instead of throwing when the position is outside the list.
     */
    public Object getItem(int position) {
        Object item = null;
        try {
            item = items.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        public TextView textView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.main_layout);
            textView = (TextView) itemView.findViewById(R.id.search_string);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView clearButton;
        public TextView typeText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            clearButton = (TextView) itemView.findViewById(R.id.clear_history);
            typeText = (TextView) itemView.findViewById(R.id.search_type);
        }
    }

}
