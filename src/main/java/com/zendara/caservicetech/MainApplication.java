package com.zendara.caservicetech;

import android.app.Application;

/**
 * The app's Android application; React Native's host loads {@link ServiceTechReactPackage} in it.
 */
public class MainApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
