package com.path.android.jobqueue.listener;

/**
 * Logger for JobQueue. By default, logs are omitted.
 */
public class b {
    /**
     * The default discards every message and reports logging as disabled.
     */
    private static a a = new a() {
        @Override
        public void a(String text, Object... args) {}
        @Override
        public void a(Throwable t, String text, Object... args) {}
        @Override
        public boolean a() {return false;}
    };


    public static boolean a() {
        return a.a();
    }

    public static void a(String text, Object... args) {
        a.a(text, args);
    }
    public static void a(Throwable t, String text, Object... args) {
        a.a(t, text, args);
    }
}
