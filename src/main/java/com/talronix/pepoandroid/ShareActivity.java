/*
 * Receives content shared into the app and forwards it to MessageCreationActivity as a new post.
 * It does this only when the launching intent has extras and the share_intent flag set; otherwise
 * it only shows its own layout. The container view is linked to this activity in onCreate and
 * unlinked in onDestroy.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;

public class ShareActivity extends BaseActivity {

    FragmentManager fragmentManager = getSupportFragmentManager();
    private CustomFrameLayout homeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        // The container keeps this activity until onDestroy clears the link.
        homeLayout.setActivity(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppGlobals.screenHeight;
        initViews(layout);
        setViewLayoutParams(params);
        Intent intent = getIntent();
        if(intent != null) {
            handleShareIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(homeLayout != null) {
            // Clears the container's link to this activity so it is not held after destruction.
            homeLayout.setActivity(null);
            homeLayout = null;
        }
    }

    private void handleShareIntent(Intent intent) {
        // All three checks must pass; an intent with no extras is ignored even before the flag is
        // read.
        if(intent != null
                && intent.getExtras() != null
                && intent.getBooleanExtra("share_intent", false)) {
            startMessageCreation(intent);
        }
    }

    private void startMessageCreation(Intent intent) {
        Intent messageCreationIntent = new Intent(this, MessageCreationActivity.class);
        messageCreationIntent.putExtra("create", "post");
        messageCreationIntent.putExtra("source", "feed");
        messageCreationIntent.putExtra("has_external_data", true);
        messageCreationIntent.putExtra("from_gallery", true);
        // putExtras copies every extra from the incoming intent after the fixed ones, so an
        // incoming extra with the same key, such as source, overrides the value set above.
        messageCreationIntent.putExtras(intent);
        startActivity(messageCreationIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(getClass().getName(), "On Post Resume");
    }
}
