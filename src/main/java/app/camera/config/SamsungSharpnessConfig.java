/*
 * Config with fixed focus and a base exposure of -1. applyParameters zeroes the sharpness and
 * contrast vendor keys, sets mce to disable, then applies exposure no lower than -1 and the best
 * fps range up to 30 fps.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class SamsungSharpnessConfig extends CameraConfig {
    public SamsungSharpnessConfig(Context context) {
        super(context, false, true, false, -1);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        parameters.set("sharpness", 0);
        parameters.set("mce", "disable");
        parameters.set("contrast", 0);
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        applyFpsRangeUpTo(parameters, 30000, false);
    }
}
