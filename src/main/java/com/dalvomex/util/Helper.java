/*
 * Static helpers that check for an active network connection and mounted external storage, and
 * fill a WebView with an offline page whose refresh link points at a given URL or at the fixed
 * home address.
 */
package com.dalvomex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebView;

import com.dalrivik.aizheked.Api;

public final class Helper {
	
	public static final String AZK_ADDRESS = Api.baseUrl + "/home";

    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager conneManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getSystemService can return null, and then the method reports no network instead of
        // throwing.
        if (conneManager != null) {
            NetworkInfo info = conneManager.getActiveNetworkInfo();
            // Only the CONNECTED state counts, so no active network (null info) or a network still
            // connecting both give false.
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED)
                return true;
                
        }

        return false;
    }
    
    public static boolean hasSDCard(){
    	boolean has = false;
    	String state = Environment.getExternalStorageState();
    	// Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
    	if(state.equals(Environment.MEDIA_MOUNTED))
    	{
    		has = true;
    	}
    	return has;
    }
    
    /**
     * 网络不可用
     * @param webView
     * @param url 刷新链接指向的地址
     */
    public static void networkNotAvailable(final WebView webView,final String url) {
    	// The url fills the %s in the link's href, so tapping refresh loads that address in the
    	// same WebView.
    	String data = String.format(
    			"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
	    		+"<bod><br/><br/></br/><center><div><a href=\"%s\" style=\"font-size: 20pt;\">刷新</a><br/><br/><span>可能是您的手机无网络连接"
	    		+"，现在暂时无法连接示惠购服务器。请确认网络连接正常后点击“刷新”重试。</span></div></center></bod></html>",url);
    	webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }
    
    /**
     * 网络不可用-
     * 固定url
     * @param webView
     */
    public static void networkNotAvailable(final WebView webView) {
    	String data = String.format(
    			"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
	    		+"<bod><br/><br/></br/><center><div><a href=\"%s\" style=\"font-size: 20pt;\">刷新</a><br/><br/><span>可能是您的手机无网络连接"
	    		+"，现在暂时无法连接示惠购服务器。请确认网络连接正常后点击“刷新”重试。</span></div></center></bod></html>",AZK_ADDRESS);
    	// Same page as the other overload, but the refresh link always targets AZK_ADDRESS.
    	webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }
    
}
