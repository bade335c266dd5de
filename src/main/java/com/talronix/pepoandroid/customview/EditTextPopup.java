/*
 * Full-screen overlay that edits the text of a chat title or description view in place and hands
 * the result back through EditTextListener. The caller builds it with an Activity context, calls
 * setSourceView to copy the source text, limits and position into the input box, then calls show;
 * dismiss hides it again. A TextWatcher keeps a remaining-characters counter in step with the
 * typed text. The keyboard's Done action and the save button both end up in onClick. maxChars and
 * maxLines are state set by applyMaxLength and read by the watcher.
 */
package com.talronix.pepoandroid.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

/**
 * Created only from code with a listener, so the constructors used for XML inflation are not
 * provided and that lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
public class EditTextPopup extends FrameLayout implements OnClickListener {

    private Activity activity;
    private RelativeLayout rootView;
    private ActionPepoSemiBoldEditText inputBox;
    private TextView saveButton;
    private EditTextListener listener;
    private TextView sourceView;
    private TextView remainingCharsView;
    /**
     * Limits for the current source view; both stay 0 until applyMaxLength matches a title or
     * description id.
     */
    private int maxChars, maxLines;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The counter may go negative. For example, maxChars 50 with 53 typed characters shows
            // -3 in red, while 50 typed characters shows 0 in green.
            int remainingChars = maxChars - s.length();
            setRemainingCharsCount(remainingChars);
            if (remainingChars<0) {
                remainingCharsView.setTextColor(getResources().getColor(R.color.pepo_red));
            } else {
                remainingCharsView.setTextColor(getResources().getColor(R.color.pepo_green));
            }
        }
    };

    public EditTextPopup(Context context, EditTextListener listener) {
        super(context);
        // The context must be an Activity or this cast throws; the activity is kept for hiding and
        // showing the keyboard.
        activity = (Activity) context;
        setmListener(listener);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        // Inflated without attaching, then added as this frame's only child, so the ids below are
        // found inside it.
        addView(LayoutInflater.from(activity).inflate(R.layout.popup_edit_text, this, false));
        rootView = findViewById(R.id.root_view);
        // Taps on the area around the input reach the default branch of onClick and close the
        // popup.
        rootView.setOnClickListener(this);
        inputBox = findViewById(R.id.input_box);
        // Registered so taps on the input box land in their own empty case instead of the default
        // branch that dismisses.
        inputBox.setOnClickListener(this);
        inputBox.addTextChangedListener(textWatcher);
        inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the keyboard behaves exactly like tapping save, including the
                    // empty-title check.
                    saveButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        remainingCharsView = findViewById(R.id.remaining_chars);
        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(this);
    }

    public void setSourceView(View view) {

        try {
            sourceView = (TextView) view;
            // Must run before setMaxLength and setText so the limits match the new source; setText
            // then fires the watcher, which colours the counter.
            applyMaxLength();
            CommonUtils.setMaxLength(inputBox, maxChars);
            inputBox.setText(sourceView.getText());
            setRemainingCharsCount(maxChars - inputBox.getText().length());
            inputBox.setLines(maxLines);
            inputBox.setMaxLines(maxLines);
            // With a fixed line count, scrolling lets the user move through text longer than
            // maxLines lines.
            inputBox.setMovementMethod(new ScrollingMovementMethod());

            int[] location = new int[2];
            view.getLocationOnScreen(location);

            FrameLayout.LayoutParams params = (LayoutParams) inputBox.getLayoutParams();
            int[] popupLocation = new int[2];
            getLocationOnScreen(popupLocation);
            int inputLayoutMargin = Math.max(location[1] - popupLocation[1], AppGlobals.screenHeight);
            // The margin is capped. With displayHeight 1200, any value of 400 or more becomes a
            // top margin of 300, and smaller values are used as they are.
            params.topMargin = inputLayoutMargin >= AppGlobals.displayHeight / 3 ? AppGlobals.displayHeight / 4 : inputLayoutMargin;
            inputBox.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setmListener(EditTextListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.input_box:
                break;
            case R.id.save:
                // An empty title is neither saved nor dismissed, so the popup stays open; text
                // from any other source, even empty, is saved.
                if (!(sourceView.getId() == R.id.title) || !inputBox.getText().toString().equals("")) {
                    // The listener receives the original source view so it can tell a title edit
                    // from a description edit.
                    if (listener != null) listener.onSave(sourceView, inputBox.getText().toString());
                    dismiss();
                }
                break;
            default:
                dismiss();
                break;
        }
    }

    private void applyMaxLength() {
        if (sourceView != null ) {
            switch (sourceView.getId()) {
                case R.id.title:
                    maxChars = ResourceHelper.getIntegerValue(R.integer.chat_title_max_length);
                    maxLines = 1;
                    break;
                case R.id.description:
                    maxChars = ResourceHelper.getIntegerValue(R.integer.chat_desc_max_length);
                    maxLines = 4;
                    break;
                default:
                    // Other ids keep the previous limits, which on a fresh popup means 0
                    // characters and 0 lines.
                    Log.d(getClass().getName(), "IMP:: Incorrect source view in popup edit text!");
                    break;
            }
        }
    }

    private void setRemainingCharsCount(int remainingChars) {
        remainingCharsView.setText(String.valueOf(remainingChars));
    }

    /**
     * Hides the overlay and keyboard, then calls onDismissed. listener must be non-null.
     */
    public void dismiss() {
        setVisibility(GONE);
        CommonUtils.hideKeyboardForView(activity, inputBox);
        listener.onDismissed();
    }

    /**
     * Calls onShown, then becomes visible. Focus is requested before showSoftInput, which
     * needs the focused view.
     */
    public void show() {
        // listener must be non-null here too; onShown runs before the overlay becomes visible.
        listener.onShown();
        setVisibility(VISIBLE);
        inputBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Callbacks to the owner: onSave with the edited text, and onShown and onDismissed around the
     * visibility changes.
     */
    public interface EditTextListener {
        void onSave(View view, String text);

        void onShown();
        void onDismissed();
    }
}
