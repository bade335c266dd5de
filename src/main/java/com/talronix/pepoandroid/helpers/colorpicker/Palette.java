package com.talronix.pepoandroid.helpers.colorpicker;

/**
 * The swatches LineColorPicker shows in the layout editor, where no colors resource is read.
 */
public class Palette {

    public static int[] colors = new int[] {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
            0xFF009688, 0xFF4CAF50, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548
    };
}
