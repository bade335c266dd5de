package com.talronix.pepoandroid.helpers.colorpicker;

/**
 * Callback for when a user chooses a color from a {@link LineColorPicker}.
 */
public interface OnColorChangedListener {

    /**
     * Called only when the selection changes to a color contained in the picker.
     */
    void onColorChanged(int color);
}
