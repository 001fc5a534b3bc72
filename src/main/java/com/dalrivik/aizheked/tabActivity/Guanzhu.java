/*
 * Shows the web-based "关注" (focus) tab inside the parent Main tab host, starting from Api.baseUrl
 * + "/focus". The inner WebViewClient handles special links itself: dialing, sharing, uploading,
 * map links, login and register; any other link loads normally. Login and Register are started for
 * result with request code 6, and onActivityResult then loads the returned redirect_to or reloads
 * the page. The title bar, back button, loading indicator and current WebView all belong to Main,
 * so this class always works through getParent(). changeNavigator runs on every resume and after
 * every page finishes, so the header always follows the current URL.
 */
package com.dalrivik.aizheked.tabActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class Guanzhu extends Activity {
	private WebView webView;
	/**
	 * Set from the application after every finished page, so it stays null until the first page
	 * has loaded.
	 */
	public Boolean isLogin;
	private String TAG = "info";           //log用的标签

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "关注 oncreate");
		setContentView(R.layout.fujin);
		
		//开启webview
		webView = (WebView) findViewById(R.id.webview);
		// The cast needs this activity to be hosted as a tab of Main; any other parent throws
		// ClassCastException here and in the other methods that cast.
		webView.setWebViewClient(new AzkWebViewClientTab((Main)getParent()));
		webView.setWebChromeClient(new AzkWebChromeClient());
		
		WebSettings settings = webView.getSettings();  
		settings.setJavaScriptEnabled(true);  //设置webview可以加载js
		settings.setGeolocationEnabled(true); //设置webview可以调用地理位置
		settings.setJavaScriptCanOpenWindowsAutomatically(true);  //允许javascript打开网页
		settings.setUserAgentString(AzkHelper.sAzkUserAgent);     //自定义useragent，表明自己访问的浏览器的相关属性
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);         //设置缓存模式，不使用cache
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);  //设置滚动条覆盖
		String url = Api.baseUrl + "/focus";
		webView.loadUrl(url);      //活动关注的网址
		
		//标签页尚未初始化时，停止加载
		if(!((Main)getParent()).tabInited){
			Log.i(TAG, "关注 webView.stopLoading");
			webView.stopLoading();
		}
	}
	
	//每次显示时更新标题栏和导航栏
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "关注onResume");
		((Main) getParent()).webkit = webView;   //每次显示时，保存当前的webView
		changeTitle();
		changeNavigator((Main)getParent(), webView.getUrl());
	}
	
	/**
	 * 根据地址，修改标题的返回按钮状态与内容
	 */
	private void changeNavigator(Main oMain ,String url){
		// getUrl() is empty or null before any page has loaded, and then the header is left as it
		// is.
		if(TextUtils.isEmpty(url)) return;
		//统一由main作界面的操作
		Button webkitBack = (Button) oMain.findViewById(R.id.webkitBack);
		TextView topTitle = (TextView) oMain.findViewById(R.id.top_title);

		// For example, baseUrl + "/focus" or any URL containing "/focus/status" counts as this
		// tab's home page. Clearing history there makes canGoBack() false, so a back press then
		// asks to quit instead of going back.
		if (url.contains("/focus/status")
				|| url.equals(Api.baseUrl + "/focus")) {
			webkitBack.setVisibility(View.GONE);              //如果是首页就不显示返回按钮,标题显示为"关注"
			topTitle.setText("关注");
			webView.clearHistory();
		} else {
			webkitBack.setVisibility(View.VISIBLE);
			topTitle.setText("");
		}
		oMain.changeTitleText(url);
	}
	
	/**
	 * 清空原标题栏并设置自定义标题栏
	 */
	public void changeTitle() {
		try {
			// The title container id is looked up by reflection in the platform's internal
			// resources. If the lookup fails, the error is only logged and the custom title is
			// still applied below.
			int titleContainerId = (Integer) Class.forName(
					"com.android.internal.R$id").getField("title_container").get(null);
			ViewGroup vg = (ViewGroup) getParent().getWindow().findViewById(titleContainerId);
			vg.removeAllViews();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		Log.i(TAG, "改变标题栏");
		// 使用设置主页标题栏方法
		getParent().getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_guanzhu);
	}
	
	@Override
	public void onBackPressed() {
		//可以后退则后退，否则提示退出
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			showExitWarning();
		}
	}
	
	private void showExitWarning() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.dlg_sure_quit)
            .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //这里必须是主窗口父
                	((Main)getParent()).finish();
                }
            })
            .setNegativeButton(getString(R.string.button_no), null)
        .show();
    }
	
	@Override
	//回收资源
	protected void onDestroy() {
		Log.i(TAG, "附近onDestroy");
		// Null check: onCreate may have failed before the WebView was assigned.
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}
	
	//数据返回后，又需要重新跳转
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "resultCode:" + resultCode);
		// Cancelled results or results without data leave the current page untouched.
		if (resultCode == RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();

			((Main) getParent()).oLoading.show();
			if (bundle != null && bundle.getString("redirect_to") != null) {
				Log.i(TAG, "redirect to:" + bundle.getString("redirect_to"));
				String redirectUrl = bundle.getString("redirect_to");
				String redirectScheme = Uri.parse(redirectUrl).getScheme();
				if ("http".equalsIgnoreCase(redirectScheme)
						|| "https".equalsIgnoreCase(redirectScheme)) {
					webView.loadUrl(redirectUrl);
				} else {
					webView.loadUrl(Api.baseUrl + redirectUrl);
				}
			} else {
				// Without a redirect target, the current page is reloaded so that it reflects the
				// new login state.
				webView.reload();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	class AzkWebViewClientTab extends WebViewClient {
		private Main mMainActivity;
		private final String TAG = "info";
		/**
		 * Format template with two %s slots, filled with the page title and then the page URL.
		 */
		public static final String EMAIL_SHARE_CONTENT = "我在<a href='www.discounts.example' target='_blank'>爱折客</a>上看到：<br>%s <br>可能对你有用，推荐给你！link：%s <br>爱折客为您<br>提供上海地区加油站优惠油价信息（new）<br>提供上海13个商圈904家百货商场优惠信息<br>聚合上海餐饮美食1085条优惠信息<br>看百家不如走一家 爱打折，做折客。<br>";

		public AzkWebViewClientTab(Main mainActivity) {

			mMainActivity = mainActivity;
		}
		
		/*
		 * 对网址进行判断，拦截拨号、分享、上传、地图、登录与注册链接
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// true tells the WebView not to load the URL itself, because the code below has
			// already handled it.
			boolean reload = true;
			Log.i(TAG, "shouldOverrideUrlLoading:" + url);

			// Matches "tel:" anywhere in the URL, not only at the start.
			if (url.indexOf("tel:") > -1) {
				getMainActivity().startActivity(
						new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			} else if ("dalrivik://sharePage".equals(url)) {
				new AlertDialog.Builder(getMainActivity())
						.setTitle(R.string.share_title)
						.setNegativeButton(R.string.button_cancel, null)
						.setItems(R.array.share_ways,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// which is the index into R.array.share_ways: 0 sends
										// email, 1 sends SMS, and any other index does nothing.
										switch (which) {
										case 0:
											getMainActivity()
													.startActivity(IntentHelper.emailIntent(
																			getMainActivity(),
															"",
															"我在爱折客上发现了一张优惠卷，也许对你有用",
															String.format(
																	EMAIL_SHARE_CONTENT,
																	view.getTitle(),
																	view.getUrl())));
											break;
										case 1:
											Intent shareIntent = new Intent(
													Intent.ACTION_VIEW);
											shareIntent.setData(Uri
													.parse("sms:"));
											shareIntent
													.putExtra(
															"sms_body",
															String.format(
																	getMainActivity()
																			.getString(R.string.sms_share_content),
																	view.getTitle(),
																	view.getUrl()));
											getMainActivity()
													.startActivity(shareIntent);
											break;
										}
									}
								}).show();
			} else if ("dalrivik://upload".equals(url)) {
				// 判断是否已经登录，未登录跳转到登录界面并显示提示
				String username = ((DalrivikD) getMainActivity().getApplication())
						.getUsername();
				// A null or empty username means not logged in. Login is then opened with
				// activity=choose and no result is expected back.
				if (!TextUtils.isEmpty(username)) {
					getMainActivity().takePicture();
				} else {
					Toast.makeText(getMainActivity(), "上传功能只能登录用户才能使用",
							Toast.LENGTH_SHORT).show();
					Intent login = new Intent(getMainActivity(), Login.class);
					Bundle bundle = new Bundle();
					bundle.putString("activity", "choose");
					login.putExtras(bundle);
					getMainActivity().startActivity(login);
				}
			} else {
				// A map link that has a q parameter is reopened outside the WebView with q
				// URL-encoded. Without q, the URL falls through to the login and register checks
				// and then to default loading.
				if (url.contains("http://maps.google.com")) {
					Uri uri = Uri.parse(url);
					if (uri.getQueryParameter("q") != null) {
						Intent it = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ Uri.encode(uri.getQueryParameter("q"))));
						startActivity(it);
						return true;
					}
				}
				// Started for result from this activity, so onActivityResult here receives the
				// outcome. currentTab tells the tab host to return to this tab, and redirect_to is
				// passed on only when the URL has one.
				if (url.contains("/login")) {
					Uri uri = Uri.parse(url);
					if (uri != null) {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), Login.class);
						Bundle bundle = new Bundle();
						bundle.putString("currentTab", "guanzhu");   //告知tabwidget跳转到此tab页面
						if (uri.getQueryParameter("redirect_to") != null) {
							bundle.putString("redirect_to",
									uri.getQueryParameter("redirect_to"));
						}
						intent.putExtras(bundle);
						//跳转至登录界面
						startActivityForResult(intent, 6);
					}
					reload = true;
				} else if (url.contains("/register")) {
					Uri uri = Uri.parse(url);
					if (uri != null) {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), Register.class);
						Bundle bundle = new Bundle();
						bundle.putString("currentTab", "guanzhu");
						if (uri.getQueryParameter("redirect_to") != null) {
							bundle.putString("redirect_to",
									uri.getQueryParameter("redirect_to"));
						}
						intent.putExtras(bundle);
						startActivityForResult(intent, 6);
					}
					reload = true;
				} else {
					// Any other URL goes to the default handling, which lets the WebView load it.
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
			return reload;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Paired with the hide() in onPageFinished, so the indicator covers every page load.
			mMainActivity.oLoading.show();
			super.onPageStarted(view, url, favicon);
		}

		//页面加载完成后执行一些操作，如 显示分享链接
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "onPageFinished:" + url);
			getMainActivity().oLoading.hide();
			Uri uri = Uri.parse(url);
			// Pages whose path starts with "/statuses" get the page's own insertShareBtn() script
			// run once loading is done.
			if (uri != null && !TextUtils.isEmpty(uri.getPath())
					&& uri.getPath().startsWith("/statuses")) {
				view.loadUrl("javascript:insertShareBtn()");
			}
			// 显示此webview
			if (!view.isShown()) {
				view.setVisibility(View.VISIBLE);
			}
			((DalrivikD) getApplication()).storeUsernameFromCookie();  //从cookie中保存登录用户名
			changeNavigator(getMainActivity(), url);
			// 判断是否登录
			isLogin = ((DalrivikD) getApplication()).isLogin();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode,
				String description, final String failingUrl) {
			// reload if it is time out, host lookup error or connect error
			if (ERROR_HOST_LOOKUP == errorCode || ERROR_TIMEOUT == errorCode || ERROR_CONNECT == errorCode) {
				new AlertDialog.Builder(getMainActivity())
						.setTitle(R.string.error_network_title)
						.setPositiveButton(getMainActivity().getString(R.string.button_refresh),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										view.loadUrl(failingUrl);
									}
								})
						.setNegativeButton(getMainActivity().getString(R.string.error_network_button), null)
						.setMessage(R.string.error_network_message).show();

				Helper.networkNotAvailable(view, failingUrl);
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		/**
		 * Returns the Main passed to the constructor; every handler here uses it for dialogs,
		 * intents and the loading indicator.
		 */
		public Main getMainActivity() {
			return mMainActivity;
		}

	}
}
