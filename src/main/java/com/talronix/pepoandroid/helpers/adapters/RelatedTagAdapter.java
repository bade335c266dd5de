/*
 * Extends MixedListAdapter with view type 2, a row that shows one Tag as a grey chip, optionally
 * preceded by a "related" label. Creation, binding and clicks for type 2 are handled here, and
 * every other type is passed to the superclass. The row's root LinearLayout stores its list
 * position as a tag during binding. onClick reads that position back from items to open
 * TagPageActivity for that Tag.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.TagPageActivity;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.util.ArrayList;

/**
 * Adds related tag rows (view type 2) to the mixed list adapter.
 */
public class RelatedTagAdapter extends MixedListAdapter {

    /**
     * Text size in sp, shared by the label and the chip.
     */
    private float textSize = 13.0f;
    public RelatedTagAdapter(ArrayList<Object> items,ListItemListener listener) {

        super(items,listener);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        RecyclerView.ViewHolder holder;

        // i is the view type, and only type 2 is built here.
        switch(i) {
            case 2:
                // Built in code rather than inflated. TagViewHolder finds its views by the ids set
                // in createHeaderView, so those ids must stay in step.
                View tagLyt = createHeaderView(viewGroup.getContext());
                holder = new TagViewHolder(tagLyt);
                break;
            default:
                holder = super.onCreateViewHolder(viewGroup, i);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rvh, final int position) {

        switch(getItemViewType(position)) {
            case 2:
                TagViewHolder mVH = (TagViewHolder) rvh;
                // The cast assumes that any position mapped to type 2 holds a Tag.
                Tag tag = (Tag)items.get(position);

                // onClick uses the position stored here to look the Tag up again, so it must be
                // refreshed on every bind of a recycled holder.
                mVH.container.setTag(position);
                mVH.tagLabel.setText(tag.getName());
                // Only the first row shows the label, so tags [a, b, c] render as "related a",
                // then "b", then "c".
                if(position == 0){
                    mVH.relatedLabel.setVisibility(View.VISIBLE);
                }else{
                    mVH.relatedLabel.setVisibility(View.GONE);
                }
                // The adapter itself is the listener and routes each click by the clicked view's
                // id.
                mVH.container.setOnClickListener(this);

                break;
            default:
                super.onBindViewHolder(rvh,position);
        }
    }


    /**
     * The root is a horizontal LinearLayout with id main_ll. It holds the related label, hidden by
     * default with an icon on its right, followed by the tag chip. Its layout params are
     * RelativeLayout ones that centre it vertically in such a parent.
     */
    private View createHeaderView(Context ctx){
        LinearLayout lnrlyt = new LinearLayout(ctx);
        int llId = R.id.main_ll;
        lnrlyt.setId(llId);
        RelativeLayout.LayoutParams mainLytParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLytParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lnrlyt.setLayoutParams(mainLytParams);
        lnrlyt.setOrientation(LinearLayout.HORIZONTAL);


        PepoTextView relatedTv = new PepoTextView(AppGlobals.application);
        int rTvId = R.id.related_tv;
        relatedTv.setId(rTvId);

        // Dimension values come from resources, so padding scales with screen density.
        int hmPadding = ResourceHelper.getDimensionValue(R.dimen.dp_10);
        relatedTv.setPadding(hmPadding,(int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5), (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_10), (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5));

        relatedTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        relatedTv.setCompoundDrawablesWithIntrinsicBounds(null,null,ResourceHelper.getDrawableValue(R.drawable.tag_icon_gray),null);
        relatedTv.setCompoundDrawablePadding(ResourceHelper.getDimensionValue(R.dimen.dp_5));
        relatedTv.setText(ResourceHelper.getStringValue(R.string.related));
        relatedTv.setTextColor(ResourceHelper.getColorValue(R.color.color_435353));;
        relatedTv.setAllCaps(false);
        // Starts hidden, and onBindViewHolder shows it only at position 0.
        relatedTv.setVisibility(View.GONE);

        LinearLayout.LayoutParams relatedTvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relatedTvParams.gravity = Gravity.CENTER_VERTICAL;
        relatedTv.setLayoutParams(relatedTvParams);

        lnrlyt.addView(relatedTv);

        PepoTextView pepoTagTv = new PepoTextView(AppGlobals.application);
        pepoTagTv.setId(R.id.tag_tv);

        pepoTagTv.setPadding(
                (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5),
                (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
        pepoTagTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        pepoTagTv.setBackground(ResourceHelper.getDrawableValue(R.drawable.grey_tag_bg));
        pepoTagTv.setTextColor(ResourceHelper.getColorValue(R.color.charcoal_grey));

        LinearLayout.LayoutParams tagTvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margins = ResourceHelper.getDimensionValue(R.dimen.dp_3);
        tagTvParams.bottomMargin = margins;
        tagTvParams.topMargin = margins;
        tagTvParams.rightMargin = margins;
        tagTvParams.leftMargin = margins;

        pepoTagTv.setLayoutParams(tagTvParams);
        // The chip is neither clickable nor focusable, so touches fall through to the container,
        // which carries the click listener and the position tag.
        pepoTagTv.setClickable(false);
        pepoTagTv.setFocusable(false);

        LinearLayout.LayoutParams relatedTvParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relatedTvParams2.gravity = Gravity.CENTER_VERTICAL;
        relatedTv.setLayoutParams(relatedTvParams2);

        lnrlyt.addView(pepoTagTv);
        return lnrlyt;
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Matches the container of a type 2 row, whose tag is its bound position.
            case R.id.main_ll:

                Object object = items.get((Integer) v.getTag());
                // The type check covers the case where the stored position now holds a non-Tag
                // item.
                if(object instanceof Tag){
                    Tag tag = (Tag)object;
                    // Opens the tag page with the tag's name and id as extras.
                    Intent intent = new Intent(v.getContext(), TagPageActivity.class);
                    intent.putExtra("tag_name", tag.getName());
                    intent.putExtra("tag_id", tag.getId());
                    v.getContext().startActivity(intent);
                }
                break;

            default:
                super.onClick(v);
        }
    }


    /**
     * Class for Related Tag
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView relatedLabel;
        public TextView tagLabel;

        public TagViewHolder(View containerView){
            super(containerView);
            // findViewById also matches the view itself, so container is the root layout passed
            // in.
            this.container = (LinearLayout)containerView.findViewById(R.id.main_ll);
            this.relatedLabel = (TextView)containerView.findViewById(R.id.related_tv);
            this.tagLabel = (TextView)containerView.findViewById(R.id.tag_tv);

        }
    }
}
