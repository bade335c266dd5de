package com.talronix.pepoandroid.helpers;

import android.content.Context;

import com.talronix.pepoandroid.customview.toolcomponents.AddButtonFragment;
import com.talronix.pepoandroid.customview.toolcomponents.BaseOptionsDialog;
import com.talronix.pepoandroid.customview.toolcomponents.LocationBottomSheet;
import com.talronix.pepoandroid.customview.toolcomponents.PendingPostOptionView;
import com.talronix.pepoandroid.customview.toolcomponents.PostOptionsView;

/**
 * Every call returns a new instance. Only PermissionChecker receives the context.
 */
public class ToolComponentFactory {
    private final Context context;
    public ToolComponentFactory(Context context) {
        this.context = context;
    }

    public PermissionChecker createPermissionChecker() {
        return new PermissionChecker(context);
    }

    public CameraIntentBuilder createCameraIntentBuilder() {
        return new CameraIntentBuilder();
    }

    public PermissionHelper createPermissionHelper() {
        return new PermissionHelper();
    }

    public BaseOptionsDialog createLocationBottomSheet() {
        return new LocationBottomSheet();
    }

    public BaseOptionsDialog createPostOptionsView() {
        return new PostOptionsView();
    }

    public BaseOptionsDialog createAddButtonFragment() {
        return new AddButtonFragment();
    }

    public BaseOptionsDialog createPendingPostOptionView() {
        return new PendingPostOptionView();
    }
}
