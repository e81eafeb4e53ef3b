/*
 * Leaves camera parameters untouched. Its configure writes 0 to gpu_localization_enabled only when
 * the store returns -1, so any value already stored is kept.
 */
package app.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class GpuLocalizationConfig extends CameraConfig {
    GpuLocalizationConfig(Context context) {
        super(context);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters, float exposureBias) {

    }

    @Override
    public void configure(app.ParameterStore parameterStore) {
        // -1 means the parameter has not been set yet
        if (parameterStore.getIntSetting("gpu_localization_enabled") == -1) {
            parameterStore.setIntSetting("gpu_localization_enabled", 0);
        }
    }
}
