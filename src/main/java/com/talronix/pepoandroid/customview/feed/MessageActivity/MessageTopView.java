/*
 * Top strip of a feed message with a heading, an optional subheading and a drop-down image. Only
 * the drop-down image is wired to this view's onClick, which forwards to a weakly held listener
 * set through setDropDownListener; release drops that listener.
 */
package com.talronix.pepoandroid.customview.feed.MessageActivity;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.trackable.TrackableRelativeLayout;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class MessageTopView extends TrackableRelativeLayout implements View.OnClickListener {

    private ImageView dropDownImage;
    private TextView subHeadingView, headingView;
    /**
     * Weak, so this view does not keep the listener alive; it starts as an empty reference so
     * get() works before a listener is set, and release nulls it entirely.
     */
    private WeakReference<OnClickListener> dropDownListener = new WeakReference<>(null);

    public TextView getmSubHeading() {
        return subHeadingView;
    }

    public TextView getmHeading() {
        return headingView;
    }

    public MessageTopView(Context context) {
        super(context);
        initViews();
    }

    public MessageTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MessageTopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.feed_message_top_layout, this);

        headingView = (TextView) findViewById(R.id.feed_heading_tv);
        subHeadingView = (TextView) findViewById(R.id.feed_sub_heading_tv);
        dropDownImage = (ImageView) findViewById(R.id.feed_drop_down_img);
        // Registered once at inflation, so clicks reach onClick even before a listener exists and
        // are then ignored.
        dropDownImage.setOnClickListener(this);

    }

    public void setHeadingText(SpannableStringBuilder name) {
        headingView.setText(name);
    }

    public void setSubHeadingText(SpannableStringBuilder title) {
        subHeadingView.setText(title);
        // Null or empty hides the subheading with GONE so it takes no space.
        if (TextUtils.isEmpty(title)) {
            subHeadingView.setVisibility(GONE);
        } else {
            subHeadingView.setVisibility(VISIBLE);
        }
    }

    public void setDropDownListener(OnClickListener onClickListener) {
        this.dropDownListener = new WeakReference<>(onClickListener);
    }

    @Override
    public void onClick(View v) {
        // Checks the reference itself too, since release sets it to null.
        OnClickListener listener = dropDownListener != null ? dropDownListener.get() : null;
        if (listener != null) {
            listener.onClick(v);
        }
    }

    public void release(){
        setDropDownListener(null);
        dropDownListener = null;
    }
}
