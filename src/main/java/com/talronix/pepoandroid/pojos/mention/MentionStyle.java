/*
 * Holds four final colors for drawing a mention: text, background, stroke and underline. Instances
 * come from the Builder, which starts from fixed defaults and lets each color be replaced before
 * build(); the package-private constructor also serves MentionSpan when it is read from a Parcel.
 */
package com.talronix.pepoandroid.pojos.mention;

import android.graphics.Color;

public class MentionStyle {
    public final int textColor;
    public final int backgroundColor;
    public final int strokeColor;
    public final int underlineColor;

    MentionStyle(int txtColor, int bgColor, int strokeColor, int underlineColor) {
        this.textColor = txtColor;
        this.backgroundColor = bgColor;
        this.strokeColor = strokeColor;
        this.underlineColor = underlineColor;
    }

    public static class Builder {
        private int textColor = Color.parseColor("#00a0dc");
        private int backgroundColor = Color.TRANSPARENT;
        private int strokeColor = Color.WHITE;
        private int underlineColor = Color.parseColor("#0077b5");

        public Builder setTextColor(int txtColor) {
            // -1 means keep the default; as a packed ARGB int, -1 is opaque white, so that color
            // cannot be set through this or the other three setters.
            if (txtColor != -1) {
                this.textColor = txtColor;
            }
            return this;
        }

        public Builder setBackgroundColor(int bgColor) {
            if (bgColor != -1) {
                this.backgroundColor = bgColor;
            }
            return this;
        }

        public Builder setStrokeColor(int strokeColor) {
            if (strokeColor != -1) {
                this.strokeColor = strokeColor;
            }
            return this;
        }

        public Builder setUnderlineColor(int underlineColor) {
            if (underlineColor != -1) {
                this.underlineColor = underlineColor;
            }
            return this;
        }

        public MentionStyle build() {
            return new MentionStyle(textColor, backgroundColor, strokeColor, underlineColor);
        }
    }
}
