package com.zendara.caservicetech;

import android.app.Application;
import android.util.Log;

import com.brivono.fs.trframework.FrameworkController;
import com.brivono.fs.trframework.FrameworkError;

/**
 * The app's Android application; React Native's host loads {@link ServiceTechReactPackage} in it.
 * The TR framework is initialized here, before any module is created.
 */
public class MainApplication extends Application {
  /** Keys the framework's database, so it stays the same from run to run. */
  private static final String FRAMEWORK_PASSWORD = "caservicetech";

  @Override
  public void onCreate() {
    super.onCreate();
    FrameworkError error = FrameworkController.initFramework(this, FRAMEWORK_PASSWORD);
    if (error != null) {
      Log.e("MainApplication", "TR framework init failed: " + error.getMessage());
    }
  }
}
