/*
 * Editable text that protects mention spans: it refuses to stack character styles over an existing
 * MentionSpan, keeps selection spans in range on empty text, and turns one kind of repeated-text
 * insertion into a single-character delete. It flattens into a Parcel as the plain string followed
 * by each MentionSpan's range and fields, and is rebuilt from that layout.
 */
package com.talronix.pepoandroid.pojos.mention;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MentionsEditable extends SpannableStringBuilder implements Parcelable {

    public MentionsEditable(CharSequence source) {
        super(source);
    }

    public MentionsEditable(Parcel parcel) {
        super(parcel.readString());
        int mentionSize = parcel.readInt();
        if(mentionSize > 0) {
            for(int i = 0; i < mentionSize; i++) {
                // Each mention is read as start, end, then the span's own fields, matching
                // writeToParcel; restored spans always get SPAN_EXCLUSIVE_EXCLUSIVE.
                int start = parcel.readInt();
                int end = parcel.readInt();
                setSpan(new MentionSpan(parcel), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

    }

    /**
     * Ignores character styles over a range that already holds a {@link MentionSpan};
     * selection spans on empty text are placed at 0.
     */
    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        // MentionSpan is itself a CharacterStyle through ClickableSpan, so a new mention over a
        // range that already holds one is dropped as well.
        if (what instanceof CharacterStyle) {
            MentionSpan[] spans = getSpans(start, end, MentionSpan.class);
            if (spans != null && spans.length > 0) {
                return;
            }
        }
        // On empty text only offset 0 is in range, so selection spans aimed anywhere else are
        // moved there.
        if((what == Selection.SELECTION_START || what == Selection.SELECTION_END)
                && this.length() == 0) {
            start = 0;
            end = 0;
        }
        super.setSpan(what, start, end, flags);
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb,
                                          int tbstart, int tbend) {
        // On delete
        if (start == end && start-tbend-1 >= 0 && tb.length() > 1 && tb.subSequence(tbstart, tbend).toString().equals(this.subSequence(start-tbend-1, start-1).toString())) {
            // Taken for an insertion at the cursor of more than one character that equals the text
            // ending one character before the cursor; instead of inserting, the character just
            // before the cursor is removed. E.g. text "hiX", cursor 3, inserting "hi" (tbstart 0,
            // tbend 2) compares "hi" with positions 0 to 2, matches, and deletes "X" to leave
            // "hi".
            return super.replace(start-1, start, "", 0, 0);
        }
        return super.replace(start, end, tb, tbstart, tbend);
    }

    public List<MentionSpan> getMentionSpans() {
        // Spans come back in getSpans order; the returned list is a fixed-size view of that array.
        MentionSpan[] mentionSpans = getSpans(0, length(), MentionSpan.class);
        return ((mentionSpans != null) ? Arrays.asList(mentionSpans) : new ArrayList<MentionSpan>());
    }

    public static final Creator<MentionsEditable> CREATOR = new Creator<MentionsEditable>() {
        @Override
        public MentionsEditable createFromParcel(Parcel in) {
            return new MentionsEditable(in);
        }

        @Override
        public MentionsEditable[] newArray(int size) {
            return new MentionsEditable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Layout is the text, the span count, then for each span its start, end and
        // MentionSpan.writeToParcel output; the Parcel constructor reads it back in this order.
        parcel.writeString(toString());
        int length = getMentionSpans().size();
        parcel.writeInt(length);
        if(length >0) {
            for(int k = 0; k < length; k++) {
                MentionSpan span = getMentionSpans().get(k);
                parcel.writeInt(getSpanStart(span));
                parcel.writeInt(getSpanEnd(span));
                span.writeToParcel(parcel, i);
            }
        }
    }
}
