// Stand-in for Google Play services location (the served library works only through the Google Play services app).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;

/** Hands location requests on to the platform's LocationManager. */
public class FusedLocationProviderClient {
  private final Context context;

  FusedLocationProviderClient(Context context) {
    this.context = context;
  }

  /** Throws SecurityException without the location permission, as the platform does. */
  public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    manager.requestLocationUpdates(provider, 0, request.smallestDisplacement,
        location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location))),
        looper);
  }
}
