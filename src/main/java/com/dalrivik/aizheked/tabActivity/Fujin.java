/*
 * Shows the nearby-deals tab: a WebView, hosted inside the parent Main activity, that loads the
 * site's /home page for the device's position. onCreate asks GetGps for a location, then loads the
 * page with lat/long query parameters and starts GeoParse, which reverse-geocodes the same point
 * into an address banner that hideGps slides away after six seconds. AzkWebViewClientTab
 * intercepts special links (dial, share, upload, maps, login, register) and, after each page load,
 * syncs the parent's buttons and title to the URL; changeNavigator repeats that sync on resume.
 * Login and register screens report back through onActivityResult, which reloads the page or
 * redirects it, but only to the site's own host.
 */
package com.dalrivik.aizheked.tabActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.dalvomex.util.GetGps;
import com.dalvomex.util.Helper;
import com.belbelor.support.IntentHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method casts getParent() to Main, so this activity only works as a tab inside Main.
 */
public class Fujin extends Activity {

	private WebView webView;
	private String TAG = "info";

	/**
	 * Fallback coordinates, used when GPS is off or no fix is available.
	 */
	private double latitude = 31.2010839;
	private double longitude = 121.583509;
	/**
	 * Created during field initialisation on the UI thread, so tasks posted by hideGps run on the
	 * UI thread and may touch views.
	 */
	private Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((Main) getParent()).tabInited = true;

		Log.i(TAG, "附近onCreate");
		// The parent's tabInited flag is set before super.onCreate, so Main sees this tab as
		// initialised from the first moment.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fujin);

