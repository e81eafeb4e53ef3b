package app.camera.focus;

import android.hardware.Camera;

import app.camera.config.CameraConfig;

import java.util.List;

/**
 * Chooses the camera's focus mode from the modes it supports.
 */
public abstract class FocusMode {
    public abstract String choose(Camera.Parameters parameters, CameraConfig config);

    static boolean supports(Camera.Parameters parameters, String mode) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(mode);
    }
}
