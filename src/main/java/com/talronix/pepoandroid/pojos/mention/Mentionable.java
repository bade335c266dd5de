/*
 * Contract for anything that can be mentioned: a Parcelable that renders its name per display
 * mode.
 */
package com.talronix.pepoandroid.pojos.mention;

import android.os.Parcelable;

public interface Mentionable extends Parcelable {

    String getDisplayName(MentionDisplayMode mentionDisplayMode);

    enum MentionDisplayMode {
        FULL,
        PARTIAL,
        NONE
    }

}
