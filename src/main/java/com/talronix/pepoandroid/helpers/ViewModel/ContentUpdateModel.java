package com.talronix.pepoandroid.helpers.ViewModel;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Tells the feed and my-activity tabs about new content: the count of new feed posts (data key
 * "feed_unread_delta" of any response, e.g. feed/unread-delta) and feed activities pushed by the
 * socket, which also ask the tab to refresh itself. Listeners are held weakly and called on the
 * main thread.
 */
public class ContentUpdateModel {

    private static ContentUpdateModel instance;

    private int newPostsCount = 0;
    private String updatedContentId = ""; // FeedFragment.onResume looks it up before any push
    private WeakReference<FeedUpdateListener> feedListener;
    private WeakReference<MyActivityUpdateListener> myActivityListener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ContentUpdateModel getInstance() {
        if (instance == null) {
            instance = new ContentUpdateModel();
        }
        return instance;
    }

    private ContentUpdateModel() {
    }

    public void setFeedUpdateListener(FeedUpdateListener listener) {
        feedListener = new WeakReference<>(listener);
    }

    public void setMyActivityUpdateListener(MyActivityUpdateListener listener) {
        myActivityListener = new WeakReference<>(listener);
    }

    private FeedUpdateListener getFeedListener() {
        return feedListener == null ? null : feedListener.get();
    }

    private MyActivityUpdateListener getMyActivityListener() {
        return myActivityListener == null ? null : myActivityListener.get();
    }

    public String getUpdatedContentId() {
        return updatedContentId;
    }

    public void setNewPostsCount(final int count) {
        newPostsCount = count;
        handler.post(new Runnable() {
            @Override
            public void run() {
                FeedUpdateListener listener = getFeedListener();
                if (listener != null) {
                    listener.onNewPostsCountChanged(count);
                }
            }
        });
    }

    /**
     * Reads the whole data object of a response or socket push, after its tables are stored.
     */
    public void updateFromJson(JSONObject data) {
        if (data.has("feed_unread_delta")) {
            setNewPostsCount(data.optInt("feed_unread_delta"));
        }

        // Only socket pushes bring content the tabs have not asked for.
        if (!data.optBoolean("data_source_node", false)) {
            return;
        }
        JSONObject feedActivities = data.optJSONObject("feed_activities");
        if (feedActivities != null && feedActivities.length() > 0) {
            for (Iterator<String> it = feedActivities.keys(); it.hasNext(); ) {
                updatedContentId = it.next();
            }
            setNewPostsCount(newPostsCount + feedActivities.length());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FeedUpdateListener listener = getFeedListener();
                    if (listener != null) {
                        listener.autoRefresh();
                    }
                }
            });
        }
        JSONObject myActivities = data.optJSONObject("my_feed_activities");
        if (myActivities != null && myActivities.length() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyActivityUpdateListener listener = getMyActivityListener();
                    if (listener != null) {
                        listener.autoRefresh();
                    }
                }
            });
        }
    }

    public interface ContentUpdateListener {
        void onNewPostsCountChanged(int count);

        void onContentIdsChanged(ArrayList<String> contentIds);
    }

    public interface FeedUpdateListener extends ContentUpdateListener {
        void autoRefresh();
    }

    public interface MyActivityUpdateListener extends ContentUpdateListener {
        void autoRefresh();
    }
}
