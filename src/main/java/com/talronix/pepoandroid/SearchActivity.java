/*
 * Hosts the search screen: it reads a starting query and landing position from the launch intent
 * and shows a NewSearchFragment with them. Result callbacks become launches of the profile, tag
 * page and chat activities. The CustomFrameLayout container is given this activity in onCreate and
 * has it cleared in onDestroy. Several listener callbacks are left empty.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.NewSearchFragment;
import com.talronix.pepoandroid.fragments.SearchResultsFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements NewSearchFragment.SearchBackListener, SearchResultsFragment.ResultsListener {

    FragmentManager fragmentManager = getSupportFragmentManager();
    private String query;
    private int position;
    private CustomFrameLayout homeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        // The container keeps a reference to this activity until onDestroy clears it.
        homeLayout.setActivity(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppGlobals.screenHeight;
        initViews(layout);
        setViewLayoutParams(params);
        Intent intent = getIntent();
        if(intent != null) {
            // query and position must be read before showSearchFragment, which passes them to the search
            // fragment.
            readIntentExtras(intent);
        }
        // After recreation the restored fragment is kept, since adding another would duplicate it.
        if(savedInstanceState == null) {
            showSearchFragment();
        }
    }

    private void showSearchFragment() {
        NewSearchFragment newSearchFragment = NewSearchFragment.newInstance(query);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        newSearchFragment.setLandingPosition(position);
        // Added without a back-stack entry, so back leaves the activity.
        fragmentTransaction.add(R.id.home_layout, newSearchFragment, "Search");
        fragmentTransaction.commit();
    }

    private void readIntentExtras(Intent intent) {
        if(intent != null) {
            // An intent without extras is treated as an empty bundle, so both values fall back to
            // the defaults below.
            Bundle b = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            query = b.getString("q", "");
            position = b.getInt("position", 0);
        }
    }

    @Override
    public void onMessageSelected(long conversationId, long messageId, int mode) {}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSearchSuggestionClicked(String q) {
        // The suggestion is searched only when the search fragment is on top; otherwise the click
        // is ignored.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if(currentFragment instanceof NewSearchFragment) {
            ((NewSearchFragment) currentFragment).searchFor(q);
        }
    }

    @Override
    public void onTagSuggestionClicked(String q) {}

    @Override
    public void onProfileSelected(int userId) {
        Intent profileIntent = new Intent();
        profileIntent.setClass(this, UserProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        startActivity(profileIntent);
    }

    @Override
    public void onTagSelected(Tag tag, int position) {
        // A null tag is ignored; otherwise the tag's name, its id and the position go to
        // TagPageActivity.
        if(tag != null) {
            Intent intent = new Intent(this, TagPageActivity.class);
            intent.putExtra("tag_name", tag.getName());
            intent.putExtra("tag_id", tag.getId());
            intent.putExtra("position", position);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onJsonReceived(JSONObject response) {}

    @Override
    public void onConversationSelected(ConversationData conversationData) {
        Intent conversationIntent = new Intent();
        conversationIntent.setClass(this, ChatActivity.class);
        // The conversation id is passed as a long extra.
        conversationIntent.putExtra("conversation_id", (long) conversationData.getConversationId());
        startActivity(conversationIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the container's reference to this activity so the reference is not held after
        // destruction.
        if(homeLayout != null) {
            homeLayout.setActivity(null);
            homeLayout = null;
        }
    }

}
