package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

/**
 * Sets the exposure compensation index itself, not a desired compensation converted with the
 * device step.
 */
public class CameraIndexConfig extends CameraConfig {
    private final int exposureIndex;

    CameraIndexConfig(Context context, int exposureIndex) {
        super(context);
        this.exposureIndex = exposureIndex;
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        parameters.setExposureCompensation(Math.max(parameters.getMinExposureCompensation(), Math.min(parameters.getMaxExposureCompensation(), exposureIndex)));
        applyFpsRangeUpTo(parameters, 30000, false);
    }
}
