/*
 * Shows the server's "/pocket" web pages in a WebView as one tab inside a Main host activity, and
 * drives the host's back button, title bar and loading indicator from the URL of each page. Links
 * the page follows pass through the inner WebViewClient. It handles phone, share, upload, map,
 * login and register links natively and lets every other URL load in the WebView. Login and
 * register screens are opened for a result, and onActivityResult then reloads the page or loads
 * the given redirect target. Every cast of getParent() to Main assumes this activity always runs
 * inside that host.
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

public class Koudai  extends Activity{
	private WebView webView;
	private String TAG="info";
	/**
	 * Null until the first page finishes, then refreshed from the application's login state after
	 * every finished page.
	 */
	public Boolean isLogin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"口袋 oncreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fujin);
		webView=(WebView)findViewById(R.id.webview);	
		// The client keeps the parent Main from creation time, so it shares the host's loading
		// indicator and starts dialer, share and login screens from the host.
		webView.setWebViewClient(new AzkWebViewClientTab((Main)getParent()));
		webView.setWebChromeClient(new AzkWebChromeClient());

		WebSettings oWebSettings = webView.getSettings();
		oWebSettings.setJavaScriptEnabled(true);
		oWebSettings.setGeolocationEnabled(true);
		oWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		oWebSettings.setUserAgentString(AzkHelper.sAzkUserAgent);
		oWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);		
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
		String url=Api.baseUrl+"/pocket";
		((Main)getParent()).oLoading.show();
		webView.loadUrl(url);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"口袋onResume");
		((Main)getParent()).webkit=webView;
		changeTitle();
		changeNavigator((Main)getParent(),webView.getUrl());
	}
	
	/**
	 * 这里是改变导航栏
	 * */
	private void changeNavigator(Main oMain, String sUrl){
        if (!TextUtils.isEmpty(sUrl)){        	
            Button webkitBack=(Button)oMain.findViewById(R.id.webkitBack);
            TextView topTitle=(TextView)oMain.findViewById(R.id.top_title);
            // Root pages hide the back button and clear history, so Back there opens the exit
            // dialog. Example: baseUrl+"/pocket/category/3" matches, but baseUrl+"/pocket/" with a
            // trailing slash fails the equals test and shows the back button.
            if (sUrl.contains("pocket/category") || sUrl.equals(Api.baseUrl+"/pocket")){
            	webkitBack.setVisibility(View.GONE);	
            	topTitle.setText("口袋");
            	webView.clearHistory();
            } else {
            	webkitBack.setVisibility(View.VISIBLE);
            	topTitle.setText("");
            }
        	// Called in both branches after the title is set above, so Main can replace that text.
        	oMain.changeTitleText(sUrl);
        }
    }
	
	/**恢复标题栏
	 * 在Activity中是可以的，但在TabActivity中要用getParent().getWindow()
	 * */
	public  void  changeTitle(){
		//恢复标题样式
		//清理掉没有用的控件
		try {
			// The internal title-container id is looked up by reflection. Any failure is caught
			// and logged, and the custom title below is still applied.
			int titleContainerId = (Integer) Class.forName("com.android.internal.R$id").getField("title_container").get(null);
			ViewGroup titleContainer = (ViewGroup)getParent().getWindow().findViewById(titleContainerId);
			titleContainer.removeAllViews();
        } catch (Exception e) {Log.e(TAG,e.getMessage());}
		//设置具有用户地址布局的标题
        Log.i(TAG,"改变标题栏");
		// A tab's title bar belongs to the host window, so the feature is set on the parent's
		// window.
		getParent().getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title_koudai);		
	}
	

	
	
	@Override
	public void onBackPressed() {
		// Back steps through WebView history first. The exit dialog appears only when no history
		// is left, as on the root pages where changeNavigator cleared it.
		if (webView != null && webView.canGoBack()) {
		    webView.goBack();
		}else{
			showExitWarning();	//显示退出
		}
	}
	
	/**
	 * 显示退出
	 * */
    private void showExitWarning() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_sure_quit)
				.setPositiveButton(
						getString(R.string.button_yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((Main)getParent()).finish();
								return;
							}

						}).setNegativeButton(
						getString(R.string.button_no), null).show();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG,"附近onDestroy");
		if (webView !=null) webView.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG,"resultCode:"+resultCode);
		// The request code is not checked, so any RESULT_OK with data is handled the same way. A
		// cancelled login leaves the page untouched.
		if (resultCode==Activity.RESULT_OK && data!=null){
			Bundle bundle = data.getExtras();
			((Main)this.getParent()).oLoading.show();//显示加载提示
			if (bundle!=null && bundle.getString("redirect_to")!=null){
				Log.i(TAG,"redirect to:"+bundle.getString("redirect_to"));
				String redirect_to=bundle.getString("redirect_to");
				// Any value starting with "http" is loaded as it is. Anything else is treated as a
				// path under baseUrl, so "/pocket/category" becomes baseUrl + "/pocket/category".
				if (redirect_to.startsWith("http")){
					webView.loadUrl(redirect_to);//指定跳转URL
				}else{
					webView.loadUrl(Api.baseUrl+redirect_to);//指定跳转URL
				}				
				
			}else{
				webView.reload();//webkit刷新即可
			}
					
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 处理页面中的连接
	 * */
	class AzkWebViewClientTab extends WebViewClient {
		/**
		 * Format string with two %s placeholders, filled with the page title and then the page
		 * URL.
		 */
		public static final String EMAIL_SHARE_CONTENT="我在<a href='www.discount-guide.example' target='_blank'>爱折客</a>上看到：<br>%s <br>可能对你有用，推荐给你！link：%s <br>爱折客为您<br>提供上海地区加油站优惠油价信息（new）<br>提供上海13个商圈904家百货商场优惠信息<br>聚合上海餐饮美食1085条优惠信息<br>看百家不如走一家 爱打折，做折客。<br>";
	           
		private final String TAG="info";
		private Main mMainActivity;
		public AzkWebViewClientTab(Main oAzkActivity) {
			mMainActivity = oAzkActivity;
		}
		
		/**
		 * Checks run in a fixed order: tel, share, upload, map, login, register. The first match
		 * consumes the URL, and a URL that matches none is left to the default.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG,"shouldOverrideUrlLoading:"+url);
			
			if (url.indexOf("tel:") > -1) {
				getMainActivity().startActivity(
						new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				return true;
			}else if ("dalrivik://sharePage".equals(url)) {
				new AlertDialog.Builder(getMainActivity())				 
				 .setTitle(R.string.share_title)
				 .setNegativeButton(R.string.button_cancel, null)
				 .setItems(R.array.share_ways,new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes the share_ways array, 0 for email and 1 for SMS. Any
							// other index does nothing.
							switch (which) {
							case 0://邮箱
								getMainActivity().startActivity(IntentHelper.emailIntent(
										getMainActivity(),
										"",
										"我在爱折客上发现了一张优惠卷，也许对你有用",
										String.format(EMAIL_SHARE_CONTENT,
												view.getTitle(),
												view.getUrl())));
								break;
							case 1://短信
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("sms:"));
								intent.putExtra("sms_body", 
										String.format(getMainActivity().getString(R.string.sms_share_content),
												view.getTitle(),
												view.getUrl()));

								getMainActivity().startActivity(intent);
								break;
							}

						}
					}).show();
				return true;
			}else if ("dalrivik://upload".equals(url)) {
				DalrivikD globalVariable = (DalrivikD)getMainActivity().getApplication();  
				String username=globalVariable.getUsername();
				// A null or empty username counts as logged out.
				if (!TextUtils.isEmpty(username)){
					getMainActivity().takePicture();
				}else{
					Toast.makeText(getMainActivity(), "上传功能只能登录用户才能使用", Toast.LENGTH_SHORT).show();
					Intent intent2Login=new Intent(getMainActivity(), Login.class);
					Bundle bundle=new Bundle();//只记录跳转参数
					// This Login start passes an "activity" marker and asks for no result, so
					// onActivityResult does not reload the page afterwards.
					bundle.putString("activity", "choose");
					intent2Login.putExtras(bundle);
					getMainActivity().startActivity(intent2Login);
				}				
				return true;
			}
			// A maps link is rewritten only when it has a q parameter, and q is re-encoded.
			// Without q it falls through to the login and register checks.
			if (url.contains("http://maps.google.com")){
			      Uri uri = Uri.parse(url);
			      if (uri.getQueryParameter("q")!=null){
			      Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+Uri.encode(uri.getQueryParameter("q"))));
			      startActivity(it);	 	        	
			      return true;
			      }
			 }
			// contains() matches "/login" anywhere in the URL. Example:
			// baseUrl+"/login?redirect_to=/pocket/category" opens Login with that redirect_to and
			// request code 6. A RESULT_OK later loads baseUrl+"/pocket/category".
			if (url.contains("/login")){//跳转到登录
				Uri uri = Uri.parse(url);
				if (uri!=null){//获取跳转地址参数
					Intent intent2Login=new Intent();
					intent2Login.setClass(Koudai.this.getBaseContext(), Login.class);
					Bundle bundles=new Bundle();//当前Tab名
					bundles.putString("currentTab", "koudai");
					if (uri.getQueryParameter("redirect_to")!=null){
					   bundles.putString("redirect_to", uri.getQueryParameter("redirect_to"));
					}
					intent2Login.putExtras(bundles); 
					Koudai.this.startActivityForResult(intent2Login, 6);//登录页申请处理
				}
				return true;
			}else if (url.contains("/register")){//跳转到注册
				Uri uri = Uri.parse(url);
				if (uri!=null){//获取跳转地址参数
					Intent intent2Register=new Intent();
					intent2Register.setClass(Koudai.this.getBaseContext(), Register.class);
					Bundle bundles=new Bundle();//当前Tab名
					bundles.putString("currentTab", "koudai");
					if (uri.getQueryParameter("redirect_to")!=null){
					   bundles.putString("redirect_to", uri.getQueryParameter("redirect_to"));
					}
					intent2Register.putExtras(bundles); 
					Koudai.this.startActivityForResult(intent2Register, 6);//注册页申请处理，其在返回后要重新加载页面
				}
				return true;
			}
			 // Returning false from the default lets the WebView load the URL itself.
			 return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG,"onPageStarted:"+url);
			// Each start shows the indicator, and the matching finish hides it.
			mMainActivity.oLoading.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG,"onPageFinished:"+url);
			getMainActivity().oLoading.hide();
			Uri uri = Uri.parse(url);
			// Pages whose path starts with /statuses get a call to insertShareBtn(), so that
			// function must exist on the page.
			if (uri!=null && !TextUtils.isEmpty(uri.getPath()) && uri.getPath().startsWith("/statuses")){//所有状态操作的Statuses相关页面插入分享按钮
				view.loadUrl("javascript:insertShareBtn()"); 
			}
			
			if (!view.isShown()) view.setVisibility(View.VISIBLE);	
            ((DalrivikD)Koudai.this.getApplication()).storeUsernameFromCookie();
           	Koudai.this.changeNavigator(getMainActivity(),url);//JS给当前Activity绑定title
           	Koudai.this.isLogin=((DalrivikD)Koudai.this.getApplication()).isLogin();
           	super.onPageFinished(view, url);
		}


		@Override
		public void onReceivedError(final WebView view, int errorCode,
				String description, final String failingUrl) {
			// Only connect, timeout and host-lookup errors show the dialog, whose Refresh button
			// reloads failingUrl. Other errors go to the default handling.
			if( WebViewClient.ERROR_CONNECT==errorCode || WebViewClient.ERROR_TIMEOUT==errorCode || WebViewClient.ERROR_HOST_LOOKUP==errorCode ) {
				new AlertDialog.Builder(getMainActivity())
					.setTitle(R.string.error_network_title)
					.setPositiveButton(getMainActivity().getString(R.string.button_refresh), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl(failingUrl);			
						}})
					.setNegativeButton(getMainActivity().getString(R.string.error_network_button), null)
					.setMessage(R.string.error_network_message).show();
				// Also called right after the dialog opens, with the same view and URL.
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
