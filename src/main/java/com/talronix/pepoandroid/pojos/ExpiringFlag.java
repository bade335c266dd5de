/*
 * Holds an enabled flag and a long timestamp, exposed through getters.
 */
package com.talronix.pepoandroid.pojos;

public class ExpiringFlag {
    boolean enabled;
    long timestamp;

    public boolean isEnabled() {
        return enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
