/*
 * Checks, once per start request, whether a newer app version exists and posts a notification if
 * so. As an IntentService it runs onHandleIntent on a worker thread and fetches update info
 * through the application object. It compares that version with the installed version string using
 * compareVersions and notifies only when the remote version is strictly newer.
 */
package com.dalrivik.aizheked.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.dalrivik.aizheked.DalrivikD;
import com.dalrivik.aizheked.R;
import com.dalrivik.aizheked.model.UpdateInfo;
import com.belbelor.http.exception.NieHttpException;
import com.belbelor.logger.NieLog;
import com.belbelor.support.DiagnosticSupport;

import java.math.BigInteger;

public class CheckUpdateService extends IntentService {
	private final String TAG = "info";
	
	public CheckUpdateService() {
		super("AZK-CheckUpdate");
	}
	
	/**
	 * display notification message
	 * @param title
	 * @param message
	 */
	private void displayNotificationMessage(String title, int resourceId, String message) {
        Notification notification = new Notification(
        		R.drawable.app_icon,
            message,
            System.currentTimeMillis()
        );
        
        notification.flags = Notification.FLAG_AUTO_CANCEL;
            
    	// The notification links to a fixed changelog page opened through ACTION_VIEW rather than
    	// to an app screen.
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("http://client.sample-site.example/app/changelog.html"));
        PendingIntent contentIntent = PendingIntent.getActivity(
        		getApplicationContext(),0,intent,0
        );
        
        notification.setLatestEventInfo(
            this,title,message,contentIntent
        );

        NotificationManager pNotificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        pNotificationManager.notify(resourceId,notification);

    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Compares dotted versions part by part, numeric parts as numbers, so 1.10 is newer than 1.9.
	 * A missing part counts as 0.
	 */
	private static int compareVersions(String a, String b) {
		// Example: comparing 2.0 with 2.0.1 pads the first with 0 at index 2, and 0 < 1 gives a
		// negative result. Parts that are not all digits fall back to string order, so 1.0b is
		// newer than 1.0a. BigInteger keeps very long numeric parts from overflowing.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d+") && q.matches("\\d+") ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG,"onHandleIntent");
		try {
			UpdateInfo updateInfo=((DalrivikD)getApplication()).getDalrivik().getUpdateInfo();
			Log.i(TAG,String.format("new version: %s,  current version: %s",
					updateInfo.getVersion(),
					DiagnosticSupport.getApplicationVersionString(getApplicationContext())
			));
			// Only a strictly greater remote version notifies; equal versions compare as 0 and
			// nothing is shown.
			if(compareVersions(updateInfo.getVersion(), DiagnosticSupport.getApplicationVersionString(getApplicationContext()))>0) {//version compare
				displayNotificationMessage(String.format("新版本(%s)",updateInfo.getVersion()), R.id.app_notification_update, updateInfo.getMessage());
			}
		} catch (NieHttpException e) {
			NieLog.e(e.getMessage());
		} catch(Exception e){
			e.printStackTrace();
		}
	}

}
