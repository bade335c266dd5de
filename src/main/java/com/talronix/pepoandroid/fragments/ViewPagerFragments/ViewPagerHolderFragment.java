/*
 * Hosts a ViewPager of BaseChildPageFragment pages and does not track on resume itself. onCreate
 * builds the adapter, onCreateView resets the adapter-set flag, and onStart calls setupViewPager.
 * That method attaches the adapter once per view, registers this fragment as page-change listener,
 * and registers it as the resume listener of the landing page before moving to the landing
 * position. When that page finishes resuming, onResumeCompleted unregisters and runs
 * onPageSelected for the landing position, which calls the page's onSelected.
 */
package com.talronix.pepoandroid.fragments.ViewPagerFragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.pepoandroid.fragments.TrackedBaseFragment;

public abstract class ViewPagerHolderFragment extends TrackedBaseFragment implements ViewPager.OnPageChangeListener,
        BaseChildPageFragment.OnResumeCompletedListener {
    private static String TAG = "BVPHolderFragment";
    private static boolean DEBUG = false;
    /**
     * The page shown when the pager is set up, and the page selected after its first resume
     * completes.
     */
    int landingPosition = 0;

    public int getLandingPosition() {
        return landingPosition;
    }

    public void setLandingPosition(int position) {
        landingPosition = position;
    }

    /**
     * Becomes true only after a non-empty adapter has been attached. It is reset whenever a new
     * view is created.
     */
    private boolean adapterSet = false;

    public ViewPagerHolderFragment() {
        this.setTrackOnResume(false);
    }

    private BaseChildPageFragment currentPage = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.createAdapter();
    }

    public abstract ViewPager getViewPager();

    protected abstract ChildPageAdapter createAdapter();

    protected abstract ChildPageAdapter getPagerAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view means a new ViewPager, so the adapter has to be attached again in onStart.
        setAdapterSet(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        setupViewPager();
    }

    protected boolean isAdapterSet() {
        return adapterSet;
    }

    protected void setAdapterSet(boolean viewPagerAdapterSet) {
        this.adapterSet = viewPagerAdapterSet;
    }

    protected void setupViewPager() {
        ViewPager viewPager = getViewPager();
        if (viewPager == null) {
            Log.e(TAG, "viewPager is null. ViewPager should have been created in onCreateView");
        } else {
            int position = this.getLandingPosition();
            if (isAdapterSet()) {
                // On a later onStart with the same view, the pager only jumps to the landing
                // position.
                Log.w(TAG, "viewPagerAdapterSet is true.... Calling setCurrentItem directly.");
                viewPager.setCurrentItem(position);
            } else {
                ChildPageAdapter childPageAdapter = getPagerAdapter();
                viewPager.setAdapter(childPageAdapter);
                // Keeps one page on each side of the current page alive.
                viewPager.setOffscreenPageLimit(1);
                viewPager.addOnPageChangeListener(this);
                onAdapterReady();
                // With zero pages, adapterSet stays false, so the next onStart runs this whole
                // branch again.
                if (childPageAdapter.getCount() >= 1) {
                    BaseChildPageFragment childPageFragment = childPageAdapter.createPage(position);
                    currentPage = childPageFragment;
                    if (DEBUG) {
                        Log.d(TAG, "Requesting " +
                                childPageFragment.getClass().getSimpleName() +
                                " for onResumeCompleted callback. " +
                                "landingPosition = " + position);
                    }
                    if (DEBUG) { Log.d(TAG, "childPageFragment = " + childPageFragment); }
                    // The holder listens on whatever instance createPage returns for the landing
                    // position.
                    childPageFragment.setOnResumeCompletedListener(this);
                    viewPager.setCurrentItem(position);
                    setAdapterSet(true);
                }
            }
        }
    }

    public void onAdapterReady() {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        ChildPageAdapter adapter = getPagerAdapter();
        // The page is looked up through createPage and told it was selected. A null result is only
        // logged.
        BaseChildPageFragment childPageFragment = adapter.createPage(position);
        if (childPageFragment == null) {
            Log.e(TAG, "onPageSelected :: childPageFragment is null. position = " + position);
        } else {
            childPageFragment.onSelected();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResumeCompleted(BaseChildPageFragment fragment) {
        currentPage = null;
        int position = this.getLandingPosition();

        // The listener is removed first, so later resumes of this page do not select it again.
        // Example: with landingPosition 2, only the first resume leads to onPageSelected(2).
        fragment.setOnResumeCompletedListener(null);
        if (DEBUG) {
            Log.d(TAG, "Triggering onPageSelected for landingPosition = " + position);
        }
        this.onPageSelected(position);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
