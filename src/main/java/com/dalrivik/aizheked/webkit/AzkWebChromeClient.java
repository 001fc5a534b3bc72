/*
 * A default WebChromeClient with a single override.
 */
package com.dalrivik.aizheked.webkit;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class AzkWebChromeClient extends WebChromeClient {

	// 页面请求地理位置时直接允许
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// Passing false as the retain flag means the grant is not remembered.
		callback.invoke(origin, true, false);
	}
}
