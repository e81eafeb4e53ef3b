// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A map for JavaScript: a plain Java map. */
public class WritableMap extends LinkedHashMap<String, Object> {
  WritableMap() {
  }

  public void putInt(String key, int value) {
    put(key, value);
  }

  public void putString(String key, String value) {
    put(key, value);
  }
}
