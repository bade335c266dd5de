/*
 * Keeps an in-memory list of recently used emojis, with a map from each emoji's text to its list
 * position. addRecent either appends without persisting, or moves the emoji to the front,
 * reindexes and passes its text and id to RecentEmojis.addOrUpdateRecentEmojicon; getRecents reads
 * the list.
 */
package com.talronix.pepoandroid.customview.emoji;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.RecentEmojis;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentEmojis2 {
    private static HashMap<String, Integer> indexByKey = new HashMap<>(); // item <emoji.getText(), index>
    private static ArrayList<Emoji> recentEmojis = new ArrayList<>();

    public static void addRecent(Emoji emoji, boolean append) {
        if (append) {
            recentEmojis.add(emoji);
            indexByKey.put(emoji.getText(), recentEmojis.size() - 1);
        } else {
            if (indexByKey.containsKey(emoji.getText())) {
                int currentIndex = indexByKey.get(emoji.getText());
                // currentIndex is an int, so this calls remove(int index), not remove(Object);
                // e.g. with [A,B,C] and C again, C at 2 is removed, then inserting at the front
                // gives [C,A,B].
                recentEmojis.remove(currentIndex);
            }
            recentEmojis.add(0, emoji);
            // Inserting at 0 shifts every later position by one, so the whole map is rebuilt to
            // keep it matching the list.
            rebuildIndex();
            RecentEmojis.addOrUpdateRecentEmojicon(emoji.getText(), emoji.getResId());
        }
    }

    private static void rebuildIndex() {
        indexByKey.clear();
        for (int i = 0; i < recentEmojis.size(); i++)
            indexByKey.put(recentEmojis.get(i).getText(), i);
    }

    public static ArrayList<Emoji> getRecents() {
        // Over the limit, this returns a new list of the first AppGlobals.recentEmojiLimit
        // entries. Otherwise it returns the live list.
        if (recentEmojis.size() > AppGlobals.recentEmojiLimit) {
            ArrayList<Emoji> finalArray = new ArrayList<>();
            for (int i = 0; i < AppGlobals.recentEmojiLimit; i++) {
                finalArray.add(recentEmojis.get(i));
            }
            return finalArray;
        } else {
            return recentEmojis;
        }
    }
}
