package com.talronix.pepoandroid.helpers;

/**
 * Whether contact imports also report the numbers that could not be parsed
 * ("invalid_contact_details").
 */
public class ContactsErrorFlag {

    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
