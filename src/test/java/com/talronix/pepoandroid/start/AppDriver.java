package com.talronix.pepoandroid.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app under Robolectric as a user would, from its launcher intent: follows the activities the app
 * starts (builds them, pauses/stops the one below, destroys finished ones), runs the main looper, clicks views,
 * types into fields, presses back, reads what the screen shows. Used by the start command (StartApp) and the tests.
 *
 * <pre>
 *   AppServer server = AppServer.start();
 *   AppDriver app = AppDriver.start(server);          // api.base, web.base -> server, launcher intent, settled
 *   app.signUpByPhone("+15550001111", "Ann Lee");      // the app's own sign-up screens, ends on the home screen
 *   app.click("some_id_or_shown_text").settle();
 *   assertEquals(MainActivity.class, app.current().getClass());
 * </pre>
 * Test classes: {@code @RunWith(RobolectricTestRunner.class) @GraphicsMode(NATIVE) @Config(qualifiers = AppDriver.QUALIFIERS)}.
 */
public final class AppDriver {
    /** The screen the driver is made for (a phone). */
    public static final String QUALIFIERS = "w360dp-h640dp-xhdpi";
    private static final long TICK_MS = 50;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Application app;
    private final AppServer server;
    private long lastChange;
    /** Default time settle() runs the looper (ms); property driver.wait, default 1500. */
    public long waitMs = Long.getLong("driver.wait", 1500);
    /** Prints each started/finished activity and step (property driver.verbose, default true). */
    public boolean verbose = Boolean.parseBoolean(System.getProperty("driver.verbose", "true"));

