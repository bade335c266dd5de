/*
 * Builds custom title and action views and attaches them to a support Toolbar. Each title helper
 * first removes whatever child has the id app_bar_title, then adds a new view under that same id,
 * so any title call replaces the title that any other call left. setTitleDrawable later looks up
 * that same view. The view helpers only set Toolbar.LayoutParams with a gravity and add the view
 * they are given. Each helper that returns a boolean catches any exception, prints its stack trace
 * and returns false instead of throwing, except setTwoLineTitle, which returns true.
 */
package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldTextView;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.production.R;

public class ToolbarHelper {

    /**
     * Ignores all its arguments and changes nothing.
     */
    public static void noOp(Context context, ViewGroup parent, ViewGroup relativeLayoutChild){
        //Do nothing
    }

    /**
     * Replaces the title with a centred single-line text view, with overflow cut by an ellipsis at
     * the end; returns false if a step throws, for example when toolbar is null.
     */
    public static boolean setAppBarTitle(Context context, Toolbar toolbar, String title){
        boolean resp = true;
        try {
            // Removing the old title first keeps repeated calls from stacking titles on top of
            // each other.
            toolbar.removeView(toolbar.findViewById(R.id.app_bar_title));
            PepoTextView textView = new PepoTextView(context);
            textView.setText(title);
            textView.setTextColor(context.getResources().getColor(R.color.pepo_feed_app_bar_text));
            // setTextSize with a plain float is in scaled pixels, so this is 20sp.
            textView.setTextSize(20f);
            textView.setBackgroundResource(android.R.color.transparent);
            textView.setId(R.id.app_bar_title);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // getDimension returns pixels, and the same dp_30 value is used as both the left and
            // the right margin.
            int margin = (int)context.getResources().getDimension(R.dimen.dp_30);
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
            textView.setLayoutParams(layoutParams);
            toolbar.addView(textView);
        } catch (Exception e){
            e.printStackTrace();
            resp = false;
        }
        return resp;
    }

    /**
     * Adds the drawable to the left of the current title text, with padding pixels between them.
     * The title view is cast to TextView, so after a two-line title, whose view is a LinearLayout,
     * the cast throws and false is returned. False also comes back when no title exists and the
     * lookup gives null.
     */
    public static boolean setTitleDrawable(Context context, Toolbar toolbar, Drawable drawable, int padding) {
        boolean resp = true;
        try{
            TextView textView = (TextView) toolbar.findViewById(R.id.app_bar_title);
            textView.setCompoundDrawablePadding(padding);
            // WithIntrinsicBounds sizes the drawable from its own intrinsic width and height, so
            // no setBounds call is needed first.
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } catch (Exception e){
            e.printStackTrace();
            resp = false;
        }
        return resp;
    }

    /**
     * Passes a null icon, so the icon branch is skipped and the padding and side arguments are
     * unused; returns true whatever the inner call reports.
     */
    public static boolean setTwoLineTitle(Context context, Toolbar toolbar, String header, String subheader, boolean homeScreenHelp){
        setTwoLineTitleWithDrawable(context, toolbar, header, subheader, null, 0, false, homeScreenHelp);
        return true;
    }

