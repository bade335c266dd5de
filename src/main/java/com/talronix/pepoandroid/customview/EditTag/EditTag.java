/*
 * The tag chips and the text field are children of one flow layout. The chips come first, in the
 * same order as the tags list, and the field is always last. Because of this order, removeTag can
 * use one index for both the list and the layout. Typed text goes through TagParser in
 * afterTextChanged. Chips are added there and through commitInput, and only in those two places
 * are duplicates and the limit checked.
 */
package com.talronix.pepoandroid.customview.EditTag;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.tagify.TagParser;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag entry: the tags added so far as chips in a flow layout, followed by a text field. Typing a
 * delimiter (or the keyboard's done key) turns the finished text into tags; a backspace in the
 * empty field removes the last tag. A tag that breaks the tag rules asks the listener to show why.
 * At the tag limit the field stops taking text until a tag is removed.
 */
public class EditTag extends FrameLayout {

    public interface EditTagListener {
        void onTextChanged(Editable text);

        void updateFullTextVisibility();

        void showInvalidCharsDialog();
    }

    /**
     * Holds one chip per tag at indexes 0 to n-1, followed by the text field.
     */
    private final FlowLayout flowLayout;
    private final MEditText editText;
    private final List<String> tags = new ArrayList<>();
    private EditTagListener mListener;
    /**
     * Integer.MAX_VALUE, the default, means there is no limit.
     */
    private int maxTagsAllowed = Integer.MAX_VALUE;

    public EditTag(Context context) {
        this(context, null);
    }

    public EditTag(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        flowLayout = new FlowLayout(context);
        addView(flowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText = new MEditText(context);
        editText.setBackground(null);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setHint(R.string.add_tag);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Added before any chip, and later chips are inserted ahead of it, so it stays the last
        // child.
        flowLayout.addView(editText, new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the programmatic setText calls below.
                TagParser parser = TagParser.create(s.toString());
                if (parser.hasTags() || !parser.isValid()) {
                    if (!parser.isValid()) {
                        if (mListener != null) {
                            mListener.showInvalidCharsDialog();
                        }
                        // With invalid input the text stays as typed, and onTextChanged is not
                        // forwarded.
                        return;
                    }
                    // The parser's last token is put back in the field once the other tokens have
                    // become chips.
                    String rest = parser.getLastToken();
                    for (String tag : parser.getTags()) {
                        // Tags that repeat an existing one (ignoring case), or that come after the
                        // limit is reached, are dropped without notice.
                        if (!containsTag(tag) && !isFull()) {
                            addTag(tag);
                        }
                    }
                    // This setText re-enters afterTextChanged with the remaining text; that pass
                    // forwards onTextChanged only if the parser finds no tags in it and it is
                    // valid.
                    editText.setText(rest);
                    // Puts the cursor at the end of the restored text.
                    editText.setSelection(rest.length());
                    return;
                }
                if (mListener != null) {
                    mListener.onTextChanged(s);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the editor action, whether the input was committed or
                // rejected.
                if (TagParser.isValidTagInput(editText.getText().toString())) {
                    commitInput();
                } else if (mListener != null) {
                    mListener.showInvalidCharsDialog();
                }
                return true;
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN counts, so one backspace press removes one tag, and only when
                // the field is empty.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && editText.getText().length() == 0 && !tags.isEmpty()) {
                    removeTag(tags.size() - 1);
                    return true;
                }
                return false;
            }
        });
    }

    public void setmListener(EditTagListener listener) {
        mListener = listener;
    }

    public void setMaxTagsAllowed(int maxTagsAllowed) {
        this.maxTagsAllowed = maxTagsAllowed;
    }

    public EditText getEditText() {
        return editText;
    }

    public List<String> getTagList() {
        // A copy, so a caller changing the returned list does not affect the chips.
        return new ArrayList<>(tags);
    }

    public boolean containsTag(String tag) {
        for (String existing : tags) {
            // "Food" and "food" count as the same tag.
            if (existing.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFull() {
        return tags.size() >= maxTagsAllowed;
    }

    /**
     * Checks neither duplicates nor the limit; the callers in this class check both first.
     */
    public void addTag(String tag) {
        tags.add(tag);
        TextView chip = new TextView(getContext());
        chip.setText(tag);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setTextColor(ContextCompat.getColor(getContext(), R.color.charcoal_grey));
        chip.setBackgroundResource(R.drawable.tag_bg);
        // 8dp converted to pixels: at density 2 it gives 16 pixels at the sides, 8 at the top and
        // bottom, and 8-pixel margins.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        chip.setPadding(padding, padding / 2, padding, padding / 2);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up at click time because removing earlier chips shifts it;
                // layout and list indexes match as long as the chips stay ahead of the field.
                removeTag(flowLayout.indexOfChild(v));
            }
        });
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = padding / 2;
        params.bottomMargin = padding / 2;
        // Inserting at the field's index places the new chip after the existing ones and just
        // before the field.
        flowLayout.addView(chip, flowLayout.indexOfChild(editText), params);
        if (mListener != null) {
            mListener.updateFullTextVisibility();
        }
    }

    private void removeTag(int index) {
        // The index must be between 0 and tags.size() - 1, and the chip at the same layout index
        // is removed with it.
        tags.remove(index);
        flowLayout.removeViewAt(index);
        if (mListener != null) {
            mListener.updateFullTextVisibility();
        }
    }

    /** Turns the text in the field, if any, into tags and clears the field. */
    public void commitInput() {
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // A comma is appended to the trimmed text before parsing; whatever is left as the last
        // token is dropped, since the field is cleared below.
        TagParser parser = TagParser.create(text + ",");
        for (String tag : parser.getTags()) {
            if (!containsTag(tag) && !isFull()) {
                addTag(tag);
            }
        }
        editText.setText("");
    }

    public void requestInputFocus() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onTagLimitReached() {
        // Nothing in this class calls this method or onTagLimitCleared; the owner does. The field
        // is cleared before it is disabled.
        editText.setText("");
        editText.setEnabled(false);
        editText.setHint(null);
    }

    public void onTagLimitCleared() {
        editText.setEnabled(true);
        editText.setHint(R.string.add_tag);
    }
}
