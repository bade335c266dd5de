package com.talronix.pepoandroid.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (scripts/start.sh runs it; not a test: its name keeps it out of a plain `mvn test`).
 *
 * Starts the replacement server in this JVM, points the app's api.base at it, restores the app's data folder
 * (default SharedPreferences, databases, files) from the last run, creates the app (manifest application) and
 * starts its launcher activity from the launcher intent, runs the main looper and follows the activities the
 * app starts, then prints the screen it ends on (class and visible texts), writes a PNG of it and saves the
 * app's data folder for the next run. So a first run shows what a new user sees, and a run after a sign-up
 * (for instance one made with start.do, through the app's own screens and the server) what a user who logged
 * in before sees.
 *
 * System properties (start.sh sets them from its options):
 *   start.data   folder that keeps the app's data between runs (default target/app-data)
 *   start.fresh  true: forget the kept data first (a new user)
 *   start.png    screenshot file (default target/start.png)
 *   start.wait   milliseconds to run the main looper after the launch and after each step (default 3000)
 *   start.do     steps on the screens, ';'-separated: click:ID  type:ID=TEXT  otp:ID=PHONE (types the OTP the
 *                server made for PHONE)  back  wait:MS  shot:FILE  - ID is a view id name (R.id.ID) or a shown text
 *   start.log    true: print the app's log (android.util.Log) as it runs
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final long TICK_MS = 50;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private AppServer server;
    private long lastChange;

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("start.data", "target/app-data")).getAbsoluteFile();
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        long waitMs = Long.parseLong(System.getProperty("start.wait", "3000"));
        if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
        if (Boolean.getBoolean("start.fresh")) deleteTree(data.toPath());

        // The app's data folder is made lazily, before the application is created: fill it first.
        Path dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(manifestPackage() + "-dataDir");
        boolean restored = data.isDirectory();
        if (restored) copyTree(data.toPath(), dataDir);

        server = AppServer.start();
        System.setProperty("api.base", server.baseUrl());
        System.out.println("== Server: " + server.baseUrl());
        System.out.println("== App data: " + (restored ? "restored from " + data + " " + describe(dataDir) : "none kept (new user)"));

        Throwable failure = null;
        try {
            app = RuntimeEnvironment.getApplication();
            if (!new File(app.getApplicationInfo().dataDir).getCanonicalFile().equals(dataDir.toFile().getCanonicalFile()))
                System.out.println("!! the app's data folder is " + app.getApplicationInfo().dataDir + ", not " + dataDir + ": state was not restored");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
            launch(launch);
            settle(waitMs);
            String steps = System.getProperty("start.do", "").trim();
            for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                if (step.isBlank()) continue;
                step(step.trim());
                settle(waitMs);
            }
        } catch (Throwable t) {
            failure = t;
            System.out.println("!! the app failed:");
            t.printStackTrace(System.out);
        }
        try {
            report(png);
            leave();
            save(dataDir, data);
            printErrorLog();
        } finally {
            server.stop();
        }
        if (failure != null) throw new AssertionError("the app failed: " + failure, failure);
    }

    // ---- activities ----

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
                System.out.println("-> (outside the app) " + intent);
                return;
            }
            name = ri.activityInfo.name;
        }
        Class<? extends Activity> cls = Class.forName(name, true, StartApp.class.getClassLoader()).asSubclass(Activity.class);
        System.out.println((stack.isEmpty() ? "-> launch " : "-> start ") + name + extras(intent));
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isDestroyed()) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        lastChange = System.currentTimeMillis();
        c.setup();
        if (below != null && !below.get().isDestroyed()) below.stop();
        cleanUp();
    }

    private static String extras(Intent i) {
        return i.getExtras() == null || i.getExtras().isEmpty() ? "" : " " + i.getExtras();
    }

    /** Destroys finished activities; the one that comes back on top is resumed. */
    private void cleanUp() {
        boolean topGone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing() && !c.get().isDestroyed()) continue;
            if (i == stack.size() - 1) topGone = true;
            System.out.println("<- finished " + c.get().getClass().getName());
            if (!c.get().isDestroyed()) {
                if (i == stack.size() - 1) c.pause();
                c.stop().destroy();
            }
            stack.remove(i);
            lastChange = System.currentTimeMillis();
        }
        if (topGone && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume().visible();
    }

    /** One turn: the main looper runs what is due in the next TICK_MS, then started activities are opened. */
    private void tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) launch(next);
        cleanUp();
        Thread.sleep(TICK_MS); // lets the server and the app's background threads answer
    }

    /** Runs for ms, and on while activities still change (up to 10 s more). */
    private void settle(long ms) throws Exception {
        long start = System.currentTimeMillis();
        while (true) {
            tick();
            long now = System.currentTimeMillis();
            if (now - start >= ms && (now - lastChange >= 1000 || now - start >= ms + 10_000)) return;
        }
    }

    // ---- steps ----

    private void step(String step) throws Exception {
        System.out.println("-- " + step);
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "back": top().onBackPressed(); return;
            case "wait": settle(Long.parseLong(arg.trim())); return;
            case "shot": report(new File(arg.trim()).getAbsoluteFile()); return;
            case "click": {
                View v = view(arg.trim());
                if (!v.performClick()) System.out.println("   (no click listener on " + arg + ")");
                return;
            }
            case "type":
            case "otp": {
                int eq = arg.indexOf('=');
                if (eq < 0) throw new IllegalArgumentException(step + ": write " + verb + ":ID=" + (verb.equals("otp") ? "PHONE" : "TEXT"));
                String text = arg.substring(eq + 1);
                if (verb.equals("otp")) {
                    text = server.otpFor(text);
                    if (text == null) throw new IllegalStateException(step + ": the server made no OTP for that phone");
                }
                View v = view(arg.substring(0, eq).trim());
                v.requestFocus();
                ((TextView) v).setText(text);
                return;
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private View view(String idOrText) {
        Dialog d = showingDialog();
        View v = d == null ? null : Screen.find(d.getWindow().getDecorView(), idOrText);
        if (v == null && top() != null) v = Screen.find(top().getWindow().getDecorView(), idOrText);
        if (v == null) throw new IllegalStateException("no view " + idOrText + " on " + (top() == null ? "(no screen)" : top().getClass().getName()));
        return v;
    }

    private static Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getWindow() != null ? d : null;
    }

    // ---- output ----

    private void report(File png) throws IOException {
        Activity a = top();
        if (a == null) {
            System.out.println("== Screen: (none: every activity finished)");
            return;
        }
        System.out.println("== Screen: " + a.getClass().getName());
        for (String t : Screen.texts(a.getWindow().getDecorView())) System.out.println("   " + t);
        Dialog d = showingDialog();
        if (d != null) {
            System.out.println("== Dialog: " + d.getClass().getName());
            for (String t : Screen.texts(d.getWindow().getDecorView())) System.out.println("   " + t);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("== Toast: " + toast);
        Screen.png(a, d, png);
        System.out.println("== Screenshot: " + png);
    }

    /** The user leaves the app: the top activity pauses and stops, pending preference writes reach the disk. */
    private void leave() {
        try {
            if (!stack.isEmpty() && !top().isDestroyed()) stack.get(stack.size() - 1).pause().stop();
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

    private void printErrorLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.type >= Log.ERROR) lines.add(item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
        if (lines.isEmpty()) return;
        System.out.println("== App log, errors (" + lines.size() + ", last 20):");
        for (String l : lines.subList(Math.max(0, lines.size() - 20), lines.size())) System.out.println("   " + l);
    }

    // ---- the kept data folder ----

    private static void save(Path dataDir, File data) throws IOException {
        deleteTree(data.toPath());
        copyTree(dataDir, data.toPath());
        System.out.println("== App data saved to " + data + " " + describe(data.toPath()));
    }

    private static String describe(Path dir) throws IOException {
        List<String> parts = new ArrayList<>();
        for (String sub : new String[] {"shared_prefs", "databases", "files"}) {
            Path p = dir.resolve(sub);
            if (!Files.isDirectory(p)) continue;
            try (Stream<Path> s = Files.list(p)) {
                parts.add(sub + ": " + s.map(f -> f.getFileName().toString()).sorted().reduce((x, y) -> x + ", " + y).orElse("-"));
            }
        }
        return "(" + (parts.isEmpty() ? "empty" : String.join("; ", parts)) + ")";
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
                if (!dir.equals(from) && (name.equals("cache") || name.equals("code_cache"))) return FileVisitResult.SKIP_SUBTREE;
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }

    /** The manifest's package (the app's data folder is named after it), read from the test config aapt wrote. */
    private static String manifestPackage() throws IOException {
        String pkg = System.getProperty("start.package");
        if (pkg != null) return pkg;
        Properties p = new Properties();
        try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            if (in == null) throw new IllegalStateException("no com/android/tools/test_config.properties (scripts/resources.sh writes it)");
            p.load(in);
        }
        String manifest = Files.readString(Path.of(p.getProperty("android_merged_manifest")));
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(manifest);
        if (!m.find()) throw new IllegalStateException("no package in " + p.getProperty("android_merged_manifest"));
        return m.group(1);
    }
}
