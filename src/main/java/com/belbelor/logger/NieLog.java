/*
 * Static helpers that send messages to Android Log under one shared tag.
 */
package com.belbelor.logger;

import android.util.Log;

public class NieLog {

	private static String defaultTag = "NIE";
	
	/**
	 * Changes the tag for every later call, from any caller.
	 */
	public static void setDefaultTag(String tag) {
		defaultTag = tag;
	}
	
	public static void d(String msg) {
		Log.d(defaultTag, msg);
	}
	
	public static void i(String msg) {
		Log.i(defaultTag, msg);
	}
	
	public static void w(String msg) {
		Log.w(defaultTag, msg);
	}
	
	public static void e(String msg) {
		Log.e(defaultTag, msg);
	}
}
