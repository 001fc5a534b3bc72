/*
 * Shows a server message page inside a WebView, as one tab hosted by a Main parent activity that
 * owns the shared loading indicator, title bar and back button. The inner WebViewClient intercepts
 * phone, share, upload, map, login and register links and handles them natively. Every other link
 * loads in the WebView as usual. Login and register screens are started for a result with request
 * code 6, and onActivityResult then reloads the page or follows the returned redirect. Each
 * finished page updates the parent's navigator, stores the username from the cookie and refreshes
 * isLogin.
 */
package com.dalrivik.aizheked.tabActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.aizheked.DalrivikD;
import com.dalrivik.aizheked.Api;
import com.dalrivik.aizheked.AzkHelper;
import com.dalrivik.aizheked.Login;
import com.dalrivik.aizheked.Main;
import com.dalrivik.aizheked.R;
import com.dalrivik.aizheked.Register;
import com.dalrivik.aizheked.webkit.AzkWebChromeClient;
import com.dalvomex.util.Helper;
import com.belbelor.support.IntentHelper;

/**
 * webkit Activity
 * 
 */
public class Pinglun extends Activity {

	/**
	 * Created in onCreate, handed to the Main parent on every resume, and destroyed in onDestroy.
	 */
	private WebView webView;

	/**
	 * Stays null until the first page finishes loading; after that it is refreshed from the
	 * application on every finished page.
	 */
	public Boolean isLogin;

	private String TAG = "info";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "评论onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fujin);
		webView = (WebView) findViewById(R.id.webview);
		// The parent is cast to Main here and in most methods, so this activity only works when
		// hosted inside a Main.
		webView.setWebViewClient(new AzkWebViewClientTab((Main) getParent()));
		webView.setWebChromeClient(new AzkWebChromeClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setUserAgentString(AzkHelper.sAzkUserAgent);
		// Pages are fetched without the cache, so returning to the message list shows fresh
		// content.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		String url = Api.baseUrl + "/message";
		((Main) getParent()).oLoading.show();
		webView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "评论onResume");
		((Main) getParent()).webkit = webView;

