package com.talronix.pepoandroid.helpers.tagify;

import android.util.Log;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Splits text with the configured delimiter regex and checks each finished piece against the
 * validation regex. Both regexes are read once, when the parser is built.
 */
public class TagParser {
    private static boolean DEBUG = false;
    private static String LOG_TAG = "PepoTagify";
    private String text;
    private Pattern tagPattern = null;
    private String tagSeparator = null;

    private ArrayList<String> tags = new ArrayList<String>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        this.parse();
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    // Used to track status of all tags. If at least one tag is invalid. this flag is turned off.
    private boolean valid = true;
    private String errorMessage = null;

    private String lastToken = "";


    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }


    /**
     * compilePattern must run before setText, because parse() needs tagPattern and tagSeparator.
     * text must not be null.
     */
    public TagParser(String text) {

        compilePattern();

        this.setText(text);
    }

    /**
     * Gets a list of tags in the text.
     * If there is a tag invalid tag, valid will be set to false
     */
    protected void parse() {
        // Set flag to to true. Change it if validation fails
        valid = true;
        // valid, tags and lastToken are rebuilt on every parse, so setText replaces earlier
        // results completely.
        this.tags.clear();
        String text = this.getText();

        // With no separator the whole text is one piece. That piece then becomes lastToken, and no
        // tags are produced.
        String[] strings = new String[]{text};
        if (this.tagSeparator != null) {
            strings = text.split(tagSeparator);

            int idx = 1;
            for (String str : strings) {
                Log.d(LOG_TAG, idx + ". len = " + str.length() + "\t string = |||" + str + "|||");
                idx++;
            }

        }

        ArrayList<String> stringList = new ArrayList<>(Arrays.asList(strings));
        int nItems = stringList.size();
        if (nItems > 0) {
            String sLastItem = stringList.get(nItems - 1);
            // The last piece is an unfinished token only when nothing follows it. With a comma
            // separator, "a,b" gives tag "a" and lastToken "b". In "a,b," split() drops the
            // trailing empty string, the text does not end with "b", so both are tags and
            // lastToken is "".
            if (text.endsWith(sLastItem)) {
                this.lastToken = sLastItem;
                // remove last item from tags
                stringList.remove(nItems - 1);
            } else {
                this.lastToken = "";
            }
        }

        // If the validation regex failed to compile, no tags are collected and valid stays true.
        if (tagPattern != null) {
            for (String tagCandidate : stringList) {
                // Empty pieces, such as those between two separators in a row, are skipped rather
                // than marked invalid.
                if (tagCandidate.length() < 1) {
                    continue;
                }

                if (!tagPattern.matcher(tagCandidate).matches()) {
                    setValid(false);
                } else {
                    tags.add(tagCandidate);
                }
            }
        }
        // Done. Check if there are valid tags
        if (isValid()) {
            errorMessage = null;
        } else {
            // There is a problem with the tags.
            errorMessage = ResourceHelper.getStringValue(R.string.allowed_tag_chars_msg);
        }
    }

    protected void compilePattern() {

        String regex = TagsConfig.getValidationRegex();
        try {
            // Using regex can potentially crash an app. Wrap it up on a try catch block first.
            tagPattern = Pattern.compile(regex);
        } catch (PatternSyntaxException pse) {
            pse.printStackTrace();
            tagPattern =  null;
        }
        tagSeparator = TagsConfig.getDelimiterRegex();
    }


    public boolean hasTags() {
        return tags.size() > 0;
    }

    public String getLastToken() {
        return lastToken;
    }


    /**
     * Use this method to create a new TagParser with a given text.
     * @param text
     * @return
     */
    public static TagParser create(String text) {
        return new TagParser(text);
    }


    /**
     * validates a given tag input for the case when taggifying.
     * While validating we ensure that if a tag entry completes, there
     * will be no more tag validation errors in the validation of the whole input
     *
     * This method puts a sentinel char to the tag, then tests it. If it remains correct,
     * then it is really correct.
     *
     * Do understand that a given text can be valid but not gurantee it can produce a list of
     * valid tags.
     * @param tags a string that contains a list of tags.
     * @return true if the input with the sentinel appended only contains valid tags.
     */
    public static boolean isValidTagInput(String tags) {
        // The sentinel is always a comma, so it closes the last token only when the configured
        // delimiter matches ",". For example, "abc" is parsed as "abc," and abc is checked as a
        // finished tag.
        String sentinel = ",";
        String verified = tags + sentinel;
        TagParser tp = new TagParser(verified);
        return tp.isValid();
    }


}
