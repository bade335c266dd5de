/*
 * Shows one tag's detail screen: a toolbar plus a three-page ViewPager (chats, people, related),
 * each page a SearchResultsFragment for that tag. onCreate reads the tag id, name and starting tab
 * from the arguments, onCreateView wires the tab labels and the pager adapter, and
 * onActivityCreated builds the toolbar and the three page fragments that the adapter hands out.
 * Tab clicks only move the pager, and the pager's onPageSelected callback does the highlighting,
 * notifies the page and records selectedTab. The adapter's instantiateItem swaps the page fields
 * for instances the child FragmentManager already holds, so later calls reach the live pages.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.production.R;

public class TagDetailsFragment extends TrackedBaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener{

    //******** Static Vars ********//

    private final static String[] tabTitles = { AppGlobals.application.getResources().getString(R.string.chats), AppGlobals.application.getResources().getString(R.string.people_caps), AppGlobals.application.getResources().getString(R.string.related_caps) };
    /**
     * Keys passed to ScreenNames.getScreenName to name each tab page for tracking.
     */
    public static String CHAT_TAB_SCREEN_ID = "TagPageChatTabScreenId";
    public static String PEOPLE_TAB_SCREEN_ID = "TagPagePeopleTabScreenId";
    public static String RELATED_TAB_SCREEN_ID = "TagPageRelatedTabScreenId";

    //******** Private Vars ********//

    private TagDetailsListener mListener;
    private int tagId;
    private String tagName;
    private TagDetailsPagerAdapter pagerAdapter;
    /**
     * Index of the current page: seeded from the "position" argument, overwritten by every
     * onPageSelected, and reapplied in onResume.
     */
    private int selectedTab;
    /**
     * The three page fields are first set in onActivityCreated and may later be replaced in
     * instantiateItem by the instance the FragmentManager restored.
     */
    private SearchResultsFragment chatsFragment;
    private SearchResultsFragment peopleFragment;
    private SearchResultsFragment relatedFragment;
    private Resources resources;

    //******** Views ********//

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TextView chatsTab;
    private TextView peopleTab;
    private TextView relatedTab;


    public TagDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // Without arguments, tagId stays 0, tagName null and selectedTab 0, so the chats tab opens
        // first.
        if (getArguments() != null) {
            tagId = getArguments().getInt("tag_id");
            tagName = getArguments().getString("tag_name");
            selectedTab = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tag_details, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        viewPager = (ViewPager) rootView.findViewById(R.id.tags_view_pager);
        chatsTab = (TextView) rootView.findViewById(R.id.chats_tv);
        peopleTab = (TextView) rootView.findViewById(R.id.people_tv);
        relatedTab = (TextView) rootView.findViewById(R.id.related_tv);
        chatsTab.setOnClickListener(this);
        peopleTab.setOnClickListener(this);
        relatedTab.setOnClickListener(this);
        // Uses the child manager so the pages belong to this fragment rather than to the activity.
        pagerAdapter = new TagDetailsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive back clicks.
        if (context instanceof TagDetailsListener) {
            mListener = (TagDetailsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTagDetailsFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupToolbar();
        // Each tab gets its own instance for the same tag; they differ only in result type and
        // screen name, all using page type "tag_age".
        chatsFragment = SearchResultsFragment.newTagInstance(tagName, tagId);
        chatsFragment.setResultType("conversations");
        chatsFragment.setPageType("tag_age");
        chatsFragment.setScreenName(ScreenNames.getScreenName(CHAT_TAB_SCREEN_ID));

        peopleFragment = SearchResultsFragment.newTagInstance(tagName, tagId);
        peopleFragment.setResultType("people");
        peopleFragment.setPageType("tag_age");
        peopleFragment.setScreenName(ScreenNames.getScreenName(PEOPLE_TAB_SCREEN_ID));

        relatedFragment = SearchResultsFragment.newTagInstance(tagName, tagId);
        relatedFragment.setResultType("tags");
        relatedFragment.setPageType("tag_age");
        relatedFragment.setScreenName(ScreenNames.getScreenName(RELATED_TAB_SCREEN_ID));
    }

    private void setupToolbar(){
        // Back button
        ImageView backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, tagName);
        ToolbarHelper.setTitleDrawable(getActivity(), toolbar, resources.getDrawable(R.drawable.tag_icon_blue), (int) resources.getDimension(R.dimen.dp_5));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setCurrentItem does not fire onPageSelected when the pager is already on that item (e.g.
        // tab 0 on first show), so onPageSelected is also called directly to ensure the highlight
        // and the page's onSelected run.
        selectTab(selectedTab);
        onPageSelected(selectedTab);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    private void selectTab(int selectedPosition){
        viewPager.setCurrentItem(selectedPosition);
    }

    @Override
    public void onPageSelected(int position) {
        // Positions outside 0 to 2 leave the tab colors untouched; getFragment then returns null,
        // so no page is notified.
        switch (position) {
            case 0:
                highlightChatsTab();
                break;
            case 1:
                highlightPeopleTab();
                break;
            case 2:
                highlightRelatedTab();
                break;
        }
        BaseChildPageFragment fragment = pagerAdapter.getFragment(position);
        if(fragment != null){
            fragment.onSelected();
        }
        selectedTab = position;
    }

    /**
     * The chosen tab gets a white background with color_435353 text, and the other two get
     * color_daf2f1 with color_5a7a7f; the three highlight methods differ only in which tab is
     * chosen.
     */
    private void highlightPeopleTab(){
        peopleTab.setBackgroundResource(R.color.white);
        peopleTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
        chatsTab.setBackgroundResource(R.color.color_daf2f1);
        chatsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        relatedTab.setBackgroundResource(R.color.color_daf2f1);
        relatedTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    }

    private void highlightRelatedTab(){
        peopleTab.setBackgroundResource(R.color.color_daf2f1);
        peopleTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        chatsTab.setBackgroundResource(R.color.color_daf2f1);
        chatsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        relatedTab.setBackgroundResource(R.color.white);
        relatedTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
    }

    private void highlightChatsTab(){
        chatsTab.setBackgroundResource(R.color.white);
        chatsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
        peopleTab.setBackgroundResource(R.color.color_daf2f1);
        peopleTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        relatedTab.setBackgroundResource(R.color.color_daf2f1);
        relatedTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.app_bar_back:
                // Null after onDetach, so a late click does nothing.
                if (mListener != null) {
                    mListener.onBackClicked();
                }
                break;
            case R.id.chats_tv:
                // Only moves the pager; highlighting follows from the resulting onPageSelected
                // callback.
                selectTab(0);
                break;
            case R.id.people_tv:
                selectTab(1);
                break;
            case R.id.related_tv:
                selectTab(2);
                break;
        }
    }

    /**
     * Activities that contain this fragment must implement this
     * interface to handle interaction events.
     */
    public interface TagDetailsListener {
        void onBackClicked();
    }

    class TagDetailsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public TagDetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps a page index to the current field, returning null for any other index;
         * onPageSelected and instantiateItem also use it.
         */
        public BaseChildPageFragment getFragment(int position){
            BaseChildPageFragment fragment;
            switch (position){
                case 0: fragment = chatsFragment; break;
                case 1: fragment = peopleFragment; break;
                case 2: fragment = relatedFragment; break;
                default: fragment = null; break;
            }

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Hands out the prebuilt fragments rather than creating new ones.
            return getFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the superclass finds the page already in the FragmentManager and
            // returns it without calling getItem, so it can differ from the field built in
            // onActivityCreated.
            Object item = super.instantiateItem(container, position);
            // The field is pointed at the live instance so later getFragment calls reach it; if
            // that page is the current tab it is told it is selected, because onPageSelected may
            // have run against the other instance.
            if (item instanceof SearchResultsFragment && item != getFragment(position)) {
                switch (position){
                    case 0: chatsFragment = (SearchResultsFragment) item; break;
                    case 1: peopleFragment = (SearchResultsFragment) item; break;
                    case 2: relatedFragment = (SearchResultsFragment) item; break;
                }
                if (position == selectedTab) {
                    ((SearchResultsFragment) item).onSelected();
                }
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any index inside the array, e.g. position 4 gives 4 % 3 = 1, the
            // people title, upper-cased.
            return tabTitles[position % tabTitles.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }


    }

}
