package com.talronix.pepoandroid.pojos;

/**
 * A section header of the search list: its type ("history" or "suggested_chats") and the title
 * shown.
 */
public class HistoryItem {

    private String type;
    private String title;

    public HistoryItem(String type, String title) {
        this.type = type;
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
