// Stand-in for Google Play services location (the served library works only through the Google Play services app).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** A batch of locations, oldest first. */
public final class LocationResult {
  private final List<Location> locations;

  LocationResult(List<Location> locations) {
    this.locations = locations;
  }

  public List<Location> getLocations() {
    return locations;
  }
}
