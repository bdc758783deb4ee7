/*
 * Registers the device for push messages with Google Cloud Messaging and reports the registration
 * id to the Koupon backend. setupAdvancedPush records the activity to open for plain
 * notifications, checks Play Services, and reads any cached id. Only when no cached id is usable
 * does it register on a background thread. The id is cached in private shared preferences together
 * with the app versionCode, and only after the backend confirms the pushreg event, so a failed
 * report leads to a new registration on the next setup. Every step relies on Koupon.context being
 * set.
 */
package com.bramevel.kouponsdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class KMAdvancedPush {

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String TAG = "KMAdvancedPush";
	/**
	 * Shared instance, created lazily; KMPushIntentService also reads the launch class through it.
	 */
	public static KMAdvancedPush instance = null;

	Koupon kouponSDK;
	SharedPreferences prefs;
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	/**
	 * Last id read from preferences or returned by register; the background task writes it and the
	 * success callback stores it.
	 */
	String regid;
	private Class mLaunchActivityClass;
	
	protected KMAdvancedPush() {
		if(Koupon.context != null)
			kouponSDK = new Koupon(Koupon.context);
	}

	public static KMAdvancedPush getInstance() {
		if (KMAdvancedPush.instance == null) {
			KMAdvancedPush.instance = new KMAdvancedPush();
		}
		return instance;
	}

	/**
	 * Begin the registration process
	 * @param launchClass class of activity to launch when user opens a notification
	 */
	public void setupAdvancedPush(Class launchClass) {
		// Saved before the Play Services check, so the launch class is kept even when registration
		// is skipped.
		mLaunchActivityClass = launchClass;
		
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(Koupon.context);
			regid = getRegistrationId(Koupon.context);

			// An empty id means none was cached or the app version changed since it was saved.
			if (regid.isEmpty()) {
				// The instance may have been made before the SDK context was set.
				if (kouponSDK == null)
					kouponSDK = new Koupon(Koupon.context);
				registerInBackground();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		Log.i(TAG, "Found Registration: " + registrationId);
		// MIN_VALUE as the default makes a missing stored version count as a change.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(Koupon.context);
		// Example: an id saved under versionCode 3 with the app now at 4 is dropped, and setup
		// registers again.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private void registerInBackground() {
		// register blocks on the network, so it runs in doInBackground rather than on the calling
		// thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(Koupon.context);
					}
					// A failed register throws IOException, caught below; the message is only
					// logged and nothing is stored.
					regid = gcm.register(new String[]{Koupon.GCM_SENDER_ID});
					msg = "Device registered, registration ID=" + regid;

					JSONObject consumerData = new JSONObject();
					try {
						consumerData.put("device_id", regid);
						consumerData.put("platform", "and");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					KMRequest km = kouponSDK.reportAppEvent("pushreg", consumerData);
					// With no consumer identity yet there is no request, and the id is not stored,
					// so a later setup registers again.
					if (km == null)
						return "No consumer identity, registration ID not reported";
					// Storing waits for the backend's success callback; on failure the id stays
					// unsaved and a later setup registers anew.
					km.sendRequestAsync(new KMRequest.AsyncTaskListener() {
						@Override
						public void onSuccess(JSONObject result) {
							Log.i(TAG, result.toString());
							storeRegistrationId(Koupon.context, regid);
						}

						@Override
						public void onFailure(JSONObject result) {
							Log.i(TAG, result.toString());
						}
					});
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Uses the preferences file named after the package of Koupon.context, in private mode.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return Koupon.context.getSharedPreferences(Koupon.context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns true only on SUCCESS. A user-recoverable problem shows a toast and still returns
	 * false; any other problem just logs.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Koupon.context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Toast.makeText(Koupon.context, "Google Play Services is not installed.  Some functionality may not work correctly.", Toast.LENGTH_LONG).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the versionCode of the installed package; a missing package is turned into an
	 * unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Writes the id and the current versionCode in one commit, so getRegistrationId reads them as
	 * a pair.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	public Class getLaunchActivityClass() {
		return mLaunchActivityClass;
	}
}
