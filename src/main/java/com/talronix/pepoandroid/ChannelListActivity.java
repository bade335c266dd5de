/*
 * Hosts a single tab fragment in home_layout and chooses which tab it opens on. On a fresh launch
 * the tab comes from the launch intent's landing_tab_pos. An intent that arrives later is stored
 * and applied in onResume, and the back press is first offered to the tab fragment.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.talronix.pepoandroid.fragments.navfragments.ChannelTabsFragment;
import com.talronix.pepoandroid.fragments.navfragments.TabLayoutFragment;
import com.talronix.production.R;

public class ChannelListActivity extends BaseNavigationActivity {

    /**
     * -1 means no tab is waiting to be applied.
     */
    private int pendingLandingTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();

        // Only a fresh launch reads the extra; after recreation the fragment starts at tab 0.
        int landingPage = 0;

        if (savedInstanceState == null && getIntent() != null) {
            landingPage = getIntent().getIntExtra("landing_tab_pos", 0);
        }

        TabLayoutFragment tabLayoutFragment = ChannelTabsFragment.newInstance();
        tabLayoutFragment.setCurrentTab(landingPage);
        // After recreation a restored screen opened over this one stays. Otherwise the new fragment
        // replaces the restored one, which cannot rebuild its own state, instead of being stacked
        // over it.
        if (savedInstanceState == null || fragmentManager.getBackStackEntryCount() == 0) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.home_layout, tabLayoutFragment, "ChannelListActivity");
            transaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Defaults to -1, so an intent without the extra changes no tab. A newer intent
            // overwrites any tab still pending.
            int landingPage = intent.getIntExtra("landing_tab_pos", -1);
            this.pendingLandingTab = landingPage;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied in onResume, which runs after onNewIntent, so the fragment exists when the tab
        // is set.
        if (pendingLandingTab >= 0) {
            // Looked up by the tag it was given in onCreate.
            Fragment baseFrag = fragmentManager.findFragmentByTag("ChannelListActivity");
            if (baseFrag != null && baseFrag instanceof ChannelTabsFragment) {
                ( (ChannelTabsFragment) baseFrag).setCurrentTab(pendingLandingTab);
                ( (ChannelTabsFragment) baseFrag).refreshTabStyles();
            }
            // Cleared so the tab is applied only once.
            pendingLandingTab = -1;
        }
    }

    @Override
    protected void onCurrentTabReselected() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (currentFragment instanceof ChannelTabsFragment) {
            Log.d(getClass().getName(), "on double click on ChannelListFragment!");
            ((ChannelTabsFragment) currentFragment).scrollToTop();
        }
    }

    @Override
    public void onBackPressed() {
        // While paused the back press is ignored entirely.
        if (isPaused) return;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (currentFragment instanceof ChannelTabsFragment) {
            Log.d(getClass().getName(), "back pressed on ChannelListFragment!");
            // The tab fragment decides whether the activity may go back, and super runs only on
            // true.
            boolean canFinish = ((ChannelTabsFragment) currentFragment).onBackPressed();
            if (canFinish) {
                Log.d(getClass().getName(), "calling super!");
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
