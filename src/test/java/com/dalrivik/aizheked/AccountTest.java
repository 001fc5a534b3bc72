/*
 * Drives the login, register and Sina login screens under Robolectric against users kept by
 * StandIn. Each test fills fields, clicks buttons found by their visible text, and then checks the
 * toast, the application's login state and the result handed back. fromTab gives a screen the same
 * starting extras a tab would give.
 */
package com.dalrivik.aizheked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrivik.aizheked.weibo.SinaLogin;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private DalrivikD app;

	@Before
	public void standIn() throws Exception {
		StandIn.start();
		app = (DalrivikD) RuntimeEnvironment.getApplication();
	}

	/**
	 * Mimics a tab sending the user away; currentTab and redirect_to are expected back in the
	 * result intent.
	 */
	private Intent fromTab() {
		return new Intent(app, Login.class).putExtra("currentTab", "fujin").putExtra("redirect_to", "/x");
	}

	private void fill(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Clicks the first view whose text contains the given text, so a missing button throws
	 * IndexOutOfBoundsException. It then runs 200 ms of the main looper so that posted work and
	 * toasts happen.
	 */
	static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenStoresTheLogin() {
		StandIn.addUser("wang", "secret");
		Login login = Robolectric.buildActivity(Login.class, fromTab()).setup().get();
		// Empty username is checked before password, and each failed check shows exactly one
		// toast, hence the count of 2.
		click(login, "登录");
		assertEquals("用户名还没填写", ShadowToast.getTextOfLatestToast());
		fill(login, R.id.username, "wang");
		click(login, "登录");
		assertEquals("密码还没填写", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());

		fill(login, R.id.password, "wrong");
		click(login, "登录");
		assertEquals("用户名或者密码错误", ShadowToast.getTextOfLatestToast());
		// A wrong password leaves the application logged out.
		assertFalse(app.isLogin());

		fill(login, R.id.password, "secret");
		click(login, "登录");
		assertTrue(app.isLogin());
		// A successful login puts the username into the cookie for Api.baseUrl.
		assertTrue(CookieManager.getInstance().getCookie(Api.baseUrl).contains("username=wang"));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The redirect target given by fromTab comes back unchanged for the tab to load.
		assertEquals("/x", shadowOf(login).getResultIntent().getStringExtra("redirect_to"));
		assertTrue(login.isFinishing());

		// When started with activity=choose, a successful login opens Main and passes choose on,
		// so Main starts the upload flow.
		Login choose = Robolectric.buildActivity(Login.class, new Intent(app, Login.class).putExtra("activity", "choose")).setup().get();
		fill(choose, R.id.username, "wang");
		fill(choose, R.id.password, "secret");
		click(choose, "登录");
		Intent main = shadowOf(choose).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("choose", main.getStringExtra("activity"));
	}

	@Test
	public void registerChecksFieldsInOrderThenMakesTheUser() {
		StandIn.addUser("taken", "pw");
		Register register = Robolectric.buildActivity(Register.class, fromTab()).setup().get();
		// Fields are checked in this order. Each pass fills the field whose toast just showed, so
		// the next click reaches the next check.
		String[] toasts = { "用户名还没填写", "密码还没填写", "姓氏还没填写" };
		int[] fields = { R.id.username, R.id.password, R.id.last_name };
		for (int i = 0; i < fields.length; i++) {
			click(register, "注册");
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			fill(register, fields[i], "taken");
		}
		((EditText) register.findViewById(R.id.password)).setText("");
		((EditText) register.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// Leaving the emptied password field with the IME next action gives its own prompt.
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		fill(register, R.id.password, "pw2");

		click(register, "注册");
		// Every field is filled and the name belongs to an existing user, so register refuses and
		// nobody is logged in.
		assertEquals("用户名已经被使用", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isLogin());

		Button female = (Button) register.findViewById(R.id.female);
		// Choosing female swaps the two gender buttons' backgrounds, and the selected button gets
		// the r2 drawable.
		female.performClick();
		assertEquals(R.drawable.button_corner_r2, shadowOf(female.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.button_corner2, shadowOf(register.findViewById(R.id.male).getBackground()).getCreatedFromResId());
		fill(register, R.id.username, "newcomer");
		fill(register, R.id.last_name, "陈");
		click(register, "注册");
		// The chosen gender and last name reach the user stored by StandIn.
		assertEquals("female", StandIn.users.get("newcomer").gender);
		assertEquals("陈", StandIn.users.get("newcomer").lastName);
		assertTrue(app.isLogin());
		assertEquals("newcomer", app.getUsername());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// After logout, the new account must be able to log in with the password it registered.
		app.removeUserCookie();
		Login login = Robolectric.buildActivity(Login.class, fromTab()).setup().get();
		fill(login, R.id.username, "newcomer");
		fill(login, R.id.password, "pw2");
		click(login, "登录");
		assertTrue(app.isLogin());
	}

	@Test
	public void sinaLoginStoresTheTokenWhichTheStandInAccepts() throws Exception {
		Login login = Robolectric.buildActivity(Login.class, fromTab()).setup().get();
		// The Sina button starts SinaLogin, and its intent is replayed into a real SinaLogin
		// activity.
		click(login, "新浪");
		Intent sinaIntent = shadowOf(login).getNextStartedActivity();
		SinaLogin sina = Robolectric.buildActivity(SinaLogin.class, sinaIntent).setup().get();
		WebView webView = (WebView) sina.findViewById(R.id.weibo_webview);
		assertEquals(Api.loginSina, shadowOf(webView).getLastLoadedUrl());

		// The page is fetched without following redirects, so its 302 Location, the dalrivik
		// callback, can be fed to the WebViewClient by hand.
		HttpURLConnection page = (HttpURLConnection) new URL(Api.loginSina + "?uid=42").openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
		// The callback carries the username tsina_42 for uid 42, together with that user's token.
		assertEquals("tsina_42", app.getUsername());
		assertEquals(StandIn.users.get("tsina_42").token, app.getToken());
		assertTrue(app.isBindSina);
		assertTrue(sina.isFinishing());

		// Handing SinaLogin's result back lets Login finish with RESULT_OK and the currentTab it
		// was given.
		shadowOf(login).receiveResult(sinaIntent, shadowOf(sina).getResultCode(), shadowOf(sina).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("fujin", shadowOf(login).getResultIntent().getStringExtra("currentTab"));

		HttpURLConnection upload = (HttpURLConnection) new URL(Api.upload).openConnection();
		upload.setRequestMethod("POST");
		// The stored credentials, sent as Basic auth with the TOKEN_AUTH way, must be accepted for
		// an upload.
		upload.setRequestProperty("Authorization", "Basic " + new String(com.dalvomex.util.Base64.encode((app.getUsername() + ":" + app.getPassword()).getBytes())));
		upload.setRequestProperty("AZK-AUTH-WAY", "TOKEN_AUTH");
		assertEquals(200, upload.getResponseCode());
	}
}
