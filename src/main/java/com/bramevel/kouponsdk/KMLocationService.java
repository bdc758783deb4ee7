/*
 * A started Android service that listens to passive location updates and broadcasts each accepted
 * fix to its own package. onStartCommand registers a MyLocationListener with the LocationManager
 * once per service instance. Each fix goes through isBetterLocation against previousBestLocation.
 * A fix that wins replaces it and is sent as latitude, longitude and provider extras on the one
 * Intent built in onCreate. onDestroy unregisters the listener.
 */
package com.bramevel.kouponsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class KMLocationService extends Service
{
  /**
   * Receivers must filter on this action to get the fixes sent by onLocationChanged.
   */
  public static final String BROADCAST_ACTION = "com.bramevel.koupon.LOCATION_ACTION";
  private static final String TAG = "KMLocationService";
  /**
   * Two minutes in milliseconds, compared against the difference between Location.getTime values.
   */
  private static final int TWO_MINUTES = 120000;
  /**
   * Built once in onCreate and reused for every broadcast, so each fix overwrites the extras of
   * the previous one.
   */
  Intent intent;
  public LocationManager locationManager;
  public MyLocationListener listener;
  public Location previousBestLocation = null;
  int counter = 0;

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.intent = new Intent(BROADCAST_ACTION);
    // Limiting the intent to this app's package keeps the broadcast inside the app.
    this.intent.setPackage(getPackageName());
  }

  @Override
  public void onStart(Intent intent, int startId)
  {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The null check keeps repeated start commands from registering a second listener.
    if (this.locationManager == null)
    {
      Log.i(TAG, "Starting LocationManager");
      this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      this.listener = new MyLocationListener();
      // The passive provider only receives fixes that other requests produce, at least 4000 ms
      // apart and with no minimum distance.
      this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 4000L, 0.0F, this.listener);
    }
    Log.i(TAG, "Service Started");
    // The system recreates the service after killing it.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /**
   * Ranks a new fix against the current best one, by age first and then by accuracy, which is in
   * metres. A fix more than two minutes newer always wins, and one more than two minutes older
   * always loses. Within that window, the accuracy difference is truncated to an int. For example,
   * 12.7 against 12.2 gives (int) 0.5 = 0, so a newer fix counts as not less accurate and wins.
   */
  protected boolean isBetterLocation(Location newLocation, Location currentBestLocation)
  {
    if (currentBestLocation == null)
    {
      return true;
    }
    else
    {
      long timeDiff = newLocation.getTime() - currentBestLocation.getTime();
      boolean isSignificantlyNewer = timeDiff > TWO_MINUTES;
      boolean isSignificantlyOlder = timeDiff < -TWO_MINUTES;
      boolean isNewer = timeDiff > 0L;
      if (isSignificantlyNewer)
      {
        return true;
      }
      else if (isSignificantlyOlder)
      {
        return false;
      }
      else
      {
        int accuracyDiff = (int)(newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDiff > 0;
        boolean isMoreAccurate = accuracyDiff < 0;
        // A newer fix that is worse by up to 200 still wins, but only when it comes from the same
        // provider.
        boolean isSignificantlyLessAccurate = accuracyDiff > 200;
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate)
          return true;
        else if (isNewer && !isLessAccurate)
          return true;
        else
          return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
      }
    }
  }

  /**
   * Null-tolerant comparison: two null providers count as the same.
   */
  private boolean isSameProvider(String provider1, String provider2)
  {
    if (provider1 == null)
      return provider2 == null;
    else
      return provider1.equals(provider2);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log.v(TAG, "STOP_SERVICE.DONE");
    this.locationManager.removeUpdates(this.listener);
  }

  /**
   * Returns a thread that has already been started, so the caller must not call start on it again.
   */
  public static Thread performOnBackgroundThread(final Runnable runnable)
  {
    Thread t = new Thread()
    {
      public void run()
      {
        runnable.run();
      }
    };
    t.start();
    return t;
  }

  public class MyLocationListener
    implements LocationListener
  {
    @Override
    public void onLocationChanged(Location loc)
    {
      Log.i(TAG, "Location changed");
      if (isBetterLocation(loc, previousBestLocation))
      {
        previousBestLocation = loc;
        intent.putExtra("Latitude", loc.getLatitude());
        intent.putExtra("Longitude", loc.getLongitude());
        intent.putExtra("Provider", loc.getProvider());
        sendBroadcast(intent);
      }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
  }
}
