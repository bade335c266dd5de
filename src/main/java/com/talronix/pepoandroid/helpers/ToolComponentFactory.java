package com.talronix.pepoandroid.helpers;

import android.content.Context;

import com.talronix.pepoandroid.customview.toolcomponents.AddButtonFragment;
import com.talronix.pepoandroid.customview.toolcomponents.BaseOptionsDialog;
import com.talronix.pepoandroid.customview.toolcomponents.LocationBottomSheet;
import com.talronix.pepoandroid.customview.toolcomponents.PendingPostOptionView;
import com.talronix.pepoandroid.customview.toolcomponents.PostOptionsView;

/**
 * Every call returns a new instance. Only PermissionChecker receives the context. The application
 * holds one factory, returned by MyApplication.getHelper().
 */
public class ToolComponentFactory {
    private final Context context;
    public ToolComponentFactory(Context context) {
        this.context = context;
    }

    public PermissionChecker getPermissionChecker() {
        return new PermissionChecker(context);
    }

    public CameraIntentBuilder cameraIntentBuilder() {
        return new CameraIntentBuilder();
    }

    // The camera and gallery flows of the profile photo, chat, composer, replies and spotlight
    // replies all start CameraActivity through the same builder.
    public CameraIntentBuilder mediaPicker() {
        return cameraIntentBuilder();
    }

    public CameraIntentBuilder getMessageBuilder() {
        return cameraIntentBuilder();
    }

    public CameraIntentBuilder newMessageCreationBuilder() {
        return cameraIntentBuilder();
    }

    public CameraIntentBuilder replyIntent() {
        return cameraIntentBuilder();
    }

    public CameraIntentBuilder getCreationIntentBuilder() {
        return cameraIntentBuilder();
    }

    public PermissionHelper getPermissionHelper() {
        return new PermissionHelper();
    }

    public BaseOptionsDialog getLocationPicker() {
        return new LocationBottomSheet();
    }

    public BaseOptionsDialog getPostOptionsView() {
        return new PostOptionsView();
    }

    public BaseOptionsDialog loadPackageInfo() {
        return getPostOptionsView();
    }

    public BaseOptionsDialog getCreateOptionsDialog() {
        return new AddButtonFragment();
    }

    public BaseOptionsDialog getPendingPostOptionsDialog() {
        return new PendingPostOptionView();
    }
}
