/*
 * Declares a React Native native module, visible to JavaScript as LibGoogleAnalytics, that exposes
 * no methods beyond its name.
 */
package com.zendara.caservicetech;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * React Native module registered by {@link ServiceTechReactPackage}.
 */
public class LibGoogleAnalytics extends ReactContextBaseJavaModule {
  public LibGoogleAnalytics(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "LibGoogleAnalytics";
  }
}
