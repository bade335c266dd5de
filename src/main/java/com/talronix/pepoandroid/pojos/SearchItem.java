package com.talronix.pepoandroid.pojos;

/**
 * One stored search string (a row of SearchString's "search_results" table): its row id, text, uts
 * (the sort rank, newest first) and result type (history or suggested_chats).
 */
public class SearchItem {

    private int id;
    private String text;
    private long rank;
    private String type;

    public SearchItem(int id, String text, long rank, String type) {
        this.id = id;
        this.text = text;
        this.rank = rank;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getSearchString() {
        return text;
    }

    public long getRank() {
        return rank;
    }

    public String getType() {
        return type;
    }

    /**
     * The result type the item was loaded as, which is the source a batch of suggestions came from.
     */
    public String getSource() {
        return type;
    }
}
