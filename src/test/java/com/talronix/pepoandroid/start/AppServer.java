package com.talronix.pepoandroid.start;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The replacement server (stubs/server, pepo.server.PepoServer) started in this JVM, in a class loader of its own.
 * Why its own: under Robolectric every class a test names is loaded from android-all first, and android-all's
 * org.json is not the org.json the server is written against (no put(String, Collection), no toMap, ...). So the
 * server is compiled by the build (antrun execution "server": target/server-classes, target/server-classpath.txt)
 * and loaded here from those paths with the platform class loader as parent; only Strings cross over.
 */
public final class AppServer implements AutoCloseable {
    private final Object server;

    private AppServer(Object server) { this.server = server; }

    /** Starts a server on free ports of 127.0.0.1. */
    public static AppServer start() {
        try {
            Class<?> c = loader().loadClass("pepo.server.PepoServer");
            Object s = c.getConstructor(int.class, int.class).newInstance(0, 0);
            c.getMethod("start").invoke(s);
            return new AppServer(s);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not start the replacement server", e);
        }
    }

    /** The API base for the app's api.base setting, e.g. http://127.0.0.1:PORT/ */
    public String baseUrl() { return (String) call("baseUrl"); }

    /** The last OTP the server made for a phone (e164 or its trailing digits); null if none. */
    public String otpFor(String phone) { return (String) call("otpFor", phone); }

    public void stop() { call("stop"); }

    @Override public void close() { stop(); }

    private Object call(String name, Object... args) {
        try {
            for (Method m : server.getClass().getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(server, args);
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("server call " + name + " failed", e);
        }
    }

    private static ClassLoader loader;

    private static synchronized ClassLoader loader() {
        if (loader != null) return loader;
        File cpFile = new File(System.getProperty("pepo.server.classpath", "target/server-classpath.txt"));
        String text;
        try {
            text = Files.readString(cpFile.toPath()).trim();
        } catch (IOException e) {
            throw new IllegalStateException("no " + cpFile + ": it is written by the build (mvn test-compile or later)", e);
        }
        List<URL> urls = new ArrayList<>();
        try {
            for (String p : text.split(File.pathSeparator)) if (!p.isBlank()) urls.add(new File(p.trim()).toURI().toURL());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return loader = new URLClassLoader("pepo-server", urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }
}
