/*
 * Null-safe emptiness tests: null and a zero-length string both count as empty.
 */
package com.belbelor.http.util;

public class Strings {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
