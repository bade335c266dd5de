/*
 * Base for analytics events that keep their parameters in one Bundle. Subclass setters mark the
 * event dirty, and build clears and refills the bundle only then.
 */
package com.talronix.pepoandroid.helpers.analytics.events;

import android.os.Bundle;

public abstract class TrackedEvent {
    private boolean dirty = true;
    private Bundle bundle;

    public interface EventData {

    }

    public TrackedEvent() {
        bundle = new Bundle();
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    protected Bundle getBundle() {
        return bundle;
    }

    /**
     * The same Bundle instance is returned every time, so a caller keeping it sees it rewritten
     * after the next change.
     */
    public Bundle build() {
        if (dirty) {
            clearBundle(bundle);
            writeToBundle(bundle);
            setDirty(false);
        }
        return bundle;
    }

    public void clearBundle(Bundle bundle) {
        bundle.clear();
    }

    abstract public void writeToBundle(Bundle bundle);

    protected boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public boolean hasBundle() {
        return getBundle() != null;
    }
}