		// 标题栏的修改
		// 要先移除原来的view
		changeTitle();
		// getUrl() can be null before the first page has loaded; changeNavigator then does
		// nothing.
		changeNavigator(((Main) getParent()), webView.getUrl());
	}

	/** 加载navigator内容 **/
	private void changeNavigator(Main main, String newLocation) {
		if (!TextUtils.isEmpty(newLocation)) {
			Button webkitBack = (Button) main.findViewById(R.id.webkitBack);
			TextView topTitle = (TextView) main.findViewById(R.id.top_title);
			// On the message list itself, the back button is hidden and the history is cleared. A
			// back press there then reaches the exit prompt instead of returning to older pages.
			if (newLocation.contains(Api.baseUrl + "/message")) {
				webkitBack.setVisibility(View.GONE);
				topTitle.setText("评论箱");
				webView.clearHistory();
			} else {
				webkitBack.setVisibility(View.VISIBLE);
				topTitle.setText("");
			}
			// Runs for both branches, so the parent gets to update the title for every non-empty
			// URL.
			main.changeTitleText(newLocation);
		}
	}


	public void changeTitle() {

		try {
			// Looks up the platform's internal title container id by reflection. If that lookup
			// fails, the error is logged and the custom title is still applied below.
			int resId = (Integer) Class.forName("com.android.internal.R$id").getField("title_container").get(null);
			ViewGroup tc = (ViewGroup) getParent().getWindow().findViewById(resId);
			tc.removeAllViews();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		Log.i(TAG, "改变标题栏");
		// 改变标题栏
		getParent().getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_pinglun);

	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView history and asks about quitting only when there is nothing
		// left to go back to.
		if (null != webView && webView.canGoBack()) {
			webView.goBack();
		} else {
			showExitWarning();
		}
	}

	private void showExitWarning() {
		new AlertDialog.Builder(this).setTitle(R.string.dlg_sure_quit)
				.setPositiveButton(getString(R.string.button_yes), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Main) getParent()).finish();
					}
				}).setNegativeButton(getString(R.string.button_no), null).show();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "附近onDestroy");
		// WebView记得destroy
		if (null != webView) {
			// Released before super.onDestroy() so the WebView's resources go with the activity.
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "resultCode:" + resultCode);
		// Cancelled results and results without data leave the page untouched.
		if (resultCode == RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			((Main) getParent()).oLoading.show();
			// An absolute http or https redirect is loaded as given. Anything else counts as a
			// path on the server, so "/statuses/5" loads Api.baseUrl + "/statuses/5". Either load
			// ends in onPageFinished, which hides the indicator shown just above.
			if (bundle != null && bundle.getString("redirect_to") != null) {
				Log.i(TAG, "redirect to:" + bundle.getString("redirect_to"));
				String redirectUrl = bundle.getString("redirect_to");
				String redirectScheme = Uri.parse(redirectUrl).getScheme();
				if ("http".equalsIgnoreCase(redirectScheme) || "https".equalsIgnoreCase(redirectScheme)) {
					webView.loadUrl(redirectUrl);
				} else {
					webView.loadUrl(Api.baseUrl + redirectUrl);
				}

			} else {
				// 默认reload
				webView.reload();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * WebivewClient定制化
	 */
	class AzkWebViewClientTab extends WebViewClient {


		private final String TAG = "info";
		public static final String EMAIL_SHARE_CONTENT = "我在<a href='www.deals.example' target='_blank'>爱折客</a>上看到：<br>%s <br>可能对你有用，推荐给你！link：%s <br>爱折客为您<br>提供上海地区加油站优惠油价信息（new）<br>提供上海13个商圈904家百货商场优惠信息<br>聚合上海餐饮美食1085条优惠信息<br>看百家不如走一家 爱打折，做折客。<br>";

		private Main mMainActivity;

		public AzkWebViewClientTab(Main activity) {
			mMainActivity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {

			Log.i(TAG, "shouldOverrideUrlLoading:" + url);
			/* 点击电话则拨打 */
			if (url.indexOf("tel:") > -1) {
				getMainActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				return true;
			}
			/**
			 * 点击分享
			 */
			if ("dalrivik://sharePage".equals(url)) {
				new AlertDialog.Builder(getMainActivity()).setTitle(R.string.share_title)
						.setNegativeButton(R.string.button_cancel, null)
						.setItems(R.array.share_ways, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// The item index follows the order of the share_ways array: 0
								// sends by email, 1 by SMS, and any other index does nothing.
								switch (item) {
								case 0:
									// The two %s in EMAIL_SHARE_CONTENT take the current page
									// title, then its URL.
									getMainActivity().startActivity(
											IntentHelper.emailIntent(
													getMainActivity(),
													"",
													"我在爱折客上发现了一张优惠卷，也许对你有用",
													String.format(EMAIL_SHARE_CONTENT, view.getTitle(), view.getUrl())));
									break;
								case 1:
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// The "sms:" URI carries no number, so the user picks the
									// recipient; the text goes in the sms_body extra.
									intent.setData(Uri.parse("sms:"));
									intent.putExtra("sms_body", String.format(getMainActivity().getString(R.string.sms_share_content), view
											.getTitle(), view.getUrl()));
									getMainActivity().startActivity(intent);
									break;
								default:
									break;
								}
							}
						}).show();
				return true;
			}
			if ("dalrivik://upload".equals(url)) {
				// 先检查有没有用登录
				String loginUsername = ((DalrivikD) getMainActivity().getApplication()).getUsername();
				// A non-empty stored username counts as logged in. Otherwise Login is opened
				// without a result, so this page is not reloaded afterwards.
				if (!TextUtils.isEmpty(loginUsername)) {
					getMainActivity().takePicture();
				} else {
					Toast.makeText(getMainActivity(), "上传功能只能登录用户才能使用", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getMainActivity(), Login.class);
					Bundle bundle = new Bundle();
					bundle.putString("activity", "choose");
					intent.putExtras(bundle);
					getMainActivity().startActivity(intent);
				}
				return true;
			}

			// A maps link with a q parameter is reopened outside the WebView with q re-encoded.
			// Without q it falls through to the checks below.
			if (url.contains("http://maps.google.com")) {
				Uri uri = Uri.parse(url);
				if (null != uri.getQueryParameter("q")) {
					Intent it = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + Uri.encode(uri.getQueryParameter("q"))));
					startActivity(it);
					return true;
				}
			}

			// Any URL containing "/login" opens the native Login screen. Request code 6 brings the
			// result back to onActivityResult, and redirect_to is passed along for the page to
			// load afterwards.
			if (url.contains("/login")) {
				Uri uri = Uri.parse(url);
				if (null != uri) {
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), Login.class);
					Bundle bundle = new Bundle();
					bundle.putString("currentTab", "pinglun");
					if (null != uri.getQueryParameter("redirect_to")) {
						bundle.putString("redirect_to", uri.getQueryParameter("redirect_to"));
					}
					intent.putExtras(bundle);
					startActivityForResult(intent, 6);
				}
				return true;
			}
			// Same as the login case, but it opens Register.
			if (url.contains("/register")) {
				Uri uri = Uri.parse(url);
				if (null != uri) {
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), Register.class);
					Bundle bundle = new Bundle();
					bundle.putString("currentTab", "pinglun");
					if (null != uri.getQueryParameter("redirect_to")) {
						bundle.putString("redirect_to", uri.getQueryParameter("redirect_to"));
					}
					intent.putExtras(bundle);
					startActivityForResult(intent, 6);
				}
				return true;
			}
			// Every URL not matched above gets the default WebViewClient handling.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG, "onPageStarted:" + url);
			// Shown at every page start, including redirects and history navigation;
			// onPageFinished hides it.
			mMainActivity.oLoading.show();

			super.onPageStarted(view, url, favicon);
		}

		// 在页面加载结束有的设置
		// 处理需要分享的页面的外部按钮的引入
		@Override
		public void onPageFinished(WebView view, String url) {

			Log.i(TAG, "onPageFinished:" + url);

			// loadingpage的隐藏
			getMainActivity().oLoading.hide();

			Uri uri = Uri.parse(url);
			// Only paths starting with /statuses get the share button, by calling the page's own
			// insertShareBtn script after it has loaded.
			if (null != uri && !TextUtils.isEmpty(uri.getPath()) && uri.getPath().startsWith("/statuses")) {
				// 需要添加分享框
				view.loadUrl("javascript:insertShareBtn()");
			}
			if (!view.isShown()) {
				view.setVisibility(View.VISIBLE);
			}

			((DalrivikD) getApplication()).storeUsernameFromCookie();
			changeNavigator(getMainActivity(), url);
			isLogin = ((DalrivikD) getApplication()).isLogin();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			// Only connection, timeout and host-lookup errors show the dialog, whose refresh
			// button reloads failingUrl. All other errors get the default handling.
			if (WebViewClient.ERROR_CONNECT == errorCode || WebViewClient.ERROR_TIMEOUT == errorCode || WebViewClient.ERROR_HOST_LOOKUP == errorCode) {
				new AlertDialog.Builder(getMainActivity()).setTitle(R.string.error_network_title)
						.setPositiveButton(getMainActivity().getString(R.string.button_refresh), new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								view.loadUrl(failingUrl);
							}
						}).setNegativeButton(getMainActivity().getString(R.string.error_network_button), null)
						.setMessage(R.string.error_network_message).show();
				Helper.networkNotAvailable(view, failingUrl);
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		public Main getMainActivity() {
			return mMainActivity;
		}

	}
}
