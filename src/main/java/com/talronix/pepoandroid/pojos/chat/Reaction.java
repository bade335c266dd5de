/*
 * A reaction entry with display text, user state and a selection flag. The three-argument
 * constructor sets a count and the type "reaction". The four-argument one sets a type and sort
 * order given by the caller and leaves the count at 0 until setCount is called; selected starts
 * false.
 */
package com.talronix.pepoandroid.pojos.chat;

public class Reaction {

    private String text;
    private int count;
    private boolean reactedByUser;
    private boolean selected;
    private String type;
    private int sortOrder;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Used by ReactionList, which passes the display text, the count and whether user_reacted was
     * 1.
     */
    public Reaction(String text, int count, boolean reactedByUser) {
        this.text = text;
        this.count = count;
        this.reactedByUser = reactedByUser;
        this.type = "reaction";
    }

    public Reaction(String text, String type, int sortOrder, boolean reactedByUser) {
        this.text = text;
        this.type = type;
        this.sortOrder = sortOrder;
        this.reactedByUser = reactedByUser;
    }

    public String getText() { return text; }

    public int getCount() { return count; }
    public void setCount( int count ) {
        this.count = count;
    }

    public boolean isReactedByUser() { return reactedByUser; }
    public void setReactedByUser( boolean yes ) { reactedByUser = yes; }

    public String getType() { return type; }
    public int getSortOrder() { return sortOrder; }
}
