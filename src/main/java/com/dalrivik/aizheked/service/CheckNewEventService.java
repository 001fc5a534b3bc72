/*
 * Polls a server in the background and shows its messages as notifications. onCreate builds a
 * worker thread and starts it through the Handler two minutes later. The thread then checks once
 * every ten minutes until onDestroy sets isStop. Each round fetches the global message first, and
 * fetches the logged-in user's message with stored credentials only when the global check produced
 * no notification. Both checks keep the last seen message id in default shared preferences so the
 * same message is not shown twice.
 */
package com.dalrivik.aizheked.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalrivik.aizheked.BootBg;
import com.dalrivik.aizheked.R;
import com.dalvomex.util.Base64;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNewEventService extends Service{
	private final static String TAG = "azk";
	private NotificationManager notificationManager;
	/**
	 * Read by the worker thread and set by onDestroy. The loop checks it only at the top of each
	 * pass, so up to one ten-minute sleep can pass before the thread ends.
	 */
	private boolean isStop = false;
	/**
	 * Delay before the worker starts: 120000 ms is 2 minutes.
	 */
	private final int runDelay = 120000;//毫秒
	/**
	 * Pause between rounds: 600000 ms is 10 minutes.
	 */
	private final int runInterval = 600000;//毫秒
	private Handler handler = new Handler();

	@Override
	public void onCreate() {
		Log.i(TAG,"CheckNewEventService onCreate");
		super.onCreate();

	    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);		

	    final Thread checkEventThread = new Thread(){	    	
	    	public void run(){	    		
	    		Log.d(TAG, "starting CheckEvent Service");
	    		int i=1;
	    		while(!isStop){
	    			Log.d(TAG, "starting CheckEvent Service ,RUNNING: "+(i++));
	    			try {
		    			// The global message takes priority. The user message is fetched only when
		    			// globalEventHandler returned false, which also happens when the global
		    			// request failed.
		    			if(!globalEventHandler()){
		    				String loginInfo = getLoginInfo();
		    				if(loginInfo!=null){//用户已登录
		    					loginUpdateEventHandler(loginInfo);
		    				}else{
		    					Log.d(TAG, "no login user found");
		    				}
		    			}       				
	            	} catch (Exception e) {
	            		// Any failure in a round is logged and the loop goes on to sleep, so one
	            		// bad response does not stop polling.
	            		Log.e(TAG, "starting CheckEvent Service ,excetion 1");
	            	}
	            	try {
	            		sleep(runInterval);
	            	} catch (InterruptedException e) {
	            		// An interrupt only cuts the current sleep short; the loop continues
	            		// unless isStop is set.
	            		Log.e(TAG, "CheckEvent InterruptedException ,excetion 1");
	            	}
	    		}
	    	}
	    }; 
	    checkEventThread.setPriority(Thread.NORM_PRIORITY-1);
	    
	    // The Handler was created on the main thread, so the delayed start runs there. If
	    // onDestroy ran first, the thread still starts but exits at once because isStop is already
	    // true.
	    handler.postDelayed(new Runnable(){
		   	 public void run(){
		   		 checkEventThread.start();
		   	 }
		 }, runDelay);	      
	}

	private String getLoginInfo(){
		String ret = null;
		String username = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "");
		String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
		// Both stored values must be non-empty; otherwise null signals that no user is logged in.
		if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
			ret = username+":"+password;
		}		
		return ret;
	}
	
	/**
	 * 获取全局消息		
	 * @return
	 */
	private boolean globalEventHandler(){
		Log.i(TAG, "globalEventHandler check");
		// Stays false on any failure, on an unchanged id, and when the new message has no text.
		boolean show = false;
		DefaultHttpClient mHttpClient = new DefaultHttpClient();	
		HttpGet httpget = new HttpGet("http://api.sample-deals.example/1/device_messages/last_global_message.json?device_type=android");
		try{
			HttpResponse response = mHttpClient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
			Log.i(TAG, "statusLine.getStatusCode():"+statusLine.getStatusCode());
	        if(statusLine.getStatusCode() >= 300) {
	            throw new HttpResponseException(statusLine.getStatusCode(),statusLine.getReasonPhrase());
	        }  
			/**
			 * 获取API返回结果
			 */
	        HttpEntity r_entity = response.getEntity();
		    String ret = EntityUtils.toString(r_entity);
		    if(!TextUtils.isEmpty(ret)){
			    JSONObject json = new JSONObject(ret);			            		
				String id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("gloable_update_event_id", "");

				Log.i(TAG,"gloable_id:"+id);
				Log.i(TAG,"gloable_ret:"+ret);
				
				if(!json.isNull("id")){
					if(!id.equals(json.getString("id"))){
					    // A new id is saved before the text is checked, so a message without text
					    // is still marked as seen and is not fetched as new again.
					    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("gloable_update_event_id", json.getString("id")).commit();
				    	if(!json.isNull("text")){
				    		show = true;
				    		// Uses the same notification id as the user message, so a later
				    		// notification of either kind replaces the one shown.
				    		displayNotification("爱折客通知", R.id.app_notification_event, json.getString("text"));
				    	}				
					}
				}	   
		    }
		  
	    }catch(Exception e){
	    	Log.e(TAG, "UPDATE_GLOABLE EVENT JSONException:"+e.getMessage());    	
	    }
	    Log.i(TAG, "----------------globalEventHandler check end");
	    return show;
	}
	
	/**
	 * 获取登录轮询信息		
	 */
	private void loginUpdateEventHandler(String loginInfo){
		DefaultHttpClient mHttpClient = new DefaultHttpClient();	
		HttpGet httpget = new HttpGet("http://api.sample-deals.example/1/device_messages/last_message.json?device_type=android");
		// loginInfo is already user:password, which is Base64-encoded for HTTP Basic auth.
		httpget.setHeader("Authorization", "Basic "+new String(Base64.encode(loginInfo.getBytes())));		
		try{
			mHttpClient.execute(httpget, new ResponseHandler<Object>(){
				public Object handleResponse(HttpResponse response)	throws ClientProtocolException, IOException {
					StatusLine statusLine = response.getStatusLine();
				    if(statusLine.getStatusCode() >= 300) {
				        throw new HttpResponseException(statusLine.getStatusCode(),statusLine.getReasonPhrase());
				    }  
					
				    HttpEntity r_entity = response.getEntity();
				    String ret = EntityUtils.toString(r_entity);
				    if(!TextUtils.isEmpty(ret)){
				    	try{
				    		JSONObject json = new JSONObject(ret);			            		
							// Kept under a different key from the global message id, so the two
							// kinds of message are deduplicated separately.
							String id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("update_event_id", "");
							
							Log.i(TAG,"id:"+id);
							Log.i(TAG,"ret:"+ret);
							// getString throws JSONException when id is absent, so such a body
							// goes straight to the catch below.
							Log.i(TAG,"equal:"+id+","+json.getString("id"));
							Log.i(TAG,"same:"+id.equals(json.getString("id")));
							
							if(!json.isNull("id")){
								if(!id.equals(json.getString("id"))){
							    	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("update_event_id", json.getString("id")).commit();
							    	if(!json.isNull("text")){
							    		displayNotification("爱折客通知", R.id.app_notification_event, json.getString("text"));
							    	}					
								}
							}
				    	}catch(JSONException e){
				    		Log.e(TAG, "UPDATE_EVENT JSONException:"+e.getMessage());
				    	}
				    }
				    return null;
				}
			});
		}catch(Exception e){
			Log.e(TAG, "UPDATE_EVENT Exception:"+e.getMessage());
		}
	}
	
	private void displayNotification(String title, int resourceId, String message){
		if(TextUtils.isEmpty(title))
			title = "爱折客";
		// Builds the notification with a custom RemoteViews layout for title and message; the
		// message also serves as ticker text.
		Notification notification = new Notification(
        		R.drawable.azk,
            message,
            System.currentTimeMillis()
        );
        
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
            
    	Intent intent = new Intent(this,BootBg.class);
        // Tapping opens BootBg. Request code 0 with no flags means the same PendingIntent is
        // reused for every notification.
        PendingIntent contentIntent = PendingIntent.getActivity(
        		getApplicationContext(),0,intent,0
        );
        
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        contentView.setTextViewText(R.id.notificationTitle, title);
        contentView.setTextViewText(R.id.notificationContent, message);
        notification.contentView = contentView;
        
        notification.contentIntent = contentIntent;
		
        notificationManager.notify(resourceId,notification);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"CheckNewEventService onDestroy");
		// Ends the polling loop once the current sleep finishes.
		isStop = true;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		Log.i(TAG,"onStartCommand:"+startId);
		return super.onStartCommand(intent, flags, startId);
	}
}
