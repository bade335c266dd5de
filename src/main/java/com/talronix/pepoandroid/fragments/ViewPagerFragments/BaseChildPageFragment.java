/*
 * A page fragment hosted in a ViewPager that moves content-view tracking from resume to page
 * selection. In child page mode the parent's resume tracking is switched off, and onSelected
 * updates the tracking reference manager and tracks the view when tracking is allowed. Outside
 * that mode the stored preference is passed to the parent. After each resume, a runnable is posted
 * to a Handler. It either tells the registered OnResumeCompletedListener, or, for a page not in
 * child mode, calls onSelected itself.
 */
package com.talronix.pepoandroid.fragments.ViewPagerFragments;

import android.os.Handler;
import android.util.Log;

import com.talronix.pepoandroid.fragments.TrackedBaseFragment;

import java.lang.ref.WeakReference;

public abstract class BaseChildPageFragment extends TrackedBaseFragment {
    private static String TAG = "BCPFragment";
    private static boolean DEBUG = false;
    /**
     * Holds the tracking preference given to setTrackOnResume. It is used in onSelected and when
     * child page mode is turned off.
     */
    private boolean selectAllowed = true;
    /**
     * Makes captureRefNames and onFirstTimeSelected run only once per instance.
     */
    private boolean firstSelect = true;
    private boolean isChildPage = true;
    /**
     * Mirrors the ViewPager's visibility hint, which is set in setUserVisibleHint.
     */
    private boolean userVisible;

    public static interface OnResumeCompletedListener{
        void onResumeCompleted(BaseChildPageFragment fragment);
    }

    private WeakReference<OnResumeCompletedListener> listenerRef;
    public BaseChildPageFragment(){
        setChildPageMode(true);
    }

    protected boolean isUserVisible(){
        return userVisible;
    }

    protected boolean isReadyToShow(){
        return isActive() && isUserVisible();
    }

    /**
     * In child page mode tracking on resume is disabled; otherwise the stored
     * tracking preference is applied.
     * @param childPage
     */
    public void setChildPageMode(boolean childPage){
        isChildPage = childPage;
        if (childPage) {
            super.setTrackOnResume(false);
        }else{
            super.setTrackOnResume(selectAllowed);
        }
    }

    /**
     * Called only on the first call of onSelected().
     */
    protected void onFirstTimeSelected(){
        Log.d(TAG, "onFirstTimeSelected called for " + getScreen());
    }

    public void scrollToTop(){

    }

    public void clearPage(){

    }

    /**
     * A static nested class has no implicit reference to the outer fragment. The weak reference
     * lets a queued runnable skip a fragment that has already been collected.
     */
    private static class GetResumeCompletedRunnable implements  Runnable {
        WeakReference<BaseChildPageFragment> fragmentRef = null;

        public BaseChildPageFragment getFragment(){
            return fragmentRef == null ? null : fragmentRef.get();
        }

        public void setFragment(BaseChildPageFragment fragment){
            fragmentRef = new WeakReference<BaseChildPageFragment>(fragment);
        }

        public GetResumeCompletedRunnable (BaseChildPageFragment fragment){
            setFragment(fragment);
        }

        @Override
        public void run() {
            BaseChildPageFragment fragment = getFragment();
            if (fragment == null){
                if (DEBUG) { Log.e(TAG, "BaseChildPageFragment is null"); }
            }else{
                OnResumeCompletedListener listener = fragment.getOnResumeCompletedListener();
                if (listener != null){
                    listener.onResumeCompleted(fragment);
                }else{
                    // With no listener, a page outside child mode selects itself. A child page
                    // waits for its holder instead.
                    if (!fragment.isChildPage){
                        fragment.onSelected();
                    }else {
                        if (DEBUG) { Log.w(TAG, "OnResumeCompletedListener is null. BaseChildPageFragment = " + fragment); }
                    }
                }
            }
        }
    }

    public BaseChildPageFragment.OnResumeCompletedListener getOnResumeCompletedListener(){
        return (listenerRef == null) ? null : listenerRef.get();
    }
    public void setOnResumeCompletedListener(OnResumeCompletedListener listener){
        // A null listener still ends up wrapped, so getOnResumeCompletedListener returns null in both cases.
        if (listener == null){
            listenerRef = null;
        }

        listenerRef = new WeakReference<OnResumeCompletedListener>(listener);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The post defers the callback until after onResume has returned, so the listener sees a
        // fully resumed fragment.
        new Handler().post(new GetResumeCompletedRunnable(this));
    }

    /**
     * Called when the page is selected in the parent ViewPager.
     */
    public void onSelected() {
        Log.d(TAG, "onSelected called for " + getScreen());
        if (firstSelect) {
            // captureRefNames runs before onFirstTimeSelected, and both run before the tracking
            // below.
            captureRefNames();
            onFirstTimeSelected();
            firstSelect = false;
        }
        if (selectAllowed && isChildPage) {
            // The parent is called directly because this class's own override skips the update in
            // child page mode.
            super.updateTrackingRefManager();
            trackContentViewOnce();
        }
    }

    /**
     * Stores the tracking preference; it reaches the parent only outside child page mode.
     * @param trackContentViewOnResume boolean
     */
    @Override
    public void setTrackOnResume(boolean trackContentViewOnResume){
        this.selectAllowed = trackContentViewOnResume;
        if (!isChildPage){
            super.setTrackOnResume(trackContentViewOnResume);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }

    @Override
    protected void updateTrackingRefManager() {
        if (!isChildPage){
            super.updateTrackingRefManager();
        }
    }
}
