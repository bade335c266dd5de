/*
 * Lists the users who reacted to a message with one reaction, as a child page whose data sits in a
 * ReactionFilterViewModel. That view model must be given through setViewModel before onResume,
 * which reads it with no null check. On the first resume the fragment builds the adapter over the
 * view model's user ids and makes the adapter its data listener, then loads the first page if more
 * data exists. Scrolling down asks for further pages. The view model's onComplete callback hides
 * the loader and refreshes the empty state, which also tells a parent MessageReactionsFragment to
 * set this reaction's tab count to 0.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.ViewModel.request.ActionViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.reactions.ReactionFilterViewModel;
import com.talronix.pepoandroid.helpers.adapters.ReactedUsersAdapter;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

public class ReactedUsersFragment extends BaseChildPageFragment implements View.OnTouchListener, ActionViewModel.ActionListener,
        ReactedUsersAdapter.ReactedUserListener {

    private String reaction;
    private int reactionCount;
    private View rootView;
    private FrameLayout rootFrame;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;

    private ReactedUsersAdapter adapter;
    private ReactedUsersListener listener;

    private LinearLayout noItemsView;

    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    public ReactionFilterViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(ReactionFilterViewModel mViewModel) {
        // Registers this fragment as the request listener, so the view model's onComplete comes
        // back here.
        this.viewModel = mViewModel;

        if(mViewModel !=  null){
            mViewModel.setBaseRequestListener(this);
        }
    }

    private ReactionFilterViewModel viewModel = null;


    public static ReactedUsersFragment newInstance(String reaction, int reactionCount){
        ReactedUsersFragment reactedUsersFragment = new ReactedUsersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("reaction", reaction);
        bundle.putInt("reaction_count", reactionCount);
        reactedUsersFragment.setArguments(bundle);

        return reactedUsersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            reaction = getArguments().getString("reaction");
            reactionCount = getArguments().getInt("reaction_count", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reacted_user_lists, container, false);
        rootFrame = (FrameLayout)rootView.findViewById(R.id.root_fl);
        rootFrame.setOnTouchListener(this);
        noItemsView = (LinearLayout)rootView.findViewById(R.id.no_items_tv);

        loadingImage = (ImageView)rootView.findViewById(R.id.fetching_query_results);
        loadingAnimation = (AnimationDrawable) loadingImage.getBackground();

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int childCount = recyclerView.getChildCount();
                int totalCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if(dy > 0){
                    // Asks for the next page when few items remain below the view. With 20 items,
                    // 6 children and the last visible at 11, 20 - 6 = 14 <= 11 + 3, so it loads.
                    // This check has no in-flight guard, so the request can repeat on each scroll
                    // event that qualifies.
                    if(totalCount - childCount <= lastVisibleItem + 3){
                        getViewModel().loadDownPage();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is built only once and kept across resumes. Each resume attaches it to the
        // current RecyclerView, since the view may have been recreated.
        if(adapter ==  null){
            ReactionFilterViewModel viewModel = getViewModel();
            adapter = new ReactedUsersAdapter(viewModel.getUserIds(), this);
            viewModel.setAdapterListener(adapter);
            // The first page is requested only if the view model says more can be loaded; the
            // loader shows until onComplete.
            if(viewModel.canLoadMoreValue()){
                setLoadingVisible(true);
                viewModel.loadFirstPage();
            }
        }

        recyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    public void setListener(ReactedUsersListener listener){
        this.listener = listener;
    }

    @Override
    public void onItemClick(int pos) {
        if(listener != null){
            listener.onItemClick(pos);
        }
    }

    @Override
    public void onTagSelected(Tag tag, int pos) {
        if(listener != null){
            listener.onTagSelected(tag, pos);
        }
    }

    @Override
    public void onUserSelected(long userId) {
        if(listener != null){
            listener.onUserSelected(userId);
        }
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for the root frame so touches on this page stop there and don't reach views
        // below it.
        switch (v.getId()){
            case R.id.root_fl:
            case R.id.no_items_tv:
                return true;
        }
        return false;
    }

    public interface ReactedUsersListener{
        void onUserSelected(long userId);
        void onTagSelected(Tag tag, int pos);
        void onItemClick(int pos);
    }

    @Override
    public void onComplete() {
        setLoadingVisible(false);
        updateEmptyState();
    }

    private void updateEmptyState(){
        if(getViewModel().isEmpty()){
            noItemsView.setVisibility(View.VISIBLE);
            // With no reacting users left, the parent's tab for this reaction is set to a count of
            // 0.
            if(getParentFragment() instanceof MessageReactionsFragment)
                ((MessageReactionsFragment)getParentFragment()).updateTabCount(reaction, 0);
        }else{
            noItemsView.setVisibility(View.GONE);
        }
    }

    private void setLoadingVisible(boolean visible){
        if(visible){
            loadingImage.setVisibility(View.VISIBLE);
            loadingAnimation.start();

        }else{
            loadingImage.setVisibility(View.GONE);
            loadingAnimation.stop();
        }
    }
}
