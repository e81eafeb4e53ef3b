package app.camera.focus;

import android.hardware.Camera;

import app.camera.config.CameraConfig;

/**
 * Continuous focus where the config allows it and the camera has it, otherwise auto focus;
 * null keeps the camera's mode.
 */
public class DefaultFocusMode extends FocusMode {
    @Override
    public String choose(Camera.Parameters parameters, CameraConfig config) {
        if (config.isContinuousAutoFocus() && supports(parameters, config.getContinuousFocusMode())) {
            return config.getContinuousFocusMode();
        }
        return supports(parameters, "auto") ? "auto" : null;
    }
}
