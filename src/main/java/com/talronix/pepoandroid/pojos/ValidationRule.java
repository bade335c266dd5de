/*
 * Checks a string against a regex rule read from JSON. The outcome is a ValidationResult that
 * carries the rule's error message, code and heading. A rule can require a minimum number of
 * matches and, optionally, that the whole input match. matchAll applies a list of rules in order
 * and stops at the first failure.
 */
package com.talronix.pepoandroid.pojos;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ValidationRule {


    private String pattern;

    boolean caseSensitive;
    boolean matchInputString;

    private String errorMsg;

    int minMatch;

    private String errorCode;

    private String errorHeading;

    public String getPattern() {
        return pattern;
    }

    public ValidationRule(JSONObject jsonObject) {
        // Keys are read in order, and every key except error_msg is required, so a missing key
        // stops the rest. For example, without min_match, minMatch stays 0 and errorCode and
        // errorHeading stay null.
        try {
            pattern = jsonObject.getString("pattern");
            // Only the string "1" turns a flag on; any other value gives false.
            caseSensitive = jsonObject.getString("case_sensitive").equalsIgnoreCase("1");
            matchInputString = jsonObject.getString("match_input_string").equalsIgnoreCase("1");
            errorMsg = jsonObject.optString("error_msg");
            minMatch = jsonObject.getInt("min_match");
            errorCode = jsonObject.getString("error_code");
            errorHeading = jsonObject.getString("error_heading");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ValidationResult match(String input) {


        Pattern p = caseSensitive ?
                Pattern.compile(getPattern()) :
                Pattern.compile(getPattern(), Pattern.CASE_INSENSITIVE);

        Matcher m = p.matcher(input);
        int counter = 0;
        // Counts non-overlapping matches. Example: pattern [0-9], input a1b2 and minMatch 2 give a
        // counter of 2, which passes the first test.
        while (m.find()) {
            counter++;
        }

        if (counter < minMatch) {
            ValidationResult result = new ValidationResult(errorMsg, false ,errorCode,errorHeading);
            return result;
        } else if (matchInputString && !m.matches()) {
            ValidationResult result = new ValidationResult(errorMsg, false, errorCode,errorHeading);
            return result;
        }

        // A passing result has an empty message but still carries the rule's error code and
        // heading.
        return new ValidationResult("", true,errorCode,errorHeading);
    }

    public static ValidationResult matchAll(String input, ArrayList<ValidationRule> validationRules) {
        // Returns the last rule's passing result when every rule passes, and null for an empty
        // list.
        ValidationRule.ValidationResult result = null;
        for (ValidationRule rule : validationRules) {
            result = rule.match(input);
            if (!result.isValid()) {
                return result;
            }
        }
        return result;
    }


    public static class ValidationResult {
        public String message;
        public boolean valid;


        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorHeading() {
            return errorHeading;
        }

        public String errorCode;
        public String errorHeading;

        public String getMessage() {
            return message;
        }

        public boolean isValid() {
            return valid;
        }

        public ValidationResult(String message, boolean valid, String errorCode,String errorHeading){
            this.message = message;
            this.valid = valid;
            this.errorCode = errorCode;
            this.errorHeading = errorHeading;
        }
    }
}
