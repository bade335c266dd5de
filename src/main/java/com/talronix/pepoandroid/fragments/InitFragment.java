/*
 * Shows the launch screen layout and reports the first screen class to the hosting activity. The
 * host must implement InitFragmentListener, because onAttach throws otherwise and
 * onActivityCreated calls that listener without a null check. After the activity is created, the
 * fragment runs the prepare hook, asks the SignUpFlowManager singleton for the launch class and
 * passes it to onTargetResolved. On each resume it checks whether Google Play services are
 * available and tells the user when they are not.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.production.R;

public class InitFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null between those two callbacks,
     * which includes onActivityCreated.
     */
    private InitFragmentListener listener;

    private Activity activity;
    /**
     * Both copied from AppGlobals when the fragment is constructed, so they hold whatever
     * AppGlobals held at that moment.
     */
    private SharedPreferences preferences = AppGlobals.preferences;
    SharedPreferences.Editor preferencesEditor = AppGlobals.preferencesEditor;
    private Class targetClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_init, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        prepare();

        // Runs after prepare, so a subclass that overrides prepare can set up state before the
        // launch class is looked up.
        targetClass = SignUpFlowManager.getInstance().getLaunchClass();
        listener.onTargetResolved(targetClass);
    }

    // runs before the launch class is resolved; does nothing here
    public void prepare() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof InitFragmentListener) {
            listener = (InitFragmentListener) activity;
        } else {
            throw new RuntimeException(
                    activity.toString()
                            + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPlayServices();
    }

    /**
     * A recoverable error shows the Play services dialog with request code 9000, and any other
     * failure shows a long toast; onResume ignores the returned result.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        9000).show();
            } else {
                Toast.makeText(AppGlobals.application, "This device doesn't support Play services, App will not work normally.",
                        Toast.LENGTH_LONG).show();

            }
            return false;
        }

        return true;
    }

    public interface InitFragmentListener {
        void onTargetResolved(Class targetClass);
    }
}
