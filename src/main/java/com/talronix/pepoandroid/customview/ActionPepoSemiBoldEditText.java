package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldEditText;

/**
 * A multi-line semibold EditText whose keyboard still shows its action key (Done) instead of a
 * new-line key, so the editor action listener hears it.
 */
public class ActionPepoSemiBoldEditText extends PepoSemiBoldEditText {

    public ActionPepoSemiBoldEditText(Context context) {
        super(context);
    }

    public ActionPepoSemiBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionPepoSemiBoldEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
