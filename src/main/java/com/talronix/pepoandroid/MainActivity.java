/*
 * Hosts the home screen: a HomeFragment placed in R.id.home_layout and opened on a tab chosen by
 * the launching intent, plus handlers that turn feed, spotlight and pending-post callbacks into
 * navigation or storage calls. createNotificationIntent is the shared lookup; it returns the
 * fragment in home_layout only when it is a HomeFragment. As a result, onNewIntent, tab
 * reselection and back handling act on home only while it is showing. onNewIntent switches the tab
 * of that existing fragment rather than building a new one.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.customview.toolcomponents.BaseOptionsDialog;
import com.talronix.pepoandroid.customview.toolcomponents.PendingPostOptionView;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.fragments.navfragments.HomeFragment;
import com.talronix.pepoandroid.fragments.navfragments.TabLayoutFragment;
import com.talronix.pepoandroid.helpers.postmessage.MessageRetrialService;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.production.R;

public class MainActivity extends BaseNavigationActivity implements FeedContentView.FeedMessageInteractionListener, PendingPostOptionView.PendingPostListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Tab 0 is used after recreation and when the intent has no "landing_tab_pos" extra; only
        // a fresh start reads the extra.
        int landingTabPos = 0;
        if (savedInstanceState == null && getIntent() != null) {
            landingTabPos = getIntent().getIntExtra("landing_tab_pos", 0);
        }
        // Built on every create, but attached only when the check below passes; otherwise it is
        // discarded.
        TabLayoutFragment landingFragment = HomeFragment.newInstance();
        landingFragment.setCurrentTab(landingTabPos);
        // After recreation a restored screen opened over home stays. Otherwise the new fragment
        // replaces the restored one, which cannot rebuild its own state, instead of being stacked
        // over it.
        if (savedInstanceState == null || fm.getBackStackEntryCount() == 0) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.home_layout, landingFragment, "MainActivity");
            ft.commit();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // -1 marks that no tab was requested, since 0 is a valid tab; for example, an intent
            // with landing_tab_pos 2 selects tab 2 on the showing HomeFragment and refreshes its
            // tab styles.
            int landingTabPos = intent.getIntExtra("landing_tab_pos", -1);
            if (landingTabPos > -1) {
                HomeFragment nfIntent = createNotificationIntent();
                if (nfIntent != null) {
                    nfIntent.setCurrentTab(landingTabPos);
                    nfIntent.refreshTabStyles();
                }
            }
        }
    }

    /**
     * Returns null when home_layout is empty or holds another fragment, such as a screen stacked
     * over home; every caller checks for null before using the result.
     */
    private HomeFragment createNotificationIntent() {
        Fragment localIntent = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        HomeFragment nfIntent = null;
        if (localIntent != null && localIntent instanceof HomeFragment) {
            nfIntent = (HomeFragment) localIntent;
        }
        return nfIntent;
    }

    @Override
    protected void onCurrentTabReselected() {
        HomeFragment nfIntent = createNotificationIntent();
        if (nfIntent != null) {
            Log.d(this.getClass().getName(), "double click on Home fragment!");
            // Reselecting the current tab scrolls the home feed to the top, but only while home is
            // showing.
            nfIntent.scrollToTop();
        }
    }

    @Override
    public void onActionSelected(MessageData messageData) {
        // Opens message details for the message's conversation and id in MODE_VIDEO.
        openMessageDetail(messageData.getConversationId(), messageData.getMessageId(), 0, MessageDetailsFragment.MODE_VIDEO, false);
    }

    @Override
    public void onIndexChanged(int index) {
        onInt(index);
    }

    @Override
    public void onProgressUpdated(long conversationDataId, long messageId, int pageIndex) {
        // Same opener as onActionSelected, with pageIndex in the fourth argument, where
        // onActionSelected passes MODE_VIDEO.
        openMessageDetail(conversationDataId, messageId, 0, pageIndex, false);
    }

    @Override
    public void onActionPerformed(int action, long conversationId, MessageData messageData, int index, int verticalPosition) {
        // Hands the action, conversation id and vertical position to the base class's expired
        // spotlight view.
        super.openExpiredSpotlightView(action, conversationId, 0, verticalPosition, false);
    }

    @Override
    public void onActionSelectedAt(MessageData messageData, int index) {
        // Opens the spotlight for the tapped message at its list index.
        super.openSpotlightView(messageData.getConversationId(), messageData.getMessageId(), index, false);
    }


    @Override
    public void onRefreshStateChanged(boolean refreshing) {
        super.onRefreshStateChanged(refreshing);
    }

    @Override
    public void onContentActionSelected(BaseContentData data, MessageData messageData) {
        BaseOptionsDialog postOptionsDialog = MyApplication.getHelper().getPendingPostOptionsDialog();
        // The pending post id is set only when messageData is present; the dialog is then shown
        // through the inherited fragmentManager under its own tag.
        if (messageData != null) {
            ((PendingPostOptionView) postOptionsDialog).setPendingPostId(messageData.getMessageId());
        }
        postOptionsDialog.show(fragmentManager, postOptionsDialog.getTag());
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely while the inherited isPaused flag is set.
        if (!isPaused) {
            HomeFragment nfIntent = createNotificationIntent();
            // HomeFragment's onBackPressed returns whether the activity may go on with back; false
            // means the fragment consumed it. With no HomeFragment showing, default back runs.
            boolean canpause = nfIntent != null ? nfIntent.onBackPressed() : true;
            if (canpause) {
                Log.d(this.getClass().getName(), "calling super!");
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onResend(long pendingMessageId) {
        // Resending and deleting a single pending message both go straight to
        // PendingMessageEntityModel.getInstance().
        PendingMessageEntityModel.getInstance().sendMessage(pendingMessageId);
    }

    @Override
    public void onResendAll() {
        Intent resendIntent = new Intent(this, MessageRetrialService.class);
        // Resend-all starts the retrial service through CommonUtils with conversation_id 0 rather
        // than a specific conversation.
        resendIntent.putExtra("conversation_id", 0);
        CommonUtils.startMessageRetrialService(this, resendIntent);
    }

    @Override
    public void onDelete(long pendingMessageId) {
        PendingMessageEntityModel.getInstance().deleteMessage(pendingMessageId);
    }

    @Override
    public void onRangeChanged(long conversationDataId, long messageId) {
        // A range change opens the chat for that conversation and message.
        openChatForMessage(conversationDataId, messageId);
    }

    // As in UserProfileActivity, the other feed host.
    @Override
    public void onTagSelected(String tag) {
        Intent intent = new Intent(this, TagPageActivity.class);
        intent.putExtra("tag_name", tag);
        startActivity(intent);
    }
}
