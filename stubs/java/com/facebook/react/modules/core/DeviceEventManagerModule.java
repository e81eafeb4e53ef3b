// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.modules.core;

/** Holds the interface through which native code sends events to JavaScript. */
public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  /** Receives each event; the host implements it. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
