/*
 * Builds one reaction chip: the inflated reaction_item layout is centred inside this
 * RelativeLayout and shows the reaction's text and count. Colour, text size and background come
 * from three overridable hooks.
 */
package com.talronix.pepoandroid.customview.reactions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.production.R;

public class ReactionItemView extends RelativeLayout {

    private TextView reactionImageView;
    private TextView reactionCountView;

    public ReactionItemView(Context context, Reaction reaction) {
        super(context);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.reaction_item, null);

        reactionImageView = view.findViewById(R.id.reaction_image_tv);
        reactionCountView = view.findViewById(R.id.reaction_count_tv);

        // getBackground is overridden below to return the white chip drawable, so this line
        // applies that drawable rather than re-setting the current one.
        this.setBackground(getBackground());

        // The hooks run during construction, so a subclass override executes before that
        // subclass's own fields are initialised.
        reactionImageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
        reactionImageView.setTextColor(getColor());

        reactionCountView.setTextColor(getColor());
        reactionCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());

        int minWidth = ResourceHelper.getDimensionValue(R.dimen.reaction_min_width);
        int minHeight = ResourceHelper.getDimensionValue(R.dimen.reaction_min_heigth);

        // The two "min" dimensions are used as the chip's fixed width and height.
        ViewGroup.LayoutParams reactionItemViewLp = new ViewGroup.LayoutParams(minWidth, minHeight);

        reactionImageView.setText(reaction.getText());

        // A count of zero or less leaves the count text as inflated. Counts above 99 are capped,
        // so 7 shows "7" and 150 shows "99+".
        if(reaction.getCount() > 0) {
            String reactionCount = reaction.getCount() > 99 ? "99+" : String.valueOf(reaction.getCount());
            reactionCountView.setText(reactionCount);
        }

        this.setPadding(ResourceHelper.getDimensionValue(R.dimen.reaction_left_margin),
                ResourceHelper.getDimensionValue(R.dimen.reaction_top_margin),
                ResourceHelper.getDimensionValue(R.dimen.reaction_right_margin),
                ResourceHelper.getDimensionValue(R.dimen.reaction_bottom_margin));

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setLayoutParams(layoutParams);
        this.setId(R.id.reaction);
        // The Reaction is stored under the R.id.reaction key, so code holding only this view can
        // read it back.
        this.setTag(R.id.reaction, reaction);

        this.addView(view);
        this.setLayoutParams(reactionItemViewLp);
        this.setOnClickListener(null);
    }

    protected int getColor() {
        return ResourceHelper.getColorValue(R.color.white);
    }

    /**
     * Size in sp, applied to both text views.
     */
    protected int getTextSize() {
        return 11;
    }

    @Override
    public Drawable getBackground() {
        return ResourceHelper.getDrawableValue(R.drawable.reaction_item_white_bg);
    }
}
