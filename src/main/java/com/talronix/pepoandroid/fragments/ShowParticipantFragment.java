/*
 * Shows the members of one conversation as a searchable, paged list, and lets the viewer remove
 * (only when they created the conversation), report or block a member through a long-press options
 * panel and a shared confirmation dialog. Pages come from the server through ParticipantAction,
 * which keeps one fetch in flight via the loading flag, stores each query's accumulated ids, next
 * page and has-more flag in pageCache, and then refills the adapter. The search watcher reuses a
 * cached result for the typed text, or a complete one for any of its prefixes, by filtering names
 * locally, and otherwise starts a page-one fetch. Navigation is handed to the host activity
 * through ShowParticipantListener, and a local broadcast removes blocked users from the list.
 */
package com.talronix.pepoandroid.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomListView;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.ParticipantsAdapter;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationStatus;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the options panel buttons, its own touch listener for the
 * panel background, and the listener for the confirmation dialog, so each handler switches on the
 * view id or the dialog payload.
 */
public class ShowParticipantFragment extends Fragment implements View.OnClickListener , View.OnTouchListener, InstallDialogBuilder.InstallDialogListener {
    /**
     * Not the server page size: it is how many rows from the end of the list the last visible row
     * may be before scrolling down triggers loadMore.
     */
    private final static int pageSize = 5;
    private FrameLayout moreOptionsLayout;
    private Button deleteButton;
    private boolean optionsVisible;
    private Button reportButton;
    private Button blockButton;
    private View rootView;
    private InstallDialogBuilder removeUserDialog;
    private FragmentActivity activity;
    private Resources resources;
    private Typeface typeface;
    private Long chatId;
    private String title;
    private String visibility;
    private int participantsCount;
    private String createdBy;
    private String permalink;
    private BroadcastReceiver receiver;
    private TextView searchView;
    private ImageView searchCloseButton;
    /**
     * Argument key recording that the fragment has been paused, so onResume can tell a return from
     * pause apart from a first start.
     */
    private final String reloadingKey = "reloading";
    private final String fetchRequestType = "get_participants";
    /**
     * Page to request next for the current search; reset to 1 whenever a new query starts.
     */
    private int pageNumber = 1;
    private String searchText = "";
    /**
     * List id sent with each fetch: "s" for a fresh query, then replaced by the list_id the server
     * returns in each response's meta.
     */
    private String listId = "s";
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private ShowParticipantListener listener;
    private CustomListView participantsList;
    /**
     * These two lists are handed to the adapter below; selectedIds collects the ids of co-hosts
     * found in fetched pages.
     */
    private ArrayList<Integer> participantIds = new ArrayList<>();
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    private ParticipantsAdapter adapter = new ParticipantsAdapter(participantIds,selectedIds);
    /**
     * Mirrors the has_more flag of the latest response; loadMore refreshes it from the cache entry
     * of the current search.
     */
    private boolean hasMore = true;
    /**
     * Guard that keeps at most one participant fetch in flight; see handleResult.
     */
    private boolean loading = false;
    private boolean addPeople = true;
    private ImageView addParticipantButton;
    private MyApplication app = AppGlobals.application;
    private int creatorUserId;
    /**
     * Maps a search text to the ids fetched for it so far, across all pages, plus the next page
     * number and whether more remain.
     */
    private HashMap<String, ParticipantPage> pageCache = new HashMap<>();

    Toolbar toolbar;

    /**
     * Android recreates fragments through this no-argument constructor, so all inputs travel in
     * the arguments Bundle instead.
     */
    public ShowParticipantFragment() {
    }

