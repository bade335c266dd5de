/*
 * A flow layout filled with tag views built by CommonUtils.createTagView, each in either the
 * selected or the unselected style. Every view carries its Tag under R.id.add_tag and a selected
 * flag under R.id.selected. The layout is the click listener for all of them, and for views whose
 * flag is false it opens TagPageActivity with the tag's name and id. The style setters affect only
 * tags added after the call, and both replace methods remove every child before adding.
 */
package com.talronix.pepoandroid.customview.EditTag;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.talronix.pepoandroid.TagPageActivity;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.util.List;

public class TagLayout extends com.talronix.pepoandroid.customview.EditTag.FlowLayout implements View.OnClickListener {
    private int unselectedBackgroundRes = R.drawable.grey_tag_bg;
    private int unselectedTextColor = ResourceHelper.getColorValue(R.color.charcoal_grey);
    public int unselectedTextSize = 13;


    public int selectedTextSize = 13;
    private int selectedBackgroundRes = R.drawable.tag_bg;
    private int selectedTextColor = ResourceHelper.getColorValue(R.color.charcoal_grey);


    public TagLayout(Context context) {
        super(context);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Views already added keep the style they were created with.
     */
    public void setUnselectedStyle(int textSizeDp, int bgDrawableRes, int textColor) {
        unselectedTextSize = textSizeDp;
        unselectedBackgroundRes = bgDrawableRes;
        unselectedTextColor = textColor;
    }

    public void setSelectedStyle(int selectedTextSize, int selectedBackgroundRes, int selectedTextColor) {
        this.selectedTextSize = selectedTextSize;
        this.selectedBackgroundRes = selectedBackgroundRes;
        this.selectedTextColor = selectedTextColor;
    }

    public void addTag(Tag tag) {
        addTag(tag, false);
    }

    public void addTag(Tag tag, boolean selected) {
        View tagView;
        if (selected) {
            tagView = CommonUtils.createTagView(tag.getName(), false, selectedTextSize, selectedBackgroundRes, selectedTextColor);
            // onClick reads this flag to decide whether a tap opens the tag page.
            tagView.setTag(R.id.selected, true);
        } else {
            tagView = CommonUtils.createTagView(tag.getName(), false, unselectedTextSize, unselectedBackgroundRes, unselectedTextColor);
            tagView.setTag(R.id.selected, false);

        }
        tagView.setTag(R.id.add_tag, tag);
        tagView.setOnClickListener(this);
        addView(tagView);
    }

    /**
     * Restyles only the first TextView whose text equals tagName, with the text size in sp. The
     * R.id.selected flag set in addTag is left as it was, and when nothing matches nothing
     * changes.
     */
    public void setSelectedTab(String tagName) {
        for(int i = 0; i < getChildCount(); i++) {
            if(getChildAt(i) instanceof TextView) {
                TextView tv = (TextView) getChildAt(i);
                if(tv.getText().toString().equals(tagName)) {
                    tv.setTextColor(selectedTextColor);
                    tv.setBackgroundResource(selectedBackgroundRes);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedTextSize);
                    return;
                }
            }
        }
    }

    public void removeAllTags() {
        this.removeAllViews();
    }

    @Override
    public void onClick(View view) {
        if(view instanceof TextView) {
            TextView tagView = (TextView) view;
            // This is the flag addTag stored; taps on selected tags do nothing.
            boolean selected = (boolean)tagView.getTag(R.id.selected);
            if(!selected) {
                Tag tag = (Tag) tagView.getTag(R.id.add_tag);
                Intent intent = new Intent(getContext(), TagPageActivity.class);
                intent.putExtra("tag_name", tag.getName());
                intent.putExtra("tag_id", tag.getId());
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Returns true exactly when tags is non-empty, since every tag in the list is added.
     */
    public boolean replaceTags(List<Tag> tags) {
        removeAllTags();
        boolean anyChecked = false;

        for (Tag tag : tags) {
            addTag(tag);
            anyChecked = true;
        }

        return anyChecked;
    }

    public boolean replaceTagsById(List<Long> tagIds) {
        removeAllTags();
        boolean anyChecked = false;

        for (long topicId : tagIds) {
            // Ids not found in TagEntityModel are skipped. Example: with ids 4 and 9 and only 9
            // found, one tag is added and the method returns true. If no id is found, it returns
            // false and the layout stays empty.
            Tag tag = TagEntityModel.getInstance().selectById(topicId);
            if(tag != null) {
                addTag(tag);
                anyChecked = true;
            }
        }

        return anyChecked;
    }
}
