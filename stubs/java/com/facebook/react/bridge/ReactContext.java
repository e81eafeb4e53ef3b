// Stand-in for React Native (react-android needs its native libraries, built for Android devices).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/** The app's context as React Native gives it: the application plus the current activity. */
public class ReactContext extends ContextWrapper {
  private Activity currentActivity;
  private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

  public ReactContext(Context base) {
    super(base);
  }

  /** React Native calls this when an activity comes to the front. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** The host sets where events for JavaScript go. */
  public void setEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
    eventEmitter = emitter;
  }

  /** Only the device event emitter is a JavaScript module here. */
  public <T> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface.cast(eventEmitter);
  }
}
