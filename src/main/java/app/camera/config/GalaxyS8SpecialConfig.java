package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class GalaxyS8SpecialConfig extends CameraConfig {
    GalaxyS8SpecialConfig(Context context) {
        // Legacy focus, as for the S7 family it would otherwise match.
        super(context, false, false, true, 0);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        parameters.set("phase-af", "on");
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        applyFpsRangeUpTo(parameters, 30000, true);
    }
}
