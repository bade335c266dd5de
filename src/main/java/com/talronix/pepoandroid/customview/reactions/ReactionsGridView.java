/*
 * Builds the reaction strip under a message. rebuildReactions reads the cached reaction list,
 * makes sure the user's default reaction is present, creates a ReactionView for each reaction and
 * packs them into maxLines rows of column budgets, with the last row short by lastLineBuffer
 * columns. showReactions puts the packed views into this FlowLayout, and rebuildReactions records
 * them together with the show-all state in a ReactionCache. addTextReaction handles a typed
 * reaction in one of three ways: it clicks a matching laid-out cell, posts through a detached
 * cell, or creates a new cell and inserts it, trimming trailing children when the grid was already
 * cut short. The add-reaction, text-reaction, reply, more-options and share buttons are returned
 * for the caller to place, and their clicks reach a weakly held ReactionGridListener.
 */
package com.talronix.pepoandroid.customview.reactions;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomTextView;
import com.talronix.pepoandroid.customview.ShareClickListener;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.messageview.ShareMessageView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.ReactionCache;
import com.talronix.pepoandroid.pojos.ReactionGridMetrics;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.pepoandroid.pojos.chat.ReactionList;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lays out a message's reactions as a grid of column-sized cells on top of FlowLayout. bindMessage
 * must run before any button is built or clicked, because those read the bound message's id.
 * showReactions must run before addTextReaction, which reads reactionCache.
 */
public class ReactionsGridView extends FlowLayout implements View.OnClickListener, ShareClickListener.ShareProgressListener {


    private static Typeface reactionFont =
            TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");

    private BaseMessageData messageData;
    /**
     * Rows available to rebuildReactions; must be at least 1, since the last row is always
     * created.
     */
    private int maxLines = 4;
    /**
     * Columns held back on the last row, e.g. 6 columns with a buffer of 2 leave 4 usable there.
     */
    private int lastLineBuffer = 2;
    private ReactionCache reactionCache;
    private long messageId;
    private ReactionGridMetrics reactionStyle;
    /**
     * Held weakly so this view does not keep the listener alive; get may return null, and every
     * forwarding site checks for that.
     */
    private WeakReference<ReactionGridListener> mListenerRef;
    private String entityType;
    /**
     * When set, a spacer two cells wide is appended after the reactions.
     */
    private boolean showEverything = false;
    private String viewSourceName;


    public ReactionsGridView(Context context, int style) {
        super(context);
        reactionStyle = AppGlobals.application.getReactionGridMetrics(style);
        setId(R.id.reactions_grid_view);
    }

    public ReactionCache getReactionViewCache() {
        return reactionCache;
    }

    public void setShowEverything(boolean showEverything) {
        this.showEverything = showEverything;
    }

    public void setViewSourceName(String viewSourceName) {
        this.viewSourceName = viewSourceName;
    }

