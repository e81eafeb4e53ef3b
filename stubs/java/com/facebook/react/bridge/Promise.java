// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

/** A JavaScript promise; the host implements it. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
