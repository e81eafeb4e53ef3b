/*
 * Config with the default constructor values. applyParameters applies exposure no lower than 0,
 * then an fps range limited both by a maximum and by a minimum below 16 fps.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

public class StandardConfig extends CameraConfig {
    public StandardConfig(Context context) {
        super(context);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        applyFpsRangeLimited(parameters, 30000, false);
    }

    /**
     * Accepts only ranges with a max of at most maximumFps and a min below 16000, then prefers the
     * highest max and, among ties, the highest min. From [15000,30000], [24000,30000] and
     * [7000,24000] it sets [15000,30000], because 24000 is not below 16000. Nothing is set when no
     * range qualifies.
     */
    protected static void applyFpsRangeLimited(Camera.Parameters cameraParameters, int maximumFps, boolean fixedRate) {
        List<int[]> supportedRanges = cameraParameters.getSupportedPreviewFpsRange();
        if (supportedRanges.size() == 0) {
            return;
        }
        int[] range = null;
        for (int[] currentRange : supportedRanges) {
            if (currentRange[1] <= maximumFps && currentRange[0] < 16000) {
                if (range == null || currentRange[1] > range[1] || (currentRange[1] == range[1] && currentRange[0] > range[0])) {
                    range = currentRange;
                }
            }
        }
        if (range != null) {
            cameraParameters.setPreviewFpsRange(range[0], range[1]);
        }
    }
}
