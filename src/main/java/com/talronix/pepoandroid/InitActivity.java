/*
 * Acts as the launch and routing screen. onCreate initializes the Facebook SDK, reports an AdWords
 * conversion and starts the message retry service, and onPostResume adds InitFragment, which picks
 * a target activity and calls onTargetResolved. The launching intent then goes down one of two
 * paths. ACTION_SEND shares go through handleShareIntent, which may first ask for storage
 * permission and attaches the shared text or a usable media path. Every other intent is tracked as
 * a possible deep link and forwarded to the target, MainActivity by default, after a 1200 ms
 * delay. permissionRequested and pendingShareIntent carry a share across the permission dialog,
 * and tracking is parked in AppGlobals when no advertising id is known yet.
 */
package com.talronix.pepoandroid;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.talronix.pepoandroid.fragments.InitFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.ConnectivityReceiver;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.sqlite.models.PostbackUrl;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

public class InitActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        InitFragment.InitFragmentListener {

    /**
     * Set by checkPhonePermission, and set to true when request 119 comes back granted.
     */
    private boolean hasPhonePermission;

    /**
     * True while the storage dialog from handleShareIntent is pending; it stops onPostResume from
     * adding InitFragment again.
     */
    private boolean permissionRequested;

    private InitFragment initFragment;

    /**
     * Null until InitFragment resolves it; while null, deep links fall back to MainActivity.
     */
    private Class targetActivity;

    /**
     * The share intent is kept here while storage permission is asked, so the 109 result can retry
     * it.
     */
    private Intent pendingShareIntent;

    @Override
    protected void initUserSession() {
        // Blank Intentionally
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "Trying FacebookSdk Initialization");
        // The SDK is set up once per process, and the app is activated only on that first setup.
        if (!FacebookSdk.isInitialized()) {
            Log.d(getClass().getName(), "FacebookSdk Initializing");
            FacebookSdk.sdkInitialize(this);
            AppEventsLogger.activateApp(this);
        } else {
            Log.d(getClass().getName(), "FacebookSdk Already Initialized");
        }
        Log.d(getClass().getName(), "Reporting Adword:");
        // Reports a conversion with the id from resources, the fixed label given here and a value
        // of "0.00".
        com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(
                getApplicationContext(),
                AppGlobals.application.getResources().getString(R.string.google_conversation_id),
                "eipJCJTtgG4Q5ovBmwM",
                "0.00",
                false);
        setContentView(R.layout.activity_init);
        // Only records whether the permission is already granted; no request is made here.
        checkPhonePermission();

