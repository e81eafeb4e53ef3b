// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

/** Makes the maps and arrays that modules hand to JavaScript. */
public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }
}
