package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class GalaxyS5Config extends CameraConfig {
    GalaxyS5Config(Context context) {
        // Legacy focus with a configured exposure bias of -1, like the other Galaxy S models.
        super(context, false, false, true, -1);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        applyFpsRangeUpTo(parameters, 30000, false);
    }
}
