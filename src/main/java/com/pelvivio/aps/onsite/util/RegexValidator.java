package com.pelvivio.aps.onsite.util;

import java.util.regex.Pattern;

/**
 * Matches a whole input against one regular expression.
 */
public class RegexValidator {

    private final Pattern pattern;

    public RegexValidator(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * @return true when the whole input matches; false for null.
     */
    public boolean validate(String input) {
        return input != null && pattern.matcher(input).matches();
    }
}
