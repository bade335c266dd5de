/*
 * Shows three invite pages in a ViewPager and uses a row of icons as their tabs, with one more
 * icon that shares to another app. The pager adapter gets its pages from this fragment's lazy
 * getters, and each getter registers this fragment as the page's callback. Page events such as
 * count changes, tag picks and verify requests are passed on to the attached activity through
 * ContactsInviteFragmentListener. onPageSelected re-tints the icons and tells the chosen page it
 * is showing. It also runs once after the enter animation, unless onPause has already set the
 * "reloading" argument.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsInviteFragment extends VisibilityAwareFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, AddressBookFragment.ContactSyncListener, ContactsFragment.OnContactsListener, FacebookConnectFragment.FacebookConnectCallbacks {

    /**
     * Resolved once, when the class is first loaded, so AppGlobals.application must already be set
     * by then. getCount returns this array's length, so adding a title adds a page, and
     * getPageFragment must then return something for the new index.
     */
    private static final String[] TAB_TITLES = new String[]{AppGlobals.application.getResources().getString(R.string.pepo_contacts),
            AppGlobals.application.getResources().getString(R.string.address_book),
            AppGlobals.application.getResources().getString(R.string.facebook)};
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static String landingTabKey = "landingTab";
    public static String pepoContactsLandingTabKey = "pepoContactsLandingTab";

    private ImageView pepoContactsIcon;
    private ImageView addressBookIcon;
    private ImageView facebookIcon;
    private ImageView whatsappIcon;
    private ViewPager viewPager;
    private ContactsInviteFragmentListener listener;

    private Toolbar toolbar;
    private EditText dummyEditText;
    private LinearLayout rootLayout;

    private ContactsInvitePagerAdapter pagerAdapter;
    private static String TAG = "ContactInvFrag";
    private ContactsFragment pepoContactsFragment;
    private AddressBookFragment addressBookFragment;
    private FacebookConnectFragment facebookFragment;

    /**
     * The landing page index taken from the arguments. Only onCreate sets it, so swiping does not
     * change it; it sets the pager's first item and the page reported after the enter animation.
     */
    private int selectedTab = 0;
    /**
     * The sub-page the contacts page starts on, passed to it through setCurrentPage when it is
     * created.
     */
    private int initialTab = 0;

    private void setSelectedTab(int index) {
        this.selectedTab = index;
    }

    /**
     * Values go in with putSerializable as boxed Integers, which getInt in onCreate reads back.
     * For example, newInstance(2, 1) opens on the third page, and the contacts page starts at its
     * own page 1 once it is built. Fragments made any other way have no arguments, and onCreate
     * would then fail.
     */
    public static ContactsInviteFragment newInstance(int selectedTab, int pepoContactsLandingTab) {
        ContactsInviteFragment f = new ContactsInviteFragment();
        Bundle b = new Bundle();
        b.putSerializable(landingTabKey, selectedTab);
        b.putSerializable(pepoContactsLandingTabKey, pepoContactsLandingTab);
        f.setArguments(b);
        return f;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // A transition supplied only as a resource id is loaded here, so that the listener below
        // can wait for it to end.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The pager listener is attached after setCurrentItem in onCreateView, so the
                    // first page is never reported by the pager itself; this call reports it. Once
                    // onPause has set "reloading", a later re-entry skips it.
                    if (!getArguments().getBoolean("reloading")) {
                        onPageSelected(selectedTab);
                    }

                }
            });
        } else {
            // With no animation, the first page is reported straight away instead of waiting for
            // an end event.
            if (!getArguments().getBoolean("reloading")) {
                onPageSelected(selectedTab);
            }

        }
        return anim;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Missing keys fall back to 0, the first page.
        setSelectedTab(b.getInt(landingTabKey, 0));
        initialTab = b.getInt(pepoContactsLandingTabKey, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts_invite, container, false);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root_ll);
        rootLayout.setOnTouchListener(this);
        dummyEditText = (EditText) rootView.findViewById(R.id.dummy_edit_text);
        pepoContactsIcon = (ImageView) rootView.findViewById(R.id.pepo_contacts_iv);
        pepoContactsIcon.setOnClickListener(this);
        addressBookIcon = (ImageView) rootView.findViewById(R.id.address_book_iv);
        addressBookIcon.setOnClickListener(this);
        facebookIcon = (ImageView) rootView.findViewById(R.id.facebook_iv);
        facebookIcon.setOnClickListener(this);
        whatsappIcon = (ImageView) rootView.findViewById(R.id.whatsapp_iv);
        whatsappIcon.setOnClickListener(this);

        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);

        // The child fragment manager ties the pages to this fragment's lifecycle. The adapter
        // holds this fragment only through a weak reference.
        pagerAdapter = new ContactsInvitePagerAdapter(getChildFragmentManager(), this);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // With three pages, a limit of 2 on each side keeps every page alive while any one of them
        // is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectedTab);
        // Registered after setCurrentItem, so the initial selection does not call onPageSelected.
        viewPager.setOnPageChangeListener(this);
        // onAttach runs before this method and sets listener, so the activity is told the item is
        // not visible each time the view is built.
        if (listener != null)
            listener.onVisibilityChanged(false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the text of the fragment tag before its first underscore as the title. For example,
        // a tag "Invite_2" gives "Invite". The fragment must be added with a tag, or getTag()
        // returns null here.
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, getTag().split("_")[0]);

        // add back button to the toolbar
        ImageView backBtn = new ImageView(getActivity());
        backBtn.setId(R.id.app_bar_back);
        backBtn.setImageResource(R.drawable.back_arrow_blue);
        backBtn.setBackgroundResource(android.R.color.transparent);
        backBtn.setScaleType(ImageView.ScaleType.CENTER);
        backBtn.setOnClickListener(this);
        // The button carries the id app_bar_back, so its clicks reach onClick and end in
        // navigateBack.
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backBtn);

    }

    public void navigateBack() {
        if (listener != null)
            listener.onInviteFinished();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a context that does not implement the listener throws at once, so the null
        // checks elsewhere guard only the time after onDetach.
        if (context instanceof ContactsInviteFragmentListener) {
            listener = (ContactsInviteFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ContactsInviteFragmentListener");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.hideKeyboardForView(getActivity(), dummyEditText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is stored in the arguments bundle, so it lasts after this view is destroyed and
        // makes a later onCreateAnimation skip its onPageSelected call.
        getArguments().putBoolean("reloading",true);
        CommonUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onDetach() {
        // Cleared before the views are released, so callbacks that arrive late are dropped by the
        // null checks.
        listener = null;
        CommonUtils.releaseViewResources(rootLayout, true);
        super.onDetach();

    }

    @Override
    public void onClick(View v) {
        // Icon ids map to pager indices 0, 1 and 2, in the same order as getPageFragment. The
        // share icon has no page.
        switch (v.getId()) {
            case R.id.whatsapp_iv:
                // Passes a package name, a label and empty text to the shared helper, then records
                // the invite in analytics.
                CommonUtils.shareToApp(getActivity(), "com.whatsapp", getResources().getString(R.string.whatsapp), "");
                sendWhatsAppInviteEvent();
                break;
            case R.id.pepo_contacts_iv:
                selectTab(0);
                break;
            case R.id.address_book_iv:
                selectTab(1);
                break;
            case R.id.facebook_iv:
                selectTab(2);
                break;
            case R.id.app_bar_back:
                navigateBack();
                break;
        }
    }

    private void sendWhatsAppInviteEvent() {
        // Starts from the current page's tracking data, or an empty object, and adds the action
        // before the event is sent.
        JSONObject customData = getCurrentPageData();
        try {
            customData.put("action", "invite_whatsapp_friends");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", customData);
    }

    /**
     * Returns the tracking data of the page shown now. Calling it may create that page through its
     * lazy getter. If there is no adapter, no page or no data, it returns an empty JSONObject
     * instead of null.
     */
    public JSONObject getCurrentPageData() {
        BaseChildPageFragment pageFragment;
        int item = viewPager.getCurrentItem();
        JSONObject data;
        if (pagerAdapter != null) {
            pageFragment = pagerAdapter.getPageFragment(item);
            if (pageFragment != null) {
                data = pageFragment.buildTrackingParams();
                if (data != null) {
                    return data;
                }
            }
        }

        return new JSONObject();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Taps on the root layout are consumed so they do not reach views lying under this
        // fragment. Touches on other views are not consumed.
        boolean consume = false;

        switch (v.getId()) {
            //break the touch event
            case R.id.root_ll:
                consume = true;
                break;

        }

        return consume;
    }

    private void selectTab(int index) {
        // If the index differs from the current page, the pager then calls onPageSelected through
        // the registered listener.
        viewPager.setCurrentItem(index);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Positions outside 0 to 2 do nothing. A page whose field has not been set by its lazy getter
     * is not notified.
     */
    @Override
    public void onPageSelected(int item) {
        switch (item) {
            case 0:
                highlightPepoContactsTab();
                Log.d(TAG, "Calling onSelected pepoContactsFragment");
                if (pepoContactsFragment != null)
                    pepoContactsFragment.onSelected();
                break;

            case 1:
                highlightAddressBookTab();
                Log.d(TAG, "Calling onSelected getAddressBookFragment");
                if (addressBookFragment != null)
                    addressBookFragment.onSelected();
                break;

            case 2:
                highlightFacebookTab();
                Log.d(TAG, "Calling onSelected getFacebookFragment");
                if (facebookFragment != null)
                    facebookFragment.onSelected();
                break;


        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Each highlight method sets all three tab icons, so exactly one shows as selected whatever
     * was tinted before. The share icon is never changed.
     */
    private void highlightPepoContactsTab() {
        pepoContactsIcon.setImageResource(R.drawable.pepo_select_tab);
        addressBookIcon.setImageResource(R.drawable.phone_unselected_tab);
        facebookIcon.setImageResource(R.drawable.fb_unselected_tab);
    }

    private void highlightAddressBookTab() {
        pepoContactsIcon.setImageResource(R.drawable.pepo_unselected_tab);
        addressBookIcon.setImageResource(R.drawable.phone_selected_tab);
        facebookIcon.setImageResource(R.drawable.fb_unselected_tab);
    }


    private void highlightFacebookTab() {
        pepoContactsIcon.setImageResource(R.drawable.pepo_unselected_tab);
        addressBookIcon.setImageResource(R.drawable.phone_unselected_tab);
        facebookIcon.setImageResource(R.drawable.fb_selected_tab);
    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onVerifyRequested() {
        // Each callback below passes the child page's event up to the activity, and is dropped
        // after onDetach.
        if (listener != null)
            listener.onVerifyStatusClicked();
    }

    @Override
    public void onLastPageReached() {
        // When the contacts page reports that its last page was reached, the pager moves on to the
        // address book page at index 1.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onFollowingCountChanged(int followingCount) {
        if (listener != null)
            listener.onInt(followingCount);
    }


    @Override
    public void onFollowersCountChanged(int followersCount) {
        // The int count widens to the interface's long parameter.
        if (listener != null)
            listener.onItemHidden(followersCount);
    }

    @Override
    public void onTagSelected(Tag tag, int position) {
        if (listener != null)
            listener.onTagSelected(tag, position);
    }

    /**
     * Static, so it holds no implicit reference to the host. It reaches the host only through
     * fragmentRef, and all three of its pages come from the host's getters. This makes the host's
     * page fields and the pager's pages the same objects.
     */
    static class ContactsInvitePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        private static String TAG = "ContactsInviteAdapter";
        WeakReference<ContactsInviteFragment> fragmentRef = null;

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment
            // for that position.
            return getPageFragment(position);
        }


        public ContactsInviteFragment getContactsInviteFragment() {
            return fragmentRef.get();
        }


        private void setFragment(ContactsInviteFragment f) {
            fragmentRef = new WeakReference<ContactsInviteFragment>(f);
        }

        public ContactsInvitePagerAdapter(FragmentManager fm, ContactsInviteFragment f) {
            super(fm);
            setFragment(f);
        }

        public BaseChildPageFragment getPageFragment(int position) {
            ContactsInviteFragment f = getContactsInviteFragment();
            BaseChildPageFragment fragment = null;
            // Any position other than 0, 1 or 2 returns null.
            switch (position) {
                case 0:
                    fragment = f.getPepoContactsFragment();
                    break;
                case 1:
                    fragment = f.getAddressBookFragment();
                    break;
                case 2:
                    fragment = f.getFacebookFragment();
                    break;
            }

            return fragment;

        }


        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index in range. For example, position 4 gives 4 % 3 = 1, the
            // address book title, upper-cased.
            return TAB_TITLES[position % TAB_TITLES.length].toUpperCase();
        }


        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }
    }

    /**
     * Each getter creates its page once, wires this fragment as its callback, and returns the same
     * instance after that. The pager adapter and getCurrentPageData both call these getters.
     */
    public ContactsFragment getPepoContactsFragment() {
        if (pepoContactsFragment == null) {
            Log.d(TAG, "Creating pepoContactsFragment");
            pepoContactsFragment = ContactsFragment.newInstance();
            // Set before the page is handed to the pager, so the page has its starting sub-page
            // before it is attached.
            pepoContactsFragment.setCurrentPage(initialTab);
            pepoContactsFragment.setListener3(this);
        }
        return pepoContactsFragment;
    }

    public AddressBookFragment getAddressBookFragment() {
        if (addressBookFragment == null) {
            Log.d(TAG, "Creating addressBookFragment");
            addressBookFragment = AddressBookFragment.newInstance();
            addressBookFragment.setSyncListener(this);
        }
        return addressBookFragment;
    }

    public FacebookConnectFragment getFacebookFragment() {
        if (facebookFragment == null) {
            Log.d(TAG, "Creating facebookFragment");
            facebookFragment = FacebookConnectFragment.newInstance();
            facebookFragment.setListener(this);
        }
        return facebookFragment;
    }

    /**
     * Must be implemented by the activity this fragment attaches to, since onAttach throws
     * otherwise. onInt receives the following count, and onItemHidden receives the followers
     * count.
     */
    public interface ContactsInviteFragmentListener {
        void onVerifyStatusClicked();

        void onTagSelected(Tag tag, int index);

        void onInviteFinished();

        void onInt(int followingCount);

        void onVisibilityChanged(boolean visibility);

        void onItemHidden(long followersCount);
    }


}
