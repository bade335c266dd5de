package com.talronix.pepoandroid.start;

import android.app.Application;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (scripts/start.sh runs it; not a test: its name keeps it out of a plain `mvn test`).
 *
 * Starts the replacement server in this JVM, points the app's api.base (and web.base) at it, restores the app's data folder
 * (default SharedPreferences, databases, files) from the last run, creates the app (manifest application) and
 * starts its launcher activity from the launcher intent, runs the main looper and follows the activities the
 * app starts, then prints the screen it ends on (class and visible texts), writes a PNG of it and saves the
 * app's data folder for the next run. So a first run shows what a new user sees, and a run after a sign-up
 * (for instance one made with start.do, through the app's own screens and the server) what a user who logged
 * in before sees.
 *
 * The device is a phone with a back camera (PhoneCamera) whose user granted the camera's permissions.
 *
 * System properties (start.sh sets them from its options):
 *   start.data   folder that keeps the app's data between runs (default target/app-data; the build folder's)
 *   start.fresh  true: forget the kept data first (a new user)
 *   start.png    screenshot file (default target/start.png)
 *   start.wait   milliseconds to run the main looper after the launch and after each step (default 3000)
 *   start.do     steps on the screens, ';'-separated: click:ID  press:ID (touch down and up: a view that answers
 *                touch only, the camera's capture button)  longclick:ID  swipe:ID=DY (a finger from the view's centre
 *                by DY pixels: DY > 0 pulls down, < 0 scrolls on)  type:ID=TEXT  submit:ID (the keyboard's action key
 *                in a field)  otp:ID=PHONE (types the OTP the server made for PHONE)  back  wait:MS  shot:FILE
 *                - ID is a view id name (R.id.ID) or a shown text
 *   start.log    true: print the app's log (android.util.Log) as it runs
 *   start.port   the server's HTTP port (default 18080; its socket port is the next one); its state is kept in
 *                start.data + "-server.json" (pepo.state)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class StartApp {
    @Test
    public void start() throws Exception {
        String out = System.getProperty("pepo.build.dir", "target");
        File data = new File(System.getProperty("start.data", out + "/app-data")).getAbsoluteFile();
        File png = new File(System.getProperty("start.png", out + "/start.png")).getAbsoluteFile();
        long waitMs = Long.parseLong(System.getProperty("start.wait", "3000"));
        if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
        // the server's state is kept too (beside the app's data), on a fixed port so the app's cached URLs stay valid
        File serverState = new File(data.getPath() + "-server.json");
        if (Boolean.getBoolean("start.fresh")) {
            deleteTree(data.toPath());
            deleteTree(serverState.toPath());
            deleteTree(Path.of(serverState.getPath() + ".files"));
        }
        System.setProperty("pepo.state", serverState.getPath());

        // The app's data folder is made lazily, before the application is created: fill it first.
        Path dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(manifestPackage() + "-dataDir");
        boolean restored = data.isDirectory();
        if (restored) copyTree(data.toPath(), dataDir);

        int port = Integer.getInteger("start.port", 18080);
        AppServer server = AppServer.start(port, port + 1);
        System.out.println("== Server: " + server.baseUrl());
        System.out.println("== App data: " + (restored ? "restored from " + data + " " + describe(dataDir) : "none kept (new user)"));

        Throwable failure = null;
        AppDriver driver = null;
        try {
            System.setProperty("driver.wait", Long.toString(waitMs));
            driver = AppDriver.start(server);
            Application app = driver.app();
            PhoneCamera.install(app);
            if (!new File(app.getApplicationInfo().dataDir).getCanonicalFile().equals(dataDir.toFile().getCanonicalFile()))
                System.out.println("!! the app's data folder is " + app.getApplicationInfo().dataDir + ", not " + dataDir + ": state was not restored");
            String steps = System.getProperty("start.do", "").trim();
            for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                if (step.isBlank()) continue;
                driver.step(step.trim());
            }
        } catch (Throwable t) {
            failure = t;
            System.out.println("!! the app failed:");
            t.printStackTrace(System.out);
        }
        try {
            if (driver != null) {
                driver.report(png);
                driver.leave();
            }
            save(dataDir, data);
            List<String> errors = AppDriver.errorLog();
            if (!errors.isEmpty()) {
                System.out.println("== App log, errors (" + errors.size() + ", last 20):");
                for (String l : errors.subList(Math.max(0, errors.size() - 20), errors.size())) System.out.println("   " + l);
            }
        } finally {
            server.stop();
        }
        if (failure != null) throw new AssertionError("the app failed: " + failure, failure);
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
