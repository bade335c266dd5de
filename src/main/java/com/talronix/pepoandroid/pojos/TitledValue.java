/*
 * Holds a title string read through a getter; nothing here assigns it.
 */
package com.talronix.pepoandroid.pojos;

public class TitledValue {

    private String title;

    public String getTitle() {
        return title;
    }
}