    /**
     * Builds a vertical LinearLayout that holds a 16sp header above a 10sp subheader, both
     * single-line and ellipsized at the end. A non-null icon goes to the right of the subheader
     * when iconOnRight is set and to the left otherwise, with drawablePadding pixels between;
     * homeScreenHelp shows the subheader in capitals.
     */
    public static boolean setTwoLineTitleWithDrawable(Context context, Toolbar toolbar, String header, String subheader, Drawable subHeaderIcon, int drawablePadding, boolean iconOnRight, boolean homeScreenHelp){
        boolean resp = true;
        try {
            toolbar.removeView(toolbar.findViewById(R.id.app_bar_title));
            PepoTextView headerTextView = new PepoTextView(context);
            headerTextView.setText(header);
            headerTextView.setTextColor(context.getResources().getColor(R.color.pepo_feed_app_bar_text));
            headerTextView.setTextSize(16f);
            headerTextView.setBackgroundResource(android.R.color.transparent);
            headerTextView.setSingleLine();
            headerTextView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            headerTextView.setLayoutParams(layoutParams);
            PepoTextView subheaderTextView = new PepoTextView(context);
            subheaderTextView.setText(subheader);
            subheaderTextView.setTextColor(context.getResources().getColor(R.color.pepo_feed_app_bar_text));
            subheaderTextView.setTextSize(10f);
            subheaderTextView.setBackgroundResource(android.R.color.transparent);
            subheaderTextView.setSingleLine();
            subheaderTextView.setEllipsize(TextUtils.TruncateAt.END);
            if (homeScreenHelp) subheaderTextView.setAllCaps(true);

            if (null != subHeaderIcon) {
                if (iconOnRight) {
                    subheaderTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, subHeaderIcon, null);
                } else {
                    subheaderTextView.setCompoundDrawablesWithIntrinsicBounds(subHeaderIcon, null, null, null);
                }

                subheaderTextView.setCompoundDrawablePadding(drawablePadding);
            }
            // A fresh params object for the subheader, so the two text views do not share one
            // LayoutParams instance.
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            subheaderTextView.setLayoutParams(layoutParams);


            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackgroundResource(android.R.color.transparent);
            // Left padding comes from activity_horizontal_margin and right padding from
            // activity_horizontal_margin_small; setPadding takes absolute left and right, so these
            // do not swap in a right-to-left layout.
            int startPadding = (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin);
            int endPadding = (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin_small);
            linearLayout.setPadding(startPadding, 0, endPadding, 0);
            Toolbar.LayoutParams toolbarParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            linearLayout.setLayoutParams(toolbarParams);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.addView(headerTextView);
            linearLayout.addView(subheaderTextView);
            // The layout, not either text view, takes the app_bar_title id, so the next title call
            // removes the whole two-line block.
            linearLayout.setId(R.id.app_bar_title);

            toolbar.addView(linearLayout);
        } catch (Exception e){
            e.printStackTrace();
            resp = false;
        }
        return resp;
    }

    /**
     * An 18sp title in the semi-bold text view, aligned to the start and centred vertically; only
     * a left margin is set, from left_padding_for_back_icon, so no space is kept on the right.
     */
    public static boolean setSemiBoldTitle(Context context, Toolbar toolbar, String title){
        boolean resp = true;
        try {
            toolbar.removeView(toolbar.findViewById(R.id.app_bar_title));
            PepoSemiBoldTextView textView = new PepoSemiBoldTextView(context);
            textView.setText(title);
            textView.setTextColor(context.getResources().getColor(R.color.pepo_feed_app_bar_text));
            textView.setTextSize(18f);
            textView.setBackgroundResource(android.R.color.transparent);
            textView.setId(R.id.app_bar_title);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START);
            int margin = (int)context.getResources().getDimension(R.dimen.left_padding_for_back_icon);
            layoutParams.leftMargin = margin;
            textView.setLayoutParams(layoutParams);
            toolbar.addView(textView);
        } catch (Exception e){
            e.printStackTrace();
            resp = false;
        }
        return resp;
    }

    //
    //Add any view wherever start is
    //
    public static boolean addStartView(Context context, Toolbar toolbar, View newView){
        boolean resp = true;
        try {
            // Width and height are both AppGlobals.screenHeight pixels, so the view gets a square
            // of that side, placed at the start and centred vertically.
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight, Gravity.CENTER_VERTICAL | Gravity.START);
            newView.setLayoutParams(layoutParams);
            toolbar.addView(newView);
        } catch (Exception e){
            e.printStackTrace();
            resp = false;
        }
        return resp;
    }

    //
    //Add a back view
    //
    public static boolean addBackButtonView(Context context, Toolbar toolbar, View newView){
        // Here resp starts false and turns true only once every step, including the touch-area
        // expansion, has run without throwing.
        boolean resp = false;
        try {
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START);
            newView.setLayoutParams(layoutParams);
            // Zero padding keeps the drawn area to the size of the content; the touch area is
            // widened separately below.
            newView.setPadding(0, 0, 0, 0);
            toolbar.addView(newView);
            // Must follow addView, because expandTouchArea reads the parent, which is null until
            // the view is added, and a null parent would throw.
            expandTouchArea(newView, 100);
            resp = true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Widens the area that responds to touches on bigView by extraPadding pixels on every side,
     * through a TouchDelegate set on its parent. Example: a 48x48 view with hit rect
     * (10,10)-(58,58) and extraPadding 100 gets (-90,-90)-(158,158).
     */
    public static void expandTouchArea(final View bigView, final int extraPadding) {
        final View parent = (View) bigView.getParent();
        // Posting defers the work to a later turn of the UI thread, which gives the newly added
        // view a chance to be laid out first; if read at once, its hit rect could still be empty.
        parent.post(new Runnable() {
            public void run() {
                final Rect bounds = new Rect();
                bigView.getHitRect(bounds);
                bounds.top -= extraPadding;
                bounds.left -= extraPadding;
                bounds.bottom += extraPadding;
                bounds.right += extraPadding;
                // A view holds only one TouchDelegate, so a later call for another child of the
                // same parent replaces this one.
                parent.setTouchDelegate(new TouchDelegate(bounds, bigView));
            }
        });
    }

    //
    //Add any view vertically centered at the start
    //
    public static boolean addCenteredView(Context context, Toolbar toolbar, View newView){
        boolean resp = true;
        try {
            // Placed the same way as the back button, but the view keeps its own padding and touch
            // area.
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START);
            newView.setLayoutParams(layoutParams);
            toolbar.addView(newView);
        } catch (Exception e){
            e.printStackTrace();
            resp = false;
        }
        return resp;
    }

    //
    //Add any view wherever end is
    //
    public static boolean addEndView(Context context, Toolbar toolbar, View newView){
        // resp turns true only after addView succeeds.
        boolean resp = false;
        try {
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
            newView.setLayoutParams(layoutParams);
            // Sets right padding to 30 raw pixels, not dp, and clears the other three sides, so
            // the gap looks different at different screen densities.
            newView.setPadding(0, 0, 30, 0);
            toolbar.addView(newView);
            resp = true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return resp;
    }

}
