/*
 * Abstract base for screens with a toolbar holding three action buttons, a tab strip and a
 * ViewPager inside a collapsing app bar. onCreateView inflates and wires these views, subclasses
 * supply the pager adapter, and onAdapterReady picks fixed or scrollable tabs from the adapter's
 * page count. currentTab holds the selected index, and the tab callbacks and refreshTabStyles keep
 * that tab semibold and the others regular. App bar offsets are mapped to EXPANDED, COLLAPSED or
 * IDLE. Button clicks go to the hosting activity, which must implement
 * OnFragmentInteractionListener.
 */
package com.talronix.pepoandroid.fragments.navfragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.navigationbuttons.BaseUIComponent;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ViewPagerHolderFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

public abstract class TabLayoutFragment extends ViewPagerHolderFragment implements AppBarLayout.OnOffsetChangedListener, TabLayout.OnTabSelectedListener, View.OnClickListener{
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private BaseUIComponent addPeopleComponent;
    private BaseUIComponent searchComponent;
    private BaseUIComponent startChatComponent;
    /**
     * The hosting activity, captured in onAttach; onClick relies on it being set.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Selected tab index, starting at 0; setCurrentTab, onBackPressed and onTabSelected change it,
     * and refreshTabStyles reads it.
     */
    private int currentTab = 0;
    /**
     * Both typefaces load from the application instance when the fragment is constructed, before
     * it is attached.
     */
    private Typeface regularTypeface = TypefaceLoader.getTypeface(MyApplication.getInstance(), "fonts/SourceSansPro-Regular.ttf");
    private Typeface semiboldTypeface = TypefaceLoader.getTypeface(MyApplication.getInstance(), "fonts/SourceSansPro-Semibold.ttf");
    /**
     * Last state computed in onOffsetChanged; starting at EXPANDED means no listener call fires
     * when the first offset is 0.
     */
    private State appBarState = State.EXPANDED;
    /**
     * Held weakly and empty at start; onOffsetChanged skips notifying while it holds nothing.
     */
    private WeakReference<OnAppBarStateChangeListener> stateListener = new WeakReference(null);
    private AppBarLayout appBarLayout;

