/*
 * A process-wide holder of static state that activities, services and helpers read and write
 * directly: screen metrics, the signed-in user, preferences, the database and socket helpers,
 * server-tunable limits, caches, and one shared thread pool. Nothing here initialises the
 * unassigned fields, so those stay null, zero or false until other code assigns them. Several
 * public names refer to the same object: backgroundExecutor is taskExecutor, and memoryLruCache is
 * memoryCache. All fields are plain statics with no locking, so threads that write them and
 * threads that read them see whatever was stored last.
 */
package com.talronix.pepoandroid.helpers;

import android.content.SharedPreferences;
import android.net.Uri;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.cache.MemoryLruCache;
import com.talronix.pepoandroid.helpers.postmessage.MediaPostProcessor;
import com.talronix.pepoandroid.helpers.sqlite.DatabaseHelper;
import com.talronix.pepoandroid.pojos.Country;
import com.talronix.pepoandroid.pojos.LifoBlockingDeque;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AppGlobals {
    public static Uri shareUri;
    public static int screenWidth;
    public static int screenHeight;
    public static int navigationBarHeight;
    public static UserData currentUser;
    public static int unreadCount;

    public static DatabaseHelper databaseHelper;
    public static SharedPreferences preferences;
    /**
     * The shared editor for preferences; edits made through it persist only after a commit or
     * apply call on it.
     */
    public static SharedPreferences.Editor preferencesEditor;
    public static MyApplication application;
    public static Country selectedCountry;
    /**
     * The application again, under the names some callers use. MyApplication.onCreate sets them.
     */
    public static MyApplication appContext;
    public static MyApplication mInstance;
    public static MyApplication AppContextHolder;
    public static DatabaseHelper dbHelper;
    public static SocketHelper socketHelper;

    /**
     * The last connection state given to CommonUtils.updateConnectionState. The message retrial
     * service starts only while it is true.
     */
    public static boolean isOnline;
    public static boolean isNetworkConnected = true;
    /**
     * True while at least one activity of the app is started.
     */
    public static boolean isAppInForeground;
    public static boolean showNetworkErrors = true;

    /**
     * Screen width in pixels and density, set by MyApplication.onCreate.
     */
    public static int displayWidth;
    public static int screenSize;
    public static float screenDensity;
    public static int bottomOffset;
    public static int toastTopOffset;

    /**
     * Sign-in limits from the login response: the Facebook option shows after failureCount
     * expired OTP countdowns, the voice call option while isVoiceCallEnabled holds, contact-us after
     * contactUsMinRetries countdowns.
     */
    public static int failureCount;
    public static boolean isVoiceCallEnabled;
    public static int contactUsAttemptCount;
    public static int contactUsMinRetries = 2;
    public static String landingTab;

    /**
     * view_type modes of the detail screens (MessageDetailsFragment: MODE_DEFAULT 0, MODE_REPLY 1,
     * MODE_VIDEO 2, which opens the media expanded).
     */
    public static int DETAILS_MODE_REACTIONS = 0;
    public static int DETAILS_MODE_REPLIES = 1;
    public static int DETAILS_MODE_COVER = 2;
    public static int viewTypeMinimized = 0;
    public static int viewTypeFullScreen = 2;

    public static SocketHelper navigationController;

    public static int screenWidthPx;
    public static int displayHeight;
    public static float displayDensity;
    public static int screenWidthDp;
    public static int screenHeightDp;


    /**
     * Network and sync timings in milliseconds: 5000 is five seconds, 300000 is five minutes and
     * 180000 is three minutes.
     */
    public static int connectTimeoutMs = 5000;
    public static int cacheExpiryMs = 300000;
    public static int syncIntervalMs = 180000;
    public static int maxRetries = 3;
    public static int maxConcurrentUploads = 3;
    public static String appVersion = "";
    public static String bundleVersion = "";

    public static String bundleId = "";
    public static String apiVersion = "v1";
    public static String blurViewCountKey = "current_blur_view_count";
    public static String userAgent = "";
    public static String advertisingId = "";
    public static String pendingClickUrl = "";

    public static String pendingRefType = "";
    /**
     * Upper bound used for image dimensions; it equals the largest entry in supportedWidths.
     */
    public static int maxImageSize = 2048;
    public static int maxPhotoWidth = 1280;
    public static int maxPhotoHeight = 1280;
    public static int thumbnailWidth = 720;
    public static double aspectRatioThreshold = 1.25;


    public static int keyboardHeight;

    public static String notificationsSetting = "on";
    /**
     * Loading states as plain ints: 0 idle, 1 loading, 2 loaded.
     */
    public static int stateIdle = 0;
    public static int stateLoading = 1;
    public static int stateLoaded = 2;

    public static boolean isSocketConnected = false;
    public static int pageSize = 30;
    public static int minChannelsToSelect = 0;
    public static int maxChannelsToSelect = 1000;
    public static int minTagsToSelect = 1;
    public static int maxTags = 6;
    public static int followeeSuggestionWaitTime = 10;
    public static int smsRetryCount = 2;
    public static int defaultCount = 0;

    public static int refreshIntervalSec = 60;
    public static int refreshCount = 0;
    public static boolean isRefreshPending = false;
    public static boolean isSyncPending = false;


    /**
     * In-memory maps from integer keys to user and tag objects, shared across the app; entries
     * stay until someone removes them.
     */
    public static HashMap<Integer, UserData> userCache = new HashMap<Integer, UserData>();
    public static HashMap<Integer, Tag> tagCache = new HashMap<Integer, Tag>();


    /**
     * Pool sizing follows the processor count: with 4 cores the core size is 5 and the maximum is
     * 9.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    public static int lowResWidth = 480;

    public static String lowResSizeKey = "480xh";
    public static String tinySizeKey = "150xh";
    /**
     * Names each pool thread "AsyncTask #n". The counter starts at 1 and is shared by every thread
     * this factory creates, so names keep rising as threads are replaced.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runable) {
            return new Thread(runable, "AsyncTask #" + threadCounter.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(50);
    /**
     * Threads above the core size exit after one idle second. Extra threads are created only when
     * the work queue refuses a task. When the pool then rejects a task, DiscardOldestPolicy polls
     * one task from the head of that queue and retries the new one; after shutdown it drops the
     * new task instead.
     */
    public static final Executor taskExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, new LifoBlockingDeque(), threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    public static final Executor backgroundExecutor = taskExecutor;

    /**
     * Image widths in ascending order from 480 to 2048, built with an anonymous ArrayList
     * subclass. The list is public and can be changed at runtime.
     */
    public static ArrayList<Integer> supportedWidths = new ArrayList<Integer>() {{
        add(480);
        add(640);
        add(770);
        add(800);
        add(1080);
        add(1200);
        add(1440);
        add(1550);
        add(2048);
    }};
    /**
     * Video length caps in milliseconds: 60000 is 60 seconds and 15000 is 15 seconds.
     */
    public static int maxVideoLengthMs = 60000;
    public static int spotlightMaxVideoLengthMs = 15000;
    final static int maxMemoryBytes = (int) (Runtime.getRuntime().maxMemory());
    public static HashMap<Integer, MediaPostProcessor> messageHandlers = new HashMap<Integer, MediaPostProcessor>();
    /**
     * One eighth of the maximum heap: a 256 MB heap gives 32 MB, which is passed to the cache
     * constructor.
     */
    final static int memoryCacheSize = maxMemoryBytes / 8;
    public final static MemoryLruCache memoryCache = new MemoryLruCache(memoryCacheSize);
    public final static MemoryLruCache memoryLruCache = memoryCache;

    public static int columnCount = 2;

    public static int gridSpanCount = 3;
    public static int recentEmojiLimit = 30;
    public static int scrollOffset = 0;
    public static int messageListPageSize = 50;
    public static long notificationStatusUpdateInterval = 0;
    public static String googleMapUrlTemplate = "";

    /**
     * Tab indices come in two groups whose values overlap: feed and my-posts use 0 and 1, while
     * the four chat tabs use 0 to 3. An index only has meaning within its own group.
     */
    public static Integer feedTab = 0;
    public static Integer myPostsTab = 1;

    public static Integer myChannelsTab = 0;
    public static Integer favoriteChatsTab = 1;
    public static Integer hostedChatsTab = 2;
    public static Integer discoverTab = 3;

    /**
     * The reference is final but the map is mutable and shared; any caller may add or overwrite
     * entries.
     */
    public static final HashMap<String, String> keyValueStore = new HashMap<String, String>();

}