    private AppDriver(AppServer server) {
        this.server = server;
        System.setProperty("api.base", server.baseUrl());
        System.setProperty("web.base", server.baseUrl()); // the web settings pages (SettingsWebViewFragment), served by it too
        // as a new process: no current user until the app restores one (tests share one JVM, and its statics)
        com.talronix.pepoandroid.helpers.AppGlobals.currentUser = null;
        // ... and no socket helper from an earlier run (the app keeps it, its socket and connect loop in a static)
        try {
            java.lang.reflect.Field socket = com.talronix.pepoandroid.helpers.SocketHelper.class.getDeclaredField("instance");
            socket.setAccessible(true);
            if (socket.get(null) != null) ((com.talronix.pepoandroid.helpers.SocketHelper) socket.get(null)).disconnect();
            socket.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // ... and no local broadcast receivers of an earlier run's screens (the support library keeps them in a static)
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // ... and the image service's address, which ImageUrls reads from api.base once, when its class loads
        com.talronix.pepoandroid.images.ImageUrls.resizeImageUrlFormat = server.baseUrl() + "api/v1/image/resize?size=%s&url=%s";
        this.app = RuntimeEnvironment.getApplication();
        // Robolectric's native graphics fill their JNI class cache at the first call that needs it, and only on this
        // thread may that happen (a first decode on a worker, as the gallery's thumbnail loader makes, aborts the JVM)
        try {
            java.io.File empty = java.io.File.createTempFile("warm-up", ".jpg");
            android.graphics.BitmapFactory.decodeFile(empty.getPath());
            empty.delete();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // as a new process: an HTTP client over this app's cookie handler (VolleyManager reads it once, when its class loads)
        try {
            java.lang.reflect.Field http = com.talronix.pepoandroid.helpers.VolleyManager.class.getDeclaredField("httpClient");
            http.setAccessible(true);
            http.set(null, new okhttp3.OkHttpClient.Builder().cookieJar(new okhttp3.JavaNetCookieJar(java.net.CookieHandler.getDefault())).build());
            com.talronix.pepoandroid.helpers.VolleyManager.init(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // as a device: Settings.Secure.ANDROID_ID is set (the app keeps it as its device id)
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        android.content.pm.ConfigurationInfo gl = new android.content.pm.ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000; // as a phone: OpenGL ES 2 (the served GPUImage checks it)
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // as a device starting the app's process: the manifest's content providers are created (Firebase's start is one)
        try {
            android.content.pm.ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
            for (android.content.pm.ProviderInfo p : providers == null ? new android.content.pm.ProviderInfo[0] : providers)
                Robolectric.buildContentProvider(Class.forName(p.name, true, AppDriver.class.getClassLoader()).asSubclass(android.content.ContentProvider.class)).create(p);
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points the app at the server, creates the app and starts its launcher activity, then settles. */
    public static AppDriver start(AppServer server) {
        AppDriver d = new AppDriver(server);
        d.launch();
        return d;
    }

    /** Starts the launcher intent again (the app's stack is left as it is). */
    public AppDriver launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
        start(launch);
        return settle();
    }

    /** Another app (a link, a notification) starts this intent in the app; then settles. */
    public AppDriver open(Intent intent) {
        start(intent);
        return settle();
    }

    public Application app() { return app; }

    public AppServer server() { return server; }

    /** The activity on top (null when every activity finished). */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // ---- activities ----

    private void start(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
                log("-> (outside the app) " + intent);
                return;
            }
            name = ri.activityInfo.name;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name, true, AppDriver.class.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity class " + name, e);
        }
        log((stack.isEmpty() ? "-> launch " : "-> start ") + name + extras(intent));
        // as a device does (standard launch modes): CLEAR_TOP finishes the top instance of cls (the new one replaces it)
        // and those above it, CLEAR_TASK (with NEW_TASK) every activity of the task
        int clearFrom = stack.size();
        for (int i = 0; i < stack.size(); i++)
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.get(i).get().getClass() == cls) clearFrom = i;
        if ((intent.getFlags() & NEW_CLEAR_TASK) == NEW_CLEAR_TASK) clearFrom = 0;
        for (int i = clearFrom; i < stack.size(); i++) stack.get(i).get().finish();
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isDestroyed()) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        lastChange = System.currentTimeMillis();
        launchInOneTurn(c);
        if (below != null && !below.get().isDestroyed()) below.stop();
        cleanUp();
    }

    /**
     * As on a device, an activity's launch (create to resume, then the first frame that lays its window out) is one turn
     * of the main looper: what is posted meanwhile (by the app, or a network answer from a background thread) runs after
     * it. (Robolectric runs the looper between the steps, and its clock stands still while the steps take real time.)
     * Property driver.oneTurn=false launches as Robolectric does.
     */
    private static void launchInOneTurn(ActivityController<? extends Activity> c) {
        if (!Boolean.parseBoolean(System.getProperty("driver.oneTurn", "true"))) {
            c.setup();
            return;
        }
        android.os.MessageQueue queue = Looper.getMainLooper().getQueue();
        int barrier = org.robolectric.util.ReflectionHelpers.callInstanceMethod(queue, "postSyncBarrier");
        try {
            c.setup();
        } finally {
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(queue, "removeSyncBarrier",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, barrier));
        }
    }

    private static String extras(Intent i) {
        return i.getExtras() == null || i.getExtras().isEmpty() ? "" : " " + i.getExtras();
    }

