package com.zendara.caservicetech;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import app.ParameterStore;
import app.camera.config.CameraConfig;
import app.engine.RecognitionEngine;
import app.engine.StartRequest;
import app.scanview.ScanView;
import lib.result.ScanResultListener;

/**
 * React Native module registered by {@link ServiceTechReactPackage}: the camera barcode scanner of
 * {@code app.*}.
 */
public class CarrierServiceScandit extends ReactContextBaseJavaModule {
  public CarrierServiceScandit(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "CarrierServiceScandit";
  }

  /**
   * Scans one code: shows the scan view over the current activity with the camera running, and
   * resolves with the data of the first code recognized; then the camera stops and the view goes.
   *
   * @param appKey the scanner's app key, as JavaScript gives it
   */
  @ReactMethod
  public void scan(final String appKey, final Promise promise) {
    final Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "There is no current activity to show the scanner in.");
      return;
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ParameterStore settings = ParameterStore.create();
        CameraConfig cameraConfig = CameraConfig.create(activity, Build.MODEL);
        final RecognitionEngine engine = RecognitionEngine.getInstance();

        engine.startCapture(new StartRequest(activity, settings, cameraConfig, false, appKey,
            Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));

        // Registers with the engine, so it is created after startCapture was posted.
        final ScanView scanView = new ScanView(activity, engine, cameraConfig, true, settings);
        scanView.addResultListener(new ScanResultListener<Object>() {
          private boolean done = false;

          @Override
          public void onScanResult(String data, Object location) {
            if (done) {
              return;
            }
            done = true;
            promise.resolve(data);
            engine.runOnEngineThread(new Runnable() {
              @Override
              public void run() {
                ((ViewGroup) scanView.getParent()).removeView(scanView);
              }
            });
          }
        });
        activity.addContentView(scanView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Frames are accepted only after a restart.
        engine.restartCameraAsync(false, null);
      }
    });
  }
}
