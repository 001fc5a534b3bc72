package com.dalvomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void distanceBetweenShanghaiAndBeijing() {
		assertEquals(1067.3, LatLng.getDistance(new LatLng(31.2304, 121.4737), new LatLng(39.9042, 116.4074)), 0.1);
		assertEquals(111.2, LatLng.getDistance(new LatLng(30, 120), new LatLng(31, 120)), 0.1);
	}

	@Test
	public void networkAndStorageChecks() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(Helper.isNetworkAvailable(context));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertFalse(Helper.isNetworkAvailable(context));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Helper.isNetworkAvailable(context));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Helper.hasSDCard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(Helper.hasSDCard());
	}

	@Test
	public void offlinePageLinksBackToTheFailingUrl() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		Helper.networkNotAvailable(webView, "http://web.example/focus");
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("<a href=\"http://web.example/focus\""));
		Helper.networkNotAvailable(webView);
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("<a href=\"" + Helper.AZK_ADDRESS + "\""));
	}
}
