/*
 * Starts CheckNewEventService whenever any broadcast reaches this receiver; the intent's action is
 * not checked.
 */
package com.dalrivik.aizheked.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrivik.aizheked.service.CheckNewEventService;

public class DalrivikStartupIntentReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, CheckNewEventService.class));
	}
}
