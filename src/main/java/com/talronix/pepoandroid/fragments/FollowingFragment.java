/*
 * Shows a paged list of the users that one user follows, fetched from
 * "api/v1/user/<id>/followees". The first page loads when the enter animation ends, or at once
 * when there is none, and later pages load on downward scrolls while the server reports more and
 * no request is pending. Each successful response saves the paging cursor, stores the user
 * entities in UserEntityModel, appends their ids to userIds (the list given to UserListAdapter)
 * and refreshes the adapter. A "reloading" argument, set in onPause, keeps a returning fragment
 * from fetching again and lets it reuse its adapter. Adapter events go to a FolloweesListener,
 * block-state broadcasts go to the adapter, and the tracking params carry the profile user id.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.UserListAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingFragment extends BaseChildPageFragment implements View.OnClickListener,View.OnTouchListener,
        UserListAdapter.UserListAdapterListener {

    private Toolbar toolbar;
    private TextView noItemsView;
    private RecyclerView recyclerView;

    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Replaced in onCreate by the "user_id" argument, and also used in the request URL and the
     * tracking params.
     */
    private int userId;
    /**
     * listId, page and hasMore mirror the "meta" of the last successful response. With listId null
     * and page 0, loadFollowees sends no paging params and gets the first page.
     */
    private String listId;
    private int page;
    private boolean hasMore;
    /**
     * True while no page request is pending. loadFollowees clears it and the response or the
     * request's failure sets it back, so scrolling never queues a second request before the
     * first one answers.
     */
    private boolean readyToLoad = true;

    private UserListAdapter adapter;
    /**
     * Accumulates the ids from all loaded pages and is never cleared here, so a reattached adapter
     * still has the earlier rows.
     */
    private ArrayList<Long> userIds = new ArrayList<>();

    /**
     * Cleared in onDetach; each forwarding method checks it for null.
     */
    private FollowingFragment.FolloweesListener listener;

    private Activity activity;
    private FrameLayout rootLayout;
    private View bottomLine;
    private BroadcastReceiver blockReceiver;
    /**
     * Implemented by the host to handle back clicks and the item, tag and hidden-user events this
     * fragment passes on from UserListAdapter.
     */
    public interface FolloweesListener {
        void onFollowingBackClicked();
        void onTagSelected(Tag tag,int page);
        void onItemSelected(int position);
        void onItemHidden(long userId);
    }
    public FollowingFragment() {
        // Required empty public constructor
    }

    /**
     * show_app_bar and user_id go into the arguments; userId is read back from them in onCreate.
     */
    public static FollowingFragment newInstance(int userId,boolean shouldShowAppBar) {
        FollowingFragment fragment = new FollowingFragment();
        // The field is set directly as well, but onCreate overwrites it from the arguments, which
        // survive recreation.
        fragment.userId = userId;
        Bundle args = new Bundle();
        args.putBoolean("show_app_bar",shouldShowAppBar);
        args.putInt("user_id",userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // With no animation from the base class, the given resource is loaded so that the first
        // load can wait for the transition to finish.
        if(anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if(anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // "reloading" is set by onPause, so a fragment returning from the back stack
                    // skips the fetch and keeps its rows.
                    if(!getArguments().getBoolean("reloading")) {
                        loadFollowees();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        else {
            // Without an animation there is no end callback, so the first page is requested
            // immediately unless the fragment is reloading.
            if(!getArguments().getBoolean("reloading")) {
                loadFollowees();
            }
        }

        return anim;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the argument lookup in newInstance, this read has no fallback and expects the
        // fragment to have been created with arguments.
        userId = getArguments().getInt("user_id");
        // A saved state means the fields, including userIds and the adapter, were lost while the
        // arguments were restored. Removing "reloading" makes the fragment load again and build a
        // new adapter in onResume.
        if(savedInstanceState != null) {
            getArguments().remove("reloading");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_followees, container, false);

        rootLayout = (FrameLayout) fragmentView.findViewById(R.id.root_fl);
        // onTouch consumes touches on the root and on the empty-state text, so they do not pass
        // through to views below.
        rootLayout.setOnTouchListener(this);

        toolbar = (Toolbar) fragmentView.findViewById(R.id.app_bar);
        bottomLine = fragmentView.findViewById(R.id.bottom_line);


        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recyclerView);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any downward scroll can fetch the next page, not only reaching the bottom.
                // hasMore stays false until a response reports has_more == 1, and readyToLoad
                // rules out overlapping requests.
                if(dy > 0  && hasMore && readyToLoad) {
                    loadFollowees();
                }

            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        noItemsView = (TextView) fragmentView.findViewById(R.id.no_items_tv);
        noItemsView.setOnTouchListener(this);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        if(getArguments().getBoolean("show_app_bar")) {
            // The title is the tag text before the first underscore; for example, the tag
            // "Following_7" shows "Following".
            ToolbarHelper.setAppBarTitle(getActivity(),toolbar,getTag().split("_")[0]);

            ImageView backIv = new ImageView(getActivity());
            backIv.setId(R.id.app_bar_back);
            backIv.setImageResource(R.drawable.back_arrow_blue);
            backIv.setBackgroundResource(android.R.color.transparent);
            backIv.setScaleType(ImageView.ScaleType.CENTER);
            backIv.setOnClickListener(this);
            ToolbarHelper.addBackButtonView(getActivity(),toolbar,backIv);
            setTrackOnResume(false);
        }
        else {
            toolbar.setVisibility(View.GONE);
            bottomLine.setVisibility(View.GONE);
        }
        // A repeated onActivityCreated unregisters the earlier receiver before making a new one,
        // so there is never more than one.
        if(blockReceiver!=null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(blockReceiver);
        }
        blockReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The "data" extra is parsed as JSON with a "user_id". A parse failure is
                    // logged and the broadcast is ignored.
                    JSONObject resultObj=new JSONObject(intent.getStringExtra("data"));
                    int userId=resultObj.getInt("user_id");
                    if(adapter!=null) {
                        adapter.onBlockStateChanged(userId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(blockReceiver,new IntentFilter("block_user_state"));

    }

    @Override
    public void onDetach() {
        // Detaches the listener, the scroll listener and the block receiver, the last through the
        // activity stored in onActivityCreated, and then releases the view tree under rootLayout.
        listener = null;
        if(recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(blockReceiver);
        blockReceiver=null;
        scrollListener = null;
        CommonUtils.releaseViewResources(rootLayout,true);
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();
        
        // This is read by onCreateAnimation and onResume to tell a returning fragment from a new
        // one.
        getArguments().putBoolean("reloading",true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a fresh fragment builds a new adapter over userIds. Otherwise the existing adapter,
        // with every row loaded so far, is set on the recreated RecyclerView.
        if(!getArguments().getBoolean("reloading")) {
            adapter = new UserListAdapter(userIds,this);
        }

        recyclerView.setAdapter(adapter);
    }
    public void setListener(FolloweesListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(int position) {
        if(listener != null) {
            listener.onItemSelected(position);
        }
    }

    @Override
    public void onTagSelected(Tag tag, int position) {
        if(listener != null) {
            listener.onTagSelected(tag, position);
        }
    }

    @Override
    public void onUserIdSelected(long userId) {
        // The adapter's selected user id is reported to the host as a hidden item.
        if(listener != null) {
            listener.onItemHidden(userId);
        }
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for the root layout and the empty-state view, which swallows the touch.
        // Other view ids are left unconsumed.
        boolean consumed = false;

        switch (v.getId()) {
            case R.id.root_fl:
            case R.id.no_items_tv:
                consumed = true;
                break;
        }

        return consumed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This id belongs only to the back arrow added in onActivityCreated.
            case R.id.app_bar_back:
                if(listener != null) {
                    listener.onFollowingBackClicked();
                }
                break;
        }
    }

    private void loadFollowees() {

        try {
            // Cleared before the request is built, so further scroll events are ignored until the
            // response or error resets it.
            readyToLoad = false;
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();

            // %s formats the int in decimal; for example, userId 7 gives
            // "api/v1/user/7/followees".
            String url = String.format(Locale.US, "api/v1/user/%s/followees", userId);

            // The first request carries no params. After a response with list_id "xyz" and page 3,
            // the next request sends list_id "xyz" and page 4.
            if(listId != null && page >0) {
                params.put("list_id",listId);
                params.put("page",page+1);
            }

            ApiJsonRequest request = ApiJsonRequest.create(0,url,params,null,newResponseListener(),new Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // A failed request resets the flag so a later scroll can retry, then hands the
                    // error to the default listener.
                    readyToLoad = true;
                    ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                }
            });
            requestQueue.add(request);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> newResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The flag is reset first, so even a failed or malformed body lets the next
                    // scroll trigger a load.
                    readyToLoad = true;
                    if(response != null && response.optBoolean("success")) {

                        JSONObject data = response.getJSONObject("data");

                        // Storing list_id and page is what advances the next request to page + 1
                        // of the same list.
                        listId = data.getJSONObject("meta").getString("list_id");
                        page = data.getJSONObject("meta").getInt("page");
                        hasMore = data.getJSONObject("meta").getInt("has_more") == 1;
                        // The array is found under the key named by "result_type".
                        JSONArray followeesArray = data.getJSONArray(data.getString("result_type"));
                        // Whole entities are stored in UserEntityModel, and only each "id" is
                        // appended to userIds.
                        UserEntityModel.getInstance().insertOrUpdateEntitiesArray(followeesArray);
                        for(int i= 0; i < followeesArray.length(); i++) {
                            JSONObject entity = followeesArray.getJSONObject(i);
                            userIds.add(entity.getLong("id"));
                        }
                        adapter.notifyDataSetChanged();
                        // The count is taken after appending, so the empty view appears only when
                        // no page so far has produced a row.
                        if(adapter.getItemCount() == 0) {
                            noItemsView.setVisibility(View.VISIBLE);
                        }
                        else {
                            noItemsView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        // A response without success shows the empty view, even when rows from
                        // earlier pages are listed.
                        noItemsView.setVisibility(View.VISIBLE);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public JSONObject buildTrackingParams() {

        // Adds the viewed profile's userId under "profile_user_id" to the base tracking params. A
        // JSONException is logged, and the params are returned without it.
        JSONObject trackingParams = super.buildTrackingParams();
        try {
            trackingParams.put("profile_user_id" , userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trackingParams;
    }
}
