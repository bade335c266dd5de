/*
 * Displays the users who reacted to one message, with one ViewPager tab per reaction; each page is
 * a ReactedUsersFragment backed by a per-reaction filter from MessageReactionsViewModel. onCreate
 * builds the view model from the arguments and hands the pager adapter the view model's item list.
 * onCreateView requests the first page and shows a loading animation until onComplete. Each call
 * to the adapter's notifyDataSetChanged rebuilds the custom tab labels and then jumps once to the
 * reaction chosen at creation. User picks, tag picks and exits are forwarded to the host activity,
 * which must implement OnReactionsInteractionListener.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTabLayout;
import com.talronix.pepoandroid.customview.typeface.PepoEmojiconTextView;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ChildPageAdapter;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ViewPagerHolderFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.request.ActionViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.reactions.MessageReactionsViewModel;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageReactionsFragment extends ViewPagerHolderFragment
        implements TabLayout.OnTabSelectedListener, View.OnClickListener, ReactedUsersFragment.ReactedUsersListener, ActionViewModel.ActionListener, MessageReactionsViewModel.ReactionUsersListener, InstallDialogBuilder.InstallDialogListener {

    /**
     * Callbacks to the host activity; onAttach throws if the activity does not implement this
     * interface.
     */
    public interface OnReactionsInteractionListener {
        void onReactionPositionSelected(int position);
        void onReactionUserSelected(long userId);
        void onReactionTagSelected(Tag tag, int position);
        void canPause();
    }

    /**
     * Set in onAttach to the host activity; each forwarding method skips its call while this is
     * null.
     */
    private OnReactionsInteractionListener listener;

    private CustomTabLayout tabLayout;

    private Toolbar toolbar;
    private long conversationId;
    private long messageId;
    /**
     * Reaction text to open first. applyInitialSelection clears it after its first run, so later
     * refreshes leave the user's chosen tab alone.
     */
    private String currentReaction;

    private ReactionsPagerAdapter pagerAdapter;
    private MessageReactionsViewModel viewModel;
    private View rootView;
    private ViewPager viewPager;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    private boolean loggingEnabled = false;
    private String logTag = "MsgReactionFrag";



    Typeface defaultTypeface = TypefaceLoader.getTypeface(AppGlobals.appContext, "fonts/SourceSansPro-Regular.ttf");
    /**
     * The regular face marks unselected tabs and the semibold face marks the selected one, as
     * applied in onTabUnselected and onTabSelected.
     */
    private Typeface regularTypeface = TypefaceLoader.getTypeface(MyApplication.getInstance(), "fonts/SourceSansPro-Regular.ttf");
    private Typeface semiboldTypeface = TypefaceLoader.getTypeface(MyApplication.getInstance(), "fonts/SourceSansPro-Semibold.ttf");
    /**
     * Custom label views indexed by tab position. refreshTabs builds them lazily, and styleTab and
     * updateTabCount reuse them.
     */
    ArrayList<PepoEmojiconTextView> tabTextViews = new ArrayList<>();
    /**
     * Created on the first onNoReaction call and reused afterwards with its text refreshed.
     */
    private InstallDialogBuilder noReactionsDialog;


    @Override
    protected ChildPageAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected ChildPageAdapter createAdapter() {
        // The only place pagerAdapter is assigned; getPagerAdapter returns this same instance.
        pagerAdapter = new ReactionsPagerAdapter(getChildFragmentManager(), this);
        return pagerAdapter;
    }

    /**
     * The ids and the initial reaction travel in the arguments bundle and are read back in
     * onCreate.
     */
    public static MessageReactionsFragment newInstance(long conversationId, long messageId, String selectedTab) {
        MessageReactionsFragment fragment = new MessageReactionsFragment();
        Bundle args = new Bundle();
        args.putLong("conversation_id", conversationId);
        args.putLong("message_id", messageId);
        args.putString("current_reaction", selectedTab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The pager adapter reads this to obtain per-reaction filters. It stays null unless onCreate
     * found arguments.
     */
    public MessageReactionsViewModel getViewModel() {
        return this.viewModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing id defaults to 0, and a missing reaction defaults to null, which means no
            // initial tab.
            conversationId = getArguments().getLong("conversation_id", 0);
            messageId = getArguments().getLong("message_id", 0);
            currentReaction = getArguments().getString("current_reaction", null);
            viewModel = new MessageReactionsViewModel(messageId, currentReaction);
            // pagerAdapter must already exist here because it is dereferenced. The adapter keeps
            // the list reference returned by getItems; no copy is made here.
            viewModel.setAdapterListener(pagerAdapter);
            viewModel.setBaseRequestListener(this);
            pagerAdapter.setItems(viewModel.getItems());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_message_reactions, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        loadingImage = (ImageView) rootView.findViewById(R.id.fetching_query_results);
        // The loading image's background must be an AnimationDrawable, or this cast fails.
        loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
        tabLayout = (CustomTabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.setTabWidthDivisor(8.0);
        tabLayout.setSelectedTabIndicatorColor(ResourceHelper.getColorValue(R.color.pepo_feed_app_bar_text));
        tabLayout.setTabColors(ResourceHelper.getColorValue(R.color.charcoal_grey), ResourceHelper.getColorValue(R.color.pepo_feed_app_bar_text));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setOnTabSelectedListener(this);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Linking the pager creates one tab per adapter page; refreshTabs later swaps each tab's
        // content for a custom text view.
        tabLayout.setupWithViewPager(viewPager);
        // The loading animation runs until onComplete switches it off.
        viewModel.loadFirstPage();
        setLoading(true);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title and a custom back button are added once the activity exists; clicks on the
        // button reach onClick.
        ToolbarHelper.setAppBarTitle(getActivity(), this.toolbar, ResourceHelper.getStringValue(R.string.reactions));
        ImageView backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), this.toolbar, backButton);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnReactionsInteractionListener) {
            listener = (OnReactionsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        //  * Set a Hook to reload the adapter when the fragment comes back into focus
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the base class supplies no animation but a resource id was given, it is loaded here
        // so a listener can be attached to it.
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
                    // The reload waits for the transition to end; when there is no animation at
                    // all, the branch below reloads the first page at once.
                    if (getViewModel() != null)
                        getViewModel().loadFirstPage();
                }

            });
        } else {
            if (getViewModel() != null)
                getViewModel().loadFirstPage();
        }
        return anim;
    }

    @Override
    public void onResume() {
        super.onResume();
        // tabLayout is null before onCreateView, so tabs are refreshed only once the views exist.
        if (tabLayout != null) {
            refreshTabs();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        styleTab(tab.getPosition(), semiboldTypeface, Typeface.BOLD, R.color.color_30b3c5);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        styleTab(tab.getPosition(), regularTypeface, Typeface.NORMAL, R.color.color_435353);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void styleTab(int tabPosition, Typeface font, int fontStyle, int colorId) {
        // Positions that have no label view yet are ignored, for example a tab selected before
        // refreshTabs has run.
        if (tabTextViews.size() > tabPosition) {
            PepoEmojiconTextView tv = tabTextViews.get(tabPosition);
            tv.setTextColor(ResourceHelper.getColorValue(colorId));
            tv.setTypeface(font, fontStyle);
        }
    }

    protected void refreshTabs() {
        if (tabTextViews == null) {
            tabTextViews = new ArrayList<>();
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // A label view is inflated with 15sp text only where none exists at this index;
            // otherwise the cached view is reused.
            if(tabTextViews.size() <= i || tabTextViews.get(i) == null) {
                View customTabView = LayoutInflater.from(getContext()).inflate(R.layout.emojicon_tab_layout, null);
                PepoEmojiconTextView tabTextView = (PepoEmojiconTextView) customTabView.findViewById(R.id.text1);
                tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tabTextViews.add(i, tabTextView);
            }

            PepoEmojiconTextView tabTextView = tabTextViews.get(i);
            // The title is the reaction text plus its count, as built by getPageTitle.
            tabTextView.setText(pagerAdapter.getPageTitle(i));

            // Only the selected tab is restyled here; the other tabs keep whatever style their
            // view already has.
            if (tab.isSelected()) {
                styleTab(i, semiboldTypeface, Typeface.BOLD, R.color.color_30b3c5);
            }
            tab.setCustomView(null);
            tab.setCustomView(tabTextView);
        }
    }

    /**
     * Complete initialization of the view
     */
    protected void applyInitialSelection() {
        // Matching is case-insensitive through indexOfTab. An unknown reaction leaves the pager
        // where it is but still clears currentReaction, so the jump is attempted at most once.
        if (!TextUtils.isEmpty(currentReaction)) {
            // Snap to the current reaction
            int index = pagerAdapter.indexOfTab(currentReaction);
            if (index >= 0) {
                viewPager.setCurrentItem(index);
            }
            currentReaction = null;
        }

    }


    /**
     * If no reactions exist, show a dialog
     */
    @Override
    public void onNoReaction() {
        if (loggingEnabled) {
            Log.d(logTag, "onNoReactions called!");
        }
        String text = ResourceHelper.getStringValue(R.string.no_reaction_users);
        if(noReactionsDialog == null) {
            // The dialog gets an empty title and is reused on later calls; the cancel and bottom
            // buttons are hidden below.
            noReactionsDialog = new InstallDialogBuilder("", text, getActivity());
        } else {
            noReactionsDialog.setText(text);
        }
        // This fragment becomes the dialog listener only when there are no pages, so acknowledging
        // the dialog closes the screen through onInstall. When pages exist, no listener is
        // attached here.
        if (pagerAdapter.getCount() <= 0) {
            // Empty list, no reactions.  Dismiss when finished
            noReactionsDialog.setListener2(this);
        }
        noReactionsDialog.setShowCancel(false);
        noReactionsDialog.setShowBottom(false);
        noReactionsDialog.show();
    }


    @Override
    public void onComplete() {
        if (loggingEnabled) {
            Log.d(this.logTag, "onFirstPageRequestComplete called!");
        }
        setLoading(false);
    }

    private void setLoading(boolean on) {
        if (on) {
            // Relies on onCreateView having found loadingImage and loadingAnimation; a call before
            // the view exists fails.
            loadingImage.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            loadingImage.setVisibility(View.GONE);
            loadingAnimation.stop();
        }
    }

    public void updateTabCount(String tagText, int count) {
        // Update the tab label in place
        int itemToUpdate = pagerAdapter.indexOfTab(tagText);
        if (itemToUpdate >= 0) {
            try {
                TabLayout.Tab tab = tabLayout.getTabAt(itemToUpdate);

                PepoEmojiconTextView tabTextView = tabTextViews.get(itemToUpdate);
                tabTextView.setText(tagText + ' ' + count);

                if (tab.isSelected()) {
                    styleTab(itemToUpdate, semiboldTypeface, Typeface.BOLD, R.color.color_30b3c5);
                }
                tab.setCustomView(tabTextView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onAdapterReady() {
        super.onAdapterReady();
        // Scrollable mode lets many reaction tabs overflow sideways rather than share a fixed
        // width; subclasses may override configureTabMode.
        this.configureTabMode(this.tabLayout);
    }

    /**
     * Use scrollable tabs
     */
    protected void configureTabMode(TabLayout tabLayout) {
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * When a user is selected, call back to listener
     */
    @Override
    public void onItemClick(int position) {
        if (this.listener != null) {
            listener.onReactionPositionSelected(position);
        }
    }


    /**
     * When a tag is selected, call back to listener
     */
    @Override
    public void onTagSelected(Tag tag, final int index) {
        if (this.listener != null) {
            listener.onReactionTagSelected(tag, index);
        }
    }


    @Override
    public void onUserSelected(long userId) {
        if (this.listener != null) {
            listener.onReactionUserSelected(userId);
        }
    }


    @Override
    public void onClick(View v) {
        // Only the toolbar back button created in onActivityCreated is handled, and it asks the
        // host to leave.
        int id = v.getId();
        switch (id) {
            case R.id.app_bar_back: {
                if (this.listener != null) {
                    listener.canPause();
                }
                break;
            }
        }
    }


    @Override
    public void onInstall(String s) {
        // After acknowledging the dialog, simply exit.
        if (this.listener != null) {
            // Reached only when onNoReaction has made this fragment the dialog listener.
            listener.canPause();
        }
    }

    @Override
    public void onCancel(String s) {
        // No Cancel Button
    }

    @Override
    public void onBottomClick(String s) {
        // No Bottom Button
    }



    /**
     * Manages the list of reactions, provides the tab titles and creates
     * the page fragments, caching them by position.
     */
    private static class ReactionsPagerAdapter extends ChildPageAdapter implements PagedListViewModel.AdapterListener {

        private List<Reaction> reactionItems = new ArrayList<>();
        /**
         * Pages are held weakly by position, so they can be collected and then rebuilt on demand
         * by getOrCreateFragment.
         */
        HashMap<Integer, WeakReference<BaseChildPageFragment>> fragmentCache = new HashMap<>();
        /**
         * Weak link back to the host fragment; getParent returns null once the host has been
         * collected.
         */
        private WeakReference<MessageReactionsFragment> parentRef = null;

        @Override
        public Fragment getItem(int position) {
            return createPage(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must lie within reactionItems. An empty reaction text yields the title
            // without a count.
            Reaction itemAtIndex = reactionItems.get(position);
            String title = itemAtIndex.getText();
            if (!TextUtils.isEmpty(title)) {
                // For example, text "like" with count 3 gives the title "like 3".
                title += ' ' + Integer.toString(itemAtIndex.getCount());
            }
            return title;
        }

        @Override
        public int getCount() {
            return this.reactionItems.size();
        }

        public void setItems(List<Reaction> reactionItems) {
            // Only the list reference is replaced; the pager sees the change after
            // notifyDataSetChanged.
            this.reactionItems = reactionItems;
        }

        public ReactionsPagerAdapter(FragmentManager fm, MessageReactionsFragment parent) {
            super(fm);
            this.setParent(parent);
        }

        @Override
        public BaseChildPageFragment createPage(int position) {
            return getOrCreateFragment(position);
        }

        private BaseChildPageFragment getOrCreateFragment(Integer position) {
            WeakReference<BaseChildPageFragment> fragmentRef = fragmentCache.get(position);
            // A missing cache entry and a cleared reference both lead to building a new page.
            BaseChildPageFragment page = fragmentRef == null ? null : fragmentRef.get();
            if (page == null) {
                int count = 0;
                String reaction = "";
                // With no reactions the text stays empty, so no fragment is made and null is
                // returned. A weak reference to null is cached, and because its get() returns
                // null, the next call tries again.
                if (this.reactionItems.size() != 0) {
                    Reaction reactionItem = reactionItems.get(position);
                    reaction = reactionItem.getText();
                    count = reactionItem.getCount();
                }
                ReactedUsersFragment newFragment = null;
                if (!TextUtils.isEmpty(reaction)) {
                    newFragment = ReactedUsersFragment.newInstance(reaction, count);
                    // The new page reports user picks to the host fragment and reads from a
                    // per-reaction filter taken from the host's view model.
                    newFragment.setListener((ReactedUsersFragment.ReactedUsersListener) getParent());
                    if (reaction != null && reaction.length() > 0) {
                        newFragment.setViewModel(getParent().getViewModel().getOrCreateFilter(reaction));
                    }
                }
                fragmentRef = new WeakReference<BaseChildPageFragment>(newFragment);
                fragmentCache.put(position, fragmentRef);
                page = newFragment;
            }
            return page;
        }

        public MessageReactionsFragment getParent() {
            return this.parentRef == null ? null : this.parentRef.get();
        }

        public void setParent(MessageReactionsFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        public int indexOfTab(String s) {

            for (int i = 0; i < reactionItems.size(); i++) {
                // Case-insensitive match on reaction text; the method returns -1 when no reaction
                // matches.
                if (reactionItems.get(i).getText().equalsIgnoreCase(s)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Tabs are rebuilt first so the label views exist before applyInitialSelection moves
            // the pager and the selected tab is styled.
            this.getParent().refreshTabs();
            this.getParent().applyInitialSelection();
        }
    }

}
