/*
 * Applies the larger of the configured exposure compensation and the given bias, then calls
 * applyFpsRangeUpTo with 30000 and false.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class TabletConfig extends CameraConfig {
    TabletConfig(Context context) {
        super(context);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        applyFpsRangeUpTo(parameters, 30000, false);
    }
}
