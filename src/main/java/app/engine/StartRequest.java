package app.engine;

import android.content.Context;

import app.ParameterStore;
import app.camera.config.CameraConfig;

import java.lang.ref.WeakReference;

/**
 * What RecognitionEngine.startCapture needs: the context, the settings, the camera config, whether
 * the rotation is fixed to portrait, and the app key and device id for the recognition context.
 */
public class StartRequest {
    public WeakReference<Context> context;
    public ParameterStore settings;
    public CameraConfig cameraConfig;
    public boolean fixedRotation;
    public String appKey;
    public String deviceId;

    public StartRequest(Context context, ParameterStore settings, CameraConfig cameraConfig, boolean fixedRotation, String appKey, String deviceId) {
        this.context = new WeakReference<>(context);
        this.settings = settings;
        this.cameraConfig = cameraConfig;
        this.fixedRotation = fixedRotation;
        this.appKey = appKey;
        this.deviceId = deviceId;
    }
}
