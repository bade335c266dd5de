/*
 * Hosts a two-page tab pager, with a feed page and an activity page, on top of the toolbar, tab
 * and pager layout that TabLayoutFragment builds. createAdapter supplies a PagerAdapter that
 * creates page fragments lazily and caches them by position through weak references. Back presses
 * and scroll-to-top use that cache to reach the page being shown. On each resume the fragment
 * reports its tab name to TrackingRefManager and keeps AppEventsLogger's user id in line with the
 * signed-in user. While a stored preference flag is false, it also starts a background task that
 * queues a POST request on the shared Volley queue.
 */
package com.talronix.pepoandroid.fragments.navfragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.appevents.AppEventsLogger;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ChildPageAdapter;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.tracking.TrackingRefManager;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends TabLayoutFragment {
    /**
     * Screen name that ScreenNames derives from this class; onResume reports it as the current
     * tab.
     */
    private final static String TAG = ScreenNames.getTabScreenName(HomeFragment.class);
    /**
     * Set only by createAdapter, so it is null until the base class asks for an adapter;
     * onBackPressed treats null as already handled.
     */
    PagerAdapter pagerAdapter = null;


    /**
     * @return the pager adapter of the home tabs
     */
    @Override
    public ChildPageAdapter getPagerAdapter() {
        // Returns the instance createAdapter stored, so base-class code and this class share one
        // page cache.
        return getPagerAdapter2();
    }

    public HomeFragment() {
        super();
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super.onCreateView because it changes the layout params of the toolbar, tabs
        // and pager that the base inflates there.
        configureLayoutParams();
        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected ChildPageAdapter createAdapter() {
        pagerAdapter = new PagerAdapter(this.getChildFragmentManager());
        return pagerAdapter;
    }

    public PagerAdapter getPagerAdapter2() {
        return pagerAdapter;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume reports the tab name again and reruns the segmentation check, so both follow
        // returns from other screens.
        TrackingRefManager.getInstance().setCurrentTab(TAG);
        trackSegmentation();
    }

    /**
     * This will track the data for which user is added as segmentation under this facebook event
     */

    private void trackSegmentation() {
        // The logger id is set only for a signed-in user with a positive id, and only when the
        // logger id is empty or differs ignoring case; e.g. user 42 with logger id "42" does
        // nothing, while logger id "7" becomes "42".
        if(AppGlobals.currentUser != null && AppGlobals.currentUser.getUserId() > 0) {
            if(TextUtils.isEmpty(AppEventsLogger.getUserID()) || !(AppEventsLogger.getUserID().equalsIgnoreCase(String.valueOf(AppGlobals.currentUser.getUserId())) ) ) {
                AppEventsLogger.setUserID(String.valueOf(AppGlobals.currentUser.getUserId()));
            }
        }
        // The preference defaults to false, so until it is stored as true every resume queues
        // another task on AppGlobals.taskExecutor.
        if (! AppGlobals.preferences.getBoolean("segmentation_data_published", false)) {
            ViewAsyncTask task = new ViewAsyncTask("fb_user_segmentation");
            task.executeOnExecutor(AppGlobals.taskExecutor);
        }
    }

    @Override
    public boolean onBackPressed() {
        // With no adapter there is no page to ask, so the press is reported as consumed.
        if(pagerAdapter == null) {
            return true;
        }
        // Looks up the pager's current item; getFragmentAt makes a new page if the cached one was
        // collected.
        BaseChildPageFragment pageFragment = pagerAdapter.getFragmentAt(getCurrentPosition());
        if (pageFragment instanceof FeedFragment) {
            Log.d(this.getClass().getName(), "back pressed on Home fragment!");
            // Feed page: if it handles the press, return true without the base class's reset to
            // the first tab.
            if(((FeedFragment)pageFragment).handleBackPressed()) {
                Log.d(this.getClass().getName(), "calling super!");
                return true;
            }
        } else if (pageFragment instanceof MyActivityFragment) {
            Log.d(this.getClass().getName(), "back pressed on Home fragment!");
            // Activity page: if it handles the press, the base resets to tab 0, restyles the tabs
            // and returns false, so the press is reported as not consumed.
            if(((MyActivityFragment)pageFragment).handleBackPressed()) {
                Log.d(this.getClass().getName(), "calling super!");
                return super.onBackPressed();
            }
        }
        // Reached when the page is of neither type or did not handle the press.
        return false;
    }

    public void scrollToTop() {
        // Only BaseFeedFragment pages scroll; the app bar is expanded first so the toolbar and
        // tabs come back along with the top of the list.
        BaseChildPageFragment pageFragment = pagerAdapter.getFragmentAt(getCurrentPosition());
        if (pageFragment instanceof BaseFeedFragment) {
            Log.d(this.getClass().getName(), "scroll to top on Home fragment!");
            expandAppBar();
            ((BaseFeedFragment) pageFragment).scrollToTop();
        }
    }


    /** Inner classes */
    private class PagerAdapter extends ChildPageAdapter {
        /**
         * Maps a position to a weak page reference; a collected page reads as null and
         * getFragmentAt replaces it.
         */
        HashMap<Integer, WeakReference<BaseChildPageFragment> > fragmentCache;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new HashMap<>();
        }

        @Override
        public Fragment getItem(final int position) {
            // The pager calls this only when its FragmentManager has no fragment for the position;
            // it reuses the cached page or makes a new one.
            return createPage(position);
        }

        @Override
        public BaseChildPageFragment createPage(int position) {
            return getFragmentAt(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the pager restored from saved state is the one shown; later lookups get it.
            Object item = super.instantiateItem(container, position);
            // Items that are not BaseChildPageFragment are skipped, and any cached entry for that
            // position stays as it was.
            if (item instanceof BaseChildPageFragment) {
                fragmentCache.put(position, new WeakReference<BaseChildPageFragment>((BaseChildPageFragment) item));
            }
            return item;
        }

        private BaseChildPageFragment getFragmentAt(Integer position) {
            // A missing key and a cleared reference both lead to creating a new page.
            WeakReference<BaseChildPageFragment> sourceFragRef = fragmentCache.get(position);
            BaseChildPageFragment page = sourceFragRef == null ? null : sourceFragRef.get();
            if(page == null) {
                BaseFeedFragment fragment = null;
                // The position equal to AppGlobals.feedTab gets the feed page. Every other
                // position gets the activity page.
                if(AppGlobals.feedTab == position) {
                    fragment = FeedFragment.newInstance();
                } else {
                    fragment = MyActivityFragment.newInstance();
                }
                // The new page is cached before it is returned, so later lookups at this position
                // get the same instance as long as something else still holds it.
                sourceFragRef = new WeakReference<>(fragment);
                fragmentCache.put(position, sourceFragRef);
                page = fragment;
            }
            return page;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, so configureTabMode picks fixed tab mode.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the same feedTab test as getFragmentAt, so each title matches the page
            // type at its position.
            return AppGlobals.feedTab.intValue() == position ? getString(R.string.tab_title_feed) : getString(R.string.tab_title_myposts);
        }
    }

    /** Inner classes */
    private static class ViewAsyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * As a static nested class, the task keeps no reference to the fragment, only this event
         * name.
         */
        private String eventName;
        public ViewAsyncTask(String eventName) {
            this.eventName = eventName;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Any other event name makes the task do nothing; exceptions are printed and the
                // result is always null.
                if(eventName.equals("fb_user_segmentation")) {
                    publishSegmentation();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Object obj) {
            // Not implemented
        }

        /**
         * Sends the user auth-verification request.
         */

        private void publishSegmentation() {
            try {
                // The request is only queued here; the queue sends it and calls the listener
                // later, after this background method has returned.
                final RequestQueue requestQueue = VolleyManager.getRequestQueue();

                // The request body is an empty JSON object.
                JSONObject jsObjPost = new JSONObject();
                Response.Listener listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response goes to handleResponse, whose body is empty, and no error
                        // listener is passed, so the outcome is not used.
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                    }
                };
                // method 1 is POST
                ApiJsonRequest jsonObjRequest = new ApiJsonRequest(1, "api/v1/user/auth-verification", jsObjPost, null, listener, null);
                jsonObjRequest.setTag("user-auth-verification");
                requestQueue.add(jsonObjRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
