/*
 * Hosts one GalleryFragment and sends the image the user picks back to the calling activity as a
 * RESULT_OK result carrying "image" and the echoed "started_by" extra. onCreate sets up the
 * connectivity bar and swaps the fragment into home_layout. The fragment then calls back through
 * canPause and onImageChosen. A result for request code 214 is only stored in onActivityResult and
 * is acted on later in onPostResume. Each pick, and each back press that reaches the activity,
 * sets clearStack, so onStop empties the fragment back stack and removes the gallery fragment.
 */
package com.talronix.pepoandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.GalleryFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.production.R;

public class GalleryActivity extends BaseActivity implements GalleryFragment.GalleryListener {

    /**
     * Reassigned in onCreate; onDestroy unregisters the back-stack listener through this same
     * field, so both calls reach the same manager.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    String source;

    private CustomFrameLayout homeLayout;

    /**
     * True only once the activity is leaving through a pick or a back press that reached the
     * activity; onStop reads it to decide whether fragments are torn down.
     */
    private boolean clearStack;

    /**
     * Kept so onDestroy can remove the exact listener instance that onCreate registered.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * The result from onActivityResult is held here until onPostResume, and hasResult marks that
     * one arrived.
     */
    Intent resultData;
    private boolean hasResult = false;
    private int resultRequestCode, resultResultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        homeLayout.setActivity(this);

        FrameLayout connectionLayout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.topMargin = AppGlobals.screenHeight;
        initViews(connectionLayout);
        setViewLayoutParams(params);

        source = getIntent().getStringExtra("source");
        fragmentManager = getSupportFragmentManager();

        // The network views are re-evaluated on every back-stack change, because the fragment on
        // screen may have changed.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshNetworkViews();
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        showGalleryFragment();
    }

    private void showGalleryFragment() {
        GalleryFragment list = GalleryFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // clearBackStack looks the fragment up by this tag, so the two strings must match. The
        // fragment is not added to the back stack, so a back press on it reaches the activity.
        transaction.replace(R.id.home_layout, list, "galleryFragmentTag");
        transaction.commit();
    }

    @Override
    public void canPause() {
        // The fragment's close request goes through onBackPressed, so the fragment's own back
        // check and the clearStack flag still apply.
        onBackPressed();
    }

    @Override
    public void onImageChosen(Image image) {
        Intent data = new Intent();
        data.putExtra("image", image);
        // Copied back unchanged from the launching intent; it is null if the caller set no such
        // extra.
        data.putExtra("started_by", getIntent().getStringExtra("started_by"));
        setResult(Activity.RESULT_OK, data);
        clearStack = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_layout);
            if (fragment instanceof GalleryFragment) {
                // The fragment returns true to let the activity go back; on false it has consumed
                // the press and the activity stays open.
                if (((GalleryFragment) fragment).onBackPressed()) {
                    super.onBackPressed();
                    clearStack = true;
                }
            } else {
                super.onBackPressed();
                clearStack = true;
            }
            Log.d(getClass().getName(), "onBackPressed finished at : " + System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only recorded here; the work happens in onPostResume, after the fragments have resumed.
        hasResult = true;
        resultRequestCode = requestCode;
        resultResultCode = resultCode;
        resultData = data;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (hasResult) {
            if (null == resultData)
                return;
            // Only request 214 with RESULT_OK is handled: its "local_image_path" becomes an Image
            // of type "local" and is returned exactly like a gallery pick.
            if (resultRequestCode == 214 && resultResultCode == RESULT_OK) {
                    String localImagePath = resultData.getStringExtra("local_image_path");
                    onImageChosen(new Image(localImagePath, "local"));
            }
        }

        // Clears the stored result so a later resume does not act on it a second time.
        hasResult = false;
        resultData = null;
        resultRequestCode = resultResultCode = 0;
    }

    @Override
    public void onStop() {
        Log.d(getClass().getName(), "onStop called! clearStack : " + clearStack);
        // A plain stop, such as going to the background, keeps the fragments; they are cleared
        // only when the activity is leaving.
        if (clearStack) {
            clearBackStack();
        }
        super.onStop();
    }

    private void clearBackStack() {
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            if (null != supportFragmentManager) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The gallery fragment
                // was never on the back stack, so it is removed separately by its tag.
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment xFragment = supportFragmentManager.findFragmentByTag("galleryFragmentTag");
                if (null != xFragment) {
                    supportFragmentManager.beginTransaction().remove(xFragment).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fragmentManager.removeOnBackStackChangedListener(backStackListener);
        backStackListener = null;
        if (null != homeLayout) {
            // Drops the reference set in onCreate so the layout no longer points at this activity.
            homeLayout.setActivity(null);
            homeLayout = null;
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        Log.d(getClass().getName(), "Internet Connection status::" + isConnected);
        // The shared connection state is updated first, then the network views are redrawn from
        // it.
        CommonUtils.updateConnectionState(isConnected);
        refreshNetworkViews();
    }
}
