/*
 * Robolectric tests of the com.dalvomex.util helpers: LatLng.getDistance in km, Helper's network,
 * storage and offline-page checks, and GetGps ending its search when the only enabled provider
 * reports a fix.
 */
package com.dalvomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
		// One degree of latitude is 111.2 km, which matches a sphere of radius about 6371 km
		// (2π·6371/360 ≈ 111.19); Shanghai to Beijing is 1067.3 km, within 0.1.
		assertEquals(1067.3, LatLng.getDistance(new LatLng(31.2304, 121.4737), new LatLng(39.9042, 116.4074)), 0.1);
		assertEquals(111.2, LatLng.getDistance(new LatLng(30, 120), new LatLng(31, 120)), 0.1);
	}

	@Test
	public void networkAndStorageChecks() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default active network counts as available.
		assertTrue(Helper.isNetworkAvailable(context));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		// A network that is still CONNECTING does not count as available, and neither does no
		// network at all.
		assertFalse(Helper.isNetworkAvailable(context));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Helper.isNetworkAvailable(context));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Helper.hasSDCard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Only MEDIA_MOUNTED counts as a card; read-only does not.
		assertFalse(Helper.hasSDCard());
	}

	@Test
	public void offlinePageLinksBackToTheFailingUrl() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		// the page is handed over as text, not as a data: URL, so its Chinese and a %, # or ? in the link stay whole
		Helper.networkNotAvailable(webView, "http://web.example/focus?q=%E5%92%96#top");
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<a href=\"http://web.example/focus?q=%E5%92%96#top\""));
		assertEquals("UTF-8", shadowOf(webView).getLastLoadDataWithBaseURL().encoding);
		Helper.networkNotAvailable(webView);
		// Without a failing URL, the link goes to Helper.AZK_ADDRESS.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<a href=\"" + Helper.AZK_ADDRESS + "\""));
	}

	@Test
	public void searchWaitingForBothProvidersEndsWhenTheOnlyEnabledOneReports() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// bestLocation is static, so a fix left over from another test is cleared first.
		GetGps.bestLocation = null;
		CountDownLatch done = new CountDownLatch(1);
		GetGps gps = new GetGps(context, 20, done::countDown);
		// Waits for a fix from each provider rather than returning at the first one, so ending
		// here depends on the disabled GPS provider being skipped.
		gps.setImmediateReturn(false);
		gps.execute();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// The network fix alone must end the search within 5 s, without a timeout, and become
		// bestLocation.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertFalse(gps.timeout);
		assertEquals(31.2304, GetGps.bestLocation.getLatitude(), 0);
	}
}
