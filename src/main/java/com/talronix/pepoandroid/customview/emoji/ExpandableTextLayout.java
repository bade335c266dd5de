/*
 * Wraps one EmojiTextView that fills the width and keeps two pieces of state: maxLines, the
 * collapsed limit, and expanded. The click listener expands only when the text is collapsed and
 * its layout shows truncation; any other click goes to the parent's performClick. setMaxLines
 * stores the limit but applies it only while collapsed, and reset reapplies it, so a limit set
 * during expansion takes effect on the next reset. The remaining setters pass straight through to
 * the inner view.
 */
package com.talronix.pepoandroid.customview.emoji;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * An emoji text view limited to maxLines and ellipsized; a tap on truncated text shows all of
 * it, and reset() collapses it again. Taps on text that is not truncated go to the parent.
 */
public class ExpandableTextLayout extends FrameLayout {

    private final EmojiTextView textView;
    /**
     * Integer.MAX_VALUE means no limit until setMaxLines is called.
     */
    private int maxLines = Integer.MAX_VALUE;
    private boolean expanded;

    public ExpandableTextLayout(Context context) {
        this(context, null);
    }

    public ExpandableTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new EmojiTextView(context);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding removes both the line limit and the ellipsis; the state stays until
                // reset(), so a second tap on expanded text goes to the parent.
                if (!expanded && isTruncated()) {
                    expanded = true;
                    textView.setMaxLines(Integer.MAX_VALUE);
                    textView.setEllipsize(null);
                } else if (getParent() instanceof View) {
                    ((View) getParent()).performClick();
                }
            }
        });
    }

    private boolean isTruncated() {
        Layout layout = textView.getLayout();
        // Before the first layout pass getLayout() is null, so a tap then counts as not truncated
        // and goes to the parent.
        if (layout == null || layout.getLineCount() == 0) {
            return false;
        }
        // Truncated when the layout has more lines than maxLines or its last line has characters
        // replaced by the ellipsis.
        return layout.getLineCount() > maxLines || layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /**
     * Collapses back to maxLines.
     */
    public void reset() {
        expanded = false;
        textView.setMaxLines(maxLines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setMaxLines(int lines) {
        maxLines = lines;
        if (!expanded) {
            textView.setMaxLines(lines);
        }
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        textView.setEllipsize(where);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    public void setLinksClickable(boolean clickable) {
        textView.setLinksClickable(clickable);
    }

    public void setLineSpacing(float add, float mult) {
        textView.setLineSpacing(add, mult);
    }

    public void setMovementMethod(MovementMethod method) {
        textView.setMovementMethod(method);
    }

    public void setLinkTextColor(int color) {
        textView.setLinkTextColor(color);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void setGravity(int gravity) {
        textView.setGravity(gravity);
    }
}
