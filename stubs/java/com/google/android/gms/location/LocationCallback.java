// Stand-in for Google Play services location (the served library works only through the Google Play services app).
package com.google.android.gms.location;

/** Receives location results. */
public abstract class LocationCallback {
  public void onLocationResult(LocationResult result) {
  }
}
