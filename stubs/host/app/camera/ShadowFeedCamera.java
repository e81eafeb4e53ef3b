// Stand-in for the device's camera: Robolectric's shadow of
// android.hardware.Camera, extended so that tests and the host example can show the camera an image.
// Like a device, it fills only the preview buffers the app has handed it, one per frame, and gives
// each camera the flash modes set for its id (the rest keep Robolectric's defaults).
package app.camera;

import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCamera.ShadowParameters;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(Camera.class)
public class ShadowFeedCamera extends ShadowCamera {
    private static Camera lastOpened;
    private static Looper openLooper;
    private static final Map<Integer, String[]> flashModes = new HashMap<>();
    private final ArrayDeque<byte[]> freeBuffers = new ArrayDeque<>();

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        openLooper = Looper.myLooper();
        String[] modes = flashModes.get(cameraId);
        if (modes != null) {
            ShadowParameters parameters = Shadow.extract(lastOpened.getParameters());
            parameters.setSupportedFlashModes(modes);
        }
        return lastOpened;
    }

    /** The camera of this id supports these flash modes (none: it has no flash). */
    public static void setFlashModes(int cameraId, String... modes) {
        flashModes.put(cameraId, modes);
    }

    /** The camera opened last: the one the frames go to. */
    public static Camera lastOpened() {
        return lastOpened;
    }

    /** The looper of the thread that opened the last camera: a device calls back on it. */
    public static Looper openLooper() {
        return openLooper;
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        synchronized (freeBuffers) {
            freeBuffers.add(buffer);
        }
    }

    @Resetter
    public static void reset() {
        lastOpened = null;
        openLooper = null;
        flashModes.clear();
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Shows the last opened camera a luminance image of width x height, centred in its next free
     * preview buffer (NV21, the rest white), and calls its preview callback with that buffer. False
     * when no camera is previewing or no buffer is free.
     */
    public static boolean feed(byte[] luminance, int width, int height) {
        Camera camera = lastOpened;
        if (camera == null) return false;
        ShadowFeedCamera shadow = Shadow.extract(camera);
        return shadow.show(luminance, width, height);
    }

    private boolean show(byte[] luminance, int width, int height) {
        if (!isPreviewing() || isReleased()) return false;
        byte[] buffer;
        synchronized (freeBuffers) {
            buffer = freeBuffers.poll();
        }
        if (buffer == null) return false;
        Camera.Size size = getParameters().getPreviewSize();
        int frameWidth = size.width, frameHeight = size.height;
        Arrays.fill(buffer, 0, frameWidth * frameHeight, (byte) 255);
        Arrays.fill(buffer, frameWidth * frameHeight, buffer.length, (byte) 128);
        int left = (frameWidth - width) / 2, top = (frameHeight - height) / 2;
        for (int y = Math.max(0, -top); y < height && top + y < frameHeight; y++) {
            for (int x = Math.max(0, -left); x < width && left + x < frameWidth; x++) {
                buffer[(top + y) * frameWidth + left + x] = luminance[y * width + x];
            }
        }
        invokePreviewCallback(buffer);
        return true;
    }
}
