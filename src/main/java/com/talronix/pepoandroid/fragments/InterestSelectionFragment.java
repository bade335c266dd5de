/*
 * Runs the sign-up screen where the user builds a set of interest tags and may attach a location
 * before continuing. Typed text goes through a text watcher that splits it into tags, selects them
 * and, after a 500 ms pause, queries the tag search endpoint. The results fill a suggestion flow.
 * Taps on a suggestion, a selected chip or the location chip move state between the suggestion
 * list, the selected map and the location field. The shared state is the name-keyed result map
 * with its ordered name list, the selected map, a cache of the empty-query results and the chosen
 * place. Views are looked up in onCreateView and wired in onActivityCreated, so later callbacks
 * depend on that order, and Continue checks the minimum tag count before updating the profile or
 * handing control to the host.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.pepoandroid.helpers.tagify.TagParser;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Lets the user pick interest tags and a location.

public class InterestSelectionFragment extends TrackedBaseFragment implements View.OnClickListener, UserRequests.UpdateProfileListener {
    /**
     * Host activity, cast in onAttach; it receives back, location and continue requests, and is
     * cleared in onDestroy.
     */
    private OnInterestSelectionFragmentListener listener;

    private Toolbar toolbar;
    private ImageView backButton;

    private LinearLayout selectedTagsLayout;
    private LinearLayout allTagsLayout;
    private FlowLayout selectedTagsFlow;
    private FlowLayout allTagsFlow;
    private EditText tagEditText;
    private TextView addTagButton;
    private TextView doneButton;
    /**
     * Chosen place; null means no location, which is what hasLocation tests and what decides
     * whether the location suggestion chip is shown.
     */
    private Place location;
    private TextView selectTagsText;

    private ImageView loaderImage;
    private AnimationDrawable loaderAnimation;
    private FrameLayout tagTextboxFrame;
    private FrameLayout allTagsSelectedFrame;
    /**
     * Latest search results keyed by tag name; selectTag looks tags up here, so a typed tag absent
     * from it is stored with a null value.
     */
    private HashMap<String, Tag> tagsByName = new HashMap<>();
    /**
     * Result names in server order; refreshAllTags walks this list rather than the map, so
     * suggestions keep the order of the response.
     */
    private ArrayList<String> tagNames = new ArrayList<>();
    /**
     * Selected tags keyed by name. Its size drives the min and max checks, keys are compared
     * ignoring case by isTagSelected, and values can be null for tags the user typed.
     */
    private HashMap<String, Tag> selectedTags = new HashMap<>();
    /**
     * Cache of the results of the empty-query search; once it is non-empty, searchTags serves an
     * empty query from here instead of the network.
     */
    private ArrayList<Tag> searchResults = new ArrayList<>();
    private Resources resources = AppGlobals.application.getResources();
    private InstallDialogBuilder validationDialog;

    /**
     * Watches the tag box: toggles the add button, turns typed text into selected tags and
     * debounces the search.
     */
    private TextWatcher tagTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the add button only while the box has text; typing one letter makes it visible
            // and deleting that letter hides it again.
            if (s.length() > 0) {
                addTagButton.setVisibility(View.VISIBLE);
            } else {
                addTagButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Parsing runs before the search, so the query is taken from the text as it stands
            // after completed tags are moved out of the box.
            processTagInput(s);
            scheduleSearch(s.toString());
        }

        // Uses TagParser to split the input; completed tags are selected and the box keeps only
        // the parser's last token.
        private void processTagInput(Editable s) {
            String tagText = s.toString();
            TagParser tagParser = TagParser.create(tagText);

            // replace editable
            String parsedTagText = tagParser.getLastToken();
            if (!parsedTagText.contentEquals(tagText)) {
                Log.d("PepoTagify", "Replacing editable.");
                // Replacing the Editable inside afterTextChanged makes Android call the watcher
                // again with the new text, so a second pass of parsing and scheduling follows this
                // one.
                s.replace(0, tagText.length(), parsedTagText);
            }

            // see if tags added
            if (tagParser.hasTags()) {
                ArrayList<String> tags = tagParser.getTags();

                for (String tag : tags) {
                    // Tags past the maximum are skipped one by one rather than ending the loop, so
                    // each dropped tag is logged.
                    if (isTagLimitReached()) {
                        Log.d("PepoTagify", "Can not add any more tags. Ignoring " + tag);
                        continue;
                    }

                    // The duplicate check ignores case, so typing "Music" when "music" is already
                    // selected adds nothing.
                    if (isTagSelected(tag)) {
                        Log.d("PepoTagify", "Tag already present. Ignoring " + tag);
                        continue;
                    }

                    Log.d("PepoTagify", "adding new tag");
                    selectTag(tag);
                }
            }

            // The dialog appears only when the limit is full and the parser also reports the input
            // as not valid.
            if (isTagLimitReached() && !tagParser.isValid()) {
                showTagLimitDialog();
            }
        }

        private boolean isTagLimitReached() {
            // True once the selected count reaches AppGlobals.maxTags; the location does not count
            // toward it.
            return selectedTags.size() >= AppGlobals.maxTags;
        }

        // Each change posts its own delayed runnable. After 500 ms, the runnable compares the text
        // it was scheduled for with the box's current text, ignoring case. A runnable overtaken by
        // further typing does nothing, so a search runs only after a pause. The Handler uses the
        // looper of the thread running the watcher.
        private void scheduleSearch(final String text) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String finalText = tagEditText.getText().toString();
                    if (text.equalsIgnoreCase(finalText)) {
                        // updateSelectionLimit also refreshes the done button and the maximum
                        // layout; a true result means the limit is full and no search is needed.
                        if (!updateSelectionLimit()) {
                            searchTags(finalText);
                        }
                    }
                }
            }, 500);
        }
    };

    public InterestSelectionFragment() {
        // required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here; listeners and toolbar content are added in onActivityCreated,
        // after these fields are set.
        View view = inflater.inflate(R.layout.fragment_interest_selection, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.app_bar);
        selectedTagsLayout = (LinearLayout) view.findViewById(R.id.selected_tags);
        selectedTagsFlow = (FlowLayout) view.findViewById(R.id.selected_tags_fl);
        tagTextboxFrame = (FrameLayout) view.findViewById(R.id.tag_textbox_fl);
        allTagsSelectedFrame = (FrameLayout) view.findViewById(R.id.all_tags_selected_text);
        selectTagsText = (TextView) view.findViewById(R.id.select_tags_text);
        selectTagsText.setText(resources.getString(R.string.choose_interests_and_location));
        TextView tagSelectedText = (TextView) view.findViewById(R.id.all_tags_selected_tv);
        // The limit message shows the current maxTags value as text.
        tagSelectedText.setText(resources.getString(R.string.max_tags_limit_reached, String.valueOf(AppGlobals.maxTags)));

        allTagsLayout = (LinearLayout) view.findViewById(R.id.all_tags);
        allTagsFlow = (FlowLayout) view.findViewById(R.id.all_tags_fl);
        tagEditText = (EditText) view.findViewById(R.id.add_tags_edit);
        addTagButton = (TextView) view.findViewById(R.id.add_tag_btn);
        loaderImage = (ImageView) view.findViewById(R.id.fetching_tags_loader);
        // The loader's background must be an AnimationDrawable, since setLoaderVisible starts and
        // stops it through this field.
        loaderAnimation = (AnimationDrawable) loaderImage.getBackground();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, resources.getString(R.string.interests));
        // The back and done buttons are built in code and given fixed ids, which is how onClick
        // tells them apart.
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        backButton.setOnClickListener(this);

        doneButton = new PepoTextView(getActivity());
        doneButton.setText(R.string.continueButton);
        doneButton.setTextSize(16f);
        doneButton.setTextColor(resources.getColor(R.color.color_30b3c5));
        doneButton.setId(R.id.done);
        ToolbarHelper.addEndView(getActivity(), toolbar, doneButton);
        // Done starts at half opacity. updateSelectionLimit raises it to full once enough tags are
        // chosen, and updateLimitLayout can dim it again.
        doneButton.setAlpha(0.5f);
        doneButton.setOnClickListener(this);
        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }

        // Caps the typed text at TagsConfig.getTagMaxChar characters before the watcher sees it.
        tagEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(TagsConfig.getTagMaxChar())});
        tagEditText.addTextChangedListener(tagTextWatcher);

        addTagButton.setOnClickListener(this);
        // Enlarges the small add button's touch area by 20.
        ToolbarHelper.expandTouchArea(addTagButton, 20);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current sign-up step.
        SignUpFlowManager.getInstance().setCurrentScreen(ScreenNames.getScreenName(getClass().getSimpleName()));
        // Loads suggestions unless the maximum is already reached; searchTags answers from the
        // cache when it has results, so returning to the screen avoids a request.
        if (!updateSelectionLimit()) {
            searchTags("");
        }
        // Rebuilds the selected chips from the map, clearing the row first so chips are not
        // doubled; HashMap iteration order is unspecified, so chip order can differ from selection
        // order.
        if (!selectedTags.isEmpty() || hasLocation()) {
            selectedTagsFlow.removeAllViews();
            for (Map.Entry<String, Tag> entry : selectedTags.entrySet()) {
                String key = entry.getKey();
                selectedTagsFlow.addView(createSelectedTagView(key, false));
            }
        }

        // The location chip is added last through setLocation, which also reruns the limit check.
        if (hasLocation()) {
            setLocation(this.location);
        }

        ((com.talronix.pepoandroid.BaseActivity) getActivity()).refreshNetworkViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails at once with a
        // RuntimeException.
        if (context instanceof OnInterestSelectionFragmentListener) {
            listener = (OnInterestSelectionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnInterestSelectionFragmentListener");
        }
    }

    private InstallDialogBuilder tagLimitDialog = null;

    public void showTagLimitDialog() {

        // Created lazily on first use and reused by later calls, so one dialog instance serves
        // this fragment.
        if (tagLimitDialog == null) {
            String msg = ResourceHelper.getStringValue(R.string.allowed_tag_chars_msg);
            String heading = ResourceHelper.getStringValue(R.string.allowed_tag_chars_heading);
            tagLimitDialog = new InstallDialogBuilder(heading, msg, getContext());
            tagLimitDialog.setShowCancel(false);
        }

        tagLimitDialog.show();
    }

    /**
     * Builds a suggestion chip; the view tag carries the tag name, and the tag_tv id routes a tap
     * to selection in onClick.
     */
    private TextView createTagView(Tag t) {
        TextView tagTextView = new PepoTextView(AppGlobals.application);
        tagTextView.setText(t.getName());
        tagTextView.setPadding((int) resources.getDimension(R.dimen.dp_19), (int) resources.getDimension(R.dimen.dp_9), (int) resources.getDimension(R.dimen.dp_19), (int) resources.getDimension(R.dimen.dp_9));
        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tagTextView.setBackground(resources.getDrawable(R.drawable.round_corner_rectangle_30b3c5));
        tagTextView.setTextColor(resources.getColor(R.color.color_30b3c5));
        tagTextView.setId(R.id.tag_tv);
        tagTextView.setTag(t.getName());
        tagTextView.setOnClickListener(this);
        // layout
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) resources.getDimension(R.dimen.dp_6);
        layoutParams.bottomMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.leftMargin = margin;
        tagTextView.setLayoutParams(layoutParams);
        return tagTextView;
    }

    /**
     * Builds a chip for the selected row. The text gets a trailing X mark, but the view tag keeps
     * the bare name, which deselectTag uses as the map key. The location flag switches the id to
     * location_cross and adds the pin icon.
     */
    private TextView createSelectedTagView(String tag, Boolean location) {
        TextView tagTextView = new PepoTextView(AppGlobals.application);
        tagTextView.setText(tag + "    X");
        tagTextView.setPadding((int) resources.getDimension(R.dimen.dp_19), (int) resources.getDimension(R.dimen.dp_9), (int) resources.getDimension(R.dimen.dp_19), (int) resources.getDimension(R.dimen.dp_9));
        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tagTextView.setBackground(resources.getDrawable(R.drawable.round_corner_rectangle_30b3c5));
        tagTextView.setTextColor(resources.getColor(R.color.color_30b3c5));
        if (location) {
            tagTextView.setId(R.id.location_cross);
            tagTextView.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.location_blue_icon), null, null, null);
            tagTextView.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_5));
        } else {
            tagTextView.setId(R.id.tag_tv_selected);
        }
        tagTextView.setTag(tag);
        tagTextView.setOnClickListener(this);

        // layout
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) resources.getDimension(R.dimen.dp_6);
        layoutParams.bottomMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.leftMargin = margin;
        tagTextView.setLayoutParams(layoutParams);
        return tagTextView;
    }

    /**
     * An empty query with cached results is answered from searchResults without a request. Every
     * other case, including an empty query before the cache is filled, goes to the network.
     */
    private void searchTags(String query) {
        try {
            if (TextUtils.isEmpty(query) && searchResults.size() > 0) {
                tagsByName.clear();
                tagNames.clear();
                for (int i = 0; i < searchResults.size(); i++) {
                    Tag t = searchResults.get(i);
                    tagsByName.put(t.getName(), t);
                    tagNames.add(t.getName());
                }

                refreshAllTags();
                addLocationTag();
            } else {
                // The loader stays visible until the response listener hides it.
                setLoaderVisible(true);
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject data = new JSONObject();
                // With a null query the request is sent without a q field.
                if (query != null) {
                    data.put("q", query);
                }

                // method 0 is GET
                ApiJsonRequest req = ApiJsonRequest.create(
                        0, "api/v1/tag/search",
                        data, null, createSearchListener(), null);
                // Tags the request with this screen's name so its queued requests can be found as
                // a group in the queue.
                req.setTag("InterestSelection");
                queue.add(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createSearchListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSearchResponse(response);
            }

            public void handleSearchResponse(JSONObject response) {
                try {
                    // Hides the loader before checking the result, so it stops even when the
                    // response reports failure.
                    setLoaderVisible(false);
                    // On a false or missing success flag, the previous suggestions stay as they
                    // are.
                    if (response != null && response.optBoolean("success")) {
                        tagsByName.clear();
                        tagNames.clear();
                        JSONObject data = response.getJSONObject("data");

                        JSONObject metaData = data.getJSONObject("meta");
                        // An empty q in the response meta marks the initial, unfiltered search;
                        // only its results are added to the cache, and only it shows the location
                        // chip.
                        boolean isInitialSearch = TextUtils.isEmpty(metaData.optString("q"));

                        String resultType = data.getString("result_type");
                        // result_type names the key inside data that holds the tag array.
                        JSONArray result = data.getJSONArray(resultType);
                        for (int i = 0; i < result.length(); ++i) {
                            Tag t = new Tag(result.getJSONObject(i));
                            tagsByName.put(t.getName(), t);
                            tagNames.add(t.getName());

                            if (isInitialSearch) {
                                searchResults.add(t);
                            }
                        }

                        // The redraw happens after the maps are filled. The location chip is
                        // inserted after the redraw because refreshAllTags removes every view.
                        refreshAllTags();
                        if (isInitialSearch) {
                            addLocationTag();
                        }
                    }
                } catch (Exception e) {
                    // A parse failure midway leaves the maps holding only the tags read so far,
                    // and no redraw happens.
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Receives the result of updateProfile from onContinueClicked. On success, the sign-up session
     * is reset and the host is told it may move on; otherwise a short toast is shown and the user
     * stays here.
     */
    @Override
    public void onUpdateProfileResponse(JSONObject response) {
        if (response != null && response.optBoolean("success")) {
            SignUpFlowManager.getInstance().resetSession(true, false);
            if (listener != null) {
                listener.canSeekBackward();
            }
        } else {
            Toast.makeText(AppGlobals.application, resources.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows and starts, or hides and stops, the loader image and its animation together.
     */
    private void setLoaderVisible(boolean visible) {
        if (visible) {
            loaderImage.setVisibility(View.VISIBLE);
            loaderAnimation.start();
        } else {
            loaderImage.setVisibility(View.GONE);
            loaderAnimation.stop();
        }
    }

    private void addLocationTag() {
        // Added only when no place is set, at index 0 so it leads the suggestions. It has no view
        // tag, only the location_tag id, which makes onClick ask the host for a location.
        if (!hasLocation()) {
            TextView tagTextView = new PepoTextView(AppGlobals.application);
            tagTextView.setText(CommonUtils.capitalize("location"));
            tagTextView.setPadding((int) resources.getDimension(R.dimen.dp_19), (int) resources.getDimension(R.dimen.dp_9), (int) resources.getDimension(R.dimen.dp_19), (int) resources.getDimension(R.dimen.dp_9));
            tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            tagTextView.setBackground(resources.getDrawable(R.drawable.e6f6f6_round_corner_rectangle_30b3c5));
            tagTextView.setTextColor(resources.getColor(R.color.color_30b3c5));
            tagTextView.setId(R.id.location_tag);
            tagTextView.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.location_blue_icon), null, null, null);
            tagTextView.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_5));
            tagTextView.setOnClickListener(this);
            // layout
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            int margin = (int) resources.getDimension(R.dimen.dp_6);
            layoutParams.bottomMargin = margin;
            layoutParams.topMargin = margin;
            layoutParams.rightMargin = margin;
            layoutParams.leftMargin = margin;
            tagTextView.setLayoutParams(layoutParams);
            allTagsFlow.addView(tagTextView, 0);
        }
    }

    /**
     * The value is null when the name is not among the current results, for example a tag typed by
     * the user, but the key still counts toward the limits. The suggestion chip itself is removed
     * by the caller's animation, not here.
     */
    private void selectTag(String tagName) {
        Tag t = tagsByName.get(tagName);
        selectedTags.put(tagName, t);
        selectedTagsFlow.addView(createSelectedTagView(tagName, false));
    }

    private void deselectTag(String tagName) {
        // Suggestions are redrawn only when the removed entry had a Tag value and that name is in
        // the current results. A removed typed tag, or a location chip whose text is not a key,
        // leaves the list untouched.
        Tag t = selectedTags.get(tagName);
        selectedTags.remove(tagName);
        if (t != null) {
            if (tagsByName.containsKey(tagName)) {
                refreshAllTags();
                // The location chip returns only while no place is set and the box is empty, which
                // is when the unfiltered suggestions are showing.
                if (!hasLocation() && TextUtils.isEmpty(tagEditText.getText().toString())) {
                    addLocationTag();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the click listeners and the watcher and empties both flows before the fragment
        // goes away.
        backButton.setOnClickListener(null);
        doneButton.setOnClickListener(null);
        addTagButton.setOnClickListener(null);
        tagEditText.removeTextChangedListener(tagTextWatcher);
        tagTextWatcher = null;
        allTagsFlow.removeAllViews();
        selectedTagsFlow.removeAllViews();
        if (listener != null) {
            listener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard on every tap before dispatching by view id.
        CommonUtils.hideKeyboard((Context) getActivity());
        switch (v.getId()) {
            case R.id.app_bar_back:
                listener.onToolbarBackPressed();
                break;
            case R.id.location_tag:
                listener.requestLocation(true);
                break;
            case R.id.tag_tv_selected:
                updateLimitLayout(false);
                deselectTag((String) v.getTag());

                // The chip shrinks from its current width to 0 and is removed from the flow only
                // when the animation ends, while the map has already changed.
                TagRemoveAnimation a = new TagRemoveAnimation(v, v.getWidth(), 0);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        selectedTagsFlow.removeView(v);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(a);
                break;
            case R.id.location_cross:
                updateLimitLayout(true);
                // The chip's tag is the city and country text, which is not a selected-tag key
                // unless a tag with that exact text was chosen, so deselectTag normally changes
                // nothing; clearing the location field is what removes the place.
                deselectTag((String) v.getTag());
                location = null;
                TagRemoveAnimation ta = new TagRemoveAnimation(v, v.getWidth(), 0);
                ta.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        selectedTagsFlow.removeView(v);
                        // The location suggestion returns only after the chip is gone, when
                        // location is already null.
                        addLocationTag();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(ta);
                break;
            case R.id.tag_tv:
                String clickedTag = (String) v.getTag();
                // The tapped tag joins the selected row at once while its suggestion chip animates
                // out of the list.
                selectTag(clickedTag);
                TagRemoveAnimation anim = new TagRemoveAnimation(v, v.getWidth(), 0);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        allTagsFlow.removeView(v);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(anim);
                // Clearing the box fires the watcher, which schedules a search for the empty text
                // that is served from the cache when it has results; updateSelectionLimit then
                // checks the new count.
                tagEditText.setText("");
                updateSelectionLimit();
                break;
            case R.id.add_tag_btn:
                onAddTagClicked(v);
                break;
            case R.id.done:
                onContinueClicked(v);
                break;
            default:
                break;
        }
    }

    private void onContinueClicked(View v) {
        int noOfTagsSelected = selectedTags.size();
        boolean hasLocation = hasLocation();
        // Continuing needs at least AppGlobals.minTagsToSelect tags. A location is optional and is
        // only reported as has_location.
        boolean hasReachedTagLimit = noOfTagsSelected >= AppGlobals.minTagsToSelect;
        JSONObject jsonPepoData = buildTrackingParams();
        try {
            jsonPepoData.put("action", "continue");
            jsonPepoData.put("has_location", hasLocation ? 1 : 0);
            jsonPepoData.put("no_of_tags_selected", noOfTagsSelected);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On success, the tag keys are saved to the sign-up manager along with the place, which
        // may be null.
        if (hasReachedTagLimit) {
            // save selected tags
            JSONArray tags = new JSONArray();
            for (Map.Entry<String, Tag> entry : selectedTags.entrySet()) {
                tags.put(entry.getKey());
            }
            SignUpFlowManager.getInstance().setTags(tags);
            SignUpFlowManager.getInstance().setCurrentLocation(this.location);
            // A signed-in user gets a profile update whose reply arrives in
            // onUpdateProfileResponse. Without one, the host is told to move on at once and the
            // event is tracked here.
            if (AppGlobals.currentUser != null) {
                UserRequests userRequests = new UserRequests();
                userRequests.setUpdateProfileListener(this);
                userRequests.updateProfile(null, this.location, tags, null, null, jsonPepoData, SignUpFlowManager.getInstance().prefixedKey("updateProfile"));
            } else {
                listener.canSeekBackward();
                AnalyticsTracker.trackEvent("pepo_fe_event", jsonPepoData);
            }
        } else {
            // Builds the count phrase with a plural: minTagsToSelect 3 gives "3 interest tags" and
            // 1 gives "1 interest tag".
            String text = getString(R.string.select_interest_tags, (AppGlobals.minTagsToSelect + " interest " + (AppGlobals.minTagsToSelect > 1 ? "tags" : "tag")));
            validationDialog = new InstallDialogBuilder("", text, getActivity());
            validationDialog.setOkLabel(AppGlobals.application.getResources().getString(R.string.ok));
            validationDialog.setShowCancel(false);
            validationDialog.setShowBottom(false);
            validationDialog.show();

            try {
                jsonPepoData.put("error_code", "err_frontend_validation");
                AnalyticsTracker.trackEvent("pepo_fe_event", jsonPepoData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onAddTagClicked(View v) {
        // Trimmed text; a blank or all-space box does nothing and sends no event.
        String clickText = tagEditText.getText().toString().trim();
        JSONObject jsonPepoData = buildTrackingParams();
        try {
            jsonPepoData.put("action", "add_button_click");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (clickText.length() >= 1) {
            // Input rejected by TagParser shows the limit dialog, keeps the text in the box and
            // sends no event.
            if (!TagParser.isValidTagInput(clickText)) {
                showTagLimitDialog();
            } else {
                // A duplicate, compared ignoring case, is not added but still clears the box and
                // is tracked with a validation error code.
                if (!isTagSelected(clickText)) {
                    selectTag(clickText);
                } else {
                    try {
                        jsonPepoData.put("error_code", "err_frontend_validation");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                tagEditText.setText("");
                AnalyticsTracker.trackEvent("pepo_fe_event", jsonPepoData);
            }
        }
    }

    /**
     * Linear scan over the selected keys with a case-insensitive compare; "Travel" matches a
     * selected "travel".
     */
    private boolean isTagSelected(String tag) {
        boolean found = false;
        for (Map.Entry<String, Tag> entry : selectedTags.entrySet()) {
            found = entry.getKey().equalsIgnoreCase(tag);
            if (found) {
                break;
            }
        }

        return found;
    }

    /**
     * Formats the chip as city and country, so city Paris and country France give "Paris, France".
     * The place is stored before the limit check, so that check sees hasLocation true and can
     * switch to the all-selected layout when the tag count is also full.
     */
    public void setLocation(Place p) {
        String text = p.getCity() + ", " + p.getCountry();
        this.location = p;
        selectedTagsFlow.addView(createSelectedTagView(text, true));
        updateSelectionLimit();
    }

    /**
     * Callbacks the host activity implements: requestLocation for the location chip,
     * canSeekBackward when continuing succeeds and onToolbarBackPressed for the back arrow.
     */
    public interface OnInterestSelectionFragmentListener {
        void requestLocation(boolean isFromInterestScreen);

        void canSeekBackward();

        void onToolbarBackPressed();
    }

    /**
     * Shrinks a view's width linearly from startWidth to endWidth over 300 ms while fading it out,
     * holding its height at the current value.
     */
    private class TagRemoveAnimation extends Animation {
        private View targetView;
        private float endWidth;
        private float startWidth;

        public TagRemoveAnimation(View targetView, float startWidth, float endWidth) {
            this.endWidth = endWidth;
            this.startWidth = startWidth;
            this.targetView = targetView;
            this.setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float height = (float) this.targetView.getHeight();
            // For example, startWidth 200 and endWidth 0 at interpolatedTime 0.25 give width 200 +
            // (0 - 200) * 0.25 = 150 and alpha 0.75.
            float width = this.startWidth + (this.endWidth - this.startWidth) * interpolatedTime;
            android.view.ViewGroup.LayoutParams tvLayoutParams = targetView.getLayoutParams();
            tvLayoutParams.height = (int) height;
            tvLayoutParams.width = (int) width;
            targetView.requestLayout();
            targetView.setAlpha((float) (1 - interpolatedTime));
        }
    }

    /**
     * Returns true only when the selected count equals maxTags. It raises the done button once the
     * minimum is met but never dims it.
     */
    private boolean updateSelectionLimit() {
        boolean maxLimitReached = false;
        if (selectedTags.size() >= AppGlobals.minTagsToSelect) {
            doneButton.setAlpha(1f);
        }
        if (selectedTags.size() == AppGlobals.maxTags) {
            maxLimitReached = true;
            allTagsFlow.removeAllViews();
            tagEditText.setEnabled(false);
            tagEditText.setAlpha(0.5f);
            addTagButton.setVisibility(View.GONE);

            // Without a place, the location chip stays as the only suggestion; with one, the list
            // and text box are replaced by the all-selected message.
            if (!hasLocation()) {
                addLocationTag();
            } else {
                allTagsLayout.setVisibility(View.GONE);
                tagTextboxFrame.setVisibility(View.GONE);
                allTagsSelectedFrame.setVisibility(View.VISIBLE);
            }
        }
        return maxLimitReached;
    }

    /**
     * Always called before the deselection, so every size check counts the tag still to be
     * removed. For example, with minTagsToSelect 3 and 3 selected, removing one gives 3 <= 3, which
     * dims the done button, and the count drops to 2 afterwards.
     */
    private void updateLimitLayout(boolean withoutAdd) {

        // Restores the text box and suggestion list if the all-selected message was showing.
        if (allTagsSelectedFrame.getVisibility() == View.VISIBLE) {
            allTagsSelectedFrame.setVisibility(View.GONE);
            tagTextboxFrame.setVisibility(View.VISIBLE);
            allTagsLayout.setVisibility(View.VISIBLE);
        }
        // A tag removal at the maximum refills suggestions through searchTags with an empty query.
        // A location removal only empties the list, and the location chip is added when its
        // animation ends.
        if (selectedTags.size() == AppGlobals.maxTags) {
            if (!withoutAdd) {
                tagEditText.setEnabled(false);
                tagEditText.setAlpha(0.5f);
                searchTags("");
            } else {
                allTagsFlow.removeAllViews();
            }
        }
        // This holds whenever the previous check did, so the box ends enabled at full opacity with
        // the add button hidden, even after the branch above disabled it.
        if (selectedTags.size() <= AppGlobals.maxTags) {
            tagEditText.setAlpha(1f);
            tagEditText.setEnabled(true);
            addTagButton.setVisibility(View.GONE);
        }
        if (!withoutAdd) {
            // Only tag removals can dim done; removing the location leaves it as it is, since a
            // location does not count toward the minimum.
            if (selectedTags.size() <= AppGlobals.minTagsToSelect) {
                doneButton.setAlpha(0.5f);
            }
        }

    }

    private boolean hasLocation() {
        return this.location != null;
    }

    /**
     * Clears the suggestion flow, location chip included, and adds a chip for each result name not
     * already selected, in server order; callers re-add the location chip when needed.
     */
    private void refreshAllTags() {
        allTagsFlow.removeAllViews();
        for (int i = 0; i < tagNames.size(); ++i) {
            String tagName = tagNames.get(i);
            if (!isTagSelected(tagName)) {
                Tag t = tagsByName.get(tagName);
                allTagsFlow.addView(createTagView(t));
            }
        }
    }
}
