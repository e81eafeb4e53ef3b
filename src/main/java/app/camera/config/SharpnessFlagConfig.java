/*
 * Fallback config that create builds from model lists, passing every flag through to the base
 * constructor. applyParameters applies exposure, conditionally resets sharpness, then chooses the
 * fps range strategy.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

class SharpnessFlagConfig extends CameraConfig {
    /**
     * Only has an effect on API 23 and above; below that, applyFpsRangeUpTo is used even when this
     * is true.
     */
    private boolean useMaxFpsRange;

    SharpnessFlagConfig(Context context, boolean flashDisabled, boolean fixedFocus, boolean legacyFocus, float exposureCompensation, boolean fpsAdjustable, boolean noiseReduction, boolean useMaxFpsRangeConfiguration) {
        super(context, flashDisabled, fixedFocus, legacyFocus, exposureCompensation, fpsAdjustable, noiseReduction);
        this.useMaxFpsRange = useMaxFpsRangeConfiguration;
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {
        applyExposure(parameters, Math.max(getExposureCompensation(), exposureBias));
        resetSharpness(parameters);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !this.useMaxFpsRange) {
            applyFpsRangeUpTo(parameters, 30000, false);
        } else {
            applyMaxFpsRange(parameters, 30000);
        }
    }

    private void resetSharpness(Camera.Parameters parameters) {
        Integer minSharpness = parseSharpness(parameters.get("min-sharpness"));
        Integer maxSharpness = parseSharpness(parameters.get("max-sharpness"));
        // only set sharpness to 0 when the range is unknown or contains 0
        if (minSharpness == null || maxSharpness == null || (minSharpness <= 0 && maxSharpness >= 0)) {
            parameters.set("sharpness", "0");
        }
    }

    /**
     * Returns null for a missing value or one that Integer.parseInt rejects, so resetSharpness
     * treats either case as an unknown bound.
     */
    private Integer parseSharpness(String str) {
        if (str == null) {
            return null;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
