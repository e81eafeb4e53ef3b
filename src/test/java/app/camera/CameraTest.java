/*
 * Tests Camera under Robolectric, with ShadowFeedCamera in place of the hardware camera. Before
 * each test, one back camera with orientation 90 is registered, then the camera is opened, given
 * callbacks that record events as strings, and configured for the "Pixel 7" model with a callback
 * that collects delivered frames. One test feeds white luminance images through the shadow and
 * checks frame size, buffer reuse and that pausing stops delivery. The other checks the error for
 * a facing that is absent and the flash mode each mode sets.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera.CameraInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import app.ParameterStore;
import app.camera.config.CameraConfig;
import app.camera.frame.CameraStatus;
import app.camera.frame.Frame;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFeedCamera.class)
public class CameraTest {
    private final List<Frame> frames = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Camera camera;

    @Before
    public void openBackCamera() {
        CameraInfo info = new CameraInfo();
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Context context = RuntimeEnvironment.getApplication();
        camera = Camera.open(context, ParameterStore.create());
        camera.setCallback(new CameraCallback() {
            @Override
            public void onCameraOpened(Camera c, Camera.Facing facing, int width, int height) {
                events.add("opened " + facing + " " + width + "x" + height);
            }

            @Override
            public void onCameraError(String error) {
                events.add("error " + error);
            }

            @Override
            public void onCameraClosed(Camera c) {
                events.add("closed");
            }
        });
        camera.configure(CameraConfig.create(context, "Pixel 7"), new FrameCallback() {
            @Override
            public void onFrame(Frame frame, CameraStatus status) {
                frames.add(frame);
            }
        });
    }

    @Test
    public void deliversPreviewFramesAndTakesTheirBuffersBack() {
        camera.startPreview();
        // The opened event is already recorded when startPreview returns, and it reports the BACK
        // facing and a 640x480 preview.
        assertEquals("opened BACK 640x480", events.get(0));

        assertTrue(ShadowFeedCamera.feed(TestImages.white(640, 480), 640, 480));
        assertEquals(1, frames.size());
        Frame frame = frames.get(0);
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        // The frame holds NV21-sized data: 640*480 luminance bytes plus half as many chroma bytes,
        // 460800 in all.
        assertEquals(640 * 480 * 3 / 2, frame.getData().data.length);

        // three buffers in flight at most, until a frame is released
        assertTrue(ShadowFeedCamera.feed(TestImages.white(640, 480), 640, 480));
        assertTrue(ShadowFeedCamera.feed(TestImages.white(640, 480), 640, 480));
        // Three frames are now held unreleased, so this fourth feed finds no free buffer and
        // returns false.
        assertFalse(ShadowFeedCamera.feed(TestImages.white(640, 480), 640, 480));
        frame.release();
        assertTrue(ShadowFeedCamera.feed(TestImages.white(640, 480), 640, 480));
        // The refused feed added no frame, so the frame after the release sits at index 3, and the
        // identity check shows it reuses the released frame's byte array.
        assertTrue(frames.get(3).getData().data == frame.getData().data);

        camera.pause();
        assertEquals("closed", events.get(1));
        // Once paused, the closed event follows opened, and feeding is refused.
        assertFalse(ShadowFeedCamera.feed(TestImages.white(640, 480), 640, 480));
    }

    @Test
    public void reportsAMissingCameraAndDrivesTheTorchThroughTheMode() {
        camera.setFacing(Camera.Facing.FRONT);
        camera.startPreview();
        // Only a back camera is registered, so asking for FRONT records an error instead of an
        // opened event.
        assertEquals("error no FRONT camera", events.get(0));

        camera.setFacing(Camera.Facing.BACK);
        // Mode 2 leaves camera 0 with flash mode "on", and mode 1 later sets it back to "off".
        camera.setMode(2);
        camera.startPreview();
        assertEquals("on", flashMode());
        camera.setMode(1);
        camera.startPreview();
        assertEquals("off", flashMode());
    }

    private static String flashMode() {
        // Opens camera 0 again through the platform API and reads its flash mode, so the
        // assertions see the parameters Camera applied.
        return android.hardware.Camera.open(0).getParameters().getFlashMode();
    }
}
