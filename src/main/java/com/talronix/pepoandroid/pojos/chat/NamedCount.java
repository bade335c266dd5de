/*
 * An immutable pair of a text label and a count, both set in the constructor.
 */
package com.talronix.pepoandroid.pojos.chat;

public class NamedCount {

    private String label;
    private int count;

    public NamedCount( String label, int count ) {
        this.count = count;
        this.label = label;
    }

    public String getLabel() { return this.label; }
    public int getCount() { return this.count; }
}
