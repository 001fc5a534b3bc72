/*
 * Shows the server's "/others" page in a WebView as a tab inside the parent Main activity, and
 * turns special links into native actions. onCreate sets up the WebView and starts the first load.
 * AzkWebViewClientTab intercepts phone, share, upload, map, login, register and logout URLs, and
 * after each page syncs login state from cookies and updates Main's title bar through
 * changeNavigator. Login and register screens are started for a result, which onActivityResult
 * answers by reloading or by following a redirect_to value. Most methods cast getParent() to Main,
 * so this activity must be hosted by a Main.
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

import java.lang.reflect.Field;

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

public class Gengduo extends Activity
{
    /**
     * Refreshed from the application after every finished page; stays null until the first page
     * finishes loading.
     */
    public Boolean isLogin;
    private String TAG = "info";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fujin);
        //生成WebView对象
        webView = (WebView)findViewById(R.id.webview);
        // The client keeps the parent Main for dialogs, intents and the loading indicator, so the
        // activity must already be attached to a Main here.
        webView.setWebViewClient(new AzkWebViewClientTab((Main)this.getParent()));
        webView.setWebChromeClient(new AzkWebChromeClient());

        //设置WebView属性，能够执行Javascript脚本
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        // Lets page scripts open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString(AzkHelper.sAzkUserAgent);
        // Pages are always fetched from the network, so login state held in cookies is reflected
        // on each load.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        final String init_url = Api.baseUrl + "/others";
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        ((Main)this.getParent()).oLoading.show();
        webView.loadUrl(init_url);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(TAG, "更多onResume");
        ((Main)this.getParent()).webkit = webView;
        changeTitle();
        // On the first resume the WebView may not have a URL yet; changeNavigator then does
        // nothing.
        changeNavigator(((Main)this.getParent()), webView.getUrl());
    }

    /**
     * Uses the URL to decide whether the page is this tab's home page. Null or empty URLs are
     * ignored.
     */
    private void changeNavigator(Main oMain, String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            Button titlebarBackBtn = (Button)oMain.findViewById(R.id.webkitBack);
            TextView webkitTitle = (TextView)oMain.findViewById(R.id.top_title);
            // Matches any URL that contains the base URL followed by "/others", including deeper
            // paths and query strings under it.
            if (url.contains(Api.baseUrl + "/others"))
            {
                titlebarBackBtn.setVisibility(View.GONE);
                webkitTitle.setText("更多");
                // With history cleared on the home page, canGoBack() turns false, so the next back
                // press shows the exit warning instead of leaving the page.
                webView.clearHistory();
            }
            else
            {
                titlebarBackBtn.setVisibility(View.VISIBLE);
                webkitTitle.setText("");
            }
            // Main updates its own title from the URL, after the back button and title text above
            // are set.
            oMain.changeTitleText(url);
        }
    }

    public void changeTitle()
    {
        try
        {
            // Looks up the platform's internal title container id by reflection. If the lookup or
            // cast fails, the exception is only logged and the custom title is still applied
            // below.
            Class<?> titleClass = Class.forName("com.android.internal.R$id");
            Field field = titleClass.getField("title_container");
            int titleId = (Integer)field.get(null);
            ViewGroup title_container = (ViewGroup)getParent().getWindow().findViewById(titleId);
            // Clears any views already in the parent's title container before the tab's own title
            // layout is set.
            title_container.removeAllViews();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        Log.i(TAG, "改变标题栏");
        // Applies the tab's own title layout to the parent window, not to this activity's window.
        getParent().getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_gengduo);
    }

    @Override
    public void onBackPressed()
    {
        if (webView != null && webView.canGoBack())
        {
            // Steps back inside the page history first; the exit dialog only appears once there is
            // nothing to go back to.
            webView.goBack();
        }
        else
        {
            showExitWarning();
        }
    }

    private void showExitWarning()
    {
        new AlertDialog.Builder(Gengduo.this)
                .setTitle(R.string.dlg_sure_quit)
                .setPositiveButton(getString(R.string.button_yes),
                        new DialogInterface.OnClickListener()
                        {
                            // Finishing Main closes the whole tabbed screen, not only this tab.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ((Main)getParent()).finish();
                            }
                        })
                .setNegativeButton(getString(R.string.button_no), null)
                .show();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "附近onDestroy");
        if (webView != null)
        {
            // Frees the WebView before the activity itself is torn down.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "resultCode:" + resultCode);
        // The request code is not checked, so any successful result that carries an Intent is
        // handled the same way.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            Bundle bundle = data.getExtras();
            ((Main)this.getParent()).oLoading.show();
            // With no extras or no redirect_to value, the current page is reloaded so it picks up
            // the new login cookie.
            if (bundle == null || bundle.getString("redirect_to") == null)
            {
                webView.reload();
            }
            else
            {
                Log.i(TAG, "redirect to:" + bundle.getString("redirect_to"));
                final String redirectUrl = bundle.getString("redirect_to");
                loadRedirect(redirectUrl);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An absolute http or https URL is loaded as given, in any letter case. Anything else, such as
     * "/deals" with no scheme, is appended to Api.baseUrl and loaded from there.
     */
    private void loadRedirect(String redirectUrl)
    {
        String scheme = Uri.parse(redirectUrl).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        {
            webView.loadUrl(redirectUrl);
        }
        else
        {
            webView.loadUrl(Api.baseUrl + redirectUrl);
        }
    }

    /**
     * Handles the tab's navigation and page events for the WebView, using the Main passed in at
     * construction for UI work.
     */
    class AzkWebViewClientTab extends WebViewClient
    {
        private final String TAG = "info";
        /**
         * Format string for the email body: the first %s takes the page title and the second takes
         * the page URL.
         */
        public static final String EMAIL_SHARE_CONTENT = "我在<a href='www.dalrivik.com' target='_blank'>爱折客</a>上看到：<br>%s <br>可能对你有用，推荐给你！link：%s <br>爱折客为您<br>提供上海地区加油站优惠油价信息（new）<br>提供上海13个商圈904家百货商场优惠信息<br>聚合上海餐饮美食1085条优惠信息<br>看百家不如走一家 爱打折，做折客。<br>";
        private Main mMainActivity;

        public AzkWebViewClientTab(Main mainActivity)
        {
            this.mMainActivity = mainActivity;
        }

        /**
         * The checks run in order and the first match wins. Returning true stops the WebView from
         * loading the URL itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.i(TAG, "shouldOverrideUrlLoading:" + url);
            // Matches "tel:" anywhere in the URL, not only as its scheme, and opens the dialer
            // with the number filled in rather than placing the call.
            if (url.indexOf("tel:") > -1)
            {
                getMainActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            }
            else if ("dalrivik://sharePage".equals(url))
            {
                new AlertDialog.Builder(getMainActivity())
                        .setTitle(R.string.share_title)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setItems(R.array.share_ways, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Item 0 shares by email and item 1 by SMS, both using the current
                                // page's title and URL. Any other index does nothing.
                                switch (which)
                                {
                                    case 0:
                                        getMainActivity().startActivity(IntentHelper.emailIntent(getMainActivity(), "", "我在爱折客上发现了一张优惠卷，也许对你有用", String.format(EMAIL_SHARE_CONTENT, view.getTitle(), view.getUrl())));
                                        return;
                                    case 1:
                                        Intent smsContentIntent = new Intent(Intent.ACTION_VIEW);
                                        smsContentIntent.setData(Uri.parse("sms:"));
                                        smsContentIntent.putExtra("sms_body", String.format(getMainActivity().getString(R.string.sms_share_content), view.getTitle(), view.getUrl()));
                                        getMainActivity().startActivity(smsContentIntent);
                                        return;
                                }
                            }
                        }).show();
                return true;
            }
            else if ("dalrivik://upload".equals(url))
            {
                String username = ((DalrivikD)getMainActivity().getApplication()).getUsername();
                // Only a signed-in user can take a picture. Otherwise a toast is shown and the
                // Login screen opens, not for a result, so this tab is not reloaded afterwards.
                if (!TextUtils.isEmpty(username))
                {
                    getMainActivity().takePicture();
                }
                else
                {
                    Toast.makeText(getMainActivity(), "上传功能只能登录用户才能使用", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getMainActivity(), Login.class);
                    Bundle loginBundle = new Bundle();
                    loginBundle.putString("activity", "choose");
                    intent.putExtras(loginBundle);
                    getMainActivity().startActivity(intent);
                }
                return true;
            }
            // If the map link has no "q" parameter, it falls through to the checks below and may
            // end up loading in the WebView.
            if (url.contains("http://maps.google.com"))
            {
                Uri uri = Uri.parse(url);
                if (uri.getQueryParameter("q") != null)
                {
                    // Re-encodes the search term before placing it on the other map URL opened
                    // outside the app.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + Uri.encode(uri.getQueryParameter("q"))));
                    startActivity(it);
                    return true;
                }
            }
            // These are plain substring checks, so any URL containing "/login" in its path or
            // query is sent to the native screen.
            if (url.contains("/login"))
            {
                Uri uri = Uri.parse(url);
                if (uri != null)
                {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), Login.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("currentTab", "gengduo");
                    if (uri.getQueryParameter("redirect_to") != null)
                    {
                        bundle.putString("redirect_to", uri.getQueryParameter("redirect_to"));
                    }
                    intent.putExtras(bundle);
                    // startActivityForResult here is the outer Gengduo's method, so the result
                    // comes back to its onActivityResult, which carries redirect_to back into
                    // loadRedirect.
                    startActivityForResult(intent, 6);
                }
                return true;
            }
            else if (url.contains("/register"))
            {
                Uri uri = Uri.parse(url);
                if (uri != null)
                {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), Register.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("currentTab", "gengduo");
                    if (uri.getQueryParameter("redirect_to") != null)
                    {
                        bundle.putString("redirect_to", uri.getQueryParameter("redirect_to"));
                    }
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 6);
                }
                return true;
            }
            else if (url.contains("/logout"))
            {
                ((DalrivikD)getApplication()).removeUserCookie();
                // Once the cookie is removed, the redirect is followed only when one is given;
                // otherwise the current page stays on screen.
                String redirectUrl = Uri.parse(url).getQueryParameter("redirect_to");
                if (redirectUrl != null)
                {
                    ((Main)getParent()).oLoading.show();
                    loadRedirect(redirectUrl);
                }
                return true;
            }
            else
            {
                // Any other URL falls back to the base client's default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.i(TAG, "onPageStarted:" + url);
            mMainActivity.oLoading.show();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.i(TAG, "onPageFinished:" + url);
            getMainActivity().oLoading.hide();
            Uri uri = Uri.parse(url);
            // On pages whose path starts with "/statuses", calls the insertShareBtn() script
            // defined by the page itself.
            if (uri != null && !TextUtils.isEmpty(uri.getPath()) && uri.getPath().startsWith("/statuses"))
            {
                view.loadUrl("javascript:insertShareBtn()");
            }
            if (!view.isShown())
            {
                view.setVisibility(View.VISIBLE);
            }
            // A logout page that loads fully, instead of being intercepted above, also clears the
            // user cookie here.
            if (uri != null && !TextUtils.isEmpty(uri.getPath()) && uri.getPath().startsWith("/logout"))
            {
                Log.i(TAG, "删除cookie");
                ((DalrivikD)getApplication()).removeUserCookie();
            }
            ((DalrivikD)getApplication()).storeUsernameFromCookie();
            changeNavigator(getMainActivity(), url);
            // Updated last, once the cookies and stored username are settled.
            isLogin = ((DalrivikD)getApplication()).isLogin();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl)
        {
            // Only timeout, host lookup and connection errors get the retry dialog; all other
            // error codes go to the default handling.
            if (ERROR_TIMEOUT == errorCode || ERROR_HOST_LOOKUP == errorCode || ERROR_CONNECT == errorCode)
            {
                new AlertDialog.Builder(getMainActivity())
                        .setTitle(R.string.error_network_title)
                        .setPositiveButton(getMainActivity().getString(R.string.button_refresh),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Refresh retries the same URL that failed.
                                        view.loadUrl(failingUrl);
                                    }
                                })
                        .setNegativeButton(getMainActivity().getString(R.string.error_network_button), null)
                        .setMessage(R.string.error_network_message)
                        .show();
                Helper.networkNotAvailable(view, failingUrl);
            }
            else
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        public Main getMainActivity()
        {
            return mMainActivity;
        }
    }
}
