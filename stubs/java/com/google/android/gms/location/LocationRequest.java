// Stand-in for Google Play services location (the served library works only through the Google Play services app).
package com.google.android.gms.location;

/** How often and how precisely locations are wanted. */
public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;

  int priority;
  float smallestDisplacement;

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public LocationRequest setSmallestDisplacement(float meters) {
    smallestDisplacement = meters;
    return this;
  }
}
