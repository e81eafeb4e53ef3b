package app.camera.focus;

import android.hardware.Camera;

import app.camera.config.CameraConfig;

/**
 * Continuous focus whenever the camera has it, whatever the config's focus switches say.
 */
public class ContinuousFocusMode extends FocusMode {
    @Override
    public String choose(Camera.Parameters parameters, CameraConfig config) {
        if (supports(parameters, config.getContinuousFocusMode())) {
            return config.getContinuousFocusMode();
        }
        return supports(parameters, "auto") ? "auto" : null;
    }
}
