/*
 * Reads the running application's version name from the Android package manager.
 */
package com.belbelor.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DiagnosticSupport {

	public static String getApplicationVersionString(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		// If the package cannot be found, the stack trace is printed and an empty string is
		// returned.
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
