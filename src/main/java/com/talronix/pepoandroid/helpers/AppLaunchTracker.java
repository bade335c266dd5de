package com.talronix.pepoandroid.helpers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talronix.pepoandroid.helpers.sqlite.models.PostbackUrl;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Fetches the advertising id off the main thread, then sends one launch-tracking call when a
 * pendingClickUrl is present.
 */
public class AppLaunchTracker {

    AsyncTask<Void, Void, Void> advertisingTask = new AsyncTask<Void, Void, Void>(){
        @Override
        protected Void doInBackground(Void... params) {

            try{
                // This call blocks, so it runs in doInBackground. On failure, advertisingId keeps its
                // previous value.
                AppGlobals.advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(AppGlobals.application).getId();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            try {

                if(!TextUtils.isEmpty(AppGlobals.pendingClickUrl)){

                    String url = String.format(Locale.US, "api/v1/ads/app-launch-track?advertising_id=%s&" +
                                    "click_url=%s&ref=%s&os_type=android&suppress_error=true", AppGlobals.advertisingId,
                            URLEncoder.encode(AppGlobals.pendingClickUrl, "UTF-8"), AppGlobals.pendingRefType);

                    // Clearing both after building the URL means later launches send
                    // nothing until pendingClickUrl is set again.
                    AppGlobals.pendingClickUrl = "";
                    AppGlobals.pendingRefType = "";

                    PostbackUrl postback = new PostbackUrl(url);
                    postback.makeApiCall();
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    public void trackAppLaunch(){
        // An AsyncTask instance runs only once. A second call on the same tracker throws
        // IllegalStateException.
        advertisingTask.execute();
    }
}
