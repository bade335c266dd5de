/*
 * A reusable dialog for editing one text value under a caller-chosen key. The constructor creates
 * the dialog, and show() inflates the layout, binds heading, hint and text, and wires the buttons.
 * setLoading and the click handlers therefore need show() to have run first. Save hides the
 * keyboard, swaps the field for a spinner and passes key and text to onSave, and the dialog stays
 * open until dismiss() or cancel. Cancel closes the dialog and still reports the current text.
 */
package com.talronix.pepoandroid.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

public class EditLinkDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    final Dialog dialog;
    TextView headingView;
    String hint;
    EditText editText;
    TextView cancelButton;
    TextView saveButton;
    ImageView clearButton;
    String title;
    String itemKey;
    EditLinkListener listener;
    private FrameLayout loaderLayout;
    private AnimationDrawable loaderAnimation;

    public interface EditLinkListener {
        void onSave(String itemKey, String text);
        void onCancel(String itemKey, String text);
    }

    public EditLinkDialog setListener(EditLinkListener listener) {
        this.listener = listener;
        return this;
    }

    public EditLinkDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registered once here, so every dismissal, including back presses and outside taps, runs
        // onDismiss and hides the keyboard.
        dialog.setOnDismissListener(this);
    }

    public void show(String itemKey, String title, String hint, String text) {
        this.itemKey = itemKey;
        this.title = title;
        this.hint = hint;
        // The layout is set again on every show, so the view fields always point at the current
        // views.
        dialog.setContentView(R.layout.edit_link_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        headingView = dialog.findViewById(R.id.heading_tv);
        editText = dialog.findViewById(R.id.editable_et);
        cancelButton = dialog.findViewById(R.id.cancel_action);
        saveButton = dialog.findViewById(R.id.save_action);
        loaderLayout = dialog.findViewById(R.id.loader_fl);
        // The loader view's background must be an AnimationDrawable for this cast to succeed.
        loaderAnimation = (AnimationDrawable) dialog.findViewById(R.id.loader).getBackground();
        clearButton = dialog.findViewById(R.id.clear_iv);

        headingView.setText(title);
        // Null text shows an empty field.
        editText.setText(TextUtils.isEmpty(text) ? "": text);
        editText.setHint(this.hint);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setLoading(boolean loading) {
        if (loading) {
            editText.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.VISIBLE);
            loaderAnimation.start();
        } else {
            loaderLayout.setVisibility(View.GONE);
            loaderAnimation.stop();
            editText.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_action: {
                // Stops a spinner still running from an earlier save before closing.
                setLoading(false);
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel(itemKey, editText.getText().toString());
                }
                break;
            }
            case R.id.clear_iv: {
                editText.setText("");
                break;
            }
            case R.id.save_action:
                CommonUtils.hideKeyboardForView(null, editText);
                // The dialog is left open with the spinner running; nothing here ends the loading
                // state.
                setLoading(true);

                if (listener != null) {
                    listener.onSave(itemKey, editText.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        CommonUtils.hideKeyboardForView(null, editText);
    }
}
