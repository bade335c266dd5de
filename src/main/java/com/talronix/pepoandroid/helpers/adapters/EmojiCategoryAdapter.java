/*
 * Feeds a list that alternates category titles and emoji grids. Each String item becomes a header
 * row, and each ArrayList of Emoji becomes a row holding a GridView. The grid row builds a fresh
 * EmojiconGridAdapter over its sublist on every bind. A tap on a grid cell is looked up in that
 * same sublist and passed to the EmojiClickListener given at construction.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom ListView adapter for displaying categories of emoji inside the grid view.
 *
 */
public class EmojiCategoryAdapter extends BaseAdapter implements EmojiconGridAdapter.EmojiconGridListener {

    private EmojiClickListener listener;
    /**
     * Mixed list read by position: a String marks a header and an ArrayList of Emoji marks a grid
     * row, so ["Smileys", [a, b, c], "Animals", [d]] gives view types 0, 1, 0, 1.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private HashMap<Integer, View> viewCache = new HashMap<Integer, View>();
    private LayoutInflater inflater;
    private Context context;

    static class HeaderHolder {
        TextView title;
    }

    static class GridHolder {
        GridView grid;
    }

    public interface EmojiClickListener {
        public void onEmojiClick(Emoji emoji);
    }

    public EmojiCategoryAdapter(EmojiClickListener listener, Context context) {
        this.listener = listener;
        this.context=context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the list by reference without notifying, so a view already bound to this adapter shows
     * the new rows only after notifyDataSetChanged is called.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list recycle header views only into headers and grid views only into
        // grids, which keeps the tag casts in getView valid.
        return 2;
    }

    // 0: category header, 1: emoji grid
    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        if (object instanceof String) {
            return 0;
        } else if (object instanceof ArrayList) {
            return 1;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object data = items.get(position);
        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null) {
                    // The holder is made once per inflated header, so a recycled header only needs
                    // its title text reset.
                    convertView = inflater.inflate(R.layout.emoji_category_header, null);
                    HeaderHolder holder = new HeaderHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.category);
                    convertView.setTag(holder);
                }
                ((HeaderHolder) convertView.getTag()).title.setText((String) data);
                break;
            case 1:
                GridHolder holder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.emoji_category_item, null);
                    holder = new GridHolder();
                    holder.grid = (GridView) convertView.findViewById(R.id.Emoji_GridView);
                    convertView.setTag(holder);
                } else {
                    holder = (GridHolder) convertView.getTag();
                }

                // Unchecked cast that relies on every non-String item being an ArrayList of Emoji.
                final ArrayList<Emoji> emojis = (ArrayList<Emoji>) data;
                EmojiconGridAdapter adapter = new EmojiconGridAdapter(emojis, context);
                adapter.setListener(this);

                    // Set on every bind so a recycled grid row reports clicks from its current
                    // sublist. The inner position is the cell index within that sublist, not the
                    // outer list position.
                    holder.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.d(getClass().getName(),"Item CLicked::");
                            Emoji emoji = emojis.get(position);
                            listener.onEmojiClick(emoji);
                        }
                    });
                holder.grid.setAdapter(adapter);

                break;
        }
        return convertView;
    }

}
