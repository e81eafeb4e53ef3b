// Stand-in for Google Play services location (the served library works only through the Google Play services app).
package com.google.android.gms.location;

import android.content.Context;

/** Entry point of the location API. */
public final class LocationServices {
  private LocationServices() {
  }

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
