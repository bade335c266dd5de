package com.path.android.jobqueue.listener;

public interface a {
    public void d(String text, Object... args);
    public void e(Throwable t, String text, Object... args);
    /**
     * Returning false lets callers skip building log messages.
     */
    public boolean isDebugEnabled();
}
