package com.talronix.pepoandroid.pojos.mention;

import java.io.Serializable;

public class QueryToken implements Serializable {
    /** The raw text of the token. */
    private String mTokenString;

    /** The token's explicit prefix character, or 0 if there is none. */
    private char mExplicitChar = 0;

    /**
     * Create a basic token.
     *
     * @param tokenString The raw text of the token.
     */
    public QueryToken(String tokenString) {
        mTokenString = tokenString;
    }

    /**
     * Create a token with an explicit prefix character.
     *
     * @param tokenString The raw text of the token.
     * @param explicitChar The character that prefixes the token.
     */
    public QueryToken(String tokenString, char explicitChar) {
        this(tokenString);
        mExplicitChar = explicitChar;
    }

    /**
     * Return the non stripped token string
     */
    public String getTokenString() {
        return mTokenString;
    }

    public String getQuery() {
        if (mExplicitChar != 0)
            return mTokenString.substring(1);

        return mTokenString;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the raw token string only, so tokens that differ only in their explicit char
        // are equal.
        QueryToken other = (QueryToken) o;
        return mTokenString != null
                && other != null
                && mTokenString.equals(other.getTokenString());
    }

    @Override
    public int hashCode() {
        return mTokenString.hashCode();
    }
}