    public State getAppBarState() {
        return this.appBarState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLandingPosition() {
        // The landing position is just currentTab, so setting it before onResume makes
        // refreshTabStyles select that tab.
        return currentTab;
    }

    @Override
    public void setLandingPosition(int position) {
        this.setCurrentTab(position);
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    /**
     * Needs onCreateView to have run first; before that, viewPager is null.
     */
    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view super returns is dropped; this layout is inflated and returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_tab_layout, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.wrapperToolbar);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        // App bar offsets drive appBarState through onOffsetChanged.
        appBarLayout.addOnOffsetChangedListener(this);


        addPeopleComponent = (BaseUIComponent) view.findViewById(R.id.addPeopleComponent);
        searchComponent = (BaseUIComponent) view.findViewById(R.id.searchComponent);
        startChatComponent = (BaseUIComponent) view.findViewById(R.id.startChatComponent);

        addPeopleComponent.setOnClickListener(this);
        searchComponent.setOnClickListener(this);
        startChatComponent.setOnClickListener(this);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.setSelectedTabIndicatorColor(ResourceHelper.getColorValue(R.color.pepo_feed_app_bar_text));
        tabLayout.setTabTextColors(ResourceHelper.getColorValue(R.color.charcoal_grey), ResourceHelper.getColorValue(R.color.pepo_feed_app_bar_text));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Builds the tabs from the pager adapter's pages and titles.
        tabLayout.setupWithViewPager(viewPager);
        // Added after setupWithViewPager, so it runs next to the listener the pager link installs;
        // onDestroyView removes it.
        tabLayout.addOnTabSelectedListener(this);
        return view;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onAdapterReady() {
        super.onAdapterReady();
        configureTabMode(tabLayout);
    }

    protected void expandAppBar() {
        appBarLayout.setExpanded(true);
    }

    protected void configureTabMode(final TabLayout tabLayout) {
        // More than three pages gives scrolling tabs; two or three pages stay fixed and share the
        // width, while four scroll.
        if(3 < getPagerAdapter().getCount()) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Tells the base the pages are visible again, then reselects and restyles the tabs, since
        // currentTab may have changed while the fragment was paused.
        notifyVisibilityChanged(true);
        refreshTabStyles();
    }

    public void refreshTabStyles() {
        // select the current tab right now
        if(tabLayout.getTabAt(currentTab) != null) {
            tabLayout.getTabAt(currentTab).select();
        }
        // Every tab is restyled, not only the ones that changed, so the fonts match currentTab
        // even if earlier callbacks were missed.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if(currentTab == i) {
                setTabTypeface(currentTab, semiboldTypeface, Typeface.BOLD);
            } else {
                setTabTypeface(i, regularTypeface, Typeface.NORMAL);
            }
        }
    }

    private void setTabTypeface(int index, Typeface typeface, int typefaceStyle) {
        // Assumes TabLayout's inner structure: its first child is the strip, each tab is a
        // LinearLayout, and that LinearLayout's second child is the title TextView. A different
        // structure makes these casts fail.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        LinearLayout tabLL = (LinearLayout) vg.getChildAt(index);
        TextView tabTextView = (TextView) tabLL.getChildAt(1);
        tabTextView.setTypeface(typeface, typefaceStyle);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if(context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException("Activity should implement TabLayoutFragment#OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected void configureLayoutParams() {
        // Call only after onCreateView; the casts require the pager to sit in a CoordinatorLayout
        // and the toolbar and tabs in an AppBarLayout. ScrollingViewBehavior places the pager
        // below the app bar and ties its scrolling to the app bar.
        CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        params1.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        viewPager.setLayoutParams(params1);

        AppBarLayout.LayoutParams params2 = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // With these three flags, the toolbar and tabs scroll away with the content, return on any
        // downward scroll, and settle either fully shown or fully hidden.
        params2.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        toolbar.setLayoutParams(params2);

        AppBarLayout.LayoutParams params3 = (AppBarLayout.LayoutParams) tabLayout.getLayoutParams();
        params3.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        tabLayout.setLayoutParams(params3);

        // Each view is laid out again because its layout params were replaced.
        viewPager.requestLayout();
        toolbar.requestLayout();
        tabLayout.requestLayout();
    }


    public boolean onBackPressed() {
        // Goes back to the first tab and restyles, but reports the press as not handled so the
        // caller can still act on it.
        setCurrentTab(0);
        refreshTabStyles();
        return false;
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        // Styles the newly selected tab and records its index; onTabUnselected restyles the
        // previous tab.
        setTabTypeface(tab.getPosition(), semiboldTypeface, Typeface.BOLD);
        currentTab = tab.getPosition();
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {
        setTabTypeface(tab.getPosition(), regularTypeface, Typeface.NORMAL);
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout.removeOnTabSelectedListener(this);
        // After the view is torn down, this fragment is passed to the application's handleEvent
        // with the tag "TabLayoutFragment".
        AppGlobals.application.handleEvent(this, "TabLayoutFragment");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addPeopleComponent:
                // Both int arguments are passed as 0.
                listener.onAddPeopleClicked(0, 0);
                break;
            case R.id.searchComponent:
                listener.onSearchClicked();
                break;
            case R.id.startChatComponent:
                listener.onStartChatClicked();
                break;
        }
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        // An offset of 0 means fully expanded, an offset whose magnitude reaches the total scroll
        // range means collapsed, and anything between is IDLE. With a range of 200, offsets 0, -80
        // and -200 give EXPANDED, IDLE and COLLAPSED. The listener is called only when the state
        // changes, but the new state is stored either way.
        if(verticalOffset == 0) {
            OnAppBarStateChangeListener current = this.stateListener != null ? this.stateListener.get() : null;
            if(current != null && this.appBarState != State.EXPANDED) {
                current.onAppBarStateChanged(State.EXPANDED);
            }
            this.appBarState = State.EXPANDED;
        } else if(Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            OnAppBarStateChangeListener current = this.stateListener != null ? this.stateListener.get() : null;
            if(current != null && this.appBarState != State.COLLAPSED) {
                current.onAppBarStateChanged(State.COLLAPSED);
            }
            this.appBarState = State.COLLAPSED;
        } else {
            OnAppBarStateChangeListener current = this.stateListener != null ? this.stateListener.get() : null;
            if(current != null && this.appBarState != State.IDLE) {
                current.onAppBarStateChanged(State.IDLE);
            }
            this.appBarState = State.IDLE;
        }
    }

    /** Inner classes and interfaces */
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the hosting activity; onAttach throws RuntimeException when the activity
         * does not implement it.
         */
        void onAddPeopleClicked(final int selectedTab, final int contactsLandingTab);
        void onSearchClicked();
        void onStartChatClicked();
    }

    public interface OnAppBarStateChangeListener {
        void onAppBarStateChanged(final State state);
    }

    /**
     * IDLE means the app bar is partly scrolled, neither fully shown nor fully hidden.
     */
    public enum State {
        COLLAPSED,
        EXPANDED,
        IDLE
    }
}
