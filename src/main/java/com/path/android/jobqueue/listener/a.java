package com.path.android.jobqueue.listener;

public interface a {
    public void a(String text, Object... args);
    public void a(Throwable t, String text, Object... args);
    /**
     * Returning false lets callers skip building log messages.
     */
    public boolean a();
}
