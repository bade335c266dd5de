/*
 * Shows a full-screen overlay for writing a short text reaction to one message. It slides the
 * input panel in, opens the keyboard, and counts the remaining characters as the user types.
 * Posting sends the text to ReactionPoster for stop-word validation. When validation passes, the
 * panel slides out and the listener receives the chat id, message id and text. Cancel or a tap
 * outside the panel slides it out with empty values and reports the close. The context must be an
 * Activity, and the chat and message ids must be set before posting.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.chat.ReactionPoster;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class TextReactionBox extends FrameLayout implements View.OnClickListener, ReactionPoster.ValidationCallback {

    private LinearLayout inputContainer;
    private EditText inputBox;
    private TextView errorText;
    private TextView remainingCharsText;
    private ImageView progressBar;
    private AnimationDrawable progressAnimation;
    /**
     * Read from an integer resource; the counter may go negative because input is not cut off at
     * this length.
     */
    private int maxLength;
    private int maxLines;

    private Activity activity;
    private long chatId;
    private long messageId;
    private TextReactionListener listener;
    private RelativeLayout rootView;
    private TextView postView;
    private TextView cancelView;

    public interface TextReactionListener {
        void onReactionSent(long chatId, long messageId, String text);

        void onReactionBoxClosed();

    }

    public TextReactionBox(Context context, TextReactionListener listener) {
        super(context);
        // The cast throws if the box is created with a non-Activity context.
        activity = (Activity)context;
        this.setmListener(listener);

        FrameLayout.LayoutParams leftLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(leftLayoutParams);

        // The layout is attached by addView, which makes the later findViewById calls on this view
        // resolve its children.
        View rootView = LayoutInflater.from(activity).inflate(R.layout.text_reaction_box, this, false);
        addView(rootView);

        inputContainer = findViewById(R.id.text_reaction_dialog);
        this.rootView = findViewById(R.id.root_view);
        this.rootView.setOnClickListener(this);

        inputBox = findViewById(R.id.input_box);
        errorText = findViewById(R.id.error_text);
        progressBar = findViewById(R.id.progress_bar);
        // The progress image's background must be an AnimationDrawable; setLoading() starts and
        // stops it.
        progressAnimation = (AnimationDrawable) progressBar.getBackground();
        slideInView(inputContainer);

        inputBox.setOnClickListener(this);
        inputBox.addTextChangedListener(textWatcher);
        // The keyboard's Done action goes through the post button, so it follows the same submit
        // path.
        inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    postView.performClick();
                    return true;
                }
                return false;
            }
        });
        remainingCharsText = findViewById(R.id.remaining_chars);

        postView = findViewById(R.id.post);
        postView.setOnClickListener(this);

        cancelView = findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);

        // Runs before the counter is first set, because the initial remaining count is maxLength
        // minus the (empty) current text length.
        readMaxLength();
        inputBox.setMaxLines(maxLines);
        inputBox.setSingleLine(true);

        setRemainingCharsCount(maxLength - inputBox.getText().length());
        inputBox.requestFocus();
    }

    /**
     * Fill-after keeps the panel at its end position. The keyboard is requested only when the
     * slide finishes, so it opens over a panel that has settled.
     */
    public void slideInView(View view) {
        Animation slideIn = AnimationUtils.loadAnimation(activity,
                R.anim.slide_in_bottom);
        slideIn.setFillAfter(true);
        slideIn.setFillEnabled(true);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slideIn);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * Swaps the post button for the animated progress image, so the user cannot post again while
     * validation is running.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            progressAnimation.start();
            progressBar.setVisibility(View.VISIBLE);
            postView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            progressAnimation.stop();
            postView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the view down by 5.2 times its own height over 400 ms. The listener gets
     * onReactionSent only when the animation ends, so cancel paths deliver chat id 0, message id 0
     * and null text.
     */
    public void slideOutAndSend(View view, final long chatId, final Long messageId, final String text) {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.2f);

        slideOut.setDuration(400);
        slideOut.setFillAfter(true);
        slideOut.setFillEnabled(true);
        view.setVisibility(View.GONE);
        view.startAnimation(slideOut);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                Log.d(getClass().getName(), "Close Animation Complete");
                listener.onReactionSent(chatId ,messageId, text);
            }
        });
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setmListener(TextReactionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The background root view falls into default and closes the box like cancel, while taps
        // on the input box are absorbed. On both close paths, onReactionBoxClosed fires at once,
        // before the delayed onReactionSent.
        switch (v.getId()) {
            case R.id.post:
                submitReaction();
                break;
            case R.id.cancel:
                CommonUtils.hideKeyboardForView((Context) activity, (View) inputBox);
                slideOutAndSend(inputContainer, 0, 0l, null);
                closeReactionBox();
                break;
            case R.id.input_box:
                break;
            default:
                CommonUtils.hideKeyboardForView((Context) activity, (View) inputBox);
                slideOutAndSend(inputContainer, 0, 0l, null);
                closeReactionBox();
                break;
        }
    }

    @Override
    public void onValidationPassed() {
        errorText.setVisibility(GONE);
        CommonUtils.hideKeyboardForView((Context) activity, (View) inputBox);
        slideOutAndSend(inputContainer, chatId, messageId, inputBox.getText().toString());
    }

    @Override
    public void onValidationFailed(JSONObject errorObj) {
        setLoading(false);

        String errorStr = errorObj.optString("display_text");
        if(!TextUtils.isEmpty(errorStr)) {
            errorText.setText(errorStr);
            errorText.setVisibility(VISIBLE);
        }
    }

    /**
     * Initialised before the constructor body runs, so the watcher exists when it is registered.
     * With maxLength 100, typing 103 characters shows -3 in red, and 100 or fewer shows the count
     * in green. Any edit hides the previous error.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int remainingCharsCount = maxLength - s.length();
            setRemainingCharsCount(remainingCharsCount);
            if (remainingCharsCount < 0) {
                remainingCharsText.setTextColor(getResources().getColor(R.color.pepo_red));
            } else {
                remainingCharsText.setTextColor(getResources().getColor(R.color.pepo_green));
            }
            errorText.setVisibility(GONE);
        }
    };

    /**
     * Shows the loader and starts validation; the result arrives through onValidationPassed or
     * onValidationFailed.
     */
    public void submitReaction() {
        setLoading(true);

        // The poster is built from the cached data of the message being reacted to, so messageId
        // must already be set.
        ReactionPoster poster = new ReactionPoster(CachedEntityGetter.getInstance().getMessageData(messageId));
        poster.setCallback(this);
        poster.validateStopWords(inputBox.getText().toString());
    }

    private void readMaxLength() {
        maxLength = activity.getResources().getInteger(R.integer.text_reaction_max_length);
        // Input is always a single line; the constructor also calls setSingleLine.
        maxLines = 1;
    }

    private void setRemainingCharsCount(int charsCount) {
        remainingCharsText.setText(String.valueOf(charsCount));
    }

    public void closeReactionBox(){
        // Notifies the listener directly without any animation; the click handler starts the
        // slide-out first.
        listener.onReactionBoxClosed();
    }
}
