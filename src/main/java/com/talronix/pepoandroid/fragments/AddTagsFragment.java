/*
 * Lets the user pick tags, up to a limit, for a chat, a new message or their profile, with
 * server-side search feeding a suggestion list. Typing in the EditTag or scrolling down the list
 * calls loadTags, which pages through "/api/v1/tag/search" and appends results to the tags list
 * shared with the adapter. Tapping a suggestion adds it to the EditTag. On Done, the source
 * argument picks the save path. Chat and profile tags are posted to the server and broadcast once
 * the response arrives, while start-chat and message tags are broadcast at once; each path then
 * calls close, which tells the host through FragmentInteractionListener.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talronix.pepoandroid.customview.EditTag.EditTag;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.typeface.PepoBoldTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TagListAdapter;
import com.talronix.pepoandroid.helpers.config.PostLimitsConfig;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.pepoandroid.helpers.tagify.TagParser;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTagsFragment extends VisibilityAwareFragment implements View.OnClickListener,
        View.OnTouchListener, EditTag.EditTagListener, TagListAdapter.OnTagClickListener {
    /**
     * Id of the chat or message the tags belong to; it goes into the broadcast payloads, the
     * conversation URL and the message intent name.
     */
    private long sourceId;
    /**
     * Selects both the screen texts in onCreateView and the save path in onDoneClicked.
     */
    private String source;
    /**
     * Tags passed in through newInstance; they pre-fill the EditTag in onActivityCreated, and any
     * beyond maxTags are skipped.
     */
    private ArrayList<Tag> selectedTags;

    private TextView fullText;
    private FragmentInteractionListener fragmentListener;
    private EditTag editTag;
    private LinearLayout mainLayout;
    private FrameLayout tagsLayout;
    private TextView doneView;
    private ImageView backButton;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Suggestion list that the adapter is built on, so changes here only show after
     * notifyDataSetChanged.
     */
    private ArrayList<Tag> tags = new ArrayList<>();
    private TagListAdapter adapter = new TagListAdapter(tags, this);

    /**
     * Set from the search response's meta.has_more; it lets a downward scroll ask for the next
     * page.
     */
    private boolean hasMore;
    /**
     * Only one page load runs at a time: loadTags clears this flag and only the callback of the
     * newest search sets it again.
     */
    private boolean canLoadMore = true;
    /**
     * Paging cursor from the last response's meta (list_id and page); it is sent back only when
     * loading the next page of the same search.
     */
    private String listId;
    private int currentPage;
    private String searchQuery;
    /**
     * Counter that stamps each search request so the callback can tell whether a newer search was
     * sent after it.
     */
    private int searchRequestId;

    /**
     * Defaults to the general tag limit; onCreateView switches it to the post limit for the
     * message creation flow.
     */
    private int maxTags = TagsConfig.getMaxTags();

    private InstallDialogBuilder errorDialog = null;

    public AddTagsFragment() {
        // An empty Bundle keeps getArguments non-null; newInstance replaces it with the real
        // arguments.
        setArguments(new Bundle());
    }

    /**
     * The only shown way to set source, which onCreateView dereferences without a null check.
     */
    public static AddTagsFragment newInstance(String source, long sourceId, ArrayList<Tag> tags) {
        AddTagsFragment fragment = new AddTagsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("source",source);
        bundle.putLong("source_id", sourceId);
        bundle.putParcelableArrayList("tags", tags);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            source = getArguments().getString("source");
            sourceId  = getArguments().getLong("source_id");
            selectedTags = getArguments().getParcelableArrayList("tags");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_tags, container, false);

        mainLayout = (LinearLayout) view.findViewById(R.id.main_ll);
        mainLayout.setOnTouchListener(this);

        tagsLayout = (FrameLayout) view.findViewById(R.id.tags_fl);
        tagsLayout.setOnClickListener(this);

        editTag = (EditTag) view.findViewById(R.id.edit_tag_view);
        editTag.setOnClickListener(this);

        editTag.setmListener(this);

        toolbar = (Toolbar) view.findViewById(R.id.app_bar);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);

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
                // Paging is driven only by downward scrolls; it reuses the current searchQuery, so
                // the request continues the same result list.
                if (dy > 0) { // if going downwards
                    if (hasMore && canLoadMore) {
                        loadTags(searchQuery);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        TextView addTagsTitle = (TextView) view.findViewById(R.id.add_tags_title_tv);
        TextView addUpto = (TextView) view.findViewById(R.id.add_up_to_x_tags);
        // Chat sources keep the general limit, the message flow uses the post limit, and any other
        // source is the profile screen, whose text reads the general limit directly.
        if(this.source.equalsIgnoreCase("chat_page") || this.source.equalsIgnoreCase("start_chat_page")) {
            addTagsTitle.setText(AppGlobals.application.getString(R.string.let_your_chat));
            addUpto.setText(AppGlobals.application.getString(R.string.add_upto_x_chat_tags, maxTags));
        } else if(this.source.equalsIgnoreCase("message_creation_flow")) {
            maxTags = PostLimitsConfig.getMaxAllowedTags();
            addTagsTitle.setText(AppGlobals.application.getString(R.string.let_your_post));
            addUpto.setText(AppGlobals.application.getString(R.string.add_upto_x_message_tags, maxTags));
        } else {
            addTagsTitle.setText(AppGlobals.application.getString(R.string.make_sure_the_best_stories_find_you));
            addUpto.setText(AppGlobals.application.getString(R.string.add_up_to_x_tags_to_profile, TagsConfig.getMaxTags()));
        }

        fullText = (TextView) view.findViewById(R.id.full_tv);
        // Filled in after the branch above so that it shows the limit that branch chose.
        fullText.setText(AppGlobals.application.getString(R.string.you_can_add_up_to_x_tags, maxTags));

        editTag.setMaxTagsAllowed(maxTags);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The toolbar title is the fragment's tag up to its first underscore, e.g. a tag
        // "Tags_edit" shows "Tags".
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, getTag().split("_")[0]);

        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.close_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);

        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);

        doneView = new PepoBoldTextView(getActivity());
        doneView.setId(R.id.done);
        doneView.setText(AppGlobals.application.getResources().getString(R.string.done));
        doneView.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_30b3c5));
        doneView.setBackgroundResource(android.R.color.transparent);
        doneView.setOnClickListener(this);
        ToolbarHelper.addEndView(getActivity(), toolbar, doneView);

        if (selectedTags != null) {
            // Stops at maxTags, e.g. 5 passed-in tags with a limit of 3 add only the first 3.
            for (int i = 0; i < selectedTags.size() && i < maxTags; i++) {
                editTag.addTag(selectedTags.get(i).getName());
            }
        }

        // fetch tags list
        loadTags(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        editTag.requestInputFocus();
        // Reports the fragment as not visible each time it resumes.
        notifyVisibilityChanged(false);
    }

    /**
     * It closes the AddTags window
     */
    public void close() {
        //Hide keyboard
        CommonUtils.hideKeyboardForView(getActivity(), doneView);

        if (fragmentListener != null) {
            // The host removes the fragment; no result is returned here, as the save paths
            // broadcast their data before calling close.
            fragmentListener.onFragmentClose();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            fragmentListener = (FragmentInteractionListener) context;
        } else {
            // A host that does not implement the interface fails at attach time, so
            // fragmentListener is only null after onDetach.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the view listeners and the host reference so the detached fragment no longer
        // receives clicks, touches or scroll callbacks.
        super.onDetach();
        //Remove listeners
        tagsLayout.setOnClickListener(null);
        mainLayout.setOnClickListener(null);
        mainLayout.setOnTouchListener(null);
        doneView.setOnClickListener(null);
        backButton.setOnClickListener(null);
        recyclerView.removeOnScrollListener(scrollListener);

        layoutManager = null;
        fragmentListener = null;
    }

    @Override
    public void onTagClick(Tag tag) {
        // Ignores taps on a tag already chosen or once the limit is reached.
        if (!editTag.containsTag(tag.getName()) && !editTag.isFull()) {
            editTag.addTag(tag.getName());
            // A tag added this way can fill the last slot, so the "full" state is checked again.
            updateFullTextVisibility();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_bar_back:
                close();
                break;
            case R.id.done:
                onDoneClicked();
                break;
            case R.id.tags_fl:
            case R.id.edit_tag_view :
                editTag.requestInputFocus();
                break;
            default:
                break;
        }
    }

    private void onDoneClicked() {
        // Checks the text still typed in the input, not the committed tags; if it is invalid,
        // nothing is saved and a dialog explains the allowed characters.
        if(TagParser.isValidTagInput(editTag.getEditText().getText().toString())) {
            // Turns the pending text into a tag first, so getTagList in the save methods includes
            // it.
            editTag.commitInput();

            // The chat_page and profile paths close only after a successful server response; the
            // start-chat and message paths close right after broadcasting.
            if (source.equalsIgnoreCase("chat_page")) {
                updateConversationTags();
            } else if (source.equalsIgnoreCase("start_chat_page")) {
                saveStartChatTags();
            } else if (source.equalsIgnoreCase("message_creation_flow")) {
                saveMessageTags();
            } else {
                updateUserTags();
            }

            CommonUtils.hideKeyboardForView(getActivity(), doneView);
        } else {
            showInvalidCharsDialog();
        }
    }

    /**
     * load list of tags from the server
     */
    private void loadTags(String query) {
        try {
            // Blocks scroll-triggered loads until the response of this request arrives.
            this.canLoadMore = false;

            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            //Prepare request params
            JSONObject post = new JSONObject();
            if (query != null) {
                post.put("q", query);
            }

            // this means when load is triggered by scrolling
            if (this.listId != null && this.currentPage > 0 && query == this.searchQuery) {
                // Next page of the current result list, e.g. after page 2 with list_id "abc" the
                // request carries list_id "abc" and page 3.
                post.put("list_id", this.listId);
                post.put("page", currentPage + 1);
            }

            //Send request
            searchRequestId++;
            ApiJsonRequest jsonRequest = ApiJsonRequest.create(Request.Method.GET, "/api/v1/tag/search",
                    post, null, createTagSearchCallback(), null);

            requestQueue.add(jsonRequest);

            // A new query empties the list, so its results replace the old ones instead of being
            // appended.
            if (this.searchQuery != query) {
                this.tags.clear();
                adapter.notifyDataSetChanged();
            }

            this.searchQuery = query;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createTagSearchCallback() {
        final int requestId = searchRequestId;
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response to an older search request is dropped.
                    if (requestId != searchRequestId) {
                        return;
                    }
                    canLoadMore = true;
                    if (response != null && response.optBoolean("success")) {
                        JSONObject data = response.getJSONObject("data");

                        listId = data.getJSONObject("meta").optString("list_id");
                        currentPage = data.getJSONObject("meta").optInt("page");
                        // The server sends has_more as a number, where 1 means more pages exist.
                        hasMore = data.getJSONObject("meta").optInt("has_more") == 1;

                        // The name of the array holding the results is read from the response, so
                        // the array key is not fixed.
                        String resultType = data.getString("result_type");
                        JSONArray jsonArray = data.getJSONArray(resultType);

                        //Store the tags in the local table
                        TagEntityModel.getInstance().insertOrUpdateEntitiesArray(jsonArray);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Results are appended, so pages accumulate; loadTags clears the list
                            // only for a new query.
                            tags.add(new Tag(jsonArray.getJSONObject(i)));
                        }

                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends the tags for a chat being started as a local broadcast with no server call. E.g. tags
     * "music" and "art" become data {chat_id, tags:[{"name":"music"},{"name":"art"}]} under intent
     * "start_chat_tags_update".
     */
    private void saveStartChatTags() {
        try {
            JSONArray intentArray = new JSONArray();
            JSONObject serviceObj = new JSONObject();
            JSONObject dataObj = new JSONObject();

            dataObj.put("chat_id", sourceId);

            List<String> tagList = editTag.getTagList();

            JSONArray tagsJsonArray = new JSONArray();
            for (int i = 0; (null != tagList && i < tagList.size()); i++) {
                JSONObject tagJsonObject = new JSONObject();
                tagJsonObject.put("name", tagList.get(i));
                tagsJsonArray.put(tagJsonObject);
            }

            dataObj.put("tags", tagsJsonArray);

            serviceObj.put("data", dataObj);
            serviceObj.put("intent-name", "start_chat_tags_update");
            intentArray.put(serviceObj);

            CommonUtils.broadcastIntents(intentArray);

            this.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as saveStartChatTags, but the intent name ends with the id, e.g. id 42 gives
     * "message_create_tags_update_42", so only listeners for that message react.
     */
    private void saveMessageTags() {
        try {
            JSONArray intentArray = new JSONArray();
            JSONObject serviceObj = new JSONObject();
            JSONObject dataObj = new JSONObject();

            dataObj.put("chat_id", sourceId);

            List<String> tagList = editTag.getTagList();

            JSONArray tagsJsonArray = new JSONArray();
            for (int i = 0; (null != tagList && i < tagList.size()); i++) {
                JSONObject tagJsonObject = new JSONObject();
                tagJsonObject.put("name", tagList.get(i));
                tagsJsonArray.put(tagJsonObject);
            }

            dataObj.put("tags", tagsJsonArray);

            serviceObj.put("data", dataObj);
            serviceObj.put("intent-name", "message_create_tags_update_" + sourceId);
            intentArray.put(serviceObj);

            CommonUtils.broadcastIntents(intentArray);

            this.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save list of tags
     */
    private void updateConversationTags() {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            //Prepare POST params
            JSONObject post = new JSONObject();
            // E.g. sourceId 42 gives "api/v1/conversation/42/update/tags".
            String[] params = {String.valueOf(sourceId)};

            String url = String.format("api/v1/conversation/%s/update/tags", params);
            // Tags are posted as a plain array of names, unlike the broadcasts, which wrap each
            // name in an object.
            post.put("tags", new JSONArray(this.editTag.getTagList()));

            //POST data
            ApiJsonRequest jsonRequest = new ApiJsonRequest(Request.Method.POST, url, post,
                    null, createConversationCallback(), null);

            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createConversationCallback() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response != null && response.optBoolean("success")) {
                        JSONObject data = response.getJSONObject("data");

                        JSONArray ghostTags = data.optJSONArray("ghost_tags");
                        // Tag ids for this conversation are looked up under its id string; if any
                        // level is missing, an exception ends the callback before anything is
                        // broadcast or closed.
                        JSONArray tagIds = data.getJSONObject("conversation_extended_details").getJSONObject(String.valueOf(sourceId)).getJSONArray("tag_ids");

                        JSONObject tags = data.getJSONObject("tags");

                        JSONArray chatTags = new JSONArray();
                        for (int i = 0; null != tagIds && i < tagIds.length(); i++) {
                            // Each id is resolved against the "tags" map, keyed by the id as a
                            // string, so the broadcast keeps the server's order of tag_ids.
                            JSONObject tagObj = tags.getJSONObject(tagIds.getString(i));

                            chatTags.put(tagObj);
                        }

                        JSONArray intentArray = new JSONArray();
                        JSONObject serviceObj = new JSONObject();
                        JSONObject dataObj = new JSONObject();

                        dataObj.put("chat_id", sourceId);
                        dataObj.put("tags", chatTags);
                        // ghost_tags is optional here; when it is absent the put with null leaves
                        // the key out of the payload.
                        dataObj.put("ghost_tags", ghostTags);

                        serviceObj.put("data", dataObj);
                        // The intent name ends with the chat id so only listeners for this chat
                        // react, e.g. "chat_tags_update_42".
                        serviceObj.put("intent-name", "chat_tags_update_" + sourceId);
                        intentArray.put(serviceObj);

                        CommonUtils.broadcastIntents(intentArray);

                        close();
                    } else {
                        // On failure the fragment stays open so the user can retry.
                        Toast.makeText(AppGlobals.application, AppGlobals.application.getResources().getString(R.string.something_went_wrong),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Save list of tags
     */
    private void updateUserTags() {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            //Prepare POST params
            JSONObject post = new JSONObject();
            post.put("tags", new JSONArray(this.editTag.getTagList()));

            //POST data
            ApiJsonRequest jsonRequest = new ApiJsonRequest(Request.Method.POST, "/api/v1/user/add-tags", post, null,
                    createUserTagsCallback(), null);

            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createUserTagsCallback() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (null != response && response.optBoolean("success")) {
                        JSONObject data = response.getJSONObject("data");

                        JSONArray tagIds = data.getJSONArray("tag_ids");
                        // Unlike the conversation callback, ghost_tags is required here; if it is
                        // missing, the exception skips the broadcast and the close.
                        JSONArray ghostTags = data.getJSONArray("ghost_tags");

                        JSONArray userTagIds = new JSONArray();
                        for (int i = 0; null != tagIds && i < tagIds.length(); i++) {
                            // Ids are copied as ints; getInt also accepts numeric strings.
                            userTagIds.put(tagIds.getInt(i));
                        }

                        JSONArray intentArray = new JSONArray();
                        JSONObject serviceObj = new JSONObject();
                        JSONObject dataObj = new JSONObject();

                        dataObj.put("user_tags", userTagIds);
                        dataObj.put("ghost_tags", ghostTags);

                        serviceObj.put("data", dataObj);
                        serviceObj.put("intent-name", "user_tags_update");
                        intentArray.put(serviceObj);

                        CommonUtils.broadcastIntents(intentArray);

                        close();
                    } else {
                        Toast.makeText(AppGlobals.application, AppGlobals.application.getResources().getString(R.string.something_went_wrong),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        boolean consumeEvent = false;

        switch (v.getId()) {
            case R.id.main_ll:
                // Touches on the background layout are consumed so they are not passed on further.
                consumeEvent = true;
                break;
        }

        return consumeEvent;
    }

    @Override
    public void onTextChanged(Editable newEvent) {
        // Every edit of the typed text starts a new search; older responses still in flight are
        // dropped by the request id check.
        loadTags(newEvent.toString());
    }

    @Override
    public void updateFullTextVisibility() {
        if (editTag.isFull()) {
            fullText.setVisibility(View.VISIBLE);

            // Tells the EditTag that the limit is reached, and when it is cleared below, so both
            // the EditTag and the "full" text follow the same check.
            editTag.onTagLimitReached();
        } else {
            editTag.onTagLimitCleared();

            fullText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showInvalidCharsDialog() {
        // The dialog is built once and shown again on later invalid input.
        if (this.errorDialog == null) {
            String message = ResourceHelper.getStringValue(R.string.allowed_tag_chars_msg);
            String title = ResourceHelper.getStringValue(R.string.allowed_tag_chars_heading);
            this.errorDialog = new InstallDialogBuilder(title, message, getContext());
            this.errorDialog.setShowCancel(false);
        }
        this.errorDialog.show();
    }

    public interface FragmentInteractionListener {
        void onFragmentClose();
    }
}
