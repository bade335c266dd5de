/*
 * Shows a paged list of the followers of one user, fetched from "api/v1/user/<id>/followers". The
 * first page loads when the enter animation ends, or at once when there is none, and later pages
 * load on downward scrolls while the server reports more and no request is pending. Each
 * successful response stores the paging cursor from its meta, writes the user entities to
 * UserEntityModel, appends their ids to userIds (the list handed to UserListAdapter) and refreshes
 * the adapter. A "reloading" flag in the arguments, set in onPause, stops a returning fragment
 * from loading again and lets it reuse its adapter. Adapter callbacks go to a FollowersListener,
 * and "block_user_state" local broadcasts are passed on to the adapter.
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

public class FollowersFragment extends BaseChildPageFragment implements
        View.OnClickListener, View.OnTouchListener, UserListAdapter.UserListAdapterListener
{
    /**
     * Set by newInstance and replaced in onCreate by the "user_id" argument, with the current
     * field value as the fallback.
     */
    private int userId;
    private FollowersListener listener;
    private Toolbar toolbar;
    private FrameLayout rootLayout;
    private View bottomLine;
    private TextView noItemsView;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener scrollListener;
    private UserListAdapter adapter;
    /**
     * listId, page and hasMore come from the "meta" object of the last successful response. Until
     * then listId is null and page is 0, so loadFollowers asks for the first page with no paging
     * params.
     */
    private String listId;
    private int page;
    private boolean hasMore;
    /**
     * True while no page request is pending. loadFollowers clears it and the response or the
     * request's failure sets it again, so only one request is in flight at a time.
     */
    private boolean readyToLoad = true;
    private Activity activity;
    /**
     * Grows with every page and is never cleared here, so a reused adapter keeps all rows loaded
     * so far.
     */
    private ArrayList<Long> userIds = new ArrayList<>();
    /**
     * Created in onActivityCreated and unregistered in onDetach.
     */
    private BroadcastReceiver blockReceiver;

    public FollowersFragment() {
        // Required empty public constructor
    }

    /**
     * show_app_bar and userId travel in the arguments.
     */
    public static FollowersFragment newInstance(int userId, boolean shouldShowAppBar) {
        FollowersFragment fragment = new FollowersFragment();
        // The field lets the fragment work before onCreate runs. The argument copy is what
        // survives when the fragment is recreated from saved state.
        fragment.userId = userId;
        Bundle args = new Bundle();
        args.putBoolean("show_app_bar", shouldShowAppBar);
        args.putInt("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // When the base class supplies no animation but a resource id was given, it is loaded here
        // so that the first load can wait for the transition to end.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // "reloading" is set in onPause, so a fragment that comes back from the back
                    // stack does not fetch again and keeps the rows it already has.
                    if (!getArguments().getBoolean("reloading")) {
                        loadFollowers();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // With no animation at all there is no end callback to wait for, so the load starts at
            // once under the same "reloading" rule.
            if (!getArguments().getBoolean("reloading")) {
                loadFollowers();
            }
        }

        return anim;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument wins when present; otherwise userId keeps the value newInstance set.
        if(getArguments() != null) {
            userId = getArguments().getInt("user_id", userId);
        }
        // After recreation from saved state the fields, including userIds and the adapter, start
        // empty while the restored arguments may still say "reloading". Removing the flag makes
        // the animation path load again and makes onResume build a new adapter.
        if(savedInstanceState != null) {
            getArguments().remove("reloading");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_followers, container, false);

        rootLayout = (FrameLayout) fragmentView.findViewById(R.id.root_fl);
        // Touches on the root and on the empty-state text are consumed in onTouch, so they do not
        // reach views underneath this fragment.
        rootLayout.setOnTouchListener(this);

        toolbar = (Toolbar) fragmentView.findViewById(R.id.app_bar);
        bottomLine = fragmentView.findViewById(R.id.bottom_line);

        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recyclerView);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        scrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Any downward scroll can trigger the next page, not only reaching the end of the
                // list. hasMore is false until the first response reports has_more == 1, and
                // readyToLoad blocks a second request while one is pending.
                if(dy > 0 && hasMore && readyToLoad)
                {
                    loadFollowers();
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
        // The title is the part of the fragment tag before the first underscore. For example, the
        // tag "Followers_12" gives the title "Followers".
        if(getArguments().getBoolean("show_app_bar")) {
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

        // If onActivityCreated runs again, the old receiver is removed first so that only one
        // stays registered.
        if(blockReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(blockReceiver);
        }
        blockReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The "data" extra is a JSON string carrying "user_id". A malformed payload is
                    // logged and ignored.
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
    public void onDetach()
    {
        // Drops every link from views, the adapter and the broadcast manager back to this
        // fragment. The receiver is unregistered through the activity saved in onActivityCreated.
        listener = null;
        if(recyclerView != null)
        {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.setAdapter(null);
        }

        if(adapter != null)
        {
            adapter.setListener(null);
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(blockReceiver);
        blockReceiver=null;
        CommonUtils.releaseViewResources(rootLayout,true);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // This marks the fragment as already populated for the next onCreateAnimation and
        // onResume.
        getArguments().putBoolean("reloading",true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a fresh fragment gets a new adapter over userIds. After a pause the existing
        // adapter is reattached to the newly created RecyclerView.
        if(!getArguments().getBoolean("reloading")) {
            adapter = new UserListAdapter(userIds,this);
        }

        recyclerView.setAdapter(adapter);
    }

    public void setListener(FollowersListener listener) {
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
        // The adapter's user-id callback is reported to the host as a hidden item.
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
        // Returns true for the root layout and the empty-state view, which swallows the touch. Any
        // other view id falls through unconsumed.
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
            // The back arrow created in onActivityCreated is the only view given this click
            // listener.
            case R.id.app_bar_back:
                if(listener != null) {
                    listener.onFollowersBackClicked();
                }
                break;
        }
    }

    private void loadFollowers() {

        try {
            // Cleared before the request is built, so scroll events arriving meanwhile do not
            // start another load.
            readyToLoad = false;
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();

            // %s prints the int in decimal; for example, userId 42 gives
            // "api/v1/user/42/followers".
            String url = String.format(Locale.US, "api/v1/user/%s/followers", userId);

            // For the first request params stays empty. If the last response had list_id "abc" and
            // page 1, the next request sends list_id "abc" and page 2.
            if(listId != null && page >0) {
                params.put("list_id",listId);
                params.put("page",page+1);
            }

            ApiJsonRequest request = ApiJsonRequest.create(0,url,params,null,newResponseListener(),new Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // On failure the flag is reset so the next downward scroll can retry, and then
                    // the default error handling runs.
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
                    // The flag is reset before the body is parsed, so an unsuccessful or malformed
                    // response still lets the next scroll load.
                    readyToLoad = true;
                    if(response != null && response.optBoolean("success")) {

                        JSONObject data = response.getJSONObject("data");

                        // Saving the cursor here is what makes the next loadFollowers ask for page
                        // + 1 of the same list.
                        listId = data.getJSONObject("meta").getString("list_id");
                        page = data.getJSONObject("meta").getInt("page");
                        hasMore = data.getJSONObject("meta").getInt("has_more") == 1;
                        // "result_type" names the key of the array that holds the users.
                        JSONArray followersArray = data.getJSONArray(data.getString("result_type"));
                        // Full entities go to UserEntityModel, while userIds keeps only each
                        // entity's "id".
                        UserEntityModel.getInstance().insertOrUpdateEntitiesArray(followersArray);
                        for(int i= 0; i < followersArray.length(); i++) {
                            JSONObject entity = followersArray.getJSONObject(i);
                            userIds.add(entity.getLong("id"));
                        }
                        adapter.notifyDataSetChanged();
                        // The count is checked after appending, so the empty view shows only when
                        // no page so far has added a row.
                        if(adapter.getItemCount() == 0) {
                            noItemsView.setVisibility(View.VISIBLE);
                        }
                        else {
                            noItemsView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        // An unsuccessful response shows the empty view, even when rows from
                        // earlier pages are present.
                        noItemsView.setVisibility(View.VISIBLE);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Implemented by the host to handle back clicks and the item, tag and hidden-user events that
     * this fragment forwards from UserListAdapter.
     */
    public interface FollowersListener {
        void onFollowersBackClicked();
        void onTagSelected(Tag tag,int page);
        void onItemSelected(int position);
        void onItemHidden(long userId);
    }
}
