/*
 * Renders one reaction as a clickable cell that shows its text and a count, sized to a whole
 * number of grid columns, and keeps that cell in step with the user's toggles. The constructor
 * measures the reaction text with a shared typeface, turns that width into a column count with
 * columnsFor, and stores the count as the width_factor tag that ReactionsGridView reads to place
 * the cell. A click hands the requested state to a new ReactionPoster built from the cached
 * message. The poster's queued and failed callbacks both run toggleReaction, so a failure flips
 * the state back after a queued toggle. When an unreacted count drops to zero, the cell removes
 * itself from its parent and records where it was, so a failed post can put it back.
 */
package com.talronix.pepoandroid.customview.reactions;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.ReactionPoster;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ReactionGridMetrics;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.production.R;

public class ReactionView extends RelativeLayout implements View.OnClickListener, ReactionPoster.ReactionListener {
    /**
     * Loaded once for the class and used only to measure reaction text when sizing the cell.
     */
    private static Typeface reactionFont =
            TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");
    private TextView reactionImageTv;
    private Reaction reaction;
    private TextView reactionCountTv;
    private long entityId;
    private String entityType;
    private String viewSourceName;
    /**
     * Parent and child index recorded when toggleReaction detaches this cell; onReactionFailed
     * uses them to reinsert it.
     */
    private ViewGroup removedFrom;
    private int removedIndex;

    /**
     * Display-only cell with entity id 0 and no entity type; the delegated constructor registers
     * this as click listener, so it is cleared here and a tap never posts.
     */
    public ReactionView(Context context, Reaction reaction, ReactionGridMetrics reactionStyle) {
        this(context, 0, null, reaction, reactionStyle);
        setOnClickListener(null);
    }

    public void setViewSourceName(String viewSourceName) {
        this.viewSourceName = viewSourceName;
    }

    public ReactionView(Context context, long entityId, String entityType, Reaction r,
        ReactionGridMetrics reactionStyle) {
        super(context);
        this.entityId = entityId;
        this.entityType = entityType;
        this.reaction = r;
        // Inflated with no root, so the layout params of the XML root are not applied; the child
        // gets explicit centring params further down.
        View v = LayoutInflater.from(context).inflate(R.layout.reaction_item, null);
        reactionImageTv = (TextView) v.findViewById(R.id.reaction_image_tv);
        reactionCountTv = (TextView) v.findViewById(R.id.reaction_count_tv);
        setBackground(reactionBackground(r.isReactedByUser()));
        reactionImageTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
        reactionImageTv.setTextColor(reactionTextColor(r.isReactedByUser()));
        reactionCountTv.setTextColor(reactionTextColor(r.isReactedByUser()));
        reactionCountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
        // Width derivation, e.g. cellWidth 40, padding 29 and text 55 give 84 and 3 columns; with
        // margins 4+4+2 = 10 the width is 3*(40+10)-10 = 140, which covers three cells and the two
        // gaps inside them but not a trailing gap.
        int cellWidth = ResourceHelper.getDimensionValue(R.dimen.reaction_min_width);
        int cellHeight = ResourceHelper.getDimensionValue(R.dimen.reaction_min_heigth);
        int sumItemWidth = ResourceHelper.getDimensionValue(R.dimen.dp_25) +
                ResourceHelper.getDimensionValue(R.dimen.dp_4);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(cellWidth, cellHeight);
        // getTextSize here is in pixels, converted from the sp size set just above, so the
        // measurement matches what is drawn.
        int widthMultiplier = columnsFor(cellWidth, sumItemWidth,
                CommonUtils.getSafeTextWidth(r.getText(), reactionFont, (int)reactionImageTv.getTextSize()));
        int margins = ResourceHelper.getDimensionValue(R.dimen.reaction_left_margin)
                + ResourceHelper.getDimensionValue(R.dimen.reaction_right_margin) +
                reactionStyle.getSpacing();
        layoutParams.width = widthMultiplier * (cellWidth + margins) - margins;
        reactionImageTv.setText(r.getText());
        setReactionCount(r);
        RelativeLayout.LayoutParams linearLayoutCenterParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutCenterParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        v.setLayoutParams(linearLayoutCenterParam);
        setId(R.id.reaction);
        // ReactionsGridView reads this tag to know how many columns the cell occupies, both when
        // packing rows and when freeing space.
        setTag(R.id.width_factor, widthMultiplier);
        // addTextReaction finds cells by reading this tag and comparing its text.
        setTag(R.id.reaction, r);
        setOnClickListener(this);
        addView(v);
        setLayoutParams(layoutParams);
    }

