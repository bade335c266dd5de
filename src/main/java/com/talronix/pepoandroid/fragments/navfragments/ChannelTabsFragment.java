/*
 * Shows four feed tabs, each a ViewFeedFragment whose category comes from the tab position via the
 * AppGlobals tab indices. Its pager adapter caches pages by category behind weak references, so
 * createPage returns the live page when one still exists. onBackPressed and scrollToTop use this
 * to reach the current tab's feed, and onResume records this tab's screen name with the tracking
 * manager.
 */
package com.talronix.pepoandroid.fragments.navfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ChildPageAdapter;
import com.talronix.pepoandroid.fragments.ViewFeedFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.tracking.TrackingRefManager;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ChannelTabsFragment extends TabLayoutFragment {

    /**
     * Assigned only in createAdapter; until then getPagerAdapter returns null and onBackPressed
     * returns true.
     */
    ChildPageAdapter pagerAdapter = null;
    /**
     * Screen name for this class from ScreenNames, recorded as the current tab on every resume.
     */
    private static final String TAG = ScreenNames.getTabScreenName(ChannelTabsFragment.class);

    public static ChannelTabsFragment newInstance() {
        ChannelTabsFragment fragment = new ChannelTabsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingRefManager.getInstance().setCurrentTab(TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected ChildPageAdapter createAdapter() {
        pagerAdapter= new ChannelPagerAdapter(getChildFragmentManager());
        return pagerAdapter;
    }

    @Override
    public ChildPageAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    private class ChannelPagerAdapter extends ChildPageAdapter{

        /**
         * Weak references let pages be collected once the pager drops them, after which
         * getOrCreateFragment builds a new one.
         */
        private HashMap<String, WeakReference<BaseChildPageFragment>> fragmentCache;

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new HashMap<>();
        }

        private BaseChildPageFragment getOrCreateFragment(String category) {
            WeakReference<BaseChildPageFragment> reference = fragmentCache.get(category);
            BaseChildPageFragment fragment = reference == null ? null : reference.get();
            if (fragment == null) {
                final ViewFeedFragment viewFeedFragment = ViewFeedFragment.newInstance(category);
                reference = new WeakReference<BaseChildPageFragment>(viewFeedFragment);
                fragmentCache.put(category, reference);
                fragment = viewFeedFragment;
            }
            // The fragment is held by a local variable until returned, so this never returns
            // null right after creation.
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager may return an existing fragment instead of calling getItem, so
            // the cache is refreshed here with whatever it returns.
            Object item = super.instantiateItem(container, position);
            if (item instanceof ViewFeedFragment) {
                // Keyed by the page's category: a page restored from saved state has no category.
                fragmentCache.put(categoryAt(position),
                        new WeakReference<BaseChildPageFragment>((ViewFeedFragment) item));
            }
            return item;
        }

        @Override
        public int getCount() {
            // Fixed at four pages; three positions match AppGlobals tab indices, and any other
            // position becomes Discover.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the same position checks as categoryAt, with Discover as the fallback for
            // any position matching none of the three tabs.
            if(AppGlobals.myChannelsTab.intValue() == position ){
                return getString(R.string.tab_title_mychannels);
            }else if(AppGlobals.favoriteChatsTab.intValue() == position){
                return getString(R.string.tab_title_likes);
            }else if(AppGlobals.hostedChatsTab.intValue() == position){
                return getString(R.string.tab_title_hosting);
            }else {
                return getString(R.string.tab_title_discover);
            }
        }

        @Override
        public BaseChildPageFragment createPage(int position) {
            // Looks the page up in the cache by category, so repeated calls for one position
            // return the same live fragment.
            return getOrCreateFragment(categoryAt(position));
        }

        private String categoryAt(int position) {
            if(AppGlobals.myChannelsTab.intValue() == position ){
                return "Home";
            }else if(AppGlobals.favoriteChatsTab.intValue() == position){
                return "My Favorite Chats";
            }else if(AppGlobals.hostedChatsTab.intValue() == position){
                return "hosted_chats";
            }else {
                return "Discover";
            }
        }

        @Override
        public Fragment getItem(int i) {
            return createPage(i);
        }
    }

    @Override
    public boolean onBackPressed() {
        if(pagerAdapter == null){
            return true;
        }
        // createPage reuses the cached page, and builds a new one only if the weak reference has
        // been cleared.
        BaseChildPageFragment fragment = pagerAdapter.createPage(getCurrentPosition());
        if(fragment instanceof  ViewFeedFragment){
            ViewFeedFragment viewFeedFragment = (ViewFeedFragment)fragment;
            // Back on the Home category returns true without consulting the parent; any other
            // category defers to super; a current page that is not a ViewFeedFragment returns
            // false.
            if(!"Home".equalsIgnoreCase(viewFeedFragment.getCategory())){
                return super.onBackPressed();
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to the current feed page's scrollToTop, which either fetches or scrolls.
     */
    public void scrollToTop() {
        if(pagerAdapter != null) {
            // Uses the cache, so this reaches the page shown in the pager as long as it is still
            // referenced.
            BaseChildPageFragment fragment = pagerAdapter.createPage(getCurrentPosition());
            if (fragment instanceof ViewFeedFragment) {
                Log.d(this.getClass().getName(), "Scroll to top on View Feed fragment!");
                ((ViewFeedFragment) fragment).scrollToTop();
            }
        }
    }

}
