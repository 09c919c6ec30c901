/*
 * True only for a non-null string with at least one character; whitespace counts.
 */
package com.brirovio.utils;

public class StringUtil {

	public static boolean hasLength(String str) {
		return str != null && str.length() > 0;
	}
}
