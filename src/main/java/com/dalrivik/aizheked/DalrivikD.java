/*
 * Application object that holds process-wide state for the activities. It owns one Dalrivik client
 * and one shared location listener, which is registered at most once and tracked by isRequest. It
 * also keeps the login credentials, which are mirrored in three places: fields, default
 * SharedPreferences and WebView cookies for BASEURL. onCreate reloads the stored credentials so
 * that isLogin gives the same answer after a restart. Each setter commits to preferences before
 * updating its field, and removeUserCookie clears all three stores.
 */
package com.dalrivik.aizheked;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.belbelor.logger.NieLog;
import com.dalrivik.aizheked.service.CheckUpdateService;

import java.sql.Date;
import java.util.Observer;

public class DalrivikD extends Application {

	
	/**
	 * Copied from Api.baseUrl at class initialization. Every credential cookie is scoped to this
	 * address.
	 */
	public final static String BASEURL=Api.baseUrl;
	private Dalrivik dalrivik;
	private BetterLocationListener mLocationListener = new BetterLocationListener();
	/**
	 * Guards the single registration with the LocationManager. Adding more observers does not
	 * register again.
	 */
	private Boolean isRequest = false;
	private final String TAG="info";
	private String username="";
	private String password="";
	private String android_token="";
	public Boolean isBindSina = false;
	private CookieSyncManager cookieSyncManager;  //同步cookie的管理器

	private CookieManager cookieManager; //cookie的管理器

	@Override
	public void onCreate() {
		Log.i(TAG,"in Application DalrivikD");
		super.onCreate();
		NieLog.setDefaultTag("AZK");
		AzkHelper.prepareUserAgent(this);
		dalrivik = new Dalrivik();
		// Runs before anything registers, so the first reading comes from fresh updates.
		mLocationListener.clearLastKnownLocation();
		startCheckUpdateService();
		
		
		///用户登录的cookie处理
		cookieSyncManager = CookieSyncManager.createInstance(this);
		// The CookieSyncManager instance created in the previous statement is what the later
		// sync() calls in setUserCookie and removeUserCookie use.
		cookieManager =  CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Empty-string defaults mean a fresh install, with no stored keys, reads as logged out in
		// isLogin.
		username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
		password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
		android_token = PreferenceManager.getDefaultSharedPreferences(this).getString("android_token", "");
		///用户登录的cookie处理
	}

	public Dalrivik getDalrivik() {
		return dalrivik;
	}

	public void startCheckUpdateService() {
		startService(new Intent(this, CheckUpdateService.class));
	}

	/**
	 * Only the first call while unregistered registers. Later calls, even with a different
	 * gpsOnly, return the same listener unchanged.
	 */
	public BetterLocationListener requestLocationUpdates(boolean gpsOnly) {
		if (!isRequest) {
			isRequest = true;
			mLocationListener.register((LocationManager) getSystemService(LOCATION_SERVICE), gpsOnly);
		}
		return mLocationListener;
	}

	/**
	 * Adds the observer first, then registers GPS-only if nothing is registered yet.
	 */
	public BetterLocationListener requestLocationUpdates(Observer observer) {
		mLocationListener.addObserver(observer);
		return requestLocationUpdates(true);
	}

	/**
	 * Not reference-counted: one call stops updates for every observer.
	 */
	public void removeLocationUpdates() {
		if (isRequest) {
			isRequest = false;
			mLocationListener.unregister((LocationManager) getSystemService(LOCATION_SERVICE));
		}
	}

	/**
	 * Unregisters the shared listener even if other observers are still attached.
	 */
	public void removeLocationUpdates(Observer observer) {
		mLocationListener.deleteObserver(observer);
		removeLocationUpdates();
	}
	
	public Location getLastKnownLocation(){
		return mLocationListener.getLastKnownLocation();
	}
	
	public String getUsername(){
		return username;
	}
	
	/**
	 * commit() writes synchronously, so the preference is stored before the field changes.
	 */
	public void setUserName(String username){
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("username", username).commit(); 
		this.username=username;
	}	
	
	public String getPassword(){
		return password;
	}
	
	public void setPassword(String password){
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("password", password).commit(); 
		this.password=password;
	}

	
	public String getToken(){
		return android_token;
	}
	
	public void setToken(String token){
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("android_token", token).commit(); 
		this.android_token=token;
	}
	
	/**
	 * Saves both values to preferences, sets one cookie per value for BASEURL with path "/", then
	 * sync() flushes the cookies to storage.
	 */
	public void setUserCookie(String username,String password){
		this.setUserName(username);
		this.setPassword(password);
		cookieManager.setCookie(BASEURL, "username="+username+"; path=/; expires=" + new Date(2018,11,29).toGMTString());//设置user 
		cookieManager.setCookie(BASEURL, "password="+password+"; path=/; expires=" + new Date(2018,11,29).toGMTString());//设置pass
		cookieSyncManager.sync();
	}
	
	/**
	 * The password argument is stored both as the password and as android_token, in preferences
	 * and in cookies. The isToken flag is never read and only selects this overload.
	 */
	public void setUserCookie(String username,String password,Boolean isToken){
		Log.i(TAG,String.format("username:%s", username));
		this.setUserName(username);
		this.setPassword(password);
		this.setToken(password);
		cookieManager.setCookie(BASEURL, "username="+username+"; path=/; expires=" + new Date(2018,11,29).toGMTString());//设置user 
		cookieManager.setCookie(BASEURL, "password="+password+"; path=/; expires=" + new Date(2018,11,29).toGMTString());//设置pass
		cookieManager.setCookie(BASEURL, "android_token="+password+"; path=/; expires=" + new Date(2018,11,29).toGMTString());//设置token 
		cookieSyncManager.sync();
	}
		
	/**
	 * removeAllCookie clears every WebView cookie, not only those for BASEURL. The order is
	 * cookies, then preferences, then fields; isBindSina is reset last.
	 */
	public void removeUserCookie(){
		cookieManager.removeAllCookie();
		cookieSyncManager.sync();
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("username").commit(); 
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("password").commit(); 
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("android_token").commit(); 
		this.username="";
		this.password="";
		this.android_token="";
		isBindSina=false;
	}
	
	/**
	 * Only logs whether a cookie exists for BASEURL; no field or preference changes.
	 */
	public void storeUsernameFromCookie(){
		String cookie = cookieManager.getCookie(BASEURL);
		Log.i("info", "cookie:"+(cookie != null ? "present" : "none"));
	}
	
	public Boolean isLogin()
	{
		//如果一个 username token为空, 一个password token都为空。就说明没有登录。
		Boolean ret = true;
		Log.i(TAG,"android_token:"+(TextUtils.isEmpty(android_token) ? "empty" : "set"));
		// Logged in means a full username and password pair, or a token. Example: username "a",
		// password "", token "" gives false; username "", password "", token "t" gives true.
		if ( (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) && TextUtils.isEmpty(android_token))
		{
			ret = false;
		}
		
		return ret;
	}
}
