/*
 * Builds an invite card from the invite_widget layout and fills its title from invite data. The
 * constructor inflates the layout without attaching it to this view, then binds the title and
 * image views from it. Callers take the inflated root through getRoot and place it themselves.
 * setInviteInfo writes to the bound title view, so it can run any time after construction.
 */
package com.talronix.pepoandroid.customview.container;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.talronix.production.R;

import java.util.Locale;

public class InviteWidget extends RelativeLayout {
    private Activity activity;
    private RelativeLayout rootView;

    private String inviteLink;
    private String inviteCode;
    private String inviteImage;
    private int inviteCount;
    private String inviteName;

    private TextView titleView;
    public RoundedImageView imageView;

    public InviteWidget(Context context) {
        super(context);
        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        this.activity = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View baseView = inflater.inflate(R.layout.invite_widget, this, false);
        rootView = (RelativeLayout) baseView.findViewById(R.id.root_view);

        titleView = (TextView) rootView.findViewById(R.id.action_title_widget);
        imageView = (RoundedImageView) rootView.findViewById(R.id.chat_image_widget);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public void setInviteInfo(String inviteName, String inviteLink, String inviteCode, String inviteImage, int inviteCount) {
        this.inviteName = inviteName;
        // With a name of "Chess" the title reads "Invite your friends - Chess"; a null name is
        // formatted as the text "null".
        titleView.setText(String.format(Locale.US,"Invite your friends - %s", inviteName));
        this.inviteLink = inviteLink;
        this.inviteCode = inviteCode;
        this.inviteImage = inviteImage;
        this.inviteCount = inviteCount;
    }
}
