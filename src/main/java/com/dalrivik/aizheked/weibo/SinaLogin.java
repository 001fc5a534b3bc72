/*
 * Loads the Sina login page in a WebView with JavaScript enabled and watches its navigation for
 * the dalrivik scheme. On that redirect it stores the username and token through the application
 * and marks the account as bound to Sina. It then finishes with RESULT_OK and hands back the
 * extras it was started with.
 */
package com.dalrivik.aizheked.weibo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrivik.aizheked.Api;
import com.dalrivik.aizheked.DalrivikD;
import com.dalrivik.aizheked.R;

/**
 * 新浪微博登录：网页登录结束时跳转到 dalrivik://signin?username=..&token=..
 */
public class SinaLogin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sina_login);
		WebView webView = (WebView) findViewById(R.id.weibo_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Any other scheme returns false, so the WebView loads that page itself.
				if (!"dalrivik".equals(uri.getScheme())) {
					return false;
				}
				DalrivikD dalrivikD = (DalrivikD) getApplication();
				dalrivikD.setUserCookie(uri.getQueryParameter("username"), uri.getQueryParameter("token"), true);
				dalrivikD.isBindSina = true;
				setResult(RESULT_OK, new Intent().putExtras(getIntent()));
				finish();
				return true;
			}
		});
		webView.loadUrl(Api.loginSina);
	}
}