        CommonUtils.startMessageRetrialService(this, null);
    }

    private void addInitFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        initFragment = new InitFragment();
        transaction.add(R.id.init_layout, initFragment);
        transaction.commit();
    }

    public void checkPhonePermission() {
        hasPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(getClass().getName(), "RequestPermissionResult::" + requestCode);
        switch (requestCode) {
            case 119:
                // Only a single GRANTED entry counts. An empty result array, as from a cancelled
                // dialog, leaves the flag unchanged.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPhonePermission = true;
                }
                break;
            case 109:
                // 109 is the storage request made in handleShareIntent. The stored share intent is
                // retried only if the permission is granted; otherwise the share is dropped and this
                // screen closes. permissionRequested stays set, so onPostResume does not route again.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && null != pendingShareIntent) {
                    handleShareIntent(pendingShareIntent);
                } else {
                    finish();
                }
                return;
            default:
                break;
        }
        // Reset for any other request code, so the next onPostResume adds InitFragment again.
        permissionRequested = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(AppGlobals.application, AppGlobals.application.getResources().getString(R.string.google_conversation_id));
        Intent intent = getIntent();
        // The launching intent's data URI is registered as the referrer on every resume.
        com.google.ads.conversiontracking.AdWordsConversionReporter.registerReferrer(AppGlobals.application, intent.getData());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // addInitFragment adds rather than replaces, and it is skipped while the storage dialog is
        // pending so routing does not restart behind the dialog.
        if (!permissionRequested) {
            addInitFragment();
        }
        // Pushes the current connectivity state, since this screen does not wait for a change
        // event.
        onConnectivityChanged(ConnectivityReceiver.isConnected());
    }

    @Override
    public void onTargetResolved(Class activityClass) {
        targetActivity = activityClass;
        // The launching intent goes through onNewIntent, so the first launch and later intents
        // share one routing path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        SignUpFlowManager.getInstance().setPendingIntent(newIntent);
        handleIntent(newIntent);
    }

    private void handleIntent(Intent intent) {
        if (null != intent) {
            // Whether the task was relaunched from recents is recorded as the "history_load"
            // extra, which the forwarded intent inherits through putExtras.
            boolean historyLoadIntent = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            Log.d(getClass().getName(), "LoadingHistoryIntent::" + historyLoadIntent);
            String action = intent.getAction();
            intent.putExtra("history_load", historyLoadIntent);

            if (Intent.ACTION_SEND.equals(action)) {
                handleShareIntent(intent);
            } else {
                trackDeepLink(intent);
                String data = intent.getStringExtra("data");
                // The forwarded intent keeps the original action, data and extras, and is aimed at
                // the resolved target or MainActivity.
                Intent deepLinkIntent = new Intent(intent.getAction(),
                        intent.getData(),
                        this,
                        targetActivity == null ? MainActivity.class : targetActivity);
                if (intent.getExtras() !=null) {
                    deepLinkIntent.putExtras(intent.getExtras());
                }
                deepLinkIntent.putExtra("data", data);
                // NEW_TASK with CLEAR_TOP lets the target start a task or reuse an existing
                // instance of itself.
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The target starts 1200 ms later, and this screen finishes right after.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(deepLinkIntent);
                        finish();
                    }
                }, 1200);

            }
        }
    }

    private void trackDeepLink(Intent intent) {
        try {
            // The Bolts app-link target is read from the launching intent, not from the intent
            // passed in.
            Uri deferredUri = bolts.AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
            Uri appLink = intent.getData();

            // Neither an inbound app link nor a deferred link is pending
            if (null == deferredUri && null == AppGlobals.shareUri) {
                if (null != appLink && appLink.isHierarchical() && !TextUtils.isEmpty(intent.getDataString())) {
                    String uriStr = intent.getDataString();
                    // With an advertising id the launch is reported now. Without one, the URL and
                    // ref type are parked in AppGlobals for a later report.
                    if (!TextUtils.isEmpty(AppGlobals.advertisingId)) {
                        String api = String.format(Locale.US,
                                "api/v1/ads/app-launch-track?advertising_id=%s&click_url=%s&ref=%s&os_type=android&suppress_error=true",
                                AppGlobals.advertisingId,
                                URLEncoder.encode(uriStr, "UTF-8"),
                                "open_app_link");
                        PostbackUrl apiModel = new PostbackUrl(api);
                        apiModel.makeApiCall();
                    } else {
                        AppGlobals.pendingClickUrl = uriStr;
                        AppGlobals.pendingRefType = "open_app_link";
                    }
                }
            } else {
                String refType = "";
                String appLinkData = "";
                // A Bolts link takes priority over AppGlobals.shareUri, which is cleared once read
                // so it is reported only once.
                if (null != deferredUri) {
                    appLinkData = deferredUri.toString();
                    refType = "open_app_link";
                } else if(null != AppGlobals.shareUri) {
                    appLinkData = AppGlobals.shareUri.toString();
                    Log.e(getClass().getName(), "DefferedLink::" + appLinkData);
                    refType = "fb_defered_app_link";
                    AppGlobals.shareUri = null;
                }

                // A link whose text is literally "null", in any case, is skipped like an empty
                // one.
                if (!TextUtils.isEmpty(appLinkData) && !appLinkData.equalsIgnoreCase("null")) {
                    if (!TextUtils.isEmpty(AppGlobals.advertisingId)) {
                        String api = String.format(Locale.US,
                                "api/v1/ads/app-launch-track?advertising_id=%s&click_url=%s&ref=%s&os_type=android&suppress_error=true",
                                AppGlobals.advertisingId,
                                URLEncoder.encode(appLinkData, "UTF-8"),
                                refType);
                        PostbackUrl apiModel = new PostbackUrl(api);
                        apiModel.makeApiCall();
                    } else {
                        AppGlobals.pendingClickUrl = appLinkData;
                        AppGlobals.pendingRefType = refType;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleShareIntent(Intent intent) {
        pendingShareIntent = intent;
        if (!MyApplication.getHelper().getPermissionHelper().hasStoragePermission()) {
            // Runtime permission requests exist only from API 23. Below that the flow continues
            // even without the permission, while on 23 and up it returns and resumes in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        109);
                return;
            }
        }

        String intentType = intent.getType();
        // A default MainActivity target becomes ShareActivity; any other resolved target is kept.
        if (targetActivity == MainActivity.class) {
            targetActivity = ShareActivity.class;
        }
        Intent newIntent = new Intent(intent.getAction(),
                intent.getData(),
                this,
                targetActivity);
        newIntent.putExtra("share_intent", true);
        // Shared text goes into "text" with "message" set to true; a share with no EXTRA_TEXT
        // passes no text.
        if ("text/plain".equals(intentType)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (null != text) {
                newIntent.putExtra("text", text);
                newIntent.putExtra("message", true);
            }
        } else if (intentType.startsWith("image/")) {

            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (null != imageUri) {
                newIntent.putExtra("video", false);
                try {
                    String imgPath = imageUri.getPath();
                    boolean contentUri = ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(imageUri.getScheme());
                    if (contentUri || !isAppPrivatePath(imgPath)) {
                        String imageName = contentUri ? BitmapUtils.copyUriToCache(imageUri, this) : imgPath;
                        newIntent.putExtra("temp_file_name", imageName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (intentType.startsWith("video/")) {

            Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (null != videoUri) {
                try {
                    String videoFilePath = CommonUtils.getRealPathFromUri(this, videoUri);
                    boolean privateFile = isAppPrivatePath(videoFilePath)
                            || (ContentResolver.SCHEME_FILE.equalsIgnoreCase(videoUri.getScheme())
                            && isAppPrivatePath(videoUri.getPath()));
                    if (!privateFile) {
                        // With no resolvable path, the stream is copied into the video-cache
                        // directory under the current time in milliseconds with a .mp4 suffix.
                        if (TextUtils.isEmpty(videoFilePath)) {
                            videoFilePath = FileUtils.getCacheDir(this, "video-cache")
                                    + File.separator
                                    + System.currentTimeMillis() + ".mp4";
                            CommonUtils.writeStreamToFile(getContentResolver().openInputStream(videoUri), new File(videoFilePath));
                        }
                        newIntent.putExtra("temp_file_name", videoFilePath);
                        newIntent.putExtra("video", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // ShareActivity runs with NO_HISTORY so it leaves no back-stack entry; other targets get
        // CLEAR_TOP.
        if (targetActivity == ShareActivity.class) {
            newIntent.setFlags(newIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            newIntent.setFlags(newIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        try {
            // Cleared before launching so a later permission result cannot replay the share; if
            // startActivity throws, this screen stays open.
            pendingShareIntent = null;
            startActivity(newIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved before the test. With a data dir
     * of /data/user/0/app, the path /data/user/0/app/files/x matches, but /data/user/0/application
     * does not, because of the separator check. An empty path counts as not private, and a path
     * that cannot be resolved counts as private.
     */
    private boolean isAppPrivatePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected boolean shouldShowNetworkBar() {
        // This screen shows no network bar.
        return false;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Only the shared state is updated here, because there are no network views to refresh.
        CommonUtils.updateConnectionState(isConnected);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
