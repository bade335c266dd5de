package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.talronix.pepoandroid.fragments.NotificationCenterFragment;
import com.talronix.pepoandroid.helpers.postmessage.MessageRetrialService;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;

import com.talronix.production.R;

/**
 * The Notifications tab of the navigation bar ("clicked_icon" 3): hosts the notification centre.
 */
public class NotificationActivity extends BaseNavigationActivity implements NotificationCenterFragment.NotificationCenterListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationCenterFragment fragment = NotificationCenterFragment.newInstance();
        // After recreation a restored screen opened over this one stays. Otherwise the new fragment
        // replaces the restored one, which cannot rebuild its own state, instead of being stacked
        // over it.
        if (savedInstanceState == null || fragmentManager.getBackStackEntryCount() == 0) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // the fragment loads its list when its enter animation ends (NotificationCenterFragment.onAnimationEnd)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.home_layout, fragment, "NotificationActivity");
            transaction.commit();
        }
    }

    @Override
    protected void onCurrentTabReselected() {
        Fragment fragment = getHomeFragment();
        if (fragment instanceof NotificationCenterFragment) {
            ((NotificationCenterFragment) fragment).scrollToTop();
        }
    }

    @Override
    public void onIndexChanged(int position) {
        onInt(position);
    }

    @Override
    public void onResendAll() {
        Intent resendIntent = new Intent(this, MessageRetrialService.class);
        resendIntent.putExtra("conversation_id", 0);
        CommonUtils.startMessageRetrialService(this, resendIntent);
    }
}
