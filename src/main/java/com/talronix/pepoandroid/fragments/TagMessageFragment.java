/*
 * Shows one tag's messages under a toolbar, with two child fragments: a RelatedTagFragment strip
 * and a SearchResultsFragment message list. On first creation it adds both children; when
 * savedInstanceState is present it looks up the restored children by container id instead. It
 * implements the children's results and loading callbacks to hide the related strip when it has no
 * results and to show or hide a loader overlay. The host activity is held through a weak reference
 * and is only used for back clicks.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class TagMessageFragment extends TrackedBaseFragment implements View.OnClickListener,
        RelatedTagFragment.ResultsListener,
        RelatedTagFragment.LoadingListener,
        SearchResultsFragment.LoadingListener {


    private Toolbar toolbar;
    private String tagName;
    /**
     * Starts out empty so a click before onAttach finds null and does nothing; a weak reference
     * does not keep the host reachable.
     */
    private WeakReference<TagMessageListener> listenerRef = new WeakReference<>(null);

    private SearchResultsFragment messageFragment;
    private RelatedTagFragment relatedTagFragment;
    private View relatedTagContainer;
    private RelativeLayout loadProgressLayout;
    private AnimationDrawable loaderAnimation;
    private int tagId;
    /**
     * Counts ignored load-finished calls; it only ever moves from 0 to 1.
     */
    private int loadingCount = 0;

    public TagMessageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment TagMessageFragment.
     */
    public static TagMessageFragment newInstance(Integer tagId, String tagName) {
        // The Integer is unboxed by putInt, so a null tagId throws NullPointerException.
        TagMessageFragment fragment = new TagMessageFragment();
        Bundle args = new Bundle();
        args.putString("tag_name", tagName);
        args.putInt("tag_id", tagId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tagId = getArguments().getInt("tag_id");
            tagName = getArguments().getString("tag_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tag_message, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        relatedTagContainer = rootView.findViewById(R.id.related_tag_fragment);

        loadProgressLayout = (RelativeLayout) rootView.findViewById(R.id.load_progress_layout);
        ImageView feedLoader = (ImageView) rootView.findViewById(R.id.feed_loader);
        // The feed_loader view's background must be an AnimationDrawable, or this cast throws.
        loaderAnimation = (AnimationDrawable) feedLoader.getBackground();

        // setElevation exists only from API 21; zero removes the toolbar's shadow there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0f);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupToolbar();
        // On recreation the child manager has already restored both children, so they are only
        // looked up, and the return skips adding duplicates.
        if (savedInstanceState != null) {
            relatedTagFragment = (RelatedTagFragment) getChildFragmentManager().findFragmentById(R.id.related_tag_fragment);
            messageFragment = (SearchResultsFragment) getChildFragmentManager().findFragmentById(R.id.tag_message_fragment);
            return;
        }
        // Related tags use source type "tags" and sort order "tag_age"; the message list below
        // uses result type "search_message" with the same page type.
        relatedTagFragment = RelatedTagFragment.newInstance(tagName, tagId);
        relatedTagFragment.setSourceType("tags");
        relatedTagFragment.setSortOrder("tag_age");
        FragmentTransaction relatedTransaction = getChildFragmentManager().beginTransaction();
        relatedTransaction.add(R.id.related_tag_fragment, relatedTagFragment, relatedTagFragment.getTag());
        relatedTransaction.commit();

        messageFragment = SearchResultsFragment.newTagInstance(tagName, tagId);
        messageFragment.setResultType("search_message");
        messageFragment.setPageType("tag_age");
        messageFragment.setUseActionBarPadding(true);

        FragmentTransaction messageTransaction = getChildFragmentManager().beginTransaction();
        messageTransaction.add(R.id.tag_message_fragment, messageFragment, messageFragment.getTag());
        messageTransaction.commit();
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
        ToolbarHelper.setTitleDrawable(getActivity(), toolbar, ResourceHelper.getDrawableValue(R.drawable.tag_icon_blue), ResourceHelper.getDimensionValue(R.dimen.dp_5));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TagMessageListener) {
            listenerRef = new WeakReference<>((TagMessageListener) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTagMessageFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.app_bar_back:
                TagMessageListener current = listenerRef.get();
                if(current != null){
                    current.onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onResultsChanged(boolean hasResults) {
        // GONE also frees the strip's space in the layout, not just hiding it.
        relatedTagContainer.setVisibility(hasResults ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadStarted() {
        // Every start shows the overlay again, even after earlier finishes.
        loadProgressLayout.setVisibility(View.VISIBLE);
        loaderAnimation.start();
    }

    @Override
    public void onLoadFinished() {
        // the first load-finished notification is ignored; only later ones hide the loader
        if(loadingCount > 0) {
            loadProgressLayout.setVisibility(View.GONE);
            loaderAnimation.stop();
        } else {
            loadingCount++;
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface TagMessageListener {

        void onBackPressed();
    }

}