    /**
     * Packs the inputs into the arguments Bundle; onCreate reads them back under the same keys, so
     * a key renamed here must be renamed there.
     */
    public static ShowParticipantFragment newInstance(long chatId, int creatorUserId, boolean addPeople, String title, String createdBy, int participantsCount, String permalink, String visibility) {
        ShowParticipantFragment fragment = new ShowParticipantFragment();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putInt("creator_user_id", creatorUserId);
        args.putBoolean("add_people",addPeople);
        args.putString("title",title);
        args.putString("created_by",createdBy);
        args.putInt("participants_count",participantsCount);
        args.putString("permalink",permalink);
        args.putString("visibility",visibility);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            chatId = getArguments().getLong("chat_id");
            creatorUserId = getArguments().getInt("creator_user_id");
            addPeople = getArguments().getBoolean("add_people");
            title = getArguments().getString("title");
            createdBy = getArguments().getString("created_by");
            permalink = getArguments().getString("permalink");
            visibility = getArguments().getString("visibility");
            participantsCount = getArguments().getInt("participants_count");
            if (savedInstanceState != null) {
                // The recreated adapter starts empty, so the first page is requested again.
                getArguments().putBoolean(reloadingKey, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once paused, the adapter still holds its rows, so onResume only reattaches it instead of
        // fetching again.
        getArguments().putBoolean(reloadingKey, true);
        // Every request this fragment sends carries the "participants" tag, so this drops fetches
        // and user actions that are still pending.
        VolleyManager.getRequestQueue().cancelAll("participants");
        // Cleared here because the dropped fetch will not reach handleParticipantsResponse, and
        // the guard would otherwise block every later fetch.
        loading = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only after onPause; on a first start the key is absent, getBoolean returns false,
        // and page pageNumber (1) is fetched for searchText ("").
        if (getArguments().getBoolean(reloadingKey)) {
            participantsList.setAdapter(adapter);
        } else {
            new ParticipantAction(fetchRequestType, searchText, pageNumber).handleResult(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_show_participant, container, false);

        // Consumes each touch that reaches the root view, so touches on empty areas of this screen
        // are not passed on to views underneath.
        rootView.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        searchView = (TextView)rootView.findViewById(R.id.search);
        participantsList = (CustomListView) rootView.findViewById(R.id.participants_list);
        participantsList.setAdapter(adapter);
        adapter.setCurrentUserId(this.creatorUserId);
        searchView.addTextChangedListener(searchWatcher);
        searchCloseButton = (ImageView)rootView.findViewById(R.id.search_close);

        moreOptionsLayout = (FrameLayout) rootView.findViewById(R.id.more_options_frameLayout);
        ((Button) moreOptionsLayout.findViewById(R.id.copy)).setVisibility(View.GONE);
        deleteButton = (Button) moreOptionsLayout.findViewById(R.id.delete);
        // Hidden by default; onActivityCreated shows it only when the viewer created the
        // conversation.
        deleteButton.setVisibility(View.GONE);
        reportButton = (Button) moreOptionsLayout.findViewById(R.id.report);
        moreOptionsLayout.setOnTouchListener(this);

        reportButton = (Button) moreOptionsLayout.findViewById(R.id.report);
        reportButton. setOnClickListener(this);
        blockButton = (Button) moreOptionsLayout.findViewById(R.id.block);
        blockButton.setOnClickListener(this);
        blockButton.setVisibility(View.VISIBLE);
        participantsList.setOnDetectScrollListener(new CustomListView.OnDetectScrollListener() {
            @Override
            public void onScrollUp() {
                Log.d(this.getClass().getName(), "Up Scrolling");
            }

            @Override
            public void onScrollDown() {
                Log.d(this.getClass().getName(), "Down Scrolling");
                final int totalItemCount = adapter.getCount();
                // With 20 rows, a last visible position of 15 gives 15 + 5 >= 20 and loads more,
                // while 14 gives 19 and does not; repeated calls while scrolling are dropped by
                // the loading guard.
                if (participantsList.getLastVisiblePosition() + pageSize >= totalItemCount) {
                    loadMore();
                }
            }
        });
        participantsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returns false so the list still scrolls and handles clicks after the keyboard is
                // hidden.
                CommonUtils.hideKeyboardForView(activity, searchView);
                return false;
            }
        });
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);

