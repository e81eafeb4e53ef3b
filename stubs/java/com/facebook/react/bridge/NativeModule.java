// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {
  String getName();
}
