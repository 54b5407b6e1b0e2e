/*
 * Accepts a phone string when the whole of it matches any of three patterns, tried in the order
 * North American, international, Australian. The patterns are compiled once per instance.
 */
package com.pelvivio.aps.onsite.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberValidator {
	
	private Pattern patternNorthAmerican;
	private Pattern patternInterantional;
	private Pattern patternAustralian;
    private Matcher matcher;

    public static final String NORTH_AMERICAN_PHONE_NUMBER_PATTERN = "^(?:1[-. ]?)?\\(?([2-9][0-8][0-9])\\)?[-. ]?([2-9][0-9]{2})[-. ]?([0-9]{4})$";
    /**
     * The lookahead allows 6 to 32 characters in total, with an optional leading "+", at least one
     * digit, and only digits, brackets, dots, hyphens and spaces; "+44 20" passes with exactly six
     * characters.
     */
    public static final String INTERNATIONAL_PHONE_NUMBER_PATTERN = "^(?=.{6,32}$)\\+?[\\d().\\- ]*\\d[\\d().\\- ]*$";
    public static final String AUSTRALIAN_PHONE_NUMBER_PATTERN = "^(\\(0[23478]\\)|0[23478])(\\s?\\d{4}\\s?\\d{4}|\\d{2}\\s?\\d{3}\\s?\\d{3})$";
    	
	public PhoneNumberValidator() {
		patternNorthAmerican = Pattern.compile(NORTH_AMERICAN_PHONE_NUMBER_PATTERN);
		patternInterantional = Pattern.compile(INTERNATIONAL_PHONE_NUMBER_PATTERN);
		patternAustralian = Pattern.compile(AUSTRALIAN_PHONE_NUMBER_PATTERN);
	}
	
	/**
	 * Validate phone number with regular expressions
	 * @param phone
	 * @return true valid phone, false invalid phone
	 */
	public boolean validate(final String phone) {
		// matches() needs the whole string to fit, so extra text at either end makes the pattern
		// fail.
		matcher = patternNorthAmerican.matcher(phone);
		if (matcher.matches())
			return true;
		
		matcher = patternInterantional.matcher(phone);
		if (matcher.matches())
			return true;
		
		matcher = patternAustralian.matcher(phone);
		if (matcher.matches())
			return true;
		
		return false;

	}
}