        return rootView;
    }

    /**
     * Continues paging for the current search text, using the cache entry as the source of the
     * next page number.
     */
    private void loadMore() {
        ParticipantPage pp = pageCache.get(searchText);
        // No entry means nothing has arrived for this text yet, so paging restarts from page 1.
        if(pp==null){
            pageNumber = 1;
            new ParticipantAction(fetchRequestType, searchText, pageNumber).handleResult(null);
            return;
        }
        // The stored page is already the next one to ask for, because handleParticipantsResponse
        // stores the server's page plus one.
        pageNumber = pp.getPage();
        hasMore = pp.getHasMore();
        // When the cache says the last page was reached, nothing is requested.
        if(hasMore) new ParticipantAction(fetchRequestType,searchText,pageNumber).handleResult(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
        // Bold face used for the member's name inside the remove confirmation text.
        typeface = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Bold.ttf");
        deleteButton.setText(resources.getString(R.string.remove));
        // One dialog is created here and reconfigured for remove, report and block; its payload
        // tells onInstall which action was confirmed.
        removeUserDialog = new InstallDialogBuilder("Remove User", "Are you sure you want to remove %s from this channel.",activity);
        removeUserDialog.setListener(this);
        // The toolbar title is the fragment tag up to its first underscore, e.g. a tag
        // "Members_42" gives "Members".
        ToolbarHelper.setAppBarTitle(activity,toolbar,getTag().split("_")[0]);
        ImageView backButtonView = new ImageView(activity);
        backButtonView.setId(R.id.app_bar_back);
        backButtonView.setImageResource(R.drawable.back_arrow_blue);
        backButtonView.setBackgroundResource(android.R.color.transparent);
        backButtonView.setScaleType(ImageView.ScaleType.CENTER);
        backButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.goBack();
            }
        });

        ToolbarHelper.addBackButtonView(activity,toolbar,backButtonView);

        ((AppCompatActivity)getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Turns off the action bar's own title so only the title set through ToolbarHelper shows.
        if(ab!=null)
            ab.setDisplayShowTitleEnabled(false);

        itemLongClickListener = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int userId = adapter.getUserIdAt(position);
                // Long-pressing one's own row does nothing; returning true in every case consumes
                // the long press so the item click below does not also open the profile.
                if(userId != AppGlobals.currentUser.getUserId()) {
                    CommonUtils.hideKeyboardForView(activity, searchView);
                    // The panel's tag is the hand-off of the chosen user id to onClick and later
                    // to onInstall.
                    moreOptionsLayout.setTag(userId);
                    showOptions(moreOptionsLayout);
                }
                return true;
            }
        };

        // The add-people icon is built and placed in the toolbar only when the caller allowed
        // adding participants.
        if(addPeople){
            addParticipantButton = new ImageView(activity);
            addParticipantButton.setId(R.id.add_participant);
            addParticipantButton.setBackgroundResource(android.R.color.transparent);
            addParticipantButton.setScaleType(ImageView.ScaleType.CENTER);
            addParticipantButton.setImageResource(R.drawable.add_people_icon_blue);
            addParticipantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.openAddParticipants(chatId,title,permalink,visibility,createdBy,participantsCount);
                }
            });
            ToolbarHelper.addEndView(activity, toolbar, addParticipantButton);
        }

        participantsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.openProfile(adapter.getUserIdAt(position));
            }
        });
        participantsList.setOnItemLongClickListener(itemLongClickListener);

        // Only the conversation's creator gets the remove button and its click handler.
        if(creatorUserId == AppGlobals.currentUser.getUserId()){
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
        }

        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.hideKeyboardForView(activity, searchView);
                // Clearing the text runs searchWatcher with an empty string, which restores the
                // full list from the cache or fetches it.
                searchView.setText("");
            }
        });
        // The close icon is small, so its touch target is widened by 20 through ToolbarHelper.
        ToolbarHelper.expandTouchArea(searchCloseButton,20);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context mContext, Intent intent) {
                Log.d("Received", "Got mMessageReceiverForSocketState: ");
                String message = intent.getStringExtra("data");
                try {
                    JSONObject object = new JSONObject(message);
                    removeParticipantFromEvent(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // A user blocked (here, from a member's row, or elsewhere) leaves the list.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("block_user_state"));
    }

    /**
     * Reads user_id from the broadcast payload; a missing key throws JSONException, which the
     * receiver catches and logs.
     */
    private void removeParticipantFromEvent(JSONObject response) throws JSONException {
        int userId = response.getInt("user_id");
        if(adapter != null) adapter.removeUser(userId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ShowParticipantListener; otherwise attaching fails
        // right away with a RuntimeException.
        if (context instanceof ShowParticipantListener) {
            listener = (ShowParticipantListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        CommonUtils.releaseViewResources(rootView,true);
        if(participantsList != null){
            participantsList.setOnItemClickListener(null);
            participantsList.setOnLongClickListener(null);
        }
        if(removeUserDialog != null) removeUserDialog.setListener(null);
        if(deleteButton != null)deleteButton.setOnClickListener(null);
        if(reportButton != null)reportButton.setOnClickListener(null);
        if(blockButton != null)blockButton.setOnClickListener(null);
        // Unregisters the receiver registered in onActivityCreated so broadcasts no longer reach
        // this detached fragment.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        receiver = null;
        super.onDetach();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean viewTouched;
        switch (view.getId()) {

            // Fires only for touches on the panel background, since its buttons consume their own
            // touches; touching outside the buttons closes the panel.
            case R.id.more_options_frameLayout:
                viewTouched = true;
                hideOptions(moreOptionsLayout);
                break;

            default:
                viewTouched = false;
        }
        return viewTouched;
    }

    /**
     * Slides the options panel in from the bottom before making it visible.
     */
    public void showOptions(View layout) {
        layout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom));
        layout.setVisibility(View.VISIBLE);
        optionsVisible = true;
    }

    /**
     * Hides the options panel and clears optionsVisible.
     */
    public void hideOptions(View layout) {
        AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom);
        layout.setVisibility(View.GONE);
        optionsVisible = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.delete:
                hideOptions(moreOptionsLayout);
                removeUserDialog.setPayload("remove_user");
                // The tag holds the Integer set on long press; the cast unboxes it, and the panel
                // can only be opened through that long press.
                int userId = (int) moreOptionsLayout.getTag();
                // The dialog is shown only for a positive id whose user data is in the local
                // cache; otherwise the panel just closes.
                if(userId > 0 && CachedEntityGetter.getInstance().getNullableUserData(userId) != null){
                    String userName = CachedEntityGetter.getInstance().getUserData(userId).getFullName();
                    String text = String.format(Locale.US,"Are you sure you want to remove %s from this channel.", userName);
                    SpannableString boldText = new SpannableString(text);
                    // The name is found again in the formatted text to bold it; for "Ann Lee" the
                    // prefix "Are you sure you want to remove " has 32 characters, so the span
                    // covers 32 to 39.
                    int from = text.indexOf(userName);
                    boldText.setSpan(new CustomTypefaceSpan("", typeface), from, from+userName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    removeUserDialog.setSpannableText(boldText);
                    removeUserDialog.setHeading("Remove User");
                    removeUserDialog.setListener(this);
                    removeUserDialog.setPayload("remove_user");
                    removeUserDialog.setShowBottom(false);
                    removeUserDialog.show();
                }

                break;
            case R.id.report:
                hideOptions(moreOptionsLayout);
                removeUserDialog.setPayload("report_user");
                userId = (int) moreOptionsLayout.getTag();
                if(userId > 0 && CachedEntityGetter.getInstance().getNullableUserData(userId) != null){
                    // Reporting uses fixed resource text, with no name inserted.
                    removeUserDialog.setText(resources.getString(R.string.report_user_text));
                    removeUserDialog.setHeading(resources.getString(R.string.report_user));
                    removeUserDialog.setListener(this);
                    removeUserDialog.setPayload("report_user");
                    removeUserDialog.setShowBottom(false);
                    removeUserDialog.show();
                }

                break;
            case R.id.block:
                hideOptions(moreOptionsLayout);
                removeUserDialog.setPayload("block_user");
                userId = (int) moreOptionsLayout.getTag();
                if(userId > 0 && CachedEntityGetter.getInstance().getNullableUserData(userId) != null){
                    String userName = CachedEntityGetter.getInstance().getUserData(userId).getFullName();
                    // The block text resource is formatted with the member's name.
                    String text = String.format(Locale.US,resources.getString(R.string.block_user_text), userName);
                    removeUserDialog.setText(text);
                    removeUserDialog.setHeading(resources.getString(R.string.block_user));
                    removeUserDialog.setListener(this);
                    removeUserDialog.setPayload("block_user");
                    removeUserDialog.setShowBottom(false);
                    // The bottom message is a tappable line that leads to onBottomClick with
                    // payload "block_user".
                    removeUserDialog.setBottomMessage(new SpannableString(resources.getString(R.string.learn_more)));
                    removeUserDialog.show();
                }
                break;
        }
    }

    @Override
    public void onInstall(String payload) {
        // The payload names the confirmed action; the panel tag still holds the chosen user id
        // because closing the panel does not clear it.
        switch (payload) {
            case "remove_user":
                new ParticipantAction("remove_user").handleResult(moreOptionsLayout.getTag());
                break;
            case "report_user":
                new ParticipantAction("report_user").handleResult(moreOptionsLayout.getTag());
                break;
            case "block_user":
                new ParticipantAction("block_user").handleResult(moreOptionsLayout.getTag());
                break;
        }

    }

    @Override
    public void onCancel(String text) {

    }

    @Override
    public void onBottomClick(String payload) {
        // Only the block dialog has a bottom link, which opens a help page through the host's
        // openUrl.
        switch (payload) {
            case "block_user":
                if (listener != null)
                    listener.openUrl("https://app.example/faq?ref=androidapp.chatdetail.blockuser", "Faq", "https://app.example/");
                break;
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            // Runs on every edit, including setText("") from the close button and the re-run that
            // handleParticipantsResponse makes after a stale response.
            searchText = editable.toString();
            int len = searchText.length();
            if(len >= 1){
                searchCloseButton.setVisibility(View.VISIBLE);
            } else {
                searchCloseButton.setVisibility(View.GONE);
            }
            // Walk back through the prefixes of the search text to reuse a cached result
            while(len>=0){
                String ss = searchText.substring(0,len);
                ParticipantPage pp = pageCache.get(ss);
                if(pp != null){
                    // A complete entry for a prefix is taken to hold every match for the longer
                    // text, so its ids are filtered on the device.
                    if(!pp.getHasMore()){
                        filterParticipants(searchText, pp.getParticipantIds());
                        return;
                    } else if(searchText.equals(ss)){
                        filterParticipants(searchText, pp.getParticipantIds());
                        return;
                    } else if(len == 0){
                        // No cache entry fits, so a fresh server list starts at page 1 with list
                        // id "s"; if a fetch is already in flight this one is dropped, and that
                        // fetch's response re-runs this watcher.
                        pageNumber = 1;
                        listId = "s";
                        new ParticipantAction(fetchRequestType,searchText,pageNumber).handleResult(null);
                        return;
                    }
                } else if(len == 0){
                    pageNumber = 1;
                    listId = "s";
                    new ParticipantAction(fetchRequestType,searchText,pageNumber).handleResult(null);
                    return;
                }

                len --;
            }
        }
    };

    private void filterParticipants(String searchText, ArrayList<Integer> pi) {
        adapter.clear();
        // \b anchors the text to the start of a word and Pattern.quote makes characters such as
        // "." literal, so "jo" matches "Mary Jones" but not "Bojo".
        final Pattern p  = Pattern.compile("\\b"+Pattern.quote(searchText), Pattern.CASE_INSENSITIVE);

        Iterator it = pi.iterator();
        while (it.hasNext()){
            // Names come from the local user cache, filled by handleParticipantsResponse before
            // the ids are stored.
            int uid = (int)it.next();
            UserData userData = CachedEntityGetter.getInstance().getUserData(uid);
            if(p.matcher(userData.getFullName()).find())
                adapter.addUser(uid);
        }
    }

    /**
     * Rebuilds the list from the cache entry for the given text, marking each row as co-host when
     * its id is in selectedIds.
     */
    private void applyCachedResults(String searchText){
        adapter.clear();
        ParticipantPage pp = pageCache.get(searchText);
        if(pp != null){
            Iterator it = pp.getParticipantIds().iterator();
            while(it.hasNext()){
                int uid = (int)it.next();
                adapter.addUserWithCoHost(uid,selectedIds.contains(uid));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cache entry for one search text: every id fetched for it so far, whether the server has
     * more, and the next page number to request.
     */
    private class ParticipantPage {
        int page;
        boolean hasMore;
        ArrayList<Integer> participantIds;

        public int getPage() {
            return page;
        }

        public boolean getHasMore() {
            return hasMore;
        }

        public ArrayList<Integer> getParticipantIds() {
            return participantIds;
        }

        public ParticipantPage(ArrayList<Integer> pi, boolean more, int page) {
            this.participantIds = pi;
            this.hasMore = more;
            this.page = page;
        }
        public void setPage(int page) {
            this.page = page;
        }
        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }
        public void setParticipantIds(ArrayList<Integer> participantIds) {
            this.participantIds = participantIds;
        }
    }

    /**
     * One object per user action or fetch; as an inner class it reads and updates the fragment's
     * loading flag, list id, cache and adapter directly.
     */
    public class ParticipantAction {
        String requestType;
        private Object payload;
        private int page;
        private String query;
        private JSONObject responseData;
        private JSONObject meta;


        /**
         * Used for fetches: query and page say which text and page to request.
         */
        public ParticipantAction(String requestType, String query, int page) {
            this.requestType = requestType;
            this.query = query;
            this.page = page;
        }

        /**
         * Used for remove, report and block, whose user id arrives later as the payload of
         * handleResult.
         */
        public ParticipantAction(String requestType) {
            this.requestType = requestType;
        }

        /**
         * The payload is stored so the response listeners created by this same object can read the
         * user id back.
         */
        public void handleResult(Object payload) {
            this.payload = payload;
            switch (requestType) {
                case "get_participants":
                    // At most one participant fetch is in flight at a time. The flag is cleared in
                    // handleParticipantsResponse when a response arrives, when the fetch fails,
                    // or in onPause.
                    if(!loading){
                        // Set before the request is built; handleParticipantsResponse, the fetch's
                        // error listener, a failure to build the request, or onPause clears it.
                        loading = true;
                        fetchParticipants();
                    }
                    break;
                case "remove_user":
                    // The payload is the Integer from the panel tag, unboxed by the cast.
                    removeUser((int)payload);
                    break;
                case "block_user":
                    blockUser((int)payload);
                    break;
                case "report_user":
                    reportUser((int)payload);
                    break;
            }
        }

        private void reportUser(int userId) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject jsonObject = new JSONObject();

                // The reported user's id goes in the request body.
                jsonObject.put("reported_user_id",userId);

                ApiJsonRequest apiRequest = new ApiJsonRequest(1,
                        "api/v1/report-abuse/user",
                        jsonObject,
                        null,
                        getReportUserListener(),
                        null
                );
                // The shared tag lets onPause cancel this request along with the others.
                apiRequest.setTag("participants");
                queue.add(apiRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.Listener<JSONObject> getReportUserListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        Log.d(this.getClass().getName(),"onReportUser response:: " + response.toString());
                        // On failure the error object is read but nothing is shown to the user.
                        if (!success) {
                            JSONObject err = response.getJSONObject("err");
                        } else {
                            final JSONObject data = response.getJSONObject("data");
                            final String status = data.getString("status");
                            String message = AppGlobals.application.getResources().getString(R.string.user_reported);
                            // Both "unhandled" and "auto_approved" show the same success toast;
                            // any other status shows nothing.
                            if(status.equalsIgnoreCase("unhandled")){
                                CommonUtils.showSuccessToast(message, 0);
                            } else if(status.equalsIgnoreCase("auto_approved")){
                                CommonUtils.showSuccessToast(message, 0);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
        }

        private void blockUser(int userId) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject jsonObject = new JSONObject();

                // The user id goes in the path, and the body is an empty JSON object.
                String restURL = String.format(Locale.US,"api/v1/user/%d/block",userId);
                ApiJsonRequest apiRequest = new ApiJsonRequest(1,
                        restURL,
                        jsonObject,
                        null,
                        getBlockUserListener(),
                        null
                );
                apiRequest.setTag("participants");
                queue.add(apiRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.Listener<JSONObject> getBlockUserListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        Log.d(this.getClass().getName(),"onReportUser response:: " + response.toString());
                        if (!success) {
                            JSONObject err = response.getJSONObject("err");
                        } else {
                            // payload still holds the blocked user's id, since this listener
                            // belongs to the action that sent the request.
                            CommonUtils.broadcastUserBlocked((int)payload);
                            String message = AppGlobals.application.getResources().getString(R.string.blocked_user);
                            // The toast is skipped when the user is not in the local cache, since
                            // it needs the name.
                            UserData blockedUserData = CachedEntityGetter.getInstance().getNullableUserData((int)payload);
                            if(blockedUserData != null)CommonUtils.showSuccessToast(String.format(Locale.US,message,blockedUserData.getFullName()), 0);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
        }

        private void removeUser(int userId) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                String restPrefix = "api/v1/conversation/%d/block-user";
                // The conversation id goes in the path and the removed user's id in the body.
                String restURL = String.format(Locale.US, restPrefix, chatId);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("block_user_id",userId);
                ApiJsonRequest apiRequest = new ApiJsonRequest(1,
                        restURL,
                        jsonObject,
                        null,
                        getRemoveUserListener(),
                        null
                );
                apiRequest.setTag("participants");
                queue.add(apiRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.Listener<JSONObject> getRemoveUserListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (!success) {
                        JSONObject err = response.getJSONObject("err");
                        Log.d(this.getClass().getName(),"Error in onReport: " + err);
                    } else {
                        // Only a successful reply removes the row from the adapter.
                        adapter.removeUser((int)payload);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }

        private String fetchParticipants() {
            try {

                RequestQueue queue = VolleyManager.getRequestQueue();

                JSONObject jsonObject = new JSONObject();
                // The request carries the page, the current list id, the query text and the
                // conversation id.
                jsonObject.put("page",page);
                jsonObject.put("list_id",listId);
                jsonObject.put("q",query);
                jsonObject.put("conversation_id",chatId);

                ApiJsonRequest apiRequest = ApiJsonRequest.create(0,
                        "api/v1/conversation/participants/list",
                        jsonObject,
                        null,
                        fetchParticipantsListener(),
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                // Clearing the guard lets a later scroll or search fetch again
                                // before the default error handling runs.
                                loading = false;
                                ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                            }
                        }
                );

                apiRequest.setTag("participants");
                queue.add(apiRequest);
            } catch (Exception e) {
                e.printStackTrace();
                // Also cleared when building or queueing the request throws, since no response
                // will arrive.
                loading = false;
            }
            return null;
        }

        private Response.Listener<JSONObject> fetchParticipantsListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        handleParticipantsResponse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Parses one page, appends its ids to the cache entry for its query, and refreshes the
         * screen if that query is still the one shown.
         */
        private void handleParticipantsResponse(JSONObject response) {
            loading = false;
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    responseData = response.getJSONObject("data");
                    meta = responseData.getJSONObject("meta");
                    // has_more arrives as an integer; 0 means the last page, any other value means
                    // more pages.
                    hasMore = meta.getInt("has_more") == 0 ? false : true;
                    // The server's list id replaces the field, so the next fetch continues the
                    // same list.
                    listId = meta.getString("list_id");
                    // A response for page 2 stores 3, which loadMore then requests.
                    int nextPage = meta.getInt("page") + 1;
                    String resultType = responseData.getString("result_type");
                    final JSONObject ucaJson = responseData.getJSONObject("user_conversation_associations");
                    // result_type names the key in data that holds the array of users.
                    JSONArray jsonArray = responseData.getJSONArray(resultType);
                    ArrayList<Integer> participantIds = new ArrayList<>();
                    // An existing entry's own list is appended to, so pages accumulate: 20 ids
                    // from page 1 and 20 from page 2 leave 40 in the entry.
                    ParticipantPage pp = pageCache.get(query);
                    if(pp != null){
                        participantIds = pp.getParticipantIds();
                    }
                    // Users are stored in the local entity cache first, so name filtering and the
                    // dialogs can look them up by id.
                    UserEntityModel.getInstance().insertOrUpdateEntitiesArray(jsonArray);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        int participantId = jsonArray.getJSONObject(i).getInt("id");
                        // Each user's conversation association is looked up by the id as a string
                        // key.
                        final JSONObject currentUCA = ucaJson.getJSONObject(String.valueOf(participantId));
                        ConversationStatus conversationStatus = new ConversationStatus(currentUCA);
                        // Co-hosts are recorded in selectedIds, which applyCachedResults reads
                        // when it builds rows.
                        if(conversationStatus.isCoHostFlag())
                            selectedIds.add(participantId);
                        participantIds.add(participantId);
                    }
                    if(pp != null){
                        pp.setPage(nextPage);
                        pp.setHasMore(hasMore);
                        pp.setParticipantIds(participantIds);
                    } else {
                        ParticipantPage p = new ParticipantPage(participantIds, hasMore, nextPage);
                        pageCache.put(query, p);
                    }
                    loading = false;
                    // If the user typed on while this fetch was in flight, the fetch for the newer
                    // text was dropped by the guard, so the watcher is run again with the current
                    // text instead of showing stale rows.
                    if(query.equals(searchText)) applyCachedResults(query);
                    else searchWatcher.afterTextChanged(new SpannableStringBuilder(searchText));
                } else {
                    // A failed reply changes nothing on screen; the guard was already cleared at
                    // the top.
                    JSONObject err = response.getJSONObject("err");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces; every navigation from this screen
     * goes through it.
     */
    public interface ShowParticipantListener {
        void openAddParticipants(long chatId, String title, String permalink, String visibility, String createdBy, int participantsCount);
        void openUrl(String url, String title, String baseurl);
        void openProfile(int currUserId);
        void goBack();
    }
}
