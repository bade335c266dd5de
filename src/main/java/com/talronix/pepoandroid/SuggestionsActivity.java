/*
 * Shows the onboarding list of people to follow, then moves on to MainActivity. When the fragment
 * reports its continue action, an analytics event is sent with the follow counts. MainActivity is
 * then started in a fresh, cleared task that carries this intent's action, data and extras, and
 * this task's activities are closed.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.fragments.FriendsRecommendationsFragment;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SuggestionsActivity extends BaseActivity implements FriendsRecommendationsFragment.OnFriendsRecommendationsFragmentInteractionListener {

    /**
     * Null until showRecommendationsFragment runs. It is read only to get the friend count for the
     * analytics event.
     */
    private WeakReference<FriendsRecommendationsFragment> followFragmentRef = null;

    public SuggestionsActivity() {
        super("onboard_suggested_people_to_follow");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);
        FrameLayout view = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppGlobals.screenHeight;
        initViews(view);
        setViewLayoutParams(params);
        showRecommendationsFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showRecommendationsFragment() {
        FriendsRecommendationsFragment fragment = FriendsRecommendationsFragment.newInstance();
        followFragmentRef = new WeakReference<>(fragment);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace, not add: after recreation the new fragment takes the place of the restored one,
        // which cannot rebuild its own state, instead of being stacked over it.
        fragmentTransaction.replace(R.id.home_layout, fragment , "Follow People");
        fragmentTransaction.commit();
    }

    @Override
    public void onRecommendationsAction(int followedCount) {
        // Starts from the base class's screen parameters. user_id is added only when a current
        // user is set.
        JSONObject additional = buildScreenParams();
        try {
            additional.put("action", "continue");
            UserData user = AppGlobals.currentUser;
            if(user != null) {
                additional.put("user_id", user.getUserId());
            }
            additional.put("no_of_people_followed", followedCount);
            // Reported as 0 when no fragment reference was ever stored.
            additional.put("no_of_friends_already_here", followFragmentRef == null ? 0 : followFragmentRef.get().getTotalFriends());
            AnalyticsTracker.trackEvent("pepo_fe_event", additional);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent homeIntent = new Intent();
        // NEW_TASK with CLEAR_TASK makes MainActivity the only activity in a fresh task. NEW_TASK
        // is also needed because the start below goes through the application context.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        homeIntent.setClass(this, MainActivity.class);
        // Forwards the original action, data and extras so MainActivity can handle whatever
        // launched the onboarding flow.
        if(getIntent() != null) {
            Intent intent = getIntent();
            homeIntent.setAction(intent.getAction());
            homeIntent.setData(intent.getData());
            if(intent.getExtras() != null)
                homeIntent.putExtras(intent.getExtras());
        }
        MyApplication.getInstance().startActivity(homeIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Closes this activity and the ones below it in the task that share its affinity.
        finishAffinity();
    }
}
