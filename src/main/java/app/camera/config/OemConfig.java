/*
 * Config with legacy focus on and a base exposure of 0. applyParameters writes the sharpness key
 * as "0" and uses Math.max(0, exposureBias), so a negative bias such as -1 is applied as 0.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

class OemConfig extends CameraConfig {
    public OemConfig(Context context) {
        super(context, false, false, true, 0, true, false);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        parameters.set("sharpness", "0");
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        applyFpsRangeUpTo(parameters, 30000, false);
    }
}
