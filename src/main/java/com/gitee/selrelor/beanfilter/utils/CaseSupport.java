package com.gitee.selrelor.beanfilter.utils;

import java.util.regex.Pattern;

/**
 * Converts between snake_case and camelCase names.
 */
public class CaseSupport {
	/**
	 * Needs at least two words, so name alone fails; upper case and leading, trailing or doubled
	 * underscores fail too.
	 */
	private static final Pattern SNAKECASE = Pattern.compile("[a-z0-9]+(_[a-z0-9]+)+");

	private CaseSupport() {
	}
	/**
	 * @return {@code true} if {@code name} is lower case words joined by underscores, such as {@code user_name}
	 */
	public static boolean isSnakecase(String name) {
		return name != null && SNAKECASE.matcher(name).matches();
	}
	/**
	 * @return {@code name} in camelCase, {@code user_name} as {@code userName}
	 */
	public static String toCamelcase(String name) {
		// Any input is accepted: a__b gives aB, _a gives A, a name without underscores is
		// unchanged; null throws NullPointerException.
		String[] words = name.split("_");
		StringBuilder builder = new StringBuilder(words[0]);
		for (int i = 1; i < words.length; ++i) {
			if (words[i].length() > 0) {
				builder.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
			}
		}
		return builder.toString();
	}
}
