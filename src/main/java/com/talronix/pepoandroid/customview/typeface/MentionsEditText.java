package com.talronix.pepoandroid.customview.typeface;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;

import com.talronix.pepoandroid.customview.emoji.EmojiEditText;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.pojos.mention.MentionLinkSpan;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.MentionSpan;
import com.talronix.pepoandroid.pojos.mention.Mentionable;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.talronix.pepoandroid.pojos.mention.SuggestionsListener;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Text input with @-mentions. While the word at the cursor starts with '@', the receiver gets
 * onQueryStarted with that token; when it stops, onSuggestionsDismissed. Every change also
 * reports the whole text through onQueryChanged, and a SuggestionsListener receiver is told when
 * the links in the text change. A chosen user replaces the token with a MentionSpan over the
 * user's name.
 */
public class MentionsEditText extends EmojiEditText {

    private static final char MENTION_CHAR = '@';

    private MentionQueryCallback receiver;
    private boolean queryActive;
    private ArrayList<String> lastUrls = new ArrayList<>();

    /**
     * A suggestion shown for a query.
     */
    public static class Suggestion {
    }

    public MentionsEditText(Context context) {
        super(context);
        init(context);
    }

    public MentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MentionsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setTypeface(TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf"));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onTextEdited(s);
            }
        });
    }

    public void setQueryTokenReceiver(MentionQueryCallback receiver) {
        this.receiver = receiver;
    }

    private void onTextEdited(Editable text) {
        // the links are marked: a post sends each one the server processed as an included entity
        for (MentionLinkSpan span : text.getSpans(0, text.length(), MentionLinkSpan.class)) text.removeSpan(span);
        Matcher links = Patterns.WEB_URL.matcher(text);
        while (links.find()) text.setSpan(new MentionLinkSpan(), links.start(), links.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (receiver == null) {
            return;
        }
        receiver.onQueryChanged(text.toString());
        int tokenStart = findTokenStart(text, getSelectionStart());
        if (tokenStart >= 0) {
            queryActive = true;
            receiver.onQueryStarted(new QueryToken(text.subSequence(tokenStart, getSelectionStart()).toString(), MENTION_CHAR));
        } else if (queryActive) {
            queryActive = false;
            receiver.onSuggestionsDismissed();
        }
        if (receiver instanceof SuggestionsListener) {
            ArrayList<String> urls = getUrlStrings();
            if (!urls.equals(lastUrls)) {
                lastUrls = urls;
                ((SuggestionsListener) receiver).onSuggestionsFetched(urls, new ArrayList<Suggestion>());
            }
        }
    }

    /**
     * Index of the '@' that starts the word ending at the cursor, or -1. The '@' must begin the
     * text or follow whitespace, and must not be part of an existing mention.
     */
    private static int findTokenStart(Spanned text, int cursor) {
        if (cursor <= 0 || cursor > text.length()) {
            return -1;
        }
        for (int i = cursor - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                return -1;
            }
            if (c == MENTION_CHAR) {
                boolean atWordStart = i == 0 || Character.isWhitespace(text.charAt(i - 1));
                boolean inMention = text.getSpans(i, i + 1, MentionSpan.class).length > 0;
                return atWordStart && !inMention ? i : -1;
            }
        }
        return -1;
    }

    /**
     * Replaces the '@' query at the cursor (or inserts at the cursor) with the mention's name,
     * marked by a MentionSpan, followed by a space.
     */
    public void insertMention(Mentionable mention) {
        Editable text = getText();
        int cursor = Math.max(getSelectionStart(), 0);
        int start = findTokenStart(text, cursor);
        if (start < 0) {
            start = cursor;
        }
        String name = mention.getDisplayName(Mentionable.MentionDisplayMode.FULL);
        text.replace(start, cursor, name + " ");
        text.setSpan(new MentionSpan(mention), start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(Math.min(start + name.length() + 1, text.length()));
        if (queryActive && receiver != null) {
            queryActive = false;
            receiver.onSuggestionsDismissed();
        }
    }

    /**
     * Marks start..end of the given text as a mention.
     */
    public void insertMention(Mentionable mention, Editable text, int start, int end) {
        text.setSpan(new MentionSpan(mention), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void deselectAllSpans() {
        Editable text = getText();
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            if (span.isSelected()) {
                span.setSelected(false);
                updateSpan(span);
            }
        }
    }

    /**
     * Sets the span again over its range so it is redrawn with its current state.
     */
    public void updateSpan(MentionSpan span) {
        Editable text = getText();
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        if (start >= 0 && end > start) {
            text.removeSpan(span);
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The web links in the text, in order.
     */
    public ArrayList<String> getUrlStrings() {
        ArrayList<String> urls = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(getText().toString());
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }
}