    private static final int NEW_CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /** Destroys finished activities (with those below one that called finishAffinity()); the one that comes back on top is resumed. */
    private void cleanUp() {
        boolean topGone = false, belowAffinity = false;
        ActivityController<? extends Activity> gone = null;
        int goneAt = stack.size() - 1;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (belowAffinity) c.get().finish();
            if (!c.get().isFinishing() && !c.get().isDestroyed()) continue;
            belowAffinity |= ((AffinityShadow) shadowOf(c.get())).finishedAffinity;
            if (i == stack.size() - 1) topGone = true;
            if (i == stack.size() - 1) gone = c;
            log("<- finished " + c.get().getClass().getName());
            if (!c.get().isDestroyed()) {
                if (i == stack.size() - 1) c.pause();
                c.stop().destroy();
            }
            stack.remove(i);
            lastChange = System.currentTimeMillis();
        }
        if (topGone && !stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1).restart();
            if (gone != null && stack.size() == goneAt) deliverResult(top.get(), gone);
            top.resume().visible();
        }
        reportTask();
    }

    /**
     * Robolectric's finishAffinity() only marks the caller finished; this shadow (registered in robolectric.properties)
     * notes the call, so that cleanUp finishes the activities below it too, as a device does.
     */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class AffinityShadow extends org.robolectric.shadows.ShadowActivity {
        boolean finishedAffinity;

        @org.robolectric.annotation.Implementation
        protected void finishAffinity() {
            finishedAffinity = true;
            super.finishAffinity();
        }
    }

    /** As a device does, an activity started for a result hands its result (or RESULT_CANCELED) to the one that started it. */
    private static void deliverResult(Activity to, ActivityController<? extends Activity> from) {
        try {
            shadowOf(to).receiveResult(from.getIntent(), shadowOf(from.get()).getResultCode(), shadowOf(from.get()).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started with startActivity: no result
        }
    }

    /** As a device does, ActivityManager.getRunningTasks gives the app's task with its top activity. */
    private void reportTask() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (current() != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = task.baseActivity = new ComponentName(app, current().getClass());
            task.numActivities = stack.size();
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** One turn: the main looper runs what is due in the next TICK_MS, then started activities are opened. */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) start(next);
        cleanUp();
        if (runServices) followServices();
        if (drawFrames && current() != null) draw(current().getWindow().getDecorView());
        try {
            Thread.sleep(TICK_MS); // lets the server and the app's background threads answer
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Draws the top window after each turn in which it changed, as a device's next frame does, so what moves on only
     * when drawn (a ViewPager's page change, a scroller's fling) moves on (property driver.draw, default false).
     */
    public boolean drawFrames = Boolean.getBoolean("driver.draw");

    private static void draw(View decor) {
        if (decor.getWidth() == 0 || !decor.isDirty()) return;
        android.graphics.Picture frame = new android.graphics.Picture();
        // the frame's time, which the views' own animations (a fragment's enter animation) read
        org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", android.os.SystemClock.uptimeMillis());
        decor.draw(frame.beginRecording(decor.getWidth(), decor.getHeight()));
        frame.endRecording();
    }

    // ---- services ----

    /** Runs the services the app starts, as a device does (property driver.services, default true). */
    public boolean runServices = Boolean.parseBoolean(System.getProperty("driver.services", "true"));
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, Integer> lastStartId = new java.util.HashMap<>();

    /** Started services get onCreate (once) and onStartCommand; stopped ones (by stopService, stopSelf) onDestroy. */
    public AppDriver followServices() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent() == null ? null : i.getComponent().getClassName();
            if (name == null || !app.getPackageName().equals(i.getComponent().getPackageName())) continue;
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = services.get(name);
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(name, true, AppDriver.class.getClassLoader()).asSubclass(android.app.Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no service class " + name, e);
                }
                services.put(name, c);
                log("-> service " + name + extras(i));
            }
            int id = lastStartId.merge(name, 1, Integer::sum);
            c.withIntent(i).startCommand(0, id);
            reportServices();
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null)
            if (i.getComponent() != null) stopService(i.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet())) {
            org.robolectric.shadows.ShadowService sh = shadowOf(services.get(name).get());
            if (sh.isStoppedBySelf() || sh.getStopSelfId() == lastStartId.get(name) || sh.getStopSelfResultId() == lastStartId.get(name)) stopService(name);
        }
        return this;
    }

    private void stopService(String name) {
        org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = services.remove(name);
        lastStartId.remove(name);
        if (c == null) return;
        log("<- service stopped " + name);
        c.destroy();
        reportServices();
    }

    /** As a device does, ActivityManager.getRunningServices lists the running services. */
    private void reportServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The running service of this class, or null. */
    public <T extends android.app.Service> T service(Class<T> cls) {
        org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    /** Runs the main looper for waitMs, and on while activities still change (up to 10 s more). */
    public AppDriver settle() { return settle(waitMs); }

    /** Runs the main looper for ms, and on while activities still change (up to 10 s more). */
    public AppDriver settle(long ms) {
        long start = System.currentTimeMillis();
        while (true) {
            tick();
            long now = System.currentTimeMillis();
            if (now - start >= ms && (now - lastChange >= 1000 || now - start >= ms + 10_000)) return this;
        }
    }

    /** Scrolls list to its end while the network is gone (its next-page request fails), then again with the network back; returns the rows it holds then. */
    public int scrollPastAFailedRequest(android.support.v7.widget.RecyclerView list) {
        String base = System.getProperty("api.base");
        System.setProperty("api.base", "http://127.0.0.1:1/"); // the network is gone
        list.scrollBy(0, 5000);
        settle(2000);
        System.setProperty("api.base", base); // and back
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        settle(2000);
        return list.getAdapter().getItemCount();
    }

    /** Settles until the top activity is of class cls (up to timeoutMs); fails with what the screen shows if not. */
    public <T extends Activity> T await(Class<T> cls, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (cls.isInstance(current())) return cls.cast(current());
            tick();
        }
        if (cls.isInstance(current())) return cls.cast(current());
        throw new AssertionError("expected " + cls.getName() + ", on " + describe());
    }

    /** Settles until a view with this id name or shown text is shown (up to timeoutMs). */
    public View await(String idOrText, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        View v;
        while ((v = find(idOrText)) == null || !v.isShown()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no view " + idOrText + " on " + describe());
            tick();
        }
        return v;
    }

    // ---- the user's actions (each settles after it) ----

    /** Clicks the view with this id name (R.id.NAME) or exact shown text, in a showing dialog first. */
    public AppDriver click(String idOrText) {
        log("-- click:" + idOrText);
        tap(usable(idOrText));
        return settle();
    }

    /** The list row that shows text. */
    public View row(String text) {
        View row = view(text);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** Clicks the view with this id in the list row that shows text (as a user taps that row's button). */
    public AppDriver clickInRow(String text, String id) {
        return click(Screen.find(row(text), id));
    }

    /** Clicks this view (a row, a tile the test picked), if a user can see it. */
    public AppDriver click(View v) {
        log("-- click:" + v);
        tap(usable(v, String.valueOf(v)));
        return settle();
    }

    /** A tap goes to the view, or to the nearest ancestor that takes clicks (a list's row: its item click). */
    private void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
            if (c.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
            if (c.isClickable() && c.performClick()) return; // a view that handles its own click (a tab)
        log("   (no click listener on " + v + ")");
    }

    /** Presses and releases the view with this id name (touch down, then up, at its centre: its touch listener runs). */
    public AppDriver press(String idOrText) {
        log("-- press:" + idOrText);
        return press(usable(idOrText));
    }

    /** Presses and releases this view at its centre, if a user can see it. */
    public AppDriver press(View v) { return press(v, v.getWidth() / 2f, v.getHeight() / 2f); }

    /** Presses and releases this view at (x, y) in its own coordinates, if a user can see it. */
    public AppDriver press(View v, float x, float y) {
        usable(v, String.valueOf(v));
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /** Drags a finger over the view with this id name from its centre by dy pixels, then lifts it: dy > 0 pulls down, dy < 0 scrolls a list on. */
    public AppDriver swipe(String idOrText, float dy) {
        log("-- swipe:" + idOrText + " " + dy);
        View v = usable(idOrText);
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
        View decor = current().getWindow().getDecorView();
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) { // as a device draws frames: the views' own animations (a pull's spinner) run to their end
            org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", android.os.SystemClock.uptimeMillis());
            decor.draw(frame);
            tick();
        }
        return settle();
    }

    /** Long-presses the view with this id name or shown text (or the nearest ancestor with a long-click listener). */
    public AppDriver longClick(String idOrText) {
        log("-- longclick:" + idOrText);
        for (View c = usable(idOrText); c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isLongClickable() && c.performLongClick()) break;
            if (c.getParent() instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) c.getParent()).getOnItemLongClickListener() != null) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent(); // a list's row: its item long click
                int pos = list.getPositionForView(c);
                list.getOnItemLongClickListener().onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                break;
            }
        }
        return settle();
    }

    /** Types text into the field with this id name (focus, then setText: text watchers run). */
    public AppDriver type(String id, String text) {
        log("-- type:" + id + "=" + text);
        return type(usable(id), text);
    }

    /** Types text into this field (focus, then setText: text watchers run), if a user can see it. */
    public AppDriver type(View v, String text) {
        usable(v, String.valueOf(v));
        v.requestFocus();
        ((TextView) v).setText(text);
        return settle();
    }

    /** Types text as a keyboard does, into the field's own Editable (code that kept getText() sees it); text watchers run. */
    public AppDriver keyIn(String id, String text) {
        log("-- keyin:" + id + "=" + text);
        android.widget.EditText v = (android.widget.EditText) usable(id);
        v.requestFocus();
        v.getText().replace(0, v.getText().length(), text);
        return settle();
    }

    /** Types the OTP the server made for phone into the field with this id name. */
    public AppDriver typeOtp(String id, String phone) {
        String otp = server.otpFor(phone);
        if (otp == null) throw new IllegalStateException("the server made no OTP for " + phone);
        return type(id, otp);
    }

    /** The keyboard's action key (search, go, done...) in the field with this id name: its editor action listener runs. */
    public AppDriver submit(String id) {
        log("-- submit:" + id);
        TextView v = (TextView) usable(id);
        int action = v.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
        v.onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
        return settle();
    }

    /** The back key: to a showing dialog, else to the top activity. */
    public AppDriver back() {
        log("-- back");
        Dialog d = dialog(); // a showing dialog takes the key
        if (d != null) d.onBackPressed();
        else current().onBackPressed();
        return settle();
    }

    /** The home key, then the app again from the recent apps: the top activity is paused and stopped, then restarted and resumed. */
    public AppDriver leaveAndReturn() {
        log("-- leave and return");
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        settle();
        top.restart().resume().visible();
        return settle();
    }

    /**
     * One step of the start command's syntax: click:ID  press:ID  longclick:ID  swipe:ID=DY  type:ID=TEXT  submit:ID
     * otp:ID=PHONE  back  wait:MS  shot:FILE
     */
    public AppDriver step(String step) throws IOException {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "back": return back();
            case "wait": return settle(Long.parseLong(arg.trim()));
            case "shot": report(new File(arg.trim()).getAbsoluteFile()); return this;
            case "click": return click(arg.trim());
            case "press": return press(arg.trim());
            case "longclick": return longClick(arg.trim());
            case "submit": return submit(arg.trim());
            case "swipe":
            case "type":
            case "otp": {
                int eq = arg.indexOf('=');
                if (eq < 0) throw new IllegalArgumentException(step + ": write " + verb + ":ID=" + (verb.equals("otp") ? "PHONE" : verb.equals("swipe") ? "DY" : "TEXT"));
                String id = arg.substring(0, eq).trim();
                if (verb.equals("swipe")) return swipe(id, Float.parseFloat(arg.substring(eq + 1).trim()));
                return verb.equals("otp") ? typeOtp(id, arg.substring(eq + 1).trim()) : type(id, arg.substring(eq + 1));
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    // ---- what the screen shows ----

    /** The view with this id name or exact shown text (a showing dialog first, then the top activity); fails if none. */
    public View view(String idOrText) {
        View v = find(idOrText);
        if (v == null) throw new IllegalStateException("no view " + idOrText + " on " + describe());
        return v;
    }

    /** As view(), but null if there is none. */
    public View find(String idOrText) {
        Dialog d = dialog();
        View v = d == null ? null : Screen.find(d.getWindow().getDecorView(), idOrText);
        if (v == null && current() != null) v = Screen.find(current().getWindow().getDecorView(), idOrText);
        return v;
    }

    /**
     * The view a user acts on: of the views with this id name or shown text (a showing dialog's first), one that is
     * shown and has a size (as have its parents); fails naming the view, its size and the screen if there is none.
     */
    public View usable(String idOrText) {
        List<View> all = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) all.addAll(Screen.findAll(d.getWindow().getDecorView(), idOrText));
        if (current() != null) all.addAll(Screen.findAll(current().getWindow().getDecorView(), idOrText));
        if (all.isEmpty()) throw new IllegalStateException("no view " + idOrText + " on " + describe());
        for (View v : all) if (unusable(v) == null) return v;
        return usable(all.get(0), idOrText);
    }

    /** This view, if a user can see it (shown, with a width and a height, as have its parents); else fails naming it. */
    public View usable(View v, String name) {
        String why = unusable(v);
        if (why != null) throw new IllegalStateException("a user can't act on " + name + " (" + why + ") on " + describe());
        return v;
    }

    /** A showing dialog takes the touches: the screen below it can't be used. */
    private boolean behindDialog(View v) {
        Dialog d = dialog();
        return d != null && v.getRootView() != d.getWindow().getDecorView();
    }

    /** Why a user can't use the view, or null if they can. */
    private String unusable(View v) {
        return behindDialog(v) ? "behind a dialog" : unseen(v);
    }

    /** Why a user can't see the view, or null if they can. */
    private static String unseen(View v) {
        String size = v.getWidth() + "x" + v.getHeight();
        if (!v.isShown()) return "not shown, " + size;
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
            if (c.getWidth() == 0 || c.getHeight() == 0)
                return c == v ? size : size + " in " + c.getClass().getSimpleName() + " " + idName(c) + " " + c.getWidth() + "x" + c.getHeight();
        return null;
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "(no id)" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    /** The visible texts of the top activity, then of a showing dialog. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current() != null) out.addAll(Screen.texts(current().getWindow().getDecorView()));
        Dialog d = dialog();
        if (d != null) out.addAll(Screen.texts(d.getWindow().getDecorView()));
        return out;
    }

    /** The showing dialog, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getWindow() != null ? d : null;
    }

    /** The text of the latest toast, or null. */
    public String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    /** A PNG of the top activity (and a showing dialog). */
    public File screenshot(File png) throws IOException {
        return Screen.png(current(), dialog(), png);
    }

    private String describe() {
        return (current() == null ? "(no screen)" : current().getClass().getName()) + " " + texts();
    }

    /** Prints the screen (class, visible texts, dialog, toast) and writes a PNG of it. */
    public void report(File png) throws IOException {
        Activity a = current();
        if (a == null) {
            System.out.println("== Screen: (none: every activity finished)");
            return;
        }
        System.out.println("== Screen: " + a.getClass().getName());
        for (String t : Screen.texts(a.getWindow().getDecorView())) System.out.println("   " + t);
        Dialog d = dialog();
        if (d != null) {
            System.out.println("== Dialog: " + d.getClass().getName());
            for (String t : Screen.texts(d.getWindow().getDecorView())) System.out.println("   " + t);
        }
        if (toast() != null) System.out.println("== Toast: " + toast());
        screenshot(png);
        System.out.println("== Screenshot: " + png);
    }

    /** The user leaves the app: the top activity pauses and stops, pending preference writes reach the disk. */
    public void leave() {
        try {
            if (!stack.isEmpty() && !current().isDestroyed()) stack.get(stack.size() - 1).pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Throwable t) {
            System.out.println("!! while leaving the app: " + t);
        }
        try {
            Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        } catch (Throwable ignored) {
            // SharedPreferences.apply() writes are flushed by the next getSharedPreferences anyway
        }
    }

    /** The app's log lines at ERROR and above. */
    public static List<String> errorLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.type >= Log.ERROR) lines.add(item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
        return lines;
    }

    // ---- flows through the app's own screens ----

    /**
     * Signs a new user up by phone through the app's own screens, as a user would, from the intro story (where a new
     * install lands): Signup, interests (picks shown tags), channels, "Mobile", phone number, the OTP the server made,
     * then the profile set-up screens (name) and whatever optional step the server enables, until the home screen
     * (MainActivity) opens. phone: the national number typed into the phone field (a US number: the country picked is United States); the OTP is looked up by its trailing digits. Fails with what the screen shows if it gets stuck.
     */
    public AppDriver signUpByPhone(String phone, String name) { return signUpByPhone(phone, name, "MainActivity"); }

    /** As signUpByPhone(phone, name), but stops on the screen (activity or shown fragment, simple class name) until. */
    public AppDriver signUpByPhone(String phone, String name, String until) {
        String last = null;
        int same = 0;
        for (int i = 0; i < 40; i++) {
            Activity a = current();
            if (a == null) throw new AssertionError("sign-up: every activity finished");
            String act = a.getClass().getSimpleName();
            String frag = shownFragment();
            if (act.equals(until) || until.equals(frag)) return this;
            String where = act + (frag == null ? "" : "/" + frag);
            same = where.equals(last) ? same + 1 : 0;
            last = where;
            if (same >= 4) throw new AssertionError("sign-up stuck on " + describe());
            if (dialog() != null) {
                dismissDialog();
                continue;
            }
            switch (frag == null ? act : frag) {
                case "StartStoryActivity": click("signup_btn"); break;
                case "InterestSelectionFragment":
                    // one more tag each time until Continue takes: a suggested one, else one typed in
                    if (find("tag_tv") != null) click("tag_tv");
                    else type("add_tags_edit", "music" + same).click("add_tag_btn");
                    click("done");
                    break;
                case "ChannelSelectionFragment": click("done"); break;
                case "LoginSignupFragment": click("mobile_tv"); break;
                case "LoginFragment":
                    if (((TextView) view("code")).getText().length() == 0) click("code"); // pick the country first
                    else type("phone", phone).click("done");
                    break;
                case "CountryPickerFragment": type("search_txt", "United States").click("United States"); break;
                case "OtpFragment": await("otp", 5_000); typeOtp("otp", phone); break;
                case "UpdateProfileFragment": type("fullname", name).click("next"); break;
                case "GetFacebookProfileFragment": click("skip_fb"); break;
                case "ImportContactsFragment": click("address_book_sync_skip"); break;
                case "FriendsRecommendationsFragment": click("done"); break;
                default: settle();
            }
        }
        throw new AssertionError("sign-up did not reach the home screen: " + describe());
    }

    /** The simple class name of the fragment shown in the top activity's main container (home_layout), or null. */
    private String shownFragment() {
        if (!(current() instanceof android.support.v4.app.FragmentActivity)) return null;
        android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) current()).getSupportFragmentManager();
        int id = app.getResources().getIdentifier("home_layout", "id", app.getPackageName());
        android.support.v4.app.Fragment f = id == 0 ? null : fm.findFragmentById(id);
        return f == null ? null : f.getClass().getSimpleName();
    }

    /** Closes a showing dialog with its OK/positive button if it has one, else cancels it (the back key), then settles. */
    public AppDriver dismissDialog() {
        Dialog d = dialog();
        log("-- dialog " + Screen.texts(d.getWindow().getDecorView()));
        for (String ok : new String[] {"button1", "ok", "OK", "Ok", "Okay", "okay"}) {
            View v = Screen.find(d.getWindow().getDecorView(), ok);
            if (v != null && v.isShown() && usable(v, ok).performClick()) return settle();
        }
        d.onBackPressed();
        return settle();
    }

    private void log(String s) {
        if (verbose) System.out.println(s);
    }
}
