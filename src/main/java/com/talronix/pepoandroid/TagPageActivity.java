/*
 * Builds a tag's page by copying the launching intent's tag id, name and tab position into the
 * arguments of a TagDetailsFragment placed in the home layout, then turns that fragment's
 * callbacks into new activities: a chat, a user profile, another tag page or a search. The custom
 * frame layout holds a reference to this activity from onCreate until onDestroy clears it.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.SearchResultsFragment;
import com.talronix.pepoandroid.fragments.TagDetailsFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import org.json.JSONObject;

/**
 * A tag's page: chats, people and related tags of the tag in the "tag_name"/"tag_id" extras, opened
 * on the tab in "position".
 */
public class TagPageActivity extends BaseActivity implements TagDetailsFragment.TagDetailsListener, SearchResultsFragment.ResultsListener {

    private CustomFrameLayout homeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_page);
        // Kept in a field so onDestroy can detach the activity from the layout again.
        homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        homeLayout.setActivity(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // MyApplication stores the app bar height in AppGlobals.screenHeight, so this margin
        // places the connectivity bar just under the app bar.
        params.topMargin = AppGlobals.screenHeight;
        initViews(layout);
        setViewLayoutParams(params);

        Intent intent = getIntent();
        Bundle args = new Bundle();
        // Missing extras fall back to their defaults: tag id 0, tab position 0 and a null name.
        args.putInt("tag_id", intent.getIntExtra("tag_id", 0));
        args.putString("tag_name", intent.getStringExtra("tag_name"));
        args.putInt("position", intent.getIntExtra("position", 0));
        TagDetailsFragment fragment = new TagDetailsFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace, not add: after recreation the new fragment takes the place of the restored one,
        // which cannot rebuild its own state, instead of being stacked over it.
        transaction.replace(R.id.home_layout, fragment, "Tag Page");
        transaction.commit();
    }

    @Override
    public void onBackClicked() {
        onBackPressed();
    }

    @Override
    public void onConversationSelected(ConversationData conversationData) {
        Intent conversationIntent = new Intent(this, ChatActivity.class);
        // The id is cast to long before it is put, so the extra is stored as a long, not an int.
        conversationIntent.putExtra("conversation_id", (long) conversationData.getConversationId());
        startActivity(conversationIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onProfileSelected(int userId) {
        Intent profileIntent = new Intent(this, UserProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        startActivity(profileIntent);
    }

    @Override
    public void onTagSelected(Tag tag, int position) {
        if (tag != null) {
            // A chosen tag opens a new instance of this same activity, stacked over the current
            // one. A null tag does nothing.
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
    public void onTagSuggestionClicked(String q) {
        // The suggestion text goes to the search screen as its "q" extra.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("q", q);
        startActivity(intent);
    }

    @Override
    public void onSearchSuggestionClicked(String q) {}

    @Override
    public void onMessageSelected(long conversationId, long messageId, int mode) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and the null assignment mean a second call finds no layout and does
        // nothing.
        if (homeLayout != null) {
            homeLayout.setActivity(null);
            homeLayout = null;
        }
    }
}
