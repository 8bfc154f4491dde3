package com.miroro.axon.utils;

import java.util.StringTokenizer;

/**
 * Utility for String operations.
 *
 */
public final class StringUtils {

	private static final String COMMA = ",";

	private StringUtils() {
	}

	/**
	 *
	 * Checks if is empty given for string.
	 *
	 * @param string
	 *            to be tested for empty content
	 * @return true, if null or blank
	 */
	public static boolean isEmpty(String string) {
		// Whitespace-only strings count as empty.
		return string == null || string.trim().length() == 0;
	}

	/**
	 *
	 * Capitalize given string.
	 *
	 * @param value
	 *            the value to be capitalized
	 * @return capitalized String
	 */
	public static String capitalize(String value) {
		// Null throws NullPointerException and an empty string throws
		// ArrayIndexOutOfBoundsException on the first character.
		char[] chars = value.toCharArray();
		if (!Character.isUpperCase(chars[0])) {
			chars[0] = Character.toUpperCase(chars[0]);
		}
		return new String(chars);
	}

	/**
	 * This method tokenizes the passed in string using the separator.
	 *
	 * @param value
	 *            the string that need to be divided in tokens
	 * @param token
	 *            separate tokens
	 * @return the tokens, or <code>null</code> if value or token is empty
	 */
	public static String[] split(String value, String token) {
		String[] out = null;
		// Null is returned rather than an empty array when either argument is null or blank.
		if (isEmpty(value) == false && isEmpty(token) == false) {
			// Every character of token is a separate delimiter, and runs of delimiters yield no
			// empty tokens, e.g. "a,,b" gives two tokens.
			StringTokenizer stringTokenizer = new StringTokenizer(value, token);
			out = new String[stringTokenizer.countTokens()];
			int cursor = 0;
			while (stringTokenizer.hasMoreElements()) {
				out[cursor++] = stringTokenizer.nextToken();
			}
		}
		return out;
	}

	/**
	 * Splits the provided text into an array, separator being comma(",").
	 *
	 * @param value
	 *            The value to split. May be null.
	 *
	 * @return an array of parsed Strings, <code>null</code> if the input is
	 *         null or empty
	 */
	public static String[] split(String value) {
		return split(value, COMMA);
	}
}
