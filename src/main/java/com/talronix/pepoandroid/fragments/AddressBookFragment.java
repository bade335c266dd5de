/*
 * Shows the address-book page: whether contacts permission is granted, when contacts were last
 * uploaded and the stored contact total, and lets the user start an import or send an SMS invite.
 * Each time the page is selected, onSelected picks a state from stored preferences, or fetches
 * last-sync details from the server, which can start an automatic import on a first load. Imports
 * run in ImportContactTask on a shared executor, with the fragment registered as ContactImporter's
 * listener so onResult or onFinished can restore the synced layout. The resync button and its
 * loader also serve as the running-import flag, and every sync action is logged as an analytics
 * event.
 */
package com.talronix.pepoandroid.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ContactImporter;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.production.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookFragment extends BaseChildPageFragment implements View.OnClickListener, View.OnTouchListener,
        ContactImporter.ImportCallback {
    private FrameLayout loadProgressLayout;
    private LinearLayout connectedLayout;
    private TextView syncContactsView;
    private TextView resyncContactsView;
    private TextView addressBookConnectedView;
    private TextView friendsCountView;
    private TextView inviteFriendsView;
    private TextView inviteMoreView;
    private LinearLayout friendsCountLayout;

    /**
     * Both are the backgrounds of loader image views, so the layout must give those views an
     * animation-list background or the casts in onCreateView fail.
     */
    private AnimationDrawable syncingAnimation;
    private AnimationDrawable pageLoaderAnimation;

    private RelativeLayout noPermissionsLayout;

    private FrameLayout rootLayout;

    /**
     * Its visibility is read in handleLastSyncDetails as the sign that an import is running, so it
     * must stay in step with setSyncing.
     */
    private ImageView syncingContactsLoader;
    /**
     * Only set and cleared here; ContactSyncListener declares no methods.
     */
    private AddressBookFragment.ContactSyncListener syncListener;

    /**
     * Loaded from the app assets each time an instance is built; the semibold face marks the
     * highlighted parts of the last-synced text and the regular face is used in italic for the
     * hint texts.
     */
    Typeface semiboldTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");
    Typeface regularTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");

    /**
     * The arguments are an empty bundle; the fragment takes no parameters.
     */
    public static AddressBookFragment newInstance() {
        AddressBookFragment fragment = new AddressBookFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_address_book, container, false);

        rootLayout = (FrameLayout) rootView.findViewById(R.id.root_fl);
        syncContactsView = (TextView)rootView.findViewById(R.id.sync_contacts_tv);
        syncContactsView.setOnClickListener(this);

        resyncContactsView = (TextView)rootView.findViewById(R.id.resync_contacts);
        resyncContactsView.setOnClickListener(this);

        addressBookConnectedView = (TextView) rootView.findViewById(R.id.address_book_connected_tv);
        TextView findFriendsText = (TextView)rootView.findViewById(R.id.find_your_friends_text_tv);
        findFriendsText.setTypeface(regularTypeface, Typeface.ITALIC);
        TextView encryptionText = (TextView)rootView.findViewById(R.id.encryption_tv);
        encryptionText.setTypeface(regularTypeface, Typeface.ITALIC);
        TextView connectedEncryptionText = (TextView)rootView.findViewById(R.id.connected_encryption_tv);
        connectedEncryptionText.setTypeface(regularTypeface, Typeface.ITALIC);
        connectedLayout = (LinearLayout) rootView.findViewById(R.id.connected_ll);

        noPermissionsLayout = (RelativeLayout) rootView.findViewById(R.id.no_permissions_rl);
        friendsCountView = (TextView)rootView.findViewById(R.id.friends_count_tv);
        inviteFriendsView = (TextView)rootView.findViewById(R.id.invite_friends_tv);
        inviteFriendsView .setOnClickListener(this);

        friendsCountLayout = (LinearLayout) rootView.findViewById(R.id.friends_count_ll);
        inviteMoreView = (TextView)rootView.findViewById(R.id.invite_more_tv);
        // Touches on the root frame are consumed in onTouch.
        rootView.findViewById(R.id.root_fl).setOnTouchListener(this);
        syncingContactsLoader = (ImageView)rootView.findViewById(R.id.syncing_contacts_loader);
        syncingAnimation = (AnimationDrawable) rootView.findViewById(R.id.syncing_contacts_loader).getBackground();
        pageLoaderAnimation = (AnimationDrawable) rootView.findViewById(R.id.page_loader_iv).getBackground();


        loadProgressLayout = (FrameLayout)rootView.findViewById(R.id.load_progress);
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // Both stored values must be positive to skip the server call; a stored sync time with a
        // zero contact total still fetches fresh details.
        if (hasContactsPermission()) {
            if (AppGlobals.preferences.getLong("address_book_last_synced_at", 0) > 0
                    && AppGlobals.preferences.getInt("total_contacts_on_pepo", 0) > 0) {
                showSyncedState();
            } else {
                fetchLastSyncDetails();
            }
        } else {
            showNoPermissionState();
        }
    }

    private boolean hasContactsPermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onDetach() {
        // Cleared before super, together with the importer listener set in onPreExecute, so later
        // import callbacks no longer reach this fragment or its released views.
        syncListener = null;
        CommonUtils.releaseViewResources(rootLayout, true);
        ContactImporter.setListener(null);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_contacts_tv:
                startSync();
                break;
            case R.id.invite_friends_tv:
                // Opens the SMS invite with an empty string and records invite_contact_friends.
                CommonUtils.sendSmsInvite(getActivity(), "");
                trackEvent("invite_contact_friends");
                break;
            case R.id.resync_contacts:
                resync();
                break;
            default:
                break;
        }
    }

    public void setSyncListener(AddressBookFragment.ContactSyncListener listener) {
        this.syncListener = listener;
    }

    /**
     * True while an import runs: the resync button is swapped for the animated loader. Only one of
     * the two views is shown at a time, and handleLastSyncDetails relies on that.
     */
    public void setSyncing(boolean shouldSync) {
        if (shouldSync) {
            resyncContactsView.setVisibility(View.GONE);
            syncingContactsLoader.setVisibility(View.VISIBLE);
            syncingAnimation.start();
        } else {
            resyncContactsView.setVisibility(View.VISIBLE);
            syncingContactsLoader.setVisibility(View.GONE);
            syncingAnimation.stop();
        }
    }

    /**
     * Passing true hides both content layouts behind the full-page loader; passing false only
     * hides the loader, so callers must then show a layout themselves, as showSyncedState and
     * showNoPermissionState do.
     */
    public void setPageLoading(boolean shouldSync) {
        if (shouldSync) {
            noPermissionsLayout.setVisibility(View.GONE);
            connectedLayout.setVisibility(View.GONE);
            loadProgressLayout.setVisibility(View.VISIBLE);
            pageLoaderAnimation.start();
        } else {
            loadProgressLayout.setVisibility(View.GONE);
            pageLoaderAnimation.stop();
        }
    }

    // The root layout consumes touches so they do not reach views beneath it
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.root_fl:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 102 is the code startSync passes with its READ_CONTACTS request; other codes are
            // ignored.
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is now granted, so startSync takes its import branch instead of
                    // asking again.
                    startSync();
                } else {
                    // A refusal is still logged as sync_tapped, with has_permission 0.
                    logSyncEvent("sync_tapped");
                }
                break;
        }
    }

    /**
     * Builds the layout from stored preferences only; it runs after a fetch, after an import and
     * when the fetch fails, and shows the never-synced text when no time is stored.
     */
    private void showSyncedState() {
        noPermissionsLayout.setVisibility(View.GONE);
        setPageLoading(false);
        showLastSynced(AppGlobals.preferences.getLong("address_book_last_synced_at", 0));
        showContactsCount(AppGlobals.preferences.getInt("total_contacts_on_pepo", 0));
        connectedLayout.setVisibility(View.VISIBLE);
    }

    private void showLastSynced(long lastSyncTime) {
        if (lastSyncTime > 0) {
            String dateTime = DateUtils.formatFullDateTime(lastSyncTime);
            String lastSyncText = AppGlobals.application.getResources().getString(R.string.last_synced, dateTime);

            SpannableString lastSyncedSpannedText = new SpannableString(lastSyncText);
            // Each highlighted span runs from the first occurrence of its text to that index plus
            // its length; for example, the phrase found at index 4 spans 4 to 15, since it is 11
            // characters long.
            int lastIndex = lastSyncText.indexOf("last sync'd");
            lastSyncedSpannedText.setSpan(new CustomTypefaceSpan("", semiboldTypeface), lastIndex, lastIndex + "last sync'd".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            lastIndex = lastSyncText.indexOf(dateTime);
            lastSyncedSpannedText.setSpan(new CustomTypefaceSpan("", semiboldTypeface), lastIndex, lastIndex + dateTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            addressBookConnectedView.setText(lastSyncedSpannedText);
        } else {
            addressBookConnectedView.setText(AppGlobals.application.getResources().getString(R.string.never_synced));
        }
    }

    private void showContactsCount(int contactCount) {
        // A zero or negative total hides the count row and switches the prompt to the plain invite
        // text.
        if (contactCount > 0) {
            friendsCountView.setText(String.valueOf(contactCount));
            inviteMoreView.setText(AppGlobals.application.getResources().getString(R.string.invite_more_contacts));
            friendsCountLayout.setVisibility(View.VISIBLE);
        } else {
            inviteMoreView.setText(AppGlobals.application.getResources().getString(R.string.invite_contacts_text));
            friendsCountLayout.setVisibility(View.GONE);
        }
    }

    private void showNoPermissionState() {
        connectedLayout.setVisibility(View.GONE);
        setPageLoading(false);
        noPermissionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same check as hasContactsPermission; used by the sync paths and the tracking payload.
     */
    private boolean checkContactsPermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without permission this only asks for it; the answer arrives in onRequestPermissionsResult
     * with code 102, which calls back here. With permission it refreshes the server details, marks
     * the import as running and starts it. Because setSyncing(true) runs before the fetch's
     * response can arrive, handleLastSyncDetails sees the loader visible and does not start a
     * second import. Any exception is printed and swallowed.
     */
    private void startSync() {
        try {
            if (!checkContactsPermission()) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 102);
            } else {
                fetchLastSyncDetails();
                setSyncing(true);
                new ImportContactTask(buildTrackingParams()).executeOnExecutor(AppGlobals.taskExecutor, new String[0]);
                logSyncEvent("sync_tapped");
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from handleLastSyncDetails on a first load; the same steps as resync, but logged
     * as first_time_auto_sync.
     */
    private void autoSync() {
        setSyncing(true);
        new ImportContactTask(buildTrackingParams()).executeOnExecutor(AppGlobals.taskExecutor, new String[0]);
        logSyncEvent("first_time_auto_sync");
    }

    /**
     * Skips the permission check and server fetch that startSync performs.
     */
    private void resync() {
        setSyncing(true);
        new ImportContactTask(buildTrackingParams()).executeOnExecutor(AppGlobals.taskExecutor, new String[0]);
        logSyncEvent("resync_tapped");
    }

    @Override
    public void onResult(JSONObject response) {
        try {
            setSyncing(false);
            if (response != null && response.getBoolean("success")) {
                showSyncedState();
                setSyncing(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
        // The view changes are posted to the UI thread because this callback can arrive from the
        // import's thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSyncedState();
                setSyncing(false);
            }
        });
    }

    /**
     * Raw AsyncTask that performs one contact import off the UI thread; its String result is not
     * used, since no onPostExecute is defined.
     */
    public class ImportContactTask extends AsyncTask {

        /**
         * Tracking parameters sent with the import; null selects the import without tracking.
         */
        JSONObject payload = null;
        public ImportContactTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected void onPreExecute() {
            // The fragment is registered as listener on the UI thread when the import is
            // started. onDetach clears it again.
            ContactImporter.setListener(AddressBookFragment.this);
        }

        @Override
        protected Object doInBackground(Object[] parameters) {
            // startSync, autoSync and resync all pass an empty String[], so the cast holds;
            // importContacts does not read the values.
            return importContacts((String[]) parameters);
        }

        protected String importContacts(String... values) {
            return payload == null ? ContactImporter.importContacts("pepoContact") :
                    ContactImporter.importContactsWithTracking("pepoContact", payload);
        }
    }

    private void fetchLastSyncDetails() {
        // Shows the full-page loader until createLastSyncListener's handler swaps in a state, or,
        // when the request fails, the synced layout as stored.
        setPageLoading(true);
        // A GET with an empty JSON body; the success path goes through createLastSyncListener.
        VolleyManager.getRequestQueue().add(ApiJsonRequest.create(Request.Method.GET,
                "api/v1/user/import-contacts/last-sync-details", new JSONObject(), null, createLastSyncListener(),
                new com.talronix.pepoandroid.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        showSyncedState();
                        ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                    }
                }));
    }

    private com.talronix.pepoandroid.volley.Response.Listener<JSONObject> createLastSyncListener() {
        return new com.talronix.pepoandroid.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleLastSyncDetails(response);
            }

            public void handleLastSyncDetails(JSONObject response) {
                Log.d("getLastSyncListener:", response.toString());
                ContactImporter.handleUploadResponse(response);
                // Read after handleUploadResponse, so it reflects whatever that call leaves in
                // preferences.
                boolean isFirstLoad = AppGlobals.preferences.getLong("address_book_last_synced_at", 0) == 0;
                // A first load with permission and no import running starts an automatic import. Every other case shows
                // the synced layout, which falls back to the never-synced text when no sync time
                // is stored.
                if (isFirstLoad && checkContactsPermission()
                        && syncingContactsLoader.getVisibility() != View.VISIBLE) {
                    autoSync();
                } else {
                    showSyncedState();
                }
            }
        };
    }

    public interface ContactSyncListener {
    }

    /**
     * Adds the action and has_permission (1 granted, 0 not) to the base tracking parameters; a
     * JSON error is printed and the event is still sent with whatever was added.
     */
    private void logSyncEvent(String action) {
        JSONObject tracking = buildTrackingParams();
        int isPermissionAvailable = checkContactsPermission() ? 1 : 0;
        try {
            tracking.put("action", action);
            tracking.put("has_permission", isPermissionAvailable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", tracking);
    }

    @Override
    protected void updateTrackingRefManager() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Same as logSyncEvent but without the permission flag; used for the invite button.
     */
    @Override
    public void trackEvent(String action) {
        JSONObject tracking = buildTrackingParams();
        try {
            tracking.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", tracking);
    }

}
