/*
 * An edit text whose input connection turns a one-character backward delete from the input method
 * into a DEL key down and up pair. This way the view's key handling sees a backspace rather than a
 * plain text deletion. Other deletions and all key events pass through to the wrapped connection
 * unchanged.
 */
package com.talronix.pepoandroid.customview.EditTag;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class MEditText extends AppCompatEditText {


    private class BackspaceInputConnection extends InputConnectionWrapper {

        public BackspaceInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }


        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // a single character deleted before the cursor is sent as a backspace key press
            if (beforeLength == 1 && afterLength == 0) {
                // Both events go through sendKeyEvent. With &&, the up event is sent only if the
                // down event succeeded, and the result is true only when both did.
                return sendKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public MEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps the connection that AppCompatEditText creates. Passing mutable as true allows the
        // wrapped target to be replaced later through setTarget.
        return new BackspaceInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

}