		// The worker thread only posts back to the UI thread, so the parent's loading indicator is
		// shown once the current onCreate pass has returned.
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						((Main) getParent()).oLoading.show();
					}
				});
			}
		}.start();

		// The client gets the parent Main so that its dialogs, intents and title changes target
		// the tab host rather than this child activity.
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new AzkWebViewClientTab((Main) getParent()));
		webView.setWebChromeClient(new AzkWebChromeClient());

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setUserAgentString(AzkHelper.sAzkUserAgent);
		// 禁用缓存
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Nothing is loaded until GetGps calls back; the page URL depends on the coordinates it
		// picks.
		final GetGps getGps = new GetGps(this, 6);
		getGps.setCallback(new Runnable() {
			public void run() {
				// The callback switches to the UI thread because it shows toasts and drives the
				// WebView.
				Fujin.this.runOnUiThread(new Runnable() {
					public void run() {
						Double lat;
						Double lng;
						// There are three outcomes. GPS off gives the defaults and a long toast.
						// GPS on with no stored bestLocation gives the defaults. Otherwise the
						// stored fix is used, with a toast if the read timed out.
						if (getGps.gpsEnabled == true) {
							if (GetGps.bestLocation == null) {
								lat = latitude;
								lng = longitude;
								Toast.makeText(Fujin.this,
										"读取GPS信息超时, 将使用默认地址",
										Toast.LENGTH_SHORT).show();
							} else {
								if (getGps.timeout == true) {
									Toast.makeText(Fujin.this,
											"读取GPS信息超时，将使用上一次获取到的地址",
											Toast.LENGTH_SHORT).show();
								}
								lat = GetGps.bestLocation.getLatitude();
								lng = GetGps.bestLocation.getLongitude();
							}
						} else {
							Toast.makeText(Fujin.this,
									"您的GPS没有开启，请到设置里开启使用",
									Toast.LENGTH_LONG).show();

							lat = latitude;
							lng = longitude;
						}

						// Geocoding runs in the background, in parallel with the page load, and
						// fills the banner when it completes.
						new GeoParse().execute(lat, lng);

						String url = Api.baseUrl + "/home";
						// Locale.US keeps a dot as the decimal separator. For example, lat 1.5 and
						// lng 2.25 give "?lat=1.500000&long=2.250000&fromOutside=true", since %f
						// prints six decimals.
						url += String.format(Locale.US, "?lat=%f&long=%f&fromOutside=true",
								lat, lng);

						webView.loadUrl(url);

					}
				});
			}
		});
		getGps.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "附近onResume");
		// 更改父窗口信息。。。

		((Main) getParent()).webkit = webView;
		// On each resume the custom title is re-applied and the parent's buttons are re-synced to
		// whatever URL this WebView currently shows.
		changeTitle();
		changeNavigator((Main) getParent(), webView.getUrl());

		// The banner reappears only if geocoding has already filled its text and the page is still
		// home, or nothing has loaded yet; it is then scheduled to slide out again.
		LinearLayout gpsArea = (LinearLayout) findViewById(R.id.gps_area);
		if (!TextUtils.isEmpty(((TextView) findViewById(R.id.gps_fujin))
				.getText())) {
			if (webView.getUrl() == null
					|| webView.getUrl().contains("/home")) {
				gpsArea.setVisibility(View.VISIBLE);
				hideGps();
			} else {
				gpsArea.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns early while the WebView has no URL yet, for example before the first load finishes.
	 */
	private void changeNavigator(Main oMain, String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Button oBtn = (Button) oMain.findViewById(R.id.takePicture);
		Button oWebkitBack = (Button) oMain.findViewById(R.id.webkitBack);
		TextView oTitle = (TextView) oMain.findViewById(R.id.top_title);
		// The home page without a cat= filter counts as the tab's root: the camera button shows,
		// the back button hides, and history is cleared so that onBackPressed goes straight to the
		// exit prompt.
		if (url.contains("/home") && !url.contains("cat=")) {
			Log.i(TAG, "title显示camera");
			oBtn.setVisibility(View.VISIBLE);
			oWebkitBack.setVisibility(View.GONE);
			oTitle.setText("附近");
			// 清除history，之后按返回键直接弹出退出提示
			webView.clearHistory();
		} else {
			Log.i(TAG, "title隐藏camera");
			oBtn.setVisibility(View.GONE);
			oWebkitBack.setVisibility(View.VISIBLE);
			oTitle.setText("");
		}
		oMain.changeTitleText(url);
	}

	/**
	 * Uses reflection to find the platform's internal title container in the parent window and
	 * empty it. If that lookup fails, the error is only logged and the custom title layout is
	 * still set.
	 */
	public void changeTitle() {
		try {
			Class<?> cls = Class.forName("com.android.internal.R$id");
			Field f = cls.getField("title_container");
			int id = f.getInt(null);
			ViewGroup vg = (ViewGroup) getParent().getWindow().findViewById(id);
			vg.removeAllViews();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		Log.i(TAG, "改变标题栏");
		getParent().getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_fujin);
	}

	@Override
	public void onBackPressed() {
		// WebView history is walked first; only when nothing is left to go back to does the quit
		// dialog appear.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			showExitWarning();
		}
	}

	/**
	 * Confirming finishes the parent Main, which closes the whole tab host, not just this tab.
	 */
	private void showExitWarning() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_sure_quit)
				.setPositiveButton(getString(R.string.button_yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((Main) getParent()).finish();
							}
						}).setNegativeButton(getString(R.string.button_no), null)
				.show();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "附近onDestroy");

		// The WebView is destroyed before super.onDestroy so that its resources are released with
		// the activity.
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}

	/**
	 * Routes the page's special links to native actions and keeps the parent's chrome in step with
	 * each loaded page.
	 */
	class AzkWebViewClientTab extends WebViewClient {
		private final String TAG = "info";

		private Main mMainActivity;

		/**
		 * Format template with two %s slots, filled in order with the page title and then its URL.
		 */
		public static final String EMAIL_SHARE_CONTENT = "我在<a href='www.deals.example' target='_blank'>优惠汇</a>上看到：<br>%s <br>可能对你有用，推荐给你！link：%s <br>优惠汇为您<br>提供上海地区加油站优惠油价信息（new）<br>提供上海13个商圈904家百货商场优惠信息<br>聚合上海餐饮美食1085条优惠信息<br>看百家不如走一家 爱打折，上优惠汇。<br>";

		public AzkWebViewClientTab(Main mainActivity) {
			mMainActivity = mainActivity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Log.i("info", "shouldOverrideUrlLoading:" + url);
			// 处理 tel:、dalrivik://sharePage、dalrivik://upload 等链接
			if (url.indexOf("tel:") > -1) {
				// Returning true stops the WebView from loading the tel: URL itself and hands it
				// to the dialer.
				getMainActivity().startActivity(
						new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				return true;
			}

			else if ("dalrivik://sharePage".equals(url)) {
				new AlertDialog.Builder(getMainActivity())
						.setTitle(R.string.share_title)
						.setNegativeButton(R.string.button_cancel, null)
						.setItems(R.array.share_ways,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Item 0 sends the share by email and item 1 by SMS, each
										// built from the current page title and URL; any other
										// index does nothing.
										switch (which) {
										case 0:
											getMainActivity()
													.startActivity(
															IntentHelper
																	.emailIntent(
																			getMainActivity(),
																			"",
																			"我在优惠汇上发现了一张优惠卷，也许对你有用",
																			String.format(
																					EMAIL_SHARE_CONTENT,
																					view.getTitle(),
																					view.getUrl())));
											break;

										case 1:
											Intent sendIntent = new Intent(
													Intent.ACTION_VIEW);
											sendIntent.setData(Uri
													.parse("sms:"));
											sendIntent.putExtra("sms_body", String.format(getMainActivity()
													.getString(
															R.string.sms_share_content),
													view.getTitle(),
													view.getUrl()));
											getMainActivity().startActivity(
													sendIntent);
											break;
										}
									}

								}).show();
				return true;
			} else if ("dalrivik://upload".equals(url)) {
				// Uploading requires a logged-in user according to the application object.
				// Otherwise the Login screen opens through Main with activity=choose, and its
				// result does not come back to this class.
				if (((DalrivikD) Fujin.this.getApplication()).isLogin()) {
					getMainActivity().takePicture();
				} else {
					Toast.makeText(getMainActivity(),
							"上传功能只能登录用户才能使用", Toast.LENGTH_SHORT)
							.show();
					Intent loginIntent = new Intent(getMainActivity(),
							Login.class);
					Bundle bundle = new Bundle();
					bundle.putString("activity", "choose");
					loginIntent.putExtras(bundle);
					getMainActivity().startActivity(loginIntent);
				}

				return true;
			}
			//使用google maps 自带功能 
			if(url.contains("http://maps.google.com")){
				// A maps link with a q parameter is reopened outside the WebView, through an
				// ACTION_VIEW intent carrying the URL-encoded query.
				Uri uri = Uri.parse(url);
				if(uri.getQueryParameter("q")!=null){
				//这里打开使用google maps的
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						 Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+Uri.encode(uri.getQueryParameter("q"))));
				startActivity(intent); 

					return true;
				}
			}
			if (url.contains("/login")) {
				Uri uri = Uri.parse(url);
				if(uri!=null){
					Intent loginIntent = new Intent();
					loginIntent.setClass(getBaseContext(), Login.class);
					Bundle bundle = new Bundle();
					bundle.putString("currentTab", "fujin");
					if(uri.getQueryParameter("redirect_to")!=null){
						bundle.putString("redirect_to", uri.getQueryParameter("redirect_to"));
					}
					loginIntent.putExtras(bundle);
					// Request code 6 is shared by Login and Register; onActivityResult treats both
					// alike and uses redirect_to when the screen returns one.
					startActivityForResult(loginIntent, 6);
				}
				return true;
			} else if (url.contains("/register")) {
				Uri uri = Uri.parse(url);
				if(uri!=null){
					Intent loginIntent = new Intent();
					loginIntent.setClass(getBaseContext(), Register.class);
					Bundle bundle = new Bundle();
					bundle.putString("currentTab", "fujin");
					if(uri.getQueryParameter("redirect_to")!=null){
						bundle.putString("redirect_to", uri.getQueryParameter("redirect_to"));
					}
					loginIntent.putExtras(bundle);
					startActivityForResult(loginIntent, 6);
				}
				return true;
			}

			// Every other URL falls back to the default handling and loads inside the WebView.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("info", "onPageStarted:" + url);
			// Paired with the hide call in onPageFinished, so the parent's loading indicator
			// covers each navigation.
			getMainActivity().oLoading.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The UI sync below is wrapped so that a failure is only logged and does not abort the
			// banner handling after the try.
			try {
				Log.i("info", "onPageFinished:" + url);

				getMainActivity().oLoading.hide();

				Uri uri = Uri.parse(url);
				// Pages whose path starts with /statuses get the script's insertShareBtn() called
				// once they have loaded.
				if (uri != null
						&& !TextUtils.isEmpty(uri.getPath())
						&& uri.getPath().startsWith(
								"/statuses")) {
					view.loadUrl("javascript:insertShareBtn()");
				}
				if (view.isShown() == false) {
					view.setVisibility(View.VISIBLE);
				}

				// Identical to changeNavigator's check, repeated here so the chrome updates after
				// every in-WebView navigation, not just on resume.
				if (url.contains("deals.example/home")) {
					view.loadUrl("javascript: showUpload();");
				}

				((DalrivikD) Fujin.this.getApplication())
						.storeUsernameFromCookie();

				Button oBtn = (Button) getMainActivity()
						.findViewById(R.id.takePicture);
				Button oWebkitBack = (Button) getMainActivity()
						.findViewById(R.id.webkitBack);
				TextView oTitle = (TextView) getMainActivity().findViewById(
						R.id.top_title);
				if (url.contains("/home") && !url.contains("cat=")) {
					Log.i(TAG, "title显示camera");
					oBtn.setVisibility(View.VISIBLE);
					oWebkitBack.setVisibility(View.GONE);
					oTitle.setText("附近");
					// 清除history，之后按返回键直接弹出退出提示
					webView.clearHistory();
				} else {
					Log.i(TAG, "title隐藏camera");
					oBtn.setVisibility(View.GONE);
					oWebkitBack.setVisibility(View.VISIBLE);
					oTitle.setText("");
				}
				getMainActivity().changeTitleText(url);
				
			} catch (Exception e) {
				Log.e("info", "onPageFinished Exception:" + e.getMessage());
			}
			
			// Leaving home hides the banner at once. Arriving home shows it, and schedules its
			// slide-out, only if geocoding has already produced text.
			LinearLayout gpsArea = (LinearLayout) findViewById(R.id.gps_area);

			if (!url.contains("/home")) {
				gpsArea.setVisibility(View.GONE);
			} else if (!TextUtils.isEmpty(((TextView) findViewById(R.id.gps_fujin))
					.getText())) {
				gpsArea.setVisibility(View.VISIBLE);
				hideGps();
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode,
				String description, final String failingUrl) {
			// Only DNS, timeout and connection failures get the retry dialog; Refresh reloads
			// exactly the URL that failed.
			if (WebViewClient.ERROR_HOST_LOOKUP == errorCode
					|| WebViewClient.ERROR_TIMEOUT == errorCode
					|| WebViewClient.ERROR_CONNECT == errorCode) {
				new AlertDialog.Builder(getMainActivity())
						.setTitle(R.string.error_network_title)
						.setPositiveButton(
								getMainActivity().getString(
										R.string.button_refresh),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										view.loadUrl(failingUrl);
									}
								})
						.setNegativeButton(
								getMainActivity().getString(
										R.string.error_network_button), null)
						.setMessage(R.string.error_network_message).show();
				// Runs right after the dialog is shown, passing the same view and failing URL to
				// Helper.
				Helper.networkNotAvailable(view, failingUrl);
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		public Main getMainActivity() {
			return mMainActivity;
		}

	}

	/**
	 * Takes latitude and longitude as params[0] and params[1] and returns one formatted address,
	 * or null on any failure.
	 */
	final class GeoParse extends AsyncTask<Double, Integer, String> {

		@Override
		protected String doInBackground(Double... params) {
			Double lat = params[0];
			Double lng = params[1];

			Log.i(TAG, "开始反解析纠经度-----");
			// Google's geocoding JSON endpoint, asked for Chinese-language results for the given
			// point.
			String url = "http://maps.google.com/maps/api/geocode/json?language=zh-CN&latlng="
					+ lat + "," + lng + "&sensor=true";
			Log.i(TAG, "url:" + url);
			try {
				URL uri = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) uri
						.openConnection();
				// Only the connect timeout is set; reads use the connection's default.
				urlConnection.setConnectTimeout(10000);

				InputStream is = new BufferedInputStream(
						urlConnection.getInputStream());

				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG,
							"谷歌反解析错误："
									+ urlConnection.getResponseMessage());
					throw new Exception("谷歌反解析错误");
				}
				// The 500-byte capacity is only a starting size; the buffer grows as the response
				// is read one byte at a time.
				ByteArrayBuffer baf = new ByteArrayBuffer(500);
				int count;
				while (true) {
					count = is.read();
					if (count == -1) {
						break;
					}
					baf.append(count);
				}
				is.close();
				String data = EncodingUtils.getString(
						baf.toByteArray(), "utf-8");
				try {
					JSONObject json = new JSONObject(data);
					JSONArray results = (JSONArray) json.get("results");
					// Only the first result's formatted_address is used. An empty results array is
					// thrown as an error and ends in null.
					if (results != null && results.length() > 0) {
						JSONObject formatAddress = (JSONObject) results.get(0);
						String address = formatAddress
								.getString("formatted_address");
						Log.i(TAG, "得到数据:" + address);
						return address;
					} else {
						throw new Exception("没有数据");
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSONException：" + e.getMessage());
					throw new Exception("JSONException");
				}

			} catch (Exception e) {
				// Every failure, whether HTTP, I/O or JSON, ends here and leads to the null
				// return, which onPostExecute treats as "hide the banner".
				Log.e(TAG, "出错了：" + e.getMessage());
			} finally {
				Log.e(TAG, "---结束解析");
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			LinearLayout gpsArea = (LinearLayout) findViewById(R.id.gps_area);
			TextView gpsTxt = (TextView) findViewById(R.id.gps_fujin);

			if (result == null) {
				gpsArea.setVisibility(View.GONE);
			} else {
				// Drops everything from the postal-code label to the end. For example, "上海市某路 邮政编码
				// …" becomes "上海市某路" once trim removes the space.
				result = result.replaceFirst("邮政编码.+$", "").trim();
				gpsTxt.setText(result);
				gpsArea.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Posts a task that waits 6000 ms. If the banner is still on screen, it slides out and is set
	 * to GONE when the animation ends; if it is already hidden, the task does nothing.
	 */
	private void hideGps() {
		Runnable gpsTask = new Runnable() {
			public void run() {
				final LinearLayout gpsArea = (LinearLayout) findViewById(R.id.gps_area);
				if (!gpsArea.isShown()) {
					return;
				}
				
				Animation animN = AnimationUtils.loadAnimation(Fujin.this,
						R.anim.slide_out);
				animN.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation anim) {
						gpsArea.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}

				});
				gpsArea.startAnimation(animN);
			}
		};
		handler.postDelayed(gpsTask, 6000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results other than RESULT_OK with data, such as a cancelled login, leave the WebView
		// untouched.
		Log.i(TAG, "resultCode:" + resultCode);

		// Any request code is handled the same way, so the Login and Register results (request
		// code 6) both land here.
		if (resultCode == RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null && bundle.getString("redirect_to") != null) {
				Log.i(TAG, "redirect to:" + bundle.getString("redirect_to"));
				String redirect_to = bundle.getString("redirect_to");
				String target;
				// A redirect_to starting with "http" is treated as absolute. Anything else is
				// appended to Api.baseUrl, so "/home" becomes baseUrl + "/home". Off-site targets
				// fall back to a plain reload.
				if (redirect_to.startsWith("http")) {
					target = redirect_to;
				} else {
					target = Api.baseUrl + redirect_to;
				}
				if (isSiteUrl(target)) {
					webView.loadUrl(target);
				} else {
					webView.reload();
				}
			} else {
				webView.reload();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Accepts only http or https URLs whose host equals the API host or is a subdomain of it,
	 * compared case-insensitively.
	 */
	private boolean isSiteUrl(String url) {
		Uri target = Uri.parse(url);
		String baseHost = Uri.parse(Api.baseUrl).getHost();
		String scheme = target.getScheme();
		String host = target.getHost();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		if (host == null || baseHost == null) {
			return false;
		}
		host = host.toLowerCase();
		baseHost = baseHost.toLowerCase();
		// With base host example.com, "M.Example.com" matches after lowercasing, while
		// "notexample.com" fails because the suffix must start with a dot.
		return host.equals(baseHost) || host.endsWith("." + baseHost);
	}
}