    /**
     * Binds this view to the message with the given id and entity type.
     *
     * @param id
     */
    public void bindMessage(long id, String entityType) {
        messageId = id;
        this.entityType = entityType;
        // Later used for button tags, listener ids and the cache key. rebuildReactions and
        // addTextReaction fetch their own copy through getMessageData instead.
        messageData = CachedEntityGetter.getInstance().getBaseMessageData(id, entityType);
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setLastLineBuffer(int lastLineBuffer) {
        this.lastLineBuffer = lastLineBuffer;
    }

    public void setmListener(ReactionGridListener mListener) {
        mListenerRef = new WeakReference<>(mListener);
    }

    public ReactionGridListener getmListener() {
        return mListenerRef != null ? mListenerRef.get() : null;
    }

    /**
     * Matches case-insensitively and marks only the first hit as selected. A missing default is
     * inserted at index 0 with count 0 and not reacted, so it is packed first and survives a zero
     * count in ReactionView. The passed list is changed in place, and an empty default leaves it
     * untouched.
     */
    public void ensureOwnReaction(ArrayList<Reaction> availableReactions, String defReaction) {
        if (TextUtils.isEmpty(defReaction)) {
            return;
        }
        // Mark the user's own reaction as selected, adding it at the front when missing

        Boolean reactionNotFound = true;

        for (int i = 0; i < availableReactions.size(); i++) {
            Reaction reactionedTo = availableReactions.get(i);
            if (reactionedTo.getText().equalsIgnoreCase(defReaction)) {
                reactionNotFound = false;
                reactionedTo.setSelected(true);
                break;
            }
        }

        if (reactionNotFound) {
            Reaction reactionedTo = new Reaction(defReaction, 0, false);
            reactionedTo.setSelected(true);
            availableReactions.add(0, reactionedTo);
        }
    }


    private void rebuildReactions() {

        ReactionList reactionList = CachedEntityGetter.getInstance()
                .getMessageReactions(messageId);
        ArrayList<Reaction> availableReactions = new ArrayList<>();
        if (reactionList != null) {
            // With no cached list the loop below only sees what ensureOwnReaction adds, at most
            // the default reaction.
            availableReactions = reactionList.getReactions();
        }
        BaseMessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
        // The message must be present in the cache; a null result would fail here.
        String defReaction = messageData.getDefaultReaction();

        ensureOwnReaction(availableReactions, defReaction);

        int maxColumns = reactionStyle.getColumns();

        // bufferLine holds the free columns of each row, e.g. maxLines 4, 6 columns and a buffer
        // of 2 give [6, 6, 6, 4].
        List<List<View>> matrix = new ArrayList<>(maxLines);
        ArrayList<View> reactionViews = new ArrayList<>();
        int[] bufferLine = new int[maxLines];

        for (int i = 0; i < maxLines - 1; i++) {
            matrix.add(i, new ArrayList<View>());
            bufferLine[i] = maxColumns;
        }
        matrix.add(maxLines - 1, new ArrayList<View>());
        bufferLine[maxLines - 1] = maxColumns - lastLineBuffer;

        int reactionsAdded = 0;

        // Place each reaction on the first line that still has enough free columns
        for (int i = 0; i < availableReactions.size(); i++) {
            Reaction reactionedTo = availableReactions.get(i);
            // Cells are created fresh on every rebuild, so earlier cells and their removal state
            // are not reused.
            ReactionView reactionView = new ReactionView(getContext(),messageId, entityType, reactionedTo, reactionStyle);
            reactionView.setViewSourceName(viewSourceName);
            int requiredColumns = (Integer) reactionView.getTag(R.id.width_factor);
            boolean added = false;
            // First fit: each reaction takes the earliest row with room, so order can change. For
            // example, if row 0 has 2 free columns, a 3-column reaction goes to row 1 and a
            // following 1-column reaction still fills row 0.
            for (int lineIndex = 0; lineIndex < maxLines; lineIndex++) {
                if (bufferLine[lineIndex] >= requiredColumns) {
                    if (lineIndex == maxLines - 1) {
                    }
                    matrix.get(lineIndex).add(reactionView);
                    bufferLine[lineIndex] -= requiredColumns;
                    added = true;
                    reactionsAdded++;
                    break;
                }
            }
            // A one-column reaction fits anywhere with a free column, so if it fails every row is
            // full and no later reaction can fit either. Wider reactions that fail are only
            // skipped.
            if (requiredColumns == 1 && !added) {
                break;
            }
        }

        // True when at least one reaction was left out, which also switches addReactionView into
        // trimming mode.
        boolean showAllEnabled = reactionsAdded < availableReactions.size();


        reactionViews.clear();
        // Rows are flattened in order. The first cell of each row gets no extra spacing, so rows
        // start flush while the gaps between cells match the gap built into ReactionView's width.
        for (int i = 0; i < matrix.size(); i++) {
            List<View> row = matrix.get(i);
            for (int j = 0; j < row.size(); j++) {
                View reactionView = row.get(j);
                if (reactionView == null) {
                    continue;
                }
                if (j == 0) {
                    applyReactionMargins(reactionView, true);
                } else {
                    applyReactionMargins(reactionView, false);
                }
                reactionViews.add(reactionView);
            }
        }
        View showAllView = null;
        if (reactionsAdded > 0) {
            // The spacer width is two cells plus one left and one right margin, and it carries no
            // width_factor tag.
            if (showEverything) {
                CustomTextView spacerView = new CustomTextView(AppGlobals.application);
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(2 * getReactionCellWidth() + ResourceHelper.getDimensionValue(R.dimen.reaction_left_margin)
                        + ResourceHelper.getDimensionValue(R.dimen.reaction_right_margin), getReactionCellHeight());
                spacerView.setLayoutParams(params);
                reactionViews.add(spacerView);
            }

            if (showAllEnabled) {
                // This can be null when the message has no cached stats.
                showAllView = getShowAllReactionsView();
            }
        }
        // The show-all view is kept beside the view list rather than inside it, so showReactions
        // does not add it as a child.
        reactionCache = new ReactionCache(messageData.getMessageId(), reactionViews, showAllView, showAllEnabled);
    }



    /**
     * The view must already have layout params, because only their width and height are copied
     * into new FlowLayout params. ReactionView sets them in its constructor. The extra spacing
     * goes on the left margin of any cell that is not first in its row.
     */
    public void applyReactionMargins(View reactionView, boolean resetSpacing) {
        ViewGroup.LayoutParams reactionCellLayoutParams = reactionView.getLayoutParams();
        FlowLayout.LayoutParams reactionLayoutParams = new FlowLayout.LayoutParams(reactionCellLayoutParams.width,
                reactionCellLayoutParams.height);
        if (resetSpacing) {
            reactionLayoutParams.leftMargin = ResourceHelper.getDimensionValue(R.dimen.reaction_left_margin);
        } else {
            reactionLayoutParams.leftMargin = ResourceHelper.getDimensionValue(R.dimen.reaction_left_margin)
                    + reactionStyle.getSpacing();
        }
        reactionLayoutParams.rightMargin = ResourceHelper.getDimensionValue(R.dimen.reaction_right_margin);
        reactionLayoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.reaction_top_margin);
        reactionLayoutParams.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.reaction_bottom_margin);
        reactionView.setLayoutParams(reactionLayoutParams);
    }



    /**
     * Runs rebuildReactions first, so reactionCache always matches the views added here, and
     * anything added earlier by addTextReaction is dropped by removeAllViews.
     */
    public void showReactions() {
        rebuildReactions();
        ArrayList<View> reactionsView = reactionCache.getViews();
        removeAllViews();
        for (View reaction : reactionsView) {
            // A view can have only one parent, and addView throws if it is still attached
            // elsewhere, so it is detached first.
            if (reaction.getParent() != null) {
                ((ViewGroup)reaction.getParent()).removeView(reaction);
            }
            addView(reaction);
        }
    }


    protected int getReactionCellHeight() {
        return ResourceHelper.getDimensionValue(R.dimen.reaction_min_heigth);
    }

    protected int getReactionCellWidth() {
        return ResourceHelper.getDimensionValue(R.dimen.reaction_min_width);
    }


    @Override
    public void onClick(View view) {
        // Dispatches on the id set by each builder below; every branch reports the bound message's
        // id and does nothing if the listener is gone. ReactionView cells handle their own clicks
        // and do not come here.
        switch (view.getId()) {
            case R.id.show_all_reactions:
                ReactionGridListener mListener = getmListener();
                if (mListener != null) {
                    mListener.onShowAllReactions(messageData.getMessageId());
                }
                break;
            case R.id.add_reaction_ll:
                mListener = getmListener();
                if (mListener != null) {
                    mListener.onAddReaction(messageData.getMessageId());
                }
                break;
            case R.id.add_reply_ll:
                mListener = getmListener();
                if (mListener != null) {
                    mListener.onAddReply(messageData.getMessageId());
                }
                break;
            case R.id.add_text_reaction_ll:
                mListener = getmListener();
                if (mListener != null) {
                    mListener.onAddTextReaction(messageData.getMessageId());
                }
                break;
            case R.id.add_more_ll:
                mListener = getmListener();
                if (mListener != null) {
                    mListener.onAddMoreOptions(messageData.getMessageId());
                }


        }
    }

    private View getShowLessReactionsView() {
        return createShowAllButton(ResourceHelper.getStringValue(R.string.show_less));
    }

    /**
     * The button is two cells wide plus two tiny margins. It carries the show_all_reactions id and
     * the message id as its tag, so it needs bindMessage to have run first.
     */
    private View createShowAllButton(String buttonString) {
        View showAllReaction = LayoutInflater.from(AppGlobals.application)
                .inflate(R.layout.reaction_item_show_all, null);
        RelativeLayout showRLayout = (RelativeLayout) showAllReaction.findViewById(R.id.reaction_item_show_ll);
        TextView reactionButton = (TextView) showAllReaction.findViewById(R.id.reaction_show_all_tv);
        reactionButton.setText(buttonString);
        FrameLayout.LayoutParams showLayoutParams = new FrameLayout.LayoutParams(
                2 * getReactionCellWidth() + (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_tiny) * 2,
                getReactionCellHeight());
        showLayoutParams.leftMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_tiny);
        showLayoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_minute);
        showLayoutParams.rightMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_tiny);
        showLayoutParams.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.dp_2);
        showRLayout.setLayoutParams(showLayoutParams);
        showRLayout.setGravity(Gravity.CENTER);
        showAllReaction.setId(R.id.show_all_reactions);
        showAllReaction.setTag(messageData.getMessageId());
        showAllReaction.setOnClickListener(this);
        return showAllReaction;

    }

    private View getShowAllReactionsView() {
        // The label is formatted with the total reaction count from the cached stats. Locale.US
        // keeps the digits ASCII whatever the device locale. Without stats no button is made.
        EntityStats entityStats = CachedEntityGetter.getInstance().getMessageStats(messageId);
        if (entityStats != null) {
            return createShowAllButton(
                    String.format(Locale.US, ResourceHelper.getStringValue(R.string.show_all_wo_braces),
                            entityStats.getTotalReactions()));
        }
        return null;
    }

    /**
     * The params are RelativeLayout params one cell in size, so the button is meant for a
     * RelativeLayout parent. Its add_reaction_ll id is the anchor for the text-reaction button's
     * RIGHT_OF rule.
     */
    protected View getAddReactionView() {
        LinearLayout linearLayout = new LinearLayout(AppGlobals.application);
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(getReactionCellWidth(),
                getReactionCellHeight());
        rLayoutParams.leftMargin =
                (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_tiny);
        rLayoutParams.topMargin =
                (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_minute);
        rLayoutParams.rightMargin =
                (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_tiny);
        rLayoutParams.bottomMargin =
                (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_minute);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(rLayoutParams);
        linearLayout.setBackground(ResourceHelper.getDrawableValue(R.drawable.reaction_item_bg));

        ImageView reactionIv = new ImageView(AppGlobals.application);
        LinearLayout.LayoutParams reaxtionParams = new LinearLayout.LayoutParams(
                ResourceHelper.getDimensionValue(R.dimen.dp_20),
                ResourceHelper.getDimensionValue(R.dimen.dp_20));
        reaxtionParams.gravity = Gravity.CENTER;
        reactionIv.setLayoutParams(reaxtionParams);
        reactionIv.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.smiley_icon));
        reactionIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        reactionIv.setBackground(null);

        linearLayout.setId(R.id.add_reaction_ll);
        linearLayout.setTag(messageData.getMessageId());
        linearLayout.setOnClickListener(this);
        linearLayout.addView(reactionIv);
        return linearLayout;

    }

    /**
     * This button sits right of add_reaction_ll, with the grid spacing added to its left margin,
     * and is itself the anchor for the reply button.
     */
    protected View getAddTextReactionView() {
        LinearLayout linearLayout = new LinearLayout(AppGlobals.application);
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(getReactionCellWidth(),
                getReactionCellHeight());
        rLayoutParams.leftMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_tiny) + reactionStyle
                        .getSpacing();

        rLayoutParams.topMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_minute);
        rLayoutParams.rightMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_tiny);
        rLayoutParams.bottomMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_minute);
        // The rule only resolves if the add-reaction button is in the same RelativeLayout.
        rLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.add_reaction_ll);

        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(rLayoutParams);
        linearLayout.setBackground(ResourceHelper.getDrawableValue(R.drawable.reaction_item_bg));

        ImageView reactionIv = new ImageView(AppGlobals.application);
        LinearLayout.LayoutParams reaxtionParams = new LinearLayout.LayoutParams(
                ResourceHelper.getDimensionValue(R.dimen.dp_20),
                ResourceHelper.getDimensionValue(R.dimen.dp_20));
        reaxtionParams.gravity = Gravity.CENTER;
        reactionIv.setLayoutParams(reaxtionParams);
        reactionIv.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.yo_reaction_icon));
        reactionIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        reactionIv.setBackground(null);

        linearLayout.setId(R.id.add_text_reaction_ll);
        linearLayout.setTag(messageData.getMessageId());
        linearLayout.setOnClickListener(this);
        linearLayout.addView(reactionIv);
        return linearLayout;

    }

    /**
     * The reply button is the third in the chain, placed right of add_text_reaction_ll with the
     * same spacing.
     */
    protected View getAddReplyReactionView() {
        LinearLayout linearLayout = new LinearLayout(AppGlobals.application);
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(getReactionCellWidth(),
                getReactionCellHeight());
        rLayoutParams.leftMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_tiny)
                        + reactionStyle.getSpacing();
        rLayoutParams.topMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_minute);
        rLayoutParams.rightMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_tiny);
        rLayoutParams.bottomMargin =
                ResourceHelper.getDimensionValue(R.dimen.activity_horizontal_margin_minute);
        rLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.add_text_reaction_ll);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(rLayoutParams);
        linearLayout.setBackground(ResourceHelper.getDrawableValue(R.drawable.reaction_item_bg));

        ImageView reactionIv = new ImageView(AppGlobals.application);
        LinearLayout.LayoutParams reaxtionParams = new LinearLayout.LayoutParams(
                ResourceHelper.getDimensionValue(R.dimen.dp_20),
                ResourceHelper.getDimensionValue(R.dimen.dp_20));
        reaxtionParams.gravity = Gravity.CENTER;
        reactionIv.setLayoutParams(reaxtionParams);
        reactionIv.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.reply_icon_plain));
        reactionIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        reactionIv.setBackground(null);

        linearLayout.setId(R.id.add_reply_ll);
        linearLayout.setTag(messageData.getMessageId());
        linearLayout.setOnClickListener(this);
        linearLayout.addView(reactionIv);
        return linearLayout;

    }

    /**
     * This button is pinned to the parent's right edge and, unlike the other buttons, gets no
     * background. The share button anchors to its add_more_ll id.
     */
    protected View getMoreOptionsReactionView() {
        LinearLayout linearLayout = new LinearLayout(AppGlobals.application);
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(getReactionCellWidth(),
                getReactionCellHeight());
        rLayoutParams.leftMargin =
                (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_tiny);
        rLayoutParams.topMargin =
                (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_minute);
        rLayoutParams.rightMargin =
                (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_tiny);
        rLayoutParams.bottomMargin =
                (int) AppGlobals.application.getResources()
                        .getDimension(R.dimen.activity_horizontal_margin_minute);
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(rLayoutParams);

        ImageView reactionIv = new ImageView(AppGlobals.application);
        LinearLayout.LayoutParams reaxtionParams = new LinearLayout.LayoutParams(
                ResourceHelper.getDimensionValue(R.dimen.dp_20),
                ResourceHelper.getDimensionValue(R.dimen.dp_20));
        reaxtionParams.gravity = Gravity.CENTER;
        reactionIv.setLayoutParams(reaxtionParams);
        reactionIv.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.dots_blue));
        reactionIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        reactionIv.setBackground(null);

        linearLayout.setId(R.id.add_more_ll);
        linearLayout.setTag(messageData.getMessageId());
        linearLayout.setOnClickListener(this);
        linearLayout.addView(reactionIv);
        return linearLayout;

    }

    /**
     * showReactions must have run first, because the matching path reads reactionCache.
     */
    public void addTextReaction(String text) {
        ReactionList reactionList = CachedEntityGetter.getInstance()
                .getMessageReactions(messageId);
        BaseMessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
        String defReaction = messageData.getDefaultReaction();
        ArrayList<Reaction> availableReactions = new ArrayList<>();
        HashMap<String, Reaction> availableReactionsMap = new HashMap<>();
        if (reactionList != null) {
            availableReactions = reactionList.getReactions();
            availableReactionsMap = reactionList.getReactionsByKey();
        }
        // Running this here too means typing the user's default reaction counts as a match rather
        // than creating a duplicate.
        ensureOwnReaction(availableReactions, defReaction);
        boolean incrementCount = false;
        boolean createNewReaction = true;
        Reaction matchedReaction = null;

        for (int i = 0; i < availableReactions.size(); i++) {
            Reaction maybeCandidate = availableReactions.get(i);

            // The comparison is trimmed and case-insensitive, and only the first match is used,
            // e.g. " Nice" matches "nice".
            if (maybeCandidate.getText().trim().equalsIgnoreCase(text.trim())) {
                // If the user has already reacted with this text, nothing is posted: clicking the
                // cell again would take the reaction away.
                if (!maybeCandidate.isReactedByUser()) {
                    availableReactionsMap.put(maybeCandidate.getText(), maybeCandidate);
                    incrementCount = true;
                    matchedReaction = maybeCandidate;
                }
                createNewReaction = false;
                break;
            }
        }

        if (incrementCount) {
            boolean buttonClickPerformed = false;
            // Searches the cells from the last showReactions by their reaction tag.
            ArrayList<View> cachedReactionViews = reactionCache.getViews();
            for (int i = 0; i < cachedReactionViews.size(); i++) {
                View cachedView = cachedReactionViews.get(i);
                if (!(cachedView instanceof ReactionView)) {
                    continue;
                }
                ReactionView cachedReactionView = (ReactionView) cachedView;
                Reaction reactionCandidate = (Reaction) cachedReactionView.getTag(R.id.reaction);
                if (reactionCandidate.getText().trim().equalsIgnoreCase(text.trim())) {
                    // performClick runs ReactionView.onClick, which posts the reaction; the count
                    // and highlight change only when the poster reports back.
                    cachedReactionView.performClick();
                    buttonClickPerformed = true;
                    break;
                }
            }

            if (buttonClickPerformed) {
                createNewReaction = false;
            } else {
                // The match is not laid out in the grid, so it is posted through a detached view.
                ReactionView matchedView =
                    new ReactionView(getContext(), messageId, entityType, matchedReaction, reactionStyle);
                matchedView.setViewSourceName(viewSourceName);
                matchedView.performClick();
            }
        }

        // If not found, create a new reaction
        if (!incrementCount && createNewReaction) {
            // The new reaction starts at count 0 and not reacted, so the click below requests
            // reacted=true and the queued callback raises the count to 1.
            Reaction createdReaction = new Reaction(text, 0, false);

            ReactionView reactionView =
                new ReactionView(getContext(),messageId,entityType, createdReaction, reactionStyle);
            reactionView.setViewSourceName(viewSourceName);
            reactionView.performClick();

            // Add to the known reactions
            availableReactions.add(createdReaction);
            availableReactionsMap.put(text, createdReaction);

            // FlowLayout params are set before adding so the view enters with them. They are then
            // set again once isFirstInRow can judge the view's position.
            applyReactionMargins(reactionView, false);
            addReactionView(reactionView);

            applyReactionMargins(reactionView, isFirstInRow(reactionView));
        }

    }


    /**
     * When the grid was cut short, children are removed from the end until their width_factor
     * values add up to the columns the new cell needs. For example, a 2-column cell after trailing
     * cells of 1 and 1 removes both. Untagged children such as the spacer are removed without
     * counting toward the total.
     */
    private void addReactionView(ReactionView createdReactionView) {
        if (reactionCache.isShowAllEnabled()) {
            // Free enough columns at the end for the new reaction
            int removalWidth = 0;
            int requiredColumns = (Integer) createdReactionView.getTag(R.id.width_factor);
            int removalIndex = getChildCount();
            // The loop stops at zero children even if not enough width was freed.
            while (requiredColumns > removalWidth && removalIndex > 0) {
                removalIndex--;
                View toRemove = getChildAt(removalIndex);
                Object widthTag = toRemove.getTag(R.id.width_factor);
                if (widthTag != null) {
                    removalWidth += (Integer) widthTag;
                }
                removeView(toRemove);
            }
        }
        addView(createdReactionView);

    }

    /**
     * A share button 30dp wide, placed left of the more-options button and flush against it with
     * no right margin. ShareMessageView reports to this view, which forwards onShareStarted
     * and onShareFinished to the grid listener.
     */
    public View createShareView(MessageData message) {
        message.hasSpotlight();
        LinearLayout linearLayout = new LinearLayout(AppGlobals.application);
        // The button is 30dp wide and one cell high, sits left of add_more_ll with a zero right
        // margin, and therefore needs the more-options button in the same RelativeLayout.
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
            (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_30),
            ResourceHelper.getDimensionValue(R.dimen.reaction_min_heigth));
        rLayoutParams.leftMargin =
            (int) AppGlobals.application.getResources()
                .getDimension(R.dimen.activity_horizontal_margin_tiny);
        rLayoutParams.topMargin =
            (int) AppGlobals.application.getResources()
                .getDimension(R.dimen.activity_horizontal_margin_minute);
        rLayoutParams.rightMargin = 0;
        rLayoutParams.bottomMargin =
            (int) AppGlobals.application.getResources()
                .getDimension(R.dimen.activity_horizontal_margin_minute);
        rLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.add_more_ll);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(rLayoutParams);

        ShareMessageView shareView = new ShareMessageView(AppGlobals.application);
        LinearLayout.LayoutParams reaxtionParams = new LinearLayout.LayoutParams(
            ResourceHelper.getDimensionValue(R.dimen.dp_20),
            ResourceHelper.getDimensionValue(R.dimen.dp_20));
        reaxtionParams.gravity = Gravity.CENTER;
        shareView.setLayoutParams(reaxtionParams);
        shareView.setImageDrawable(
            ResourceHelper.getDrawableValue(R.drawable.share_icon_droid));
        shareView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        shareView.setBackground(null);
        // The message id is tagged on the share view itself, not on the returned container.
        shareView.setTag(message.getMessageId());
        shareView.setListener(this);
        linearLayout.setId(R.id.share_ll);
        linearLayout.addView(shareView);
        return linearLayout;
    }


    /**
     * Returns the id from bindMessage, which is 0 until it has run.
     */
    public long getEntityId() {
        return messageId;
    }

    @Override
    public void onShareStarted() {
        ReactionGridListener mListener = getmListener();
        if (mListener != null) {
            mListener.onShareStarted();
        }
    }

    @Override
    public void onShareFinished() {
        ReactionGridListener mListener = getmListener();
        if (mListener != null) {
            mListener.onShareFinished();
        }
    }

    /**
     * Every callback that takes an id receives the bound message's id. onShareFinished and
     * onShareStarted are forwarded from this view's callbacks of the same names.
     */
    public interface ReactionGridListener {
        void onShowAllReactions(long messageId);
        void onAddReaction(long messageId);
        void onShareFinished();
        void onAddTextReaction(long messageId);
        void onAddReply(long messageId);
        void onAddMoreOptions(long messageId);
        void onShareStarted();
    }

}
