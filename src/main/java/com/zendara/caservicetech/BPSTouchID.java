/*
 * Declares a React Native native module, visible to JavaScript as BPSTouchID, that exposes no
 * methods beyond its name.
 */
package com.zendara.caservicetech;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * React Native module registered by {@link ServiceTechReactPackage}.
 */
public class BPSTouchID extends ReactContextBaseJavaModule {
  public BPSTouchID(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "BPSTouchID";
  }
}
