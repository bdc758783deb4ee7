/*
 * Obtains one device id per install and keeps it in private preferences. sync loads it. When none
 * is stored, it builds a manager holding every service that answers the GETUDID intent.
 * askNextService binds these one at a time. onServiceConnected trades a random token for an id,
 * tallies it, unbinds and asks the next. finish runs once the list is used up. Callers should wait
 * for isInitialized, since getOpenUDID is null until then.
 */
package com.bramevel.kouponsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the device id in the preferences that OpenUDID_service serves to other apps. When none is
 * stored, sync asks the OpenUDID services of the installed apps one by one and takes the id that
 * most of them give, or else makes a new one.
 */
public class OpenUDID_manager implements ServiceConnection {
	private static final String TAG = "OpenUDID";
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	/**
	 * Static, so every caller sees the id the last sync reached; each sync call overwrites both
	 * fields.
	 */
	private static String openUDID = null;
	private static boolean initialized = false;

	private final Context context;
	private final List<ResolveInfo> services;
	/**
	 * Counts how many services gave each id; finish picks from it.
	 */
	private final Map<String, Integer> answers = new HashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();

	private OpenUDID_manager(Context context, List<ResolveInfo> services) {
		this.context = context;
		this.services = services;
	}

	public static void sync(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		openUDID = preferences.getString(PREF_KEY, null);
		initialized = openUDID != null;
		if (!initialized) {
			// Copied into an ArrayList so askNextService can remove entries as it goes.
			List<ResolveInfo> services = new ArrayList<ResolveInfo>(context.getPackageManager()
					.queryIntentServices(new Intent("org.OpenUDID.GETUDID"), 0));
			new OpenUDID_manager(context, services).askNextService();
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static String getOpenUDID() {
		return openUDID;
	}

	private void askNextService() {
		// Services that refuse to bind are skipped. The loop returns on the first bind that
		// succeeds, and onServiceConnected resumes it with the next service.
		while (!services.isEmpty()) {
			ResolveInfo info = services.remove(0);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
			if (context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				return;
			}
		}
		finish();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (service != null) {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				int token = random.nextInt();
				data.writeInt(token);
				service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				// An answer counts only if the reply echoes the token first.
				if (reply.readInt() == token) {
					String id = reply.readString();
					if (id != null) {
						Integer count = answers.get(id);
						answers.put(id, count == null ? 1 : count + 1);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "No answer from " + name + ": " + e);
			} finally {
				data.recycle();
				reply.recycle();
			}
		}
		context.unbindService(this);
		askNextService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private void finish() {
		String id = null;
		int most = 0;
		for (Map.Entry<String, Integer> answer : answers.entrySet()) {
			// Strictly greater, so on a tie the entry met first in HashMap's unspecified order
			// wins.
			if (answer.getValue() > most) {
				id = answer.getKey();
				most = answer.getValue();
			}
		}
		if (id == null) {
			// With no answers, the id is two random longs in unpadded hex, so its length varies up
			// to 32 characters; a long of 255, for example, gives "ff".
			id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		}
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_KEY, id).commit();
		openUDID = id;
		initialized = true;
	}
}
