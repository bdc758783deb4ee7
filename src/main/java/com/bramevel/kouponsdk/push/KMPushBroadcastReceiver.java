package com.bramevel.kouponsdk.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 *
 * BroadcastReceiver which receives all push notifications and starts the KMPushIntentService
 *
 */
public class KMPushBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Retargets the incoming intent to KMPushIntentService in this package. That service must
		// call completeWakefulIntent to release the wake lock.
		ComponentName comp = new ComponentName(context.getPackageName(),
				KMPushIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
