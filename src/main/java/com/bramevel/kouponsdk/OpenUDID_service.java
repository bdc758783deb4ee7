/*
 * Service that hands out the OpenUDID kept in this app's private "openudid_prefs" preferences to
 * any client that binds to it.
 */
package com.bramevel.kouponsdk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

// Service that returns the locally stored OpenUDID through its binder.
public class OpenUDID_service extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                final SharedPreferences preferences = getSharedPreferences("openudid_prefs", MODE_PRIVATE);
                // Whatever the transaction code, it echoes the caller's first int and then writes
                // the stored value, or null when none.
                reply.writeInt(data.readInt());
                reply.writeString(preferences.getString("openudid", null));
                return true;
            }
        };
    }
}
