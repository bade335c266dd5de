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
        public void d(String text, Object... args) {}
        @Override
        public void e(Throwable t, String text, Object... args) {}
        @Override
        public boolean isDebugEnabled() {return false;}
    };


    public static boolean isDebugEnabled() {
        return a.isDebugEnabled();
    }

    public static void d(String text, Object... args) {
        a.d(text, args);
    }
    public static void e(Throwable t, String text, Object... args) {
        a.e(t, text, args);
    }
}
