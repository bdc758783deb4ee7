package com.bramevel.kouponsdk;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Listens to passive location updates and broadcasts accepted fixes as LOCATION_ACTION intents to
 * receivers in this package.
 */
public class KMLocationService extends Service
{
  public static final String BROADCAST_ACTION = "com.bramevel.koupon.LOCATION_ACTION";
  private static final String TAG = "KMLocationService";
  private static final int TWO_MINUTES = 120000;
  Intent intent;
  public LocationManager locationManager;
  public MyLocationListener listener;
  public Location previousBestLocation = null;
  int counter = 0;

  public void onCreate()
  {
    super.onCreate();
    this.intent = new Intent("com.bramevel.koupon.LOCATION_ACTION");
    // Limiting the intent to this package keeps the broadcast away from receivers in other apps.
    this.intent.setPackage(getPackageName());
  }

  public void onStart(Intent intent, int startId)
  {
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on every start request, so this check keeps the listener registered only
    // once.
    if (this.locationManager == null)
    {
      Log.i("KMLocationService", "Starting LocationManager");
      this.locationManager = ((LocationManager)getSystemService("location"));
      this.listener = new KMLocationService.MyLocationListener();
      // The passive provider only delivers fixes that other requesters obtain. Updates come at
      // most every 4000 ms, with no minimum distance.
      this.locationManager.requestLocationUpdates("passive", 4000L, 0.0F, this.listener);
    }
    Log.i("KMLocationService", "Service Started");
    // 1 is START_STICKY, so the system recreates the service after killing it.
    return 1;
  }

  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /**
   * Rules: with no current fix, accept. Accept if more than two minutes newer; reject if more than
   * two minutes older. Otherwise accept if more accurate, or newer and no less accurate. Also
   * accept if newer, from the same provider, and at most 200 m less accurate.
   */
  protected boolean isBetterLocation(Location newLocation, Location currentBestLocation)
  {
    boolean bool;
    if (currentBestLocation == null)
    {
      bool = true;
    }
    else
    {
      long timeDiff = newLocation.getTime() - currentBestLocation.getTime();
      boolean isSignificantlyNewer = timeDiff > 120000L;
      boolean isSignificantlyOlder = timeDiff < -120000L;
      boolean isNewer = timeDiff > 0L;
      if (isSignificantlyNewer)
      {
        bool = true;
      }
      else if (isSignificantlyOlder)
      {
        bool = false;
      }
      else
      {
        // Accuracy is a radius in metres, so smaller is better. The cast truncates toward zero:
        // 35.9 - 10.2 = 25.7 becomes 25, and differences under 1 m count as equal.
        int accuracyDiff = (int)(newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDiff > 0;
        boolean isMoreAccurate = accuracyDiff < 0;
        boolean isSignificantlyLessAccurate = accuracyDiff > 200;
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate)
          bool = true;
        else if ((isNewer) && (!isLessAccurate))
          bool = true;
        else
          bool = (isNewer) && (!isSignificantlyLessAccurate) && (isFromSameProvider);
      }
    }
    return bool;
  }

  private boolean isSameProvider(String provider1, String provider2)
  {
    boolean bool;
    if (provider1 == null)
      bool = provider2 == null;
    else
      bool = provider1.equals(provider2);
    return bool;
  }

  public void onDestroy()
  {
    super.onDestroy();
    Log.v("KMLocationService", "STOP_SERVICE.DONE");
    this.locationManager.removeUpdates(this.listener);
  }

  /**
   * Starts the thread before returning it; the caller can join or interrupt it.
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
    public MyLocationListener()
    {
    }

    public void onLocationChanged(Location loc)
    {
      Log.i("KMLocationService", "Location changed");
      if (KMLocationService.this.isBetterLocation(loc, KMLocationService.this.previousBestLocation))
      {
        KMLocationService.this.previousBestLocation = loc;
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();
        // The same intent is reused, so each broadcast overwrites the previous extras.
        KMLocationService.this.intent.putExtra("Latitude", loc.getLatitude());
        KMLocationService.this.intent.putExtra("Longitude", loc.getLongitude());
        KMLocationService.this.intent.putExtra("Provider", loc.getProvider());
        KMLocationService.this.sendBroadcast(KMLocationService.this.intent);
      }
    }

    public void onProviderDisabled(String provider)
    {
    }

    public void onProviderEnabled(String provider)
    {
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
  }
}
