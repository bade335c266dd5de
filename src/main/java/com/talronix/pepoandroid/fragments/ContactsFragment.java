/*
 * Hosts three child pages (following, followers and suggestions) in a ViewPager with three tab
 * TextViews above it, and forwards the children's callbacks to one OnContactsListener. Tab clicks
 * and swipes both go through the pager. onPageSelected then restyles the tabs and calls onSelected
 * on the page that came into view. The child fragments are first built in onActivityCreated, but
 * the adapter's instantiateItem swaps in the instances the child FragmentManager holds and rebinds
 * their listener and screen name, so the fields point at the pages the pager shows. The page to
 * open is stored by setCurrentPage and applied when the enter animation ends and in
 * onFirstTimeSelected.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import org.json.JSONObject;

public class ContactsFragment extends BaseChildPageFragment implements
        ViewPager.OnPageChangeListener,View.OnClickListener,
        View.OnTouchListener, FollowingFragment.FolloweesListener, FollowersFragment.FollowersListener,
        MainSuggestionsFragment.OnSuggestionActionListener{
    /**
     * Read from AppGlobals.application when the class is loaded, so that field must be set before
     * ContactsFragment is first used. The array's length (3) is the page count, and its order must
     * match the indices 0, 1 and 2 used by onClick, onPageSelected and the adapter.
     */
    private static final String[] titles = {
            AppGlobals.application.getResources().getString(R.string.following),AppGlobals.application.getResources().getString(R.string.followers),
            AppGlobals.application.getResources().getString(R.string.suggestions)};
    private OnContactsListener listener;
    private FollowingFragment followingFragment;
    private FollowersFragment followersFragment;
    private ViewPager pager;
    private ContactsPagerAdapter pagerAdapter;


    private LinearLayout rootLayout;
    private TextView followingTab;
    private TextView followersTab;
    private TextView suggestionsTab;
    private MainSuggestionsFragment suggestionsFragment;
    /**
     * True only while the user drags and the pager already sits on the last page; written by
     * onPageScrollStateChanged and read by onPageScrolled.
     */
    boolean isDraggingToLastPage = false;
    /**
     * Keys passed to ScreenNames.getScreenName to give each child page its screen name; both
     * onActivityCreated and instantiateItem use them, so a rename must stay consistent in both.
     */
    public static String followersScreenId = "FollowersScreenId";
    public static String followingScreenId = "FollowingScreenId";
    public static String suggestionsScreenId = "SuggestionsScreenId";
    /**
     * Index of the page to show first (0 following, 1 followers, 2 suggestions). It is applied in
     * onCreateAnimation and onFirstTimeSelected, so it must be set before those run.
     */
    private int currentPage = 0;

    public ContactsFragment() {
        setTrackOnResume(false);
    }
    public void setCurrentPage(int currentPage){
        this.currentPage = currentPage;
    }
    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * If the superclass gives no animation but a resource id is set, the animation is loaded from
     * that id. With an animation the pager moves to currentPage in onAnimationEnd; with none it
     * moves at once. Both paths use pager, so this must run after onCreateView.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if(anim ==null && nextAnim != 0){
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if(anim!=null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pager.setCurrentItem(currentPage);
                }
            });
        }else{
            pager.setCurrentItem(currentPage);
        }

        return anim;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pepo_contacts, container, false);

        rootLayout = (LinearLayout) view.findViewById(R.id.root_ll);

        // The child FragmentManager makes the three pages children of this fragment rather than of
        // the activity.
        pagerAdapter = new ContactsPagerAdapter(this.getChildFragmentManager());


        pager = (ViewPager) view.findViewById(R.id.pepo_contacts_pager);

        // With three pages, a limit of 2 keeps every page alive whichever one is current, so
        // switching tabs never destroys a page.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        followingTab = (TextView) view.findViewById(R.id.following_tab_tv);
        followingTab.setOnClickListener(this);
        followersTab = (TextView) view.findViewById(R.id.followers_tab_tv);
        followersTab.setOnClickListener(this);
        suggestionsTab = (TextView) view.findViewById(R.id.suggestions_tab_tv);
        suggestionsTab.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fresh page instances. After a restore, instantiateItem replaces them with the ones the
        // child FragmentManager already holds. AppGlobals.currentUser must be set by this point.
        followingFragment = FollowingFragment.newInstance(AppGlobals.currentUser.getUserId(), false);
        followingFragment.setListener(this);
        followingFragment.setScreenName(ScreenNames.getScreenName(followingScreenId));
        followersFragment = FollowersFragment.newInstance(AppGlobals.currentUser.getUserId(), false);
        followersFragment.setListener(this);
        followersFragment.setScreenName(ScreenNames.getScreenName(followersScreenId));
        suggestionsFragment = MainSuggestionsFragment.newInstance();
        suggestionsFragment.setListener(this);
        suggestionsFragment.setScreenName(ScreenNames.getScreenName(suggestionsScreenId));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // The listener is dropped first, and every forwarding callback checks it for null, so
        // nothing reaches the host after detach. The tab listeners are cleared only if
        // onCreateView has run, since followingTab is null otherwise.
        listener = null;

        if(followingTab!=null) {
            followingTab.setOnClickListener(null);
            followersTab.setOnClickListener(null);
            suggestionsTab.setOnClickListener(null);
        }

        CommonUtils.releaseViewResources(rootLayout, true);
        super.onDetach();
    }

    /**
     * Until this is called, every forwarded callback is dropped.
     */
    public void setListener3(OnContactsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each tab maps to its page index. The pager's onPageSelected callback, not this method,
        // restyles the tabs.
        switch (v.getId()) {
            case R.id.following_tab_tv:
                selectTab(0);
                break;

            case R.id.followers_tab_tv:
                selectTab(1);
                break;

            case R.id.suggestions_tab_tv:
                selectTab(2);
                break;
        }
    }

    private void selectTab(int index) {
        pager.setCurrentItem(index);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the left page of the visible pair. On page 2, a drag back toward page 1
        // reports position 1 and does not fire; only a drag past the end, where no page follows,
        // keeps position at 2.
        int count = pagerAdapter.getCount();
        // This fires on every scroll callback while dragging on the last page. A page restored
        // without setListener3 has no listener to tell.
        if (isDraggingToLastPage && position == (count - 1) && listener != null) {
            listener.onLastPageReached();
        }
    }

    /**
     * ViewPager raises no onPageSelected for its initial item, so the start page's tab style and
     * onSelected call are applied here.
     */
    @Override
    protected void onFirstTimeSelected() {
        onPageSelected(currentPage);
    }

    @Override
    public void onPageSelected(int index) {
        // Indices outside 0..2 change nothing. Each case restyles all three tabs so exactly one
        // looks active, then tells that page it is showing.
        switch (index) {
            case 0:
                styleFollowingTab();
                followingFragment.onSelected();
                break;

            case 1:
                styleFollowersTab();
                followersFragment.onSelected();
                break;

            case 2:
                styleSuggestionsTab();

                suggestionsFragment.onSelected();
                break;
        }


    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Recomputed on every state change, so it turns false again when the drag settles or
        // becomes a fling. Example: current item 2 of 3 with SCROLL_STATE_DRAGGING gives true;
        // item 1 gives false.
        isDraggingToLastPage = pager.getCurrentItem() == (pagerAdapter.getCount() - 1) && state == ViewPager.SCROLL_STATE_DRAGGING;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes the event only when it comes from the root layout; any other view gets false,
        // so normal handling goes on.
        switch (v.getId()) {
            case R.id.root_ll:
                // Consume the event
                return true;
        }
        return false;
    }

    /**
     * Serves the three page fields by index and keeps them in step with the instances the
     * FragmentManager returns.
     */
    class ContactsPagerAdapter extends FragmentPagerAdapter {

        public ContactsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns null for any index outside 0..2, and null before onActivityCreated has built the
         * pages.
         */
        public BaseChildPageFragment getFragmentAt(int position) {
            BaseChildPageFragment pageFragment = null;
            switch (position) {
                case 0:
                    pageFragment = followingFragment;
                    break;

                case 1:
                    pageFragment = followersFragment;
                    break;

                case 2:
                    pageFragment = suggestionsFragment;
                    break;
            }
            return pageFragment;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position exists yet,
            // so on a first show the instance built in onActivityCreated is used.
            return getFragmentAt(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the FragmentManager already holds, if there is one (for
            // example after a restore), or else the one from getItem. The field is pointed at that
            // instance and its listener and screen name are set again, so a restored page still
            // reports to this fragment. Each position must hold the matching type or the cast
            // fails.
            Object item = super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    followingFragment = (FollowingFragment) item;
                    followingFragment.setListener(ContactsFragment.this);
                    followingFragment.setScreenName(ScreenNames.getScreenName(followingScreenId));
                    break;

                case 1:
                    followersFragment = (FollowersFragment) item;
                    followersFragment.setListener(ContactsFragment.this);
                    followersFragment.setScreenName(ScreenNames.getScreenName(followersScreenId));
                    break;

                case 2:
                    suggestionsFragment = (MainSuggestionsFragment) item;
                    suggestionsFragment.setListener(ContactsFragment.this);
                    suggestionsFragment.setScreenName(ScreenNames.getScreenName(suggestionsScreenId));
                    break;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Three, the length of the titles array.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any non-negative position inside the array; for example, position 4
            // gives index 1, the followers title.
            return titles[position % titles.length].toUpperCase();
        }

    }

    /**
     * The active tab gets a white background and color_435353 text, the others color_e8f6f7
     * backgrounds and color_5a7a7f text. The three style methods differ only in which tab is
     * active.
     */
    private void styleFollowingTab() {
        followingTab.setBackgroundResource(R.color.white);
        followingTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));

        followersTab.setBackgroundResource(R.color.color_e8f6f7);
        followersTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        suggestionsTab.setBackgroundResource(R.color.color_e8f6f7);
        suggestionsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    }

    private void styleFollowersTab() {
        followingTab.setBackgroundResource(R.color.color_e8f6f7);
        followingTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));

        followersTab.setBackgroundResource(R.color.white);
        followersTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
        suggestionsTab.setBackgroundResource(R.color.color_e8f6f7);
        suggestionsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    }
    private void styleSuggestionsTab() {
        followingTab.setBackgroundResource(R.color.color_e8f6f7);
        followingTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        followersTab.setBackgroundResource(R.color.color_e8f6f7);
        followersTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));

        suggestionsTab.setBackgroundResource(R.color.white);
        suggestionsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
    }

    /**
     * Callbacks to the host; this class checks the listener for null before every call.
     */
    public interface OnContactsListener {
        void onTagSelected(Tag selectedTag, int followingCount);
        void onFollowingCountChanged(int count);
        void onFollowersCountChanged(int count);
        void onLastPageReached();
    }

    @Override
    public void onChatRequested(int userId) {
        if(listener!=null){
            listener.onFollowingCountChanged(userId);
        }
    }

    @Override
    public void onItemSelected(int count) {
        if(listener!=null){
            listener.onFollowersCountChanged(count);
        }
    }

    @Override
    public void onFollowersBackClicked() {

    }

    @Override
    public void onTagSelected(Tag selectedTag, int position) {
        if(listener!=null){
            listener.onTagSelected(selectedTag,position);
        }
    }

    @Override
    public void onItemHidden(long userId) {
        if(listener!=null){
            listener.onFollowersCountChanged((int)userId);
        }
    }

    @Override
    public void onFollowingBackClicked() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public JSONObject buildTrackingParams() {

        // Asks the current page for its tracking data and falls back to an empty object when the
        // adapter, the page or its data is null. pager must already exist.
        int current = pager.getCurrentItem();
        BaseChildPageFragment baseChildPageFragment = null;
        JSONObject data;
        if(pagerAdapter!=null){
           baseChildPageFragment = pagerAdapter.getFragmentAt(current);
            if(baseChildPageFragment!=null && (data = baseChildPageFragment.buildTrackingParams())!=null){
                return  data;
            }
        }
        return new JSONObject();
    }
}
