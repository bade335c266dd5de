/*
 * Shows tags in a RecyclerView, each row with the tag name plus optional people and chat counts.
 * Every TagViewHolder sends clicks on its container to one shared clickListener. That listener
 * turns the row position back into a Tag and hands it to the caller's OnTagClickListener. The tags
 * list is held as given, so the caller's later changes show only after the adapter is notified.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.util.ArrayList;

public class TagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Tag> tags;
    private OnTagClickListener tagClickListener;
    /**
     * Loaded once per adapter and applied in italic to both count labels on every bind.
     */
    Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");

    private TagViewHolder.OnItemClickListener clickListener = new TagViewHolder.OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            // Any exception from the lookup or from the caller's callback is printed and swallowed
            // here, so it does not propagate into the view's click handling.
            try {
                // Skips clicks whose position is no longer in the list, e.g. a position of 3 after
                // the list shrank to 3 tags.
                if (tags.size() > position) {
                    tagClickListener.onTagClick(tags.get(position));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public TagListAdapter(ArrayList<Tag> tags, OnTagClickListener tagClickListener) {
        this.tags = tags;
        this.tagClickListener = tagClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(AppGlobals.application).inflate(R.layout.tag_item, parent, false);
        TagViewHolder viewHolder = new TagViewHolder(view);
        viewHolder.setItemClickListener(clickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Tag tag = tags.get(position);
        TagViewHolder tagHolder = (TagViewHolder) holder;
        tagHolder.tagText.setText(tag.getName());
        // Typefaces and visibility are set on every bind, because a recycled holder may carry
        // another tag's settings.
        tagHolder.peopleText.setTypeface(typeface, Typeface.ITALIC);
        tagHolder.chatsText.setTypeface(typeface, Typeface.ITALIC);
        // The user count picks the label: above 1 uses people_count formatted with the count (e.g.
        // 5 gives people_count with 5), exactly 1 uses one_person, and 0 or below hides it.
        if (tag.getTotalUsers() > 1) {
            tagHolder.peopleText.setText(AppGlobals.application.getResources().getString(R.string.people_count, tag.getTotalUsers()));
            tagHolder.peopleText.setVisibility(View.VISIBLE);
        } else if (tag.getTotalUsers() == 1) {
            tagHolder.peopleText.setText(AppGlobals.application.getResources().getString(R.string.one_person));
            tagHolder.peopleText.setVisibility(View.VISIBLE);
        } else {
            // GONE is set explicitly, so a recycled row never keeps the previous tag's label.
            tagHolder.peopleText.setVisibility(View.GONE);
        }
        // Any positive conversation count shows chats_count with that number; 0 or below hides the
        // label.
        if (tag.getTotalConversations() > 0) {
            tagHolder.chatsText.setText(AppGlobals.application.getResources().getString(R.string.chats_count, tag.getTotalConversations()));
            tagHolder.chatsText.setVisibility(View.VISIBLE);
        } else {
            tagHolder.chatsText.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemViewType(int viewType) {
        // All rows share one layout, so the same type is returned whatever the argument.
        return 1;
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tagText, peopleText, chatsText;
        private LinearLayout container;
        private OnItemClickListener itemClickListener;

        public TagViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.main_ll);
            tagText = (TextView) itemView.findViewById(R.id.tag_tv);
            peopleText = (TextView) itemView.findViewById(R.id.people_tv);
            chatsText = (TextView) itemView.findViewById(R.id.chats_tv);
            // Only the container listens for clicks, and onClick reacts only to that id.
            container.setOnClickListener(TagViewHolder.this);
        }

        public void setItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_ll:
                    if (itemClickListener != null) {
                        // getAdapterPosition gives the row's current adapter position, which can
                        // differ from the position it was bound at after the list changes.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                    break;
            }
        }

        public interface OnItemClickListener {
            void onItemClick(View itemView, int position);
        }
    }

    public interface OnTagClickListener {
        public void onTagClick(Tag tag);
    }

}
