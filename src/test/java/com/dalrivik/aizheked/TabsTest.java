/*
 * Runs every tab inside a real Main and checks how each tab's WebViewClient treats links, titles,
 * network errors and the back key. StandIn serves the pages, and location is off unless a test
 * turns it on. main.webkit is read only after a tab is selected, because it then refers to that
 * tab's WebView. Results from Login or Register are injected through result rather than by
 * finishing those screens.
 */
package com.dalrivik.aizheked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalvomex.util.GetGps;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/**
	 * Root titles of the five tabs, in tab order.
	 */
	private static final String[] NAMES = { "附近", "关注", "口袋", "评论箱", "更多" };
	/**
	 * The currentTab values the tabs send to Login and Register, in the same order as NAMES.
	 */
	private static final String[] TABS = { "fujin", "guanzhu", "koudai", "pinglun", "gengduo" };
	private DalrivikD app;
	private LocationManager locationManager;

	@Before
	public void standIn() throws Exception {
		StandIn.start();
		// A best fix left by an earlier test would otherwise replace the default point.
		GetGps.bestLocation = null;
		app = (DalrivikD) RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLocationEnabled(false);
	}

	private static WebViewClient client(Main main) {
		return shadowOf(main.webkit).getWebViewClient();
	}

	/**
	 * Reads the next activity started anywhere in the application.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Hands a screen's result to the tab that asked for it, as the framework does. */
	private static void result(Main main, int tab, Intent data) {
		// Calls ActivityGroup's dispatchActivityResult with the tab title as the embedded
		// activity's id, so the result lands in that tab's onActivityResult. The remaining
		// arguments give a request code, RESULT_OK, the data, no caller and a reason string.
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, main, "dispatchActivityResult", from(String.class, main.getResources().getStringArray(R.array.tab_title)[tab]),
				from(int.class, 6), from(int.class, Activity.RESULT_OK), from(Intent.class, data), from(ComponentCaller.class, null), from(String.class, "result"));
	}

	@Test
	public void fujinLoadsHomeAtTheDefaultPointOrTheFixAndShowsItsAddress() throws Exception {
		Main main = Robolectric.setupActivity(Main.class);
		// With GPS off, the first tab toasts a prompt and falls back to the default point.
		assertEquals("您的GPS没有开启，请到设置里开启使用", ShadowToast.getTextOfLatestToast());
		Activity fujin = main.getCurrentActivity();
		TextView address = (TextView) fujin.findViewById(R.id.gps_fujin);
		View area = fujin.findViewById(R.id.gps_area);
		// The address comes from geocoding that point and arrives asynchronously, hence the wait.
		UploadTest.waitFor(() -> address.getText().length() > 0);
		assertEquals("上海市浦东新区张江路88号", address.getText().toString());
		assertEquals(View.VISIBLE, area.getVisibility());
		// After the page finishes, the address area is still shown at 5 s and is gone by 7 s.
		client(main).onPageFinished(main.webkit, main.webkit.getUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, area.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, area.getVisibility());

		shadowOf(locationManager).setLocationEnabled(true);
		Main located = Robolectric.setupActivity(Main.class);
		Activity fujin2 = located.getCurrentActivity();
		View area2 = fujin2.findViewById(R.id.gps_area);
		// The area is shown by hand so that its hiding after the fix can be observed.
		area2.setVisibility(View.VISIBLE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9042);
		fix.setLongitude(116.4074);
		fix.setTime(System.currentTimeMillis());
		// A fix at 39.9042, 116.4074 reloads home with the six-decimal coordinates 39.904200 and
		// 116.407400.
		shadowOf((LocationManager) fujin2.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		UploadTest.waitFor(() -> shadowOf(located.webkit).getLastLoadedUrl() != null);
		assertEquals(Api.baseUrl + "/home?lat=39.904200&long=116.407400&fromOutside=true", shadowOf(located.webkit).getLastLoadedUrl());
		UploadTest.waitFor(() -> area2.getVisibility() == View.GONE);
	}

	@Test
	public void eachTabHandlesItsInPageLinks() {
		Main main = Robolectric.setupActivity(Main.class);
		for (int tab = 0; tab < NAMES.length; tab++) {
			main.getTabHost().setCurrentTab(tab);
			WebView page = main.webkit;
			WebViewClient client = client(main);
			// tel links are consumed and open the dialer.
			assertTrue(client.shouldOverrideUrlLoading(page, "tel:02155550000"));
			assertEquals(Intent.ACTION_DIAL, next().getAction());

			// sharePage offers two items: mail, with the page URL in the HTML text, and SMS, with
			// a body formatted from the page title and URL.
			client.shouldOverrideUrlLoading(page, "dalrivik://sharePage");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent mail = next();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(page.getUrl()));
			client.shouldOverrideUrlLoading(page, "dalrivik://sharePage");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent sms = next();
			assertEquals("sms:", sms.getDataString());
			assertEquals(app.getString(R.string.sms_share_content, page.getTitle(), page.getUrl()), sms.getStringExtra("sms_body"));

			// upload links are consumed and start an activity that carries activity=choose.
			assertTrue(client.shouldOverrideUrlLoading(page, "dalrivik://upload"));
			assertEquals("choose", next().getStringExtra("activity"));
			// Google Maps links open at ditu.google.cn with hl=zh and mrt=loc added, and the
			// encoded query is kept as it was.
			assertTrue(client.shouldOverrideUrlLoading(page, "http://maps.google.com/maps?q=Zhangjiang%20%26%20Keyuan"));
			assertEquals("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=Zhangjiang%20%26%20Keyuan", next().getDataString());

			// login and register links open their screens with this tab's currentTab. A RESULT_OK
			// carrying redirect_to /x then loads baseUrl + /x in the same page.
			assertTrue(client.shouldOverrideUrlLoading(page, Api.baseUrl + "/login?redirect_to=/x"));
			Intent login = next();
			assertEquals(Login.class.getName(), login.getComponent().getClassName());
			assertEquals(TABS[tab], login.getStringExtra("currentTab"));
			result(main, tab, login);
			assertEquals(Api.baseUrl + "/x", shadowOf(page).getLastLoadedUrl());
			assertTrue(client.shouldOverrideUrlLoading(page, Api.baseUrl + "/register?redirect_to=/y"));
			Intent register = next();
			assertEquals(Register.class.getName(), register.getComponent().getClassName());
			assertEquals(TABS[tab], register.getStringExtra("currentTab"));
			result(main, tab, register);
			assertEquals(Api.baseUrl + "/y", shadowOf(page).getLastLoadedUrl());
			// Ordinary site pages return false and load in place.
			assertFalse(client.shouldOverrideUrlLoading(page, Api.baseUrl + "/statuses/1"));
		}

		main.getTabHost().setCurrentTab(0);
		int reloads = shadowOf(main.webkit).getReloadInvocations();
		// A redirect_to that points off the site is not loaded; the page reloads instead.
		result(main, 0, new Intent().putExtra("redirect_to", "http://elsewhere.example/x"));
		assertEquals(reloads + 1, shadowOf(main.webkit).getReloadInvocations());

		// When logged in and past the guide, an upload link shows the two-item camera or gallery
		// dialog at once.
		app.setUserCookie("sun", "pw");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("upload_guide", true).commit();
		client(main).shouldOverrideUrlLoading(main.webkit, "dalrivik://upload");
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		main.getTabHost().setCurrentTab(4);
		// logout clears the login and then loads its redirect_to.
		assertTrue(client(main).shouldOverrideUrlLoading(main.webkit, Api.baseUrl + "/logout?redirect_to=/others"));
		assertFalse(app.isLogin());
		assertEquals(Api.baseUrl + "/others", shadowOf(main.webkit).getLastLoadedUrl());
	}

	@Test
	public void eachTabTitlesItsRootAndDeeperPages() {
		Main main = Robolectric.setupActivity(Main.class);
		for (int tab = 0; tab < NAMES.length; tab++) {
			main.getTabHost().setCurrentTab(tab);
			TextView title = (TextView) main.findViewById(R.id.top_title);
			View back = main.findViewById(R.id.webkitBack);
			// At a tab's root the title is the tab's name and back is hidden. Only the first tab
			// shows the camera button, and other tabs may not have one.
			assertEquals(NAMES[tab], title.getText().toString());
			assertEquals(View.GONE, back.getVisibility());
			View camera = main.findViewById(R.id.takePicture);
			assertEquals(tab == 0, camera != null && camera.getVisibility() == View.VISIBLE);

			String deeper = Api.baseUrl + "/statuses/3";
			main.webkit.loadUrl(deeper);
			// On a deeper page the back button appears, the camera hides and the title becomes the
			// page's own title.
			client(main).onPageFinished(main.webkit, deeper);
			assertEquals(View.VISIBLE, back.getVisibility());
			assertFalse(camera != null && camera.getVisibility() == View.VISIBLE);
			assertEquals(main.webkit.getTitle(), title.getText().toString());
			shadowOf(main.webkit).setCanGoBack(true);
			back.performClick();
			// A count of 1 on every pass shows that each tab has its own WebView.
			assertEquals(1, shadowOf(main.webkit).getGoBackInvocations());
		}
	}

	@Test
	public void networkErrorsOfferARetryAndTheOfflinePage() {
		Main main = Robolectric.setupActivity(Main.class);
		for (int tab = 0; tab < NAMES.length; tab++) {
			main.getTabHost().setCurrentTab(tab);
			String failing = Api.baseUrl + "/pocket?tab=" + tab;
			// A host lookup failure shows the offline page, which contains the failing URL, and a
			// retry dialog whose positive button reloads that URL.
			client(main).onReceivedError(main.webkit, WebViewClient.ERROR_HOST_LOOKUP, "lookup", failing);
			AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.error_network_title), shadowOf(retry).getTitle().toString());
			assertTrue(shadowOf(main.webkit).getLastLoadDataWithBaseURL().data.contains(failing));
			retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(failing, shadowOf(main.webkit).getLastLoadedUrl());
			client(main).onReceivedError(main.webkit, WebViewClient.ERROR_BAD_URL, "bad", failing);
			// A second error while the dialog exists shows no new dialog.
			assertSame(retry, ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	@Test
	public void backStepsThePageElseAsksBeforeQuitting() {
		Main main = Robolectric.setupActivity(Main.class);
		for (int tab = 0; tab < NAMES.length; tab++) {
			main.getTabHost().setCurrentTab(tab);
			Activity page = main.getCurrentActivity();
			// With history, back steps the page back; without it, a quit dialog asks first.
			shadowOf(main.webkit).setCanGoBack(true);
			page.onBackPressed();
			assertEquals(1, shadowOf(main.webkit).getGoBackInvocations());
			shadowOf(main.webkit).setCanGoBack(false);
			page.onBackPressed();
			AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.dlg_sure_quit), shadowOf(quit).getTitle().toString());
			// Quitting is confirmed only on the last tab, and that finishes Main itself.
			if (tab == NAMES.length - 1) {
				quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		assertTrue(main.isFinishing());
	}
}
