package com.talronix.pepoandroid.pojos.chat;

/**
 * The row at the top of a chat that shows the conversation's live spotlights: a cover image and
 * the unread count.
 */
public class LiveSpotlight {

    private String imageUrl;
    private int count;

    public LiveSpotlight(String imageUrl, int count) {
        this.imageUrl = imageUrl;
        this.count = count;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
