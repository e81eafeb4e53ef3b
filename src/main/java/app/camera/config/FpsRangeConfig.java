/*
 * Config for two model names with fixed focus and a base exposure of -1. Its applyParameters sets
 * exposure first, then picks a preview fps range: exactly [7000,30000] if the device offers it,
 * otherwise the range ending at 30000 with the lowest minimum, otherwise whatever
 * applyFpsRangeUpTo chooses up to 30 fps.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class FpsRangeConfig extends CameraConfig {
    FpsRangeConfig(Context context) {
        super(context, false, true, false, -1);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        int[] range = null;
        for (int[] currentRange : parameters.getSupportedPreviewFpsRange()) {
            if (currentRange[0] == 7000 && currentRange[1] == 30000) {
                parameters.setPreviewFpsRange(7000, 30000);
                return;
            }
        }
        // Starting at 30000 admits only ranges whose minimum is below 30000. From [15000,30000]
        // and [24000,30000] the loop keeps [15000,30000]; if only [30000,30000] ends at 30000,
        // range stays null and the fallback runs.
        int minimumEndFps = 30000;
        for (int[] currentRange : parameters.getSupportedPreviewFpsRange()) {
            if (currentRange[0] < minimumEndFps && currentRange[1] == 30000) {
                minimumEndFps = currentRange[0];
                range = currentRange;
            }
        }
        if (range != null) {
            parameters.setPreviewFpsRange(range[0], range[1]);
        } else {
            applyFpsRangeUpTo(parameters, 30000, false);
        }
    }
}
