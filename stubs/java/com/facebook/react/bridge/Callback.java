// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

/** A JavaScript callback; the host implements it. */
public interface Callback {
  void invoke(Object... args);
}
