package com.dalvomex.util;

public class Base64 {

	/**
	 * One line, as a header needs.
	 */
	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
