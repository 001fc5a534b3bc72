/*
 * Builds the HTTP user-agent string from the app's version and a format resource, and keeps it in
 * a static field for the rest of the process.
 */
package com.dalrivik.aizheked;

import android.content.Context;

import com.belbelor.support.DiagnosticSupport;

public class AzkHelper {
	public static String sAzkUserAgent;

	/**
	 * Must run before sAzkUserAgent is read, since the field stays null until then.
	 */
	public static void prepareUserAgent(Context context) {
		String versionString = DiagnosticSupport.getApplicationVersionString(context);
		sAzkUserAgent = String.format(context.getString(R.string.azk_user_agent), versionString);
	}
}
