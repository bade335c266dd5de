/*
 * Shows the signup step that offers to import the phone's contacts, with a continue action and a
 * skip action. Continue checks the READ_CONTACTS permission and asks for it with request code 102
 * when it is missing. Once the permission is granted, it starts ImportContactTask on
 * AppGlobals.taskExecutor while a progress animation replaces the button. The task logs a
 * sync_tapped event and runs ContactImporter. On "success" it tells the host through
 * canSeekBackward, and on any other result it restores the button and sets an error on it. Skip
 * cancels a running import, logs a skip event and calls the same host method.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.ProfileSetupActivity;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ContactImporter;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Clicks on skip and continue arrive in onClick, and touches on the inner root view are swallowed
 * in onTouch.
 */
public class ImportContactsFragment extends TrackedBaseFragment implements View.OnClickListener, View.OnTouchListener {

    private ImageView progressView;
    private TextView skipView;
    private Button continueButton;
    private AnimationDrawable progressAnimation;
    private Activity activity;
    private View rootView;
    private OnContactsImportListener listener;
    private ArrayList<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> phoneContacts = new ArrayList<HashMap<String, String>>();
    /**
     * Assigned whenever the import starts.
     */
    private AsyncTask<String, Void, String> importTask = null;
    private int syncMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_contacts, container, false);
        rootView = view.findViewById(R.id.root_view);
        rootView.setOnTouchListener(this);
        ImageView upArrow =  (ImageView) view.findViewById(R.id.tooltip_pointer_up);
        upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_e6f6f6), PorterDuff.Mode.MULTIPLY);
        TextView secondLine = (TextView) view.findViewById(R.id.second_line);
        secondLine.setTypeface(TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf"),
                Typeface.NORMAL);
        continueButton = (Button) view.findViewById(R.id.continueB);
        skipView = (TextView) view.findViewById(R.id.address_book_sync_skip);
        progressView = (ImageView) view.findViewById(R.id.import_contacts_progress);
        // The progress view's background must be an AnimationDrawable in the layout, or this cast
        // fails when the view is built.
        progressAnimation = (AnimationDrawable) progressView.getBackground();
        syncMode = UserPreferences.getInstance().getDialCode();
        skipView.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        CommonUtils.hideKeyboard(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Answer to the request made in startContactImport; a denial, or an empty result when
            // the request is interrupted, leaves the screen as it was, with continue still
            // visible.
            case 102: {
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setLoading(true);
                    // Same start as the granted branch of startContactImport; the task is kept in
                    // importTask so that skip can cancel it.
                    importTask = new ImportContactTask("import_contacts").executeOnExecutor(AppGlobals.taskExecutor);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SignUpFlowManager.getInstance().setFlowType(ScreenNames.getScreenName(getClass().getSimpleName()));
        ((ProfileSetupActivity) activity).refreshNetworkViews();
        trackContentViewOnce();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnContactsImportListener) {
            listener = (OnContactsImportListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        CommonUtils.releaseViewResources(rootView,true);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        skipView.setOnClickListener(null);
        continueButton.setOnClickListener(null);
        rootView.setOnTouchListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.address_book_sync_skip:
                if(importTask != null){
                    // Once cancelled, the task's onPostExecute is not called, so the import does
                    // not reach the listener again after skip calls it below.
                    importTask.cancel(true);
                }
                if(listener!=null) {
                    try {
                        JSONObject data = buildTrackingParams();
                        data.put("action", "skip");
                        AnalyticsTracker.trackEvent("pepo_fe_event", data);
                    }catch (Exception exp){exp.printStackTrace();}
                    listener.canSeekBackward();
                }
                break;
            case R.id.continueB:
                startContactImport();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(v.getId()){
            case R.id.root_view:
                // Touches on the inner root view are consumed; touches on any other view pass on.
                return true;
        }
        return false;
    }

    private void startContactImport(){
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    "android.permission.READ_CONTACTS");
            // Without the permission, the import waits for onRequestPermissionsResult; with it,
            // the import starts at once.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 102);
            } else {
                setLoading(true);
                importTask = new ImportContactTask("import_contacts").executeOnExecutor(AppGlobals.taskExecutor);
            }
        } catch (Exception e) {e.printStackTrace();}
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoading(boolean isLoading) {
        if(progressView != null) {
            if(isLoading) {
                progressView.setVisibility(View.VISIBLE);
                progressAnimation.start();
            } else {
                progressView.setVisibility(View.GONE);
                progressAnimation.stop();
            }
        }
        if(continueButton != null){
            continueButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
    }

    public interface OnContactsImportListener {
        void canSeekBackward();
    }

    public class ImportContactTask extends AsyncTask<String, Void, String> {
        private String errorMessage;
        private String taskName;
        ImportContactTask(String taskName) {
            this.taskName = taskName;
        }

        @Override
        protected String doInBackground(String... params) {
            return syncContacts(params);
        }

        /**
         * Runs on the background thread; a failure to log the sync_tapped event is printed and
         * does not stop the import.
         */
        protected String syncContacts(String... params) {
            try {
                JSONObject data = buildTrackingParams();
                data.put("action", "sync_tapped");
                AnalyticsTracker.trackEvent("pepo_fe_event", data);
            }catch (Exception exp){exp.printStackTrace();}
            return ContactImporter.importContactsWithTracking("signup", buildTrackingParams());
        }

        @Override
        protected void onPostExecute(String result) {
            onSyncResult(result);
        }

        protected void onSyncResult(String result) {
            // A null result is treated like any value other than "success": loading stops and the
            // error is set on the continue button.
            if (result == null || !result.equals("success")) {
                setLoading(false);
                continueButton.setError(errorMessage);
            } else {
                // Moves on only if the fragment is still attached and the import was not
                // cancelled, since skip may already have told the host to move on.
                if (listener != null && isAdded() && !isCancelled()) {
                    listener.canSeekBackward();
                }
            }
        }
    }
}
