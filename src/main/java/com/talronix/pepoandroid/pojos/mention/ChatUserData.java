/*
 * Wraps a UserData built from a JSON user object as a chat participant that can be mentioned, with
 * flags for whether it is the current user and whether it may be mentioned, plus a word count
 * taken from the full name. Names are read from the wrapped UserData, so removeWord changes the
 * user's stored full name and later getDisplayName calls see the shorter name. writeToParcel and
 * the Parcel constructor use the same field order.
 */
package com.talronix.pepoandroid.pojos.mention;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.talronix.pepoandroid.pojos.UserData;

import org.json.JSONObject;

public class ChatUserData implements Parcelable, Mentionable {
    private UserData user;
    private boolean currentUser;
    private int wordCount;
    private boolean mentionable;

    public boolean isMentionable() {
        return mentionable;
    }

    /**
     * Reads in the order writeToParcel writes: the flag byte (nonzero means true), the word count,
     * then the UserData with its own class loader.
     */
    protected ChatUserData(Parcel in) {
        currentUser = in.readByte() != 0;
        wordCount = in.readInt();
        user = in.readParcelable(UserData.class.getClassLoader());
    }


    public UserData getUser() {
        return user;
    }

    public boolean isCurrentUser() {
        return currentUser;
    }

    public ChatUserData(JSONObject userObject, boolean isCurrentUser, boolean isMentionable) {
        this.user = new UserData(userObject);
        this.currentUser = isCurrentUser;
        // Splitting on runs of spaces counts words however they are spaced, e.g. "Ann  Lee" gives
        // 2; a leading space adds an empty first entry.
        String [] name = user.getFullName().split(" +");
        this.wordCount = name.length;
        this.mentionable = isMentionable;
    }

    public String getFullName() {
        return user.getFullName();
    }

    /**
     * Rebuilds the name without the word at index, splitting on single spaces and rejoining with
     * one space; e.g. "Ann Lee Ray" with index 1 becomes "Ann Ray", and an index past the last
     * word leaves the words unchanged.
     */
    public void removeWord(int index) {
        String [] name = getFullName().split(" ");
        String name_string = "";
        for (int i = 0; i< name.length; i++) {
            if(index!=i) {
                name_string+=name[i]+" ";
            }
        }
        user.setFullName(name_string.trim());
    }

    /**
     * FULL and PARTIAL both return the full name, any other mode returns an empty string, and the
     * result is trimmed.
     */
    @Override
    public String getDisplayName(MentionDisplayMode mode) {
        Log.d(this.getClass().getName(),"Get display Name called:"+mode);
        String name;
        switch(mode) {
            case FULL: {
                name = getFullName();
                break;
            }
            case PARTIAL: {
                name = getFullName();
                break;
            }
            default:
                name = "";
        }
        Log.d(this.getClass().getName(),"Setting User name:"+name);
        Log.d(this.getClass().getName(),"User name:"+getFullName());
        return name.trim();
    }


    public static final Parcelable.Creator<ChatUserData> CREATOR = new Parcelable.Creator<ChatUserData>() {
        @Override
        public ChatUserData createFromParcel(Parcel in) {
            return new ChatUserData(in);
        }

        @Override
        public ChatUserData[] newArray(int size) {
            return new ChatUserData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (currentUser ? 1 : 0));
        parcel.writeInt(wordCount);
        parcel.writeParcelable(user, i);
    }
}