    /**
     * A count of zero or less shows nothing, and anything above 99 is capped, e.g. 150 is shown as
     * "99+" while 42 is shown as "42".
     */
    private void setReactionCount(Reaction r) {
        if (r.getCount() > 0) {
            String text = "";
            if (r.getCount() > 99) {
                text = String.valueOf(99) + "+";
            } else {
                text = String.valueOf(r.getCount());
            }
            reactionCountTv.setText(text);
        } else {
            reactionCountTv.setText("");
        }
    }

    /**
     * Number of cells needed for an item of the given width plus padding, rounded up.
     */
    public static int columnsFor(int cellWidth, int paddingWidth, int itemWidth) {
        // Ceiling division; cellWidth must be nonzero. Example: cellWidth 40, padding 29, item 51
        // gives 80, which divides exactly into 2, while item 52 gives 81 and 3.
        int sumItemWidth = itemWidth + paddingWidth;
        return (sumItemWidth % cellWidth == 0 ? sumItemWidth / cellWidth : sumItemWidth / cellWidth + 1) ;
    }



    @Override
    public void onClick(View v) {
        // The message is looked up again on every click. The view's state is not changed here but
        // in the poster's callbacks, and the requested state is the opposite of the current one.
        BaseMessageData messageData = CachedEntityGetter.getInstance().getBaseMessageData(entityId, entityType);
        ReactionPoster reactionPoster = new ReactionPoster(messageData);
        reactionPoster.setListener(this);
        reactionPoster.postReaction(!reaction.isReactedByUser(), reaction.getText(), viewSourceName);
    }

    /**
     * Flips the reacted flag and adjusts the count: reacting adds one, while un-reacting subtracts
     * one with a floor of zero, e.g. 1 becomes 0 and 0 stays 0.
     */
    private void toggleReaction() {
        reaction.setReactedByUser(!reaction.isReactedByUser());
        if (reaction.isReactedByUser()) {
            reaction.setCount(reaction.getCount() + 1);
            Animation animation = AnimationUtils.loadAnimation(AppGlobals.application,
                    R.anim.compress_and_expand);
            startAnimation(animation);
            setBackground(reactionBackground(reaction.isReactedByUser()));
            reactionImageTv.setTextColor(reactionTextColor(reaction.isReactedByUser()));
            reactionCountTv.setTextColor(reactionTextColor(reaction.isReactedByUser()));
            setReactionCount(reaction);
            Log.d(getClass().getName(),"SingleReaction:Giving reaction::" + reaction.getCount());
        } else {
            if (reaction.getCount() > 1) {
                reaction.setCount(reaction.getCount() - 1);
            } else {
                reaction.setCount(0);
            }

            // A selected reaction is the user's own default reaction, marked by
            // ReactionsGridView.ensureOwnReaction. It stays visible with an empty count, and any
            // other reaction with a zero count leaves the layout.
            if (reaction.getCount() <= 0 && !reaction.isSelected()) {
                ViewGroup parent = (ViewGroup)getParent();
                if (parent != null) {
                    removedFrom = parent;
                    // The index is taken before removeView, because afterwards the view is no
                    // longer a child.
                    removedIndex = parent.indexOfChild(this);
                    parent.removeView(this);
                }
            } else {
                Animation animation = AnimationUtils.loadAnimation(AppGlobals.application,
                        R.anim.compress_and_expand);
                startAnimation(animation);
                setBackground(reactionBackground(reaction.isReactedByUser()));
                reactionImageTv.setTextColor(reactionTextColor(reaction.isReactedByUser()));
                setReactionCount(reaction);
                reactionCountTv.setTextColor(reactionTextColor(reaction.isReactedByUser()));
            }
            Log.d(getClass().getName(),"SingleReaction:Removing reaction::" + reaction.getCount());
        }
    }






    @Override
    public void onReactionQueued() {
        toggleReaction();
    }

    @Override
    public void onReactionFailed() {
        // Reverses the toggle. If that makes the reaction active again after the cell removed
        // itself, the cell goes back to its old slot, clamped to the current child count because
        // siblings may have been removed since.
        toggleReaction();
        if (reaction.isReactedByUser() && getParent() == null && removedFrom != null) {
            removedFrom.addView(this, Math.min(removedIndex, removedFrom.getChildCount()));
            removedFrom = null;
        }
    }

    /**
     * Returns the highlighted colour when the user has reacted and the muted colour otherwise; it
     * is used for both the text and the count.
     */
    protected int reactionTextColor(boolean highlighted) {
        return highlighted ?
                ResourceHelper.getColorValue(R.color.color_30b3c5) :
                ResourceHelper.getColorValue(R.color.color_84d1d4);
    }

    /**
     * Value in sp, applied at construction to both text views and used for measuring.
     */
    protected int getTextSize() {
        return 14;
    }

    protected Drawable reactionBackground(boolean highlighted) {
        return highlighted ? ResourceHelper.getDrawableValue(R.drawable.highlighted_reaction_item_bg) :
                ResourceHelper.getDrawableValue(R.drawable.reaction_item_bg);
    }
}
