/*
 * Reads the first page of content ids from a content store on a background executor, then hands
 * them to a weakly held callback in onPostExecute. A null or empty result is reported through
 * onNoData instead of onFirstPage.
 */
package com.talronix.pepoandroid.helpers.ViewModel.feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

class FirstPageLoadTask extends AsyncTask<String, Void, Void> {

    private final BaseContentEM contentEM;
    private List<String> pageIds;
    /**
     * Weak, so a running task does not keep its view model alive; a callback that has been
     * collected simply gets no call.
     */
    private WeakReference<FirstPageCallback> callbackRef = null;

    interface FirstPageCallback {
        void onFirstPage(List<String> feedIds);
        void onNoData();
    }

    FirstPageLoadTask(BaseContentEM contentEM, FirstPageCallback callback) {
        this.contentEM = contentEM;
        callbackRef = new WeakReference<FirstPageCallback>(callback);
    }

    @Override
    protected Void doInBackground(String... strings) {
        // Written on the background thread and read in onPostExecute, which AsyncTask runs after
        // this method returns.
        pageIds = contentEM.getFirstPageFromDB();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (pageIds == null || pageIds.size() == 0) {
            if (getCallback() != null)
                getCallback().onNoData();
            return;
        }

        if (getCallback() != null)
            getCallback().onFirstPage(pageIds);
    }
    
    FirstPageCallback getCallback() {
        return callbackRef == null ? null : callbackRef.get();
    }
}
