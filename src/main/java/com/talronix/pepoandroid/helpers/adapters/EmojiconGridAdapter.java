/*
 * Supplies one ImageView cell per Emoji in the list passed to the constructor, reusing convertView
 * through a holder tag so only the image resource and stored text change on reuse. Observer
 * registration is ignored, so the grid reads counts and cells only when it lays itself out or
 * receives a new adapter.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.production.R;

import java.util.ArrayList;

public class EmojiconGridAdapter extends BaseAdapter {

    ArrayList<Emoji>  emojis = new ArrayList<>();
    private EmojiconGridListener listener;

    public  EmojiconGridAdapter(ArrayList<Emoji> list, Context context) {
        // Keeps the caller's list by reference, and the Context argument is not stored.
        emojis = list;
    }

    public interface EmojiconGridListener {
    }

    public void setListener(EmojiconGridListener listener){
        this.listener = listener;
    }
    @Override
    public Object getItem(int position) {
        return getEmojiconAt(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return emojis.size();
    }

    public Emoji getEmojiconAt(int index) {
        return emojis.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Emoji emoji = getEmojiconAt(position);
        Integer resourceId = emoji.getResId();
        String text = emoji.getText();
        // Inflated against the parent but not attached, as AdapterView requires. The holder is
        // created only here, so every tag read below is an EmojiconViewHolder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.emojicon_item, parent, false);
            EmojiconViewHolder holder = new EmojiconViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.emojicon_icon);
            holder.text = text;
            convertView.setTag(holder);
        }

        EmojiconViewHolder holder = (EmojiconViewHolder) convertView.getTag();
        // The resource id is unboxed here, so an Emoji whose id is null throws.
        holder.icon.setImageResource(resourceId);
        holder.text = text;
        return convertView;
    }

    static class EmojiconViewHolder {
        ImageView icon;
        String text;
    }
}
