/*
 * Lets the user pick a country from a sectioned, searchable list and hands the chosen Country to
 * the host activity. Countries are built from a string-array resource whose entries hold a dial
 * code and a region code. They are kept in a TreeMap sorted by display name, then turned into
 * header rows and item rows for SectionedListAdapter. Typing a query replaces those rows with a
 * flat list of matches, and clearing the query rebuilds the sectioned list. The constructor
 * records the previous screen as the referrer, and onActivityCreated sends it in a content-view
 * analytics event.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.customview.emptystate.NoResultsView;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.SectionedListAdapter;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.tracking.TrackingRefManager;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Country;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CountryPickerFragment extends ListFragment implements View.OnClickListener, View.OnTouchListener {
    private ListView countryList;
    private CountryPickerListener listener;
    private View rootView;
    private ImageView backButton;
    private RelativeLayout mainLayout;
    private NoResultsView noResultsView;
    private Activity activity;
    private EditText searchEditText;
    /**
     * One entry per header: {upper-cased header, index of its header row, index of its last item
     * row}, built by buildListItems.
     */
    private List<Object[]> sectionIndex = new ArrayList<>();
    /**
     * The rows the adapter shows. buildListItems and filterCountries rebuild them in place, and
     * the item click handler indexes into them by the clicked position.
     */
    private List<SectionedListAdapter.ListRow> listItems = new ArrayList<>();
    /**
     * Keyed by display name and sorted by natural String order, so the list comes out
     * alphabetical. Two codes that share a display name keep only the last one loaded.
     */
    TreeMap<String, Country> countriesByName = new TreeMap<>();
    /**
     * Maps each header to the index of its header row. It is never cleared, but each rebuild
     * overwrites the entry for every header it meets.
     */
    private HashMap<String, Integer> sectionPositions = new HashMap<>();
    private SectionedListAdapter countryAdapter= new SectionedListAdapter();
    private TextWatcher searchWatcher;
    /**
     * Static, so all instances share it. Each constructor call overwrites it with the screen that
     * was current before this picker.
     */
    private static String referrerScreen = null;

    public CountryPickerFragment() {
        // The order matters: the current screen is read as the referrer before this picker names
        // itself as current.
        TrackingRefManager refManager = TrackingRefManager.getInstance();
        referrerScreen = refManager.getCurrentScreen();
        refManager.setCurrentScreen(ScreenNames.getScreenName(this.getClass().getSimpleName()));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity  = getActivity();
        CommonUtils.hideKeyboard(activity);
        ToolbarHelper.setAppBarTitle(activity,  (Toolbar) rootView.findViewById(R.id.app_bar), org.apache.commons.lang3.text.WordUtils.capitalize(getTag()));

        backButton = new ImageView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(activity, (Toolbar) rootView.findViewById(R.id.app_bar), backButton);

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country c;
                // Header rows are ignored. An item row's text is the display name, which is also
                // its key in countriesByName, so the lookup finds the matching Country. This holds
                // for both the sectioned and the filtered list.
                SectionedListAdapter.ListRow  row = listItems.get(position);
                if(row instanceof SectionedListAdapter.ItemRow) {
                    SectionedListAdapter.ItemRow item = (SectionedListAdapter.ItemRow)row;
                    c = countriesByName.get(item.text);
                    if (listener != null) {
                        listener.onCountrySelected(c);
                    }
                }
            }
        });

        // Focuses the search box and asks for the soft keyboard when the screen opens.
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on any focus change, both gaining and losing focus, and hides the keyboard
                // each time.
                CommonUtils.hideKeyboardForView(getActivity(),searchEditText);
            }
        });
        noResultsView = new NoResultsView(activity, mainLayout);
        noResultsView.setErrorText("We couldn\u2019t find any country.");
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query brings back the full list with its headers. Any other text
                // switches to the flat filtered list.
                if (s.toString().equals("")) {
                    // reset list
                    setNoResultsVisible(false);
                    buildListItems();
                    countryAdapter.notifyDataSetChanged();
                    countryList.setVisibility(View.VISIBLE);
                } else {
                    // perform filtering
                    filterCountries(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchEditText.addTextChangedListener(searchWatcher);
        // Exceptions here are only printed, so a failure to track the event does not stop the
        // screen from working.
        try{
            JSONObject eventData = new JSONObject();
            eventData.put("event_name","fb_mobile_content_view");
            JSONObject params  = new JSONObject();
            params.put("screen", ScreenNames.getScreenName(this.getClass().getSimpleName()));
            params.put("ref_screen",referrerScreen);
            eventData.put("params",params);
            AnalyticsTracker.trackEventJson(eventData);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_bar_back:
                if (listener != null) {
                    listener.onBackRequested();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on root_view are consumed, so they do not pass through to what lies under
        // the picker.
        boolean consume = true;

        switch (v.getId()) {
            // consume touches on the root view
            case R.id.root_view:
                break;
            default:
                consume = false;
        }

        return consume;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host activity must implement CountryPickerListener, otherwise attaching throws.
        if (context instanceof CountryPickerFragment.CountryPickerListener) {
            listener = (CountryPickerFragment.CountryPickerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_country_picker, container, false);
        sectionIndex.clear();
        searchEditText = (EditText)rootView.findViewById(R.id.search_txt);
        countryList    = (ListView) rootView.findViewById(android.R.id.list);
        mainLayout     = (RelativeLayout)rootView.findViewById(R.id.main_layout);
        searchEditText.requestFocus();

        // loadCountries adds to a map that is never cleared. When the view is rebuilt, the same
        // display names overwrite their own entries instead of adding duplicates.
        loadCountries();
        buildListItems();
        countryAdapter.setItems(listItems);

        setListAdapter(countryAdapter);
        rootView.findViewById(R.id.root_view).setOnTouchListener(this);
        return rootView;
    }


    /**
     * Walks the sorted map and adds a header row whenever the first letter changes, with names
     * starting with a digit grouped under "#". For example, Albania, Algeria, Belgium gives rows 0
     * A, 1 Albania, 2 Algeria. At Belgium, mappedPosition is 3 - 1 = 2, so {"A", 0, 2} is added
     * and sectionStart becomes 3. Then come 3 B and 4 Belgium, and the final section added after
     * the loop is {"B", 3, 4}.
     */
    private void buildListItems() {

        Pattern digit  = Pattern.compile("[0-9]");
        String lastHeader = null;
        Object[] row;

        listItems.clear();
        sectionIndex.clear();
        int sectionStart = 0;
        try {
            for (Map.Entry<String, Country> entry : countriesByName.entrySet()) {
                Country c = entry.getValue();
                String key = entry.getKey();
                // An empty name would throw here. The catch below then stops the walk, leaving the
                // rows built so far.
                String header = c.getName().substring(0, 1);
                if (digit.matcher(header).matches()) {
                    header = "#";
                }

                // A section is closed only when the next header differs, so the last section is
                // closed after the loop instead.
                if (lastHeader != null && !header.equals(lastHeader)) {
                    int mappedPosition = listItems.size() - 1;
                    row = new Object[] { lastHeader.toUpperCase(Locale.US),sectionStart, mappedPosition };
                    sectionIndex.add(row);
                    sectionStart = mappedPosition + 1;
                }

                if (!header.equals(lastHeader)) {
                    listItems.add(new SectionedListAdapter.SectionRow(header));
                    sectionPositions.put(header, sectionStart);
                }

                listItems.add( new SectionedListAdapter.ItemRow(c.getName()));
                lastHeader = header;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (lastHeader != null) {
            row = new Object[] { lastHeader.toUpperCase(Locale.UK),sectionStart, listItems.size() - 1 };
            sectionIndex.add(row);
        }
    }

    @SuppressLint("DefaultLocale")
    private void filterCountries(String searchKeyword) {
        listItems.clear();
        Country c;

        for (Map.Entry<String, Country> entry : countriesByName.entrySet()) {
            c = entry.getValue();
            if (c.getName().toLowerCase(Locale.ENGLISH).contains(searchKeyword.toLowerCase(Locale.ENGLISH))) {
                listItems.add(new SectionedListAdapter.ItemRow(c.getName()));
            }
        }
        if (listItems.isEmpty()) {
            countryList.setVisibility(android.widget.ListView.GONE);
            setNoResultsVisible(true);
            countryAdapter.notifyDataSetChanged();
        } else {
            countryList.setVisibility(android.widget.ListView.VISIBLE);
            setNoResultsVisible(false);
            countryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The parent check stops the view being added twice or removed when it is not there. Before
     * onActivityCreated creates noResultsView, the method does nothing.
     */
    public void setNoResultsVisible(boolean visible){
        if(visible){
            if(noResultsView != null && noResultsView.getParent() == null) {
                mainLayout.addView(noResultsView);
            }
        }
        else{
            if(noResultsView != null && noResultsView.getParent() != null){
                mainLayout.removeView(noResultsView);
            }
        }

    }

    @Override
    public void onDetach() {
        // Removes every listener added in onCreateView and onActivityCreated. backButton and
        // searchEditText are used without null checks, so onActivityCreated must have run first.
        listener = null;
        if (countryList != null)
            countryList.setOnItemClickListener(null);
        backButton.setOnClickListener(null);
        rootView.findViewById(R.id.root_view).setOnTouchListener(null);
        searchEditText.removeTextChangedListener(searchWatcher);
        searchWatcher = null;
        searchEditText.setOnFocusChangeListener(null);
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    /**
     * Each entry is split on commas: item[0] must parse as an int exactly as written, and item[1]
     * is trimmed and used as the region code. A Locale made with only a region gives the country
     * name in the device's default language, and that name becomes both the Country name and the
     * map key.
     */
    private TreeMap<String, Country> loadCountries() {

        String[] ccodes = getResources().getStringArray(R.array.CountryCodes);

        for (int i = 0; i < ccodes.length; i++) {
            String[] item = ccodes[i].split(",");
            Country c = new Country();
            Locale locale = new Locale("", item[1].trim().toString());
            String dispCountry = locale.getDisplayCountry();

            c.setName(locale.getDisplayCountry());
            c.setCode(item[1].trim().toString());
            c.setDialCode(Integer.parseInt(item[0]));

            countriesByName.put(dispCountry, c);
        }

        return countriesByName;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both callbacks go to the host activity: a tapped item row calls onCountrySelected, and the
     * toolbar back button calls onBackRequested.
     */
    public interface CountryPickerListener {
        void onCountrySelected(Country country);
        void onBackRequested();
    }



}
