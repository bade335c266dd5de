package com.talronix.pepoandroid.pojos.mention;

import android.text.Spanned;

/**
 * Finds the bounds of a mention token around a cursor offset. isValidToken() then checks the text
 * between those bounds.
 */
public interface MentionTokenizer {
    boolean isTokenStartChar(char c);

    /**
     * Find the beginning of the token given a starting index.
     *
     * @param text         Spanned text
     * @param cursorOffset The starting index.
     * @return The starting index for the subject token.
     */
    int findTokenStart(Spanned text, int cursorOffset);

    boolean isTokenEndChar(char c);

    /**
     * Find the end of the token given a starting index.
     *
     * @param text         Spanned text
     * @param cursorOffset The starting index.
     * @return The ending index for the subject token.
     */
    int findTokenEnd(Spanned text, int cursorOffset);

    boolean isValidToken(Spanned text, int start, int end);
}
