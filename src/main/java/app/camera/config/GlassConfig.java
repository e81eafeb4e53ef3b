/*
 * Config with the default constructor values that swaps in a continuous focus mode.
 * applyParameters sets the fps range first: a fixed 30000–30000 range for one exact Build.MODEL
 * value, otherwise the best range up to 30 fps. It then applies the exposure.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import app.camera.focus.ContinuousFocusMode;
import app.camera.focus.FocusMode;

public class GlassConfig extends CameraConfig {
    public GlassConfig(Context context) {
        super(context);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        if ("glass1".equals(Build.MODEL)) {
            parameters.setPreviewFpsRange(30000, 30000);
        } else {
            applyFpsRangeUpTo(parameters, 30000, false);
        }
        // "Glass 2 (OEM)" uses a fixed -1.5 bias, ignoring both the configured value and exposureBias.
        applyExposure(parameters, "Glass 2 (OEM)".equals(Build.MODEL) ? -1.5f : Math.max(getExposureCompensation(), exposureBias));
    }

    /**
     * Overrides the base class, which returns DefaultFocusMode.
     */
    @Override
    public FocusMode createFocusMode() {
        return new ContinuousFocusMode();
    }
}
