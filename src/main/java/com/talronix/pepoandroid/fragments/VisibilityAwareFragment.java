package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Fragment that reports visibility changes to its hosting context.
 */
public abstract class VisibilityAwareFragment extends Fragment{

    private boolean resumed;

    @Override
    public void onResume(){
        super.onResume();
        // Reports false before resumed is set, so isActive() is still false while listeners handle
        // the callback.
        notifyVisibilityChanged(false);
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Notifies the hosting context, if it is a VisibilityListener,
     * of a visibility change.
     */
    public void notifyVisibilityChanged(boolean isVisibleToUser){
        Context c = getContext();
        // getContext() can be null when detached. instanceof is false for null, so no call is
        // made.
        if (c instanceof VisibilityListener){
            ((VisibilityListener) c).onVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * True only between onResume and onPause.
     */
    protected boolean isActive(){
        return resumed;
    }

    /**
     * Implement this when you want to receive callbacks
     * whether the fragment is visible or not.
     */
    public interface VisibilityListener{
        void onVisibilityChanged(boolean isVisibleToUser);
    }
}
