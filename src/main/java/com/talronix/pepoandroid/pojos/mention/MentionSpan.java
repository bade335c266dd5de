/*
 * Marks a run of mention text with the Mentionable it stands for, a color style, a display mode
 * and a selected flag. Clicking the span inside a MentionsEditText moves the cursor to the span's
 * end, toggles the flag and asks the view to refresh the span. getText asks the mention for its
 * name in the current display mode. The span, including its mention, is written to and read from a
 * Parcel in one fixed field order.
 */
package com.talronix.pepoandroid.pojos.mention;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.talronix.pepoandroid.customview.typeface.MentionsEditText;

public class MentionSpan extends ClickableSpan implements Parcelable{

    private MentionStyle style;
    private final Mentionable mention;
    private boolean selected = false;
    private Mentionable.MentionDisplayMode displayMode = Mentionable.MentionDisplayMode.FULL;

    public MentionSpan(Parcel in) {
        // Values come back in writeToParcel's order: text, background, stroke, underline.
        int textColor = in.readInt();
        int bgColor = in.readInt();
        int strokeColor = in.readInt();
        int underLineColor = in.readInt();
        style = new MentionStyle(textColor, bgColor, strokeColor,underLineColor);
        // The display mode is stored as its enum ordinal, so reordering MentionDisplayMode changes
        // how existing parcels read back.
        displayMode = Mentionable.MentionDisplayMode.values()[in.readInt()];
        // 1 means selected, matching writeToParcel.
        setSelected(in.readInt()==1);
        // The mention comes last and is read with the Mentionable class loader.
        mention = in.readParcelable(Mentionable.class.getClassLoader());
    }

    public MentionSpan(Mentionable mention) {
        this.mention = mention;
        // With no style given, the Builder's default colors are used.
        this.style = new MentionStyle.Builder().build();
    }

    public MentionSpan(Mentionable mention, MentionStyle style) {
        this.mention = mention;
        this.style = style;
    }

    @Override
    public void onClick(final View textView) {
        Log.d(this.getClass().getName(),"on click called for mentions");
        // Clicks from any other kind of view are ignored.
        if (textView instanceof MentionsEditText) {
            MentionsEditText editText = ((MentionsEditText) textView);
            final Editable text = editText.getText();
            if (text != null) {
                final int spanEnd = text.getSpanEnd(this);
                editText.setSelection(spanEnd);
                // Other spans are deselected only when this one is about to become selected; a
                // click on an already selected span just clears it.
                if (!isSelected()) {
                    editText.deselectAllSpans();
                }
                setSelected(!isSelected());
                // Called after the flag flips so the view can redraw the span in its new state.
                editText.updateSpan(this);
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Text is drawn fake-bold and not underlined in both the selected and the unselected
        // state.
        if (isSelected()) {
           ds.setFakeBoldText(true);
        } else {
            ds.setFakeBoldText(true);
        }
        ds.setUnderlineText(false);
    }

    public Mentionable getMention() {
        return mention;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Mentionable.MentionDisplayMode getDisplayMode() {
        return displayMode;
    }

    public String getText() {
        return mention.getDisplayName(displayMode);
    }

    public static final Creator<MentionSpan> CREATOR = new Creator<MentionSpan>() {
        @Override
        public MentionSpan createFromParcel(Parcel in) {
            return new MentionSpan(in);
        }

        @Override
        public MentionSpan[] newArray(int size) {
            return new MentionSpan[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // MentionsEditable writes each span's range right before this output and reads it back
        // through the Parcel constructor, so the two layouts must change together.
        parcel.writeInt(style.textColor);
        parcel.writeInt(style.backgroundColor);
        parcel.writeInt(style.strokeColor);
        parcel.writeInt(style.underlineColor);
        parcel.writeInt(getDisplayMode().ordinal());
        parcel.writeInt(isSelected() ? 1 : 0);
        parcel.writeParcelable(getMention(), i);
    }
}
