package com.zendara.caservicetech;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers this app's native modules with React Native.
 */
public class ServiceTechReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();

    modules.add(new CarrierServiceScandit(reactContext));
    modules.add(new Device(reactContext));
    modules.add(new LibGoogleAnalytics(reactContext));
    modules.add(new ServiceTechXMLParser(reactContext));
    modules.add(new BPSTouchID(reactContext));
    modules.add(new TRModule(reactContext));

    return modules;
  }
  
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // This package provides no native views.
    return Collections.emptyList();
  }
}
