/*
 * Handles each push delivered by KMPushBroadcastReceiver on the service's worker thread.
 * Send-error, deleted and message types are rebroadcast as ACTION_PUSH_RECEIVED with the push
 * extras; a message that also has a text extra first becomes a notification. The notification
 * opens KMAdvancedPushActivity when an sl extra is present, otherwise the launch class set through
 * KMAdvancedPush, otherwise the app's launcher activity. The wake lock taken by the receiver is
 * released after every intent.
 */
package com.bramevel.kouponsdk.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bramevel.kouponsdk.Koupon;

/**
 * Intent Service that is started by BroadcastReceiver
 * Generates notification from push messages
 *
 */
public class KMPushIntentService extends IntentService {
	private static final String TAG = "KMPushIntentService";
	public static final String ACTION_PUSH_REGISTERED = "com.bramevel.kouponsdk.intent.action.PUSH_REGISTERED";
	public static final String ACTION_ADVANCED_PUSH_OPENED = "com.bramevel.kouponsdk.intent.action.ADVANCED_PUSH_OPENED";
	public static final String ACTION_PUSH_RECEIVED = "com.bramevel.kouponsdk.intent.action.PUSH_RECEIVED";
	
	public static final int NOTIFICATION_ID = 1;

	public KMPushIntentService() {
		super("KMPushIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// An empty extras bundle, or any other message type, is skipped with no broadcast or
		// notification, but the wake lock below is still released.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendBroadcast(ACTION_PUSH_RECEIVED, extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendBroadcast(ACTION_PUSH_RECEIVED, extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Messages without text are broadcast only, with no notification.
				if (extras.getString("text") != null)
					generateNotification(Koupon.context, extras);

				sendBroadcast(ACTION_PUSH_RECEIVED, extras);

				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		KMPushBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Implicit broadcast carrying the push extras unchanged, so receivers see the same keys as the
	 * push.
	 */
	private void sendBroadcast(String action, Bundle extras)
	{
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtras(extras);
		sendBroadcast(intent);
	}

	private void generateNotification(Context context, Bundle extras) {
		int icon;
		CharSequence contentTitle;

		Notification notification;
		NotificationManager notificationManager;
		Intent notificationIntent;
		PendingIntent contentIntent;

		Log.i(TAG, "context: " + context);
		// Koupon.context may be unset when the service starts on its own, so the application
		// context is used instead.
		if (context == null) {
			context = this.getApplicationContext();
		}
		// The icon and title are looked up by resource name in the host app's package.
		icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
		long when = System.currentTimeMillis();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		contentTitle = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));

		Class launcher = null;
		// KMAdvancedPushActivity passes the sl value to the dialog as the URL to load.
		if (extras.getString("sl") != null) {
			// this is an advanced push message, use the static KMAdvancedPushActivity
			launcher = KMAdvancedPushActivity.class;
		} else {
			// this is a standard push message, check if the launch class was set
			launcher = KMAdvancedPush.getInstance().getLaunchActivityClass();
			if (launcher == null) {
				Log.e(TAG, "Launcher class is null!!");
			}
		}
		
		if (launcher != null) {
			notificationIntent = new Intent(getApplicationContext(), launcher);
		} else {
			// Fallback when no launch class was set: the package's own launcher intent.
			PackageManager packageManager = getPackageManager();
			notificationIntent = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
		}

		// All push extras are copied onto the intent so the opened activity can read them.
		notificationIntent.putExtras(extras);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		// Adds the parent activities declared for the target, giving a back stack when the
		// notification is opened.
		stackBuilder.addNextIntentWithParentStack(notificationIntent);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras with those of the newest push.
		contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification.Builder(getApplicationContext())
					.setContentTitle(contentTitle)
					.setContentText(extras.getString("text"))
					.setSmallIcon(icon)
					.setWhen(when)
					.setContentIntent(contentIntent)
					.setExtras(extras)
					.build();
		} else {
			//noinspection deprecation
			notification = new Notification(icon, extras.getString("text"), when);

			//noinspection deprecation
			notification.setLatestEventInfo(getApplicationContext(), contentTitle, extras.getString("text"), contentIntent);
			notification.extras = extras;
		}

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(0, notification);
	}
}
