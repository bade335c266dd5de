/*
 * Bottom bar for message creation with camera, gallery, location and smiley icons. Each icon tap
 * goes through onClick to the matching BottomBarListener method; the listener is the creating
 * activity, held weakly. The inflated layout is not attached to this view: getView returns the bar
 * so the caller can place it. setSmileyPreview swaps the smiley icon for a chosen emoji.
 */
package com.talronix.pepoandroid.customview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.MessageCreationActivity;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class MessageCreationBottomBar extends RelativeLayout implements OnClickListener {

    private ImageView galleryIcon;
    private ImageView locationIcon;
    private ImageView cameraIcon;
    private ImageView smileyIcon;
    /**
     * Weak so the bar does not keep the activity alive; once the activity is collected, clicks do
     * nothing.
     */
    private WeakReference<BottomBarListener> listener;
    private RelativeLayout bottomBar;

    public MessageCreationBottomBar(MessageCreationActivity activity) {
        super(activity);
        setListener(activity);
        // The parent is used only for layout params; false keeps the inflated view detached.
        View view = LayoutInflater.from(activity).inflate(R.layout.message_creation_bottom_view, this, false);
        bottomBar = view.findViewById(R.id.bottom_bar);

        cameraIcon = bottomBar.findViewById(R.id.camera_icon);
        galleryIcon = bottomBar.findViewById(R.id.gallery_icon);
        locationIcon = bottomBar.findViewById(R.id.location_icon);
        smileyIcon = bottomBar.findViewById(R.id.smiley_icon);

        cameraIcon.setOnClickListener(this);
        galleryIcon.setOnClickListener(this);
        locationIcon.setOnClickListener(this);
        smileyIcon.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        // Read once per click; it is null if never set or already collected, and each case then
        // skips its call.
        BottomBarListener listener = getmListener();

        switch (view.getId()) {
            case R.id.camera_icon:
                if (listener != null) {
                    listener.onCameraClick();
                }
                break;
            case R.id.gallery_icon:
                if (listener != null) {
                    listener.onGalleryClick();
                }
                break;
            case R.id.location_icon:
                if (listener != null) {
                    listener.onLocationClick();
                }
                break;
            case R.id.smiley_icon:
                if (listener != null) {
                    listener.onSmileyClick();
                }
                break;
        }
    }

    public void setSmileyPreview(Emoji emoji) {
        if (emoji != null) {
            // Decodes the emoji's drawable resource into the icon; a null emoji leaves the current
            // icon unchanged.
            Bitmap preview = BitmapFactory.decodeResource(getResources(), emoji.getResId());
            smileyIcon.setImageBitmap(preview);
        }
    }

    public BottomBarListener getmListener() {
        return listener != null ? listener.get() : null;
    }

    public void setListener(BottomBarListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Callers add the returned bar to their own view hierarchy.
     */
    public RelativeLayout getView() {
        return bottomBar;
    }

    public interface BottomBarListener {
        void onCameraClick();

        void onGalleryClick();

        void onLocationClick();

        void onSmileyClick();
    }
}
