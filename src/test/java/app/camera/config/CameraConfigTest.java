/*
 * Tests CameraConfig under Robolectric. create picks a config subclass from the model string,
 * applyParameters sets the preview fps range and exposure compensation from a camera's parameters,
 * and hasCameraFacing reports only facings registered with ShadowCamera. Each parameter set comes
 * from a freshly opened camera whose list of supported fps ranges is overwritten, so every case
 * starts from the same ranges.
 */
package app.camera.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void picksTheConfigOfTheFirstMatchingModel() {
        // Each model string maps to exactly one subclass, checked by exact class rather than
        // instanceof.
        assertEquals(SamsungSharpnessConfig.class, CameraConfig.create(context, "SM-T320NU").getClass());
        assertEquals(TabletConfig.class, CameraConfig.create(context, "SM-T365").getClass());
        assertEquals(GalaxyS5Config.class, CameraConfig.create(context, "SM-G900F").getClass());
        // A lower-case model name still resolves to FpsRangeConfig.
        assertEquals(FpsRangeConfig.class, CameraConfig.create(context, "nexus 5").getClass());
        assertEquals(PhaseAfConfig.class, CameraConfig.create(context, "SM-G930F").getClass());
        assertEquals(GalaxyS8SpecialConfig.class, CameraConfig.create(context, "SAMSUNG-SM-G891A").getClass());
        assertEquals(GpuLocalizationConfig.class, CameraConfig.create(context, "SM-J320F").getClass());
        assertEquals(SharpnessFlagConfig.class, CameraConfig.create(context, "Pixel 7").getClass());
    }

    @Test
    public void choosesFpsRangeAndExposureIndex() {
        Camera.Parameters parameters = parameters("(15000,30000),(24000,30000),(30000,60000)");
        // S4: a desired -1 at a step of 0.5 is index -2; the highest min among the 30 fps ranges
        CameraConfig.create(context, "GT-I9505").applyParameters(parameters, Float.NEGATIVE_INFINITY);
        assertEquals(-2, parameters.getExposureCompensation());
        // The 60 fps range is never picked, although its minimum of 30000 is the highest of the
        // three.
        assertArrayEquals(new int[] {24000, 30000}, range(parameters));

        // Nexus 5: the lowest min ending at 30 fps; a larger caller value raises the exposure
        parameters = parameters("(15000,30000),(24000,30000),(30000,60000)");
        CameraConfig.create(context, "Nexus 5").applyParameters(parameters, 1f);
        assertEquals(2, parameters.getExposureCompensation());
        assertArrayEquals(new int[] {15000, 30000}, range(parameters));

        // SM-G388: the exposure index itself, clamped to the device's bounds
        parameters = parameters("(15000,30000)");
        CameraConfig.create(context, "SM-G388F").applyParameters(parameters, 0);
        // Only one range is offered here, so this case checks the exposure index alone.
        assertEquals(-2, parameters.getExposureCompensation());
    }

    @Test
    public void checksTheFacingAskedFor() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only camera 0, facing back, is registered, so the front check has nothing to find.
        ShadowCamera.addCameraInfo(0, back);
        CameraConfig config = CameraConfig.create(context, "Pixel 7");
        assertTrue(config.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK));
        assertFalse(config.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT));
    }

    private static Camera.Parameters parameters(String ranges) {
        Camera.Parameters parameters = Camera.open().getParameters();
        // This raw key is the one getSupportedPreviewFpsRange parses, so setting it replaces the
        // ranges CameraConfig sees; each (min,max) pair is in thousandths of a frame per second,
        // so 30000 means 30 fps.
        parameters.set("preview-fps-range-values", ranges);
        return parameters;
    }

    private static int[] range(Camera.Parameters parameters) {
        int[] range = new int[2];
        // getPreviewFpsRange fills index 0 with the minimum and index 1 with the maximum, the
        // order the expected arrays use.
        parameters.getPreviewFpsRange(range);
        return range;
    }
}
