/*
 * Config with legacy focus on and a base exposure of 0. applyParameters turns on the vendor keys
 * phase-af and dynamic-range-control, then applies exposure (never below 0) and the best fps range
 * up to 30 fps.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class PhaseAfConfig extends CameraConfig {
    PhaseAfConfig(Context context) {
        super(context, false, false, true, 0);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        parameters.flatten();
        parameters.set("phase-af", "on");
        parameters.set("dynamic-range-control", "on");
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        applyFpsRangeUpTo(parameters, 30000, false);
    }
}
