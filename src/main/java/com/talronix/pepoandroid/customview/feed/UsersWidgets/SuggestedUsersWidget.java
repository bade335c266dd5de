package com.talronix.pepoandroid.customview.feed.UsersWidgets;

import android.content.Context;

/**
 * The users widget of the "suggested_users_widget" sub kind; it keeps the parent's behaviour,
 * including the user suggestion adapter.
 */
public class SuggestedUsersWidget extends UsersWidget {

    public SuggestedUsersWidget(Context context) {
        super(context);
    }

}
