/*
 * Owns one android.hardware.Camera at a time, opened late: construction and configure only store
 * state, and start opens the device on startPreview, resume or applyRequest once configure has
 * supplied a CameraConfig. applyParameters picks the preview size, allocates a BufferPool for it
 * and sets exposure, focus, flash and zoom; a size change stops and restarts the preview. Each
 * preview frame goes from previewCallback as a DataFrame to the FrameCallback, and its buffer
 * returns to the camera through the pool. close releases the device and pool and tells the
 * CameraCallback, and a later start opens again with the current facing.
 */
package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;

import com.scandit.recognition.Native;
import com.scandit.recognition.f_2;

import app.ParameterStore;
import app.camera.config.CameraConfig;
import app.camera.frame.CameraStatus;
import app.camera.frame.DataFrame;
import app.display.DisplayUtils;
import app.util.AvailabilityListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an android.hardware.Camera: opens the camera of the chosen facing when the preview starts,
 * applies the config's parameters, and hands every preview frame on as a DataFrame whose buffer
 * returns to the camera when the frame is released. Mode 1 is torch off, 2 torch on.
 */
public class Camera {
    public enum Facing {FRONT, BACK}

    // preview buffers in flight at most
    private static final int BUFFERS = 3;

    private final ParameterStore settings;
    private CameraConfig config = null;
    private CameraCallback callback = null;
    private FrameCallback frameCallback = null;
    private final List<AvailabilityListener<Integer>> torchListeners = new CopyOnWriteArrayList<>();

    private android.hardware.Camera device = null;
    /**
     * The facing of the open device; start compares it with the wanted facing to decide whether to
     * reopen.
     */
    private Facing deviceFacing = null;
    private BufferPool pool = null;
    private boolean started = false;
    private Facing facing = Facing.BACK;
    private int mode = 1;
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Null lets choosePreviewSize pick the size.
     */
    private CameraRequest request = null;
    /**
     * Used until updateSensor reads the open camera's own orientation.
     */
    private int sensorOrientation = 90;
    private int sensorOverrideBack = -1;
    private int sensorOverrideFront = -1;
    private Float exposureBias = null;
    private boolean autoFocusDisabled = false;
    private float focusDistance = 0;
    private int zoom = 0;
    private int zoomLevel = 0;

    private Camera(ParameterStore settings) {
        this.settings = settings;
    }

    /**
     * Opens no hardware; the device is opened by the first start.
     */
    public static Camera open(Context context, ParameterStore settings) {
        return new Camera(settings);
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * Must run before any preview start: start does nothing while config is null, and cameraId
     * reads the camera ids from config.
     */
    public void configure(CameraConfig config, FrameCallback frameCallback) {
        this.config = config;
        this.frameCallback = frameCallback;
        config.configure(settings);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** Takes effect when the preview next starts. */
    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public Facing getFacing() {
        return facing;
    }

    public void updateSensor(Context context) {
        // A negative id keeps the previous orientation, which is 90 at first.
        int id = cameraId();
        if (id >= 0) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(id, info);
            sensorOrientation = info.orientation;
        }
    }

    public void updateDisplay(Context context) {
        if (device != null) device.setDisplayOrientation(getDisplayRotation(context));
    }

    /** How far the frames are turned clockwise against the display, in degrees. */
    public int getDisplayRotation(Context context) {
        // An override of 0 or more replaces the sensor orientation. Back camera with sensor 90:
        // display 0 gives 90, display 90 gives 0, display 270 gives (90 - 270 + 360) % 360 = 180.
        int override = facing == Facing.FRONT ? sensorOverrideFront : sensorOverrideBack;
        int sensor = override >= 0 ? override : sensorOrientation;
        int display = DisplayUtils.getDisplayRotation(context);
        // The front camera is mirrored, so the sum is turned back: sensor 270 with display 0 gives
        // (360 - 270) % 360 = 90, and with display 90 gives (360 - 0) % 360 = 0.
        if (facing == Facing.FRONT) return (360 - (sensor + display) % 360) % 360;
        return (sensor - display + 360) % 360;
    }

    public boolean isReady() {
        return device != null;
    }

    public boolean isStarted() {
        return started;
    }

    /** Opens the camera if needed and starts its preview; failures go to onCameraError. */
    public void startPreview() {
        try {
            start();
        } catch (RuntimeException e) {
            // Catches open failures and the missing-camera case; String.valueOf turns a null
            // message into the text null.
            if (callback != null) callback.onCameraError(String.valueOf(e.getMessage()));
        }
    }

    /** Like startPreview, but a camera that does not open throws. */
    public void resume(Context context) {
        start();
        updateDisplay(context);
    }

    public void pause() {
        close();
    }

    /** Closes the camera like pause; a later resume opens it again. */
    public void stop() {
        close();
    }

    public boolean applyRequest(CameraRequest request) {
        // Only a size the camera lists exactly is accepted; without an open device the request is
        // refused and not stored.
        if (device == null || findSize(device.getParameters(), request.width, request.height) == null) return false;
        this.request = request;
        // start reapplies the parameters, and applyParameters restarts the preview with new
        // buffers when the size changes.
        start();
        return true;
    }

    /** Zooms at once while the preview runs, otherwise when it starts. */
    public void setZoom(int zoom) {
        this.zoom = zoom;
        // While stopped, the value waits for applyParameters at the next start.
        if (started) applyParameters();
    }

    /** 0 asks for a preview up to 1280 pixels wide, more for up to 1920; applied when the preview next starts. */
    public void setZoomLevel(int level) {
        zoomLevel = level;
    }

    public void setExposureBias(Float bias) {
        exposureBias = bias;
    }

    /** Sensor orientations in degrees that replace the cameras' own; negative keeps them. */
    public void setSensorOverride(int back, int front) {
        sensorOverrideBack = back;
        sensorOverrideFront = front;
    }

    public void setAutoFocusDisabled(boolean disabled) {
        autoFocusDisabled = disabled;
    }

    public void setFocusDistance(float distance) {
        focusDistance = distance;
    }

    public float getFocusDistance() {
        return focusDistance;
    }

    public boolean isAutoFocusSupported() {
        // False when auto focus is disabled here, even if the camera lists auto.
        return device != null && !autoFocusDisabled && supportedFocusModes().contains("auto");
    }

    /** The Native focus mode bits of the modes the camera supports. */
    public int getFocusModes() {
        int modes = 0;
        for (String mode : supportedFocusModes()) {
            // For example continuous-picture sets the auto bit, macro the manual bit and edof the
            // fixed bit; other modes add nothing, and without a device the result is 0.
            if (mode.equals("auto") || mode.startsWith("continuous")) modes |= Native.SC_CAMERA_FOCUS_MODE_AUTO_get();
            else if (mode.equals("macro") || mode.equals("infinity")) modes |= Native.SC_CAMERA_FOCUS_MODE_MANUAL_get();
            else if (mode.equals("fixed") || mode.equals("edof")) modes |= Native.SC_CAMERA_FOCUS_MODE_FIXED_get();
        }
        return modes;
    }

    public void applyFocusConfig(FocusConfig focus) {
        // Acts only on a running preview.
        if (focus == null || device == null || !started) return;
        android.hardware.Camera.Parameters parameters = device.getParameters();
        if (focus.area != null && parameters.getMaxNumFocusAreas() > 0) {
            // the camera's focus coordinates run from -1000 to 1000
            RectF a = focus.area;
            // Normalized 0..1 maps linearly to -1000..1000: a left of 0.25 becomes -500 and a
            // right of 0.75 becomes 500.
            Rect rect = new Rect(Math.round(a.left * 2000 - 1000), Math.round(a.top * 2000 - 1000), Math.round(a.right * 2000 - 1000), Math.round(a.bottom * 2000 - 1000));
            // A single area with weight 1000.
            parameters.setFocusAreas(Collections.singletonList(new android.hardware.Camera.Area(rect, 1000)));
            device.setParameters(parameters);
        }
        if (focus.trigger && isAutoFocusSupported()) {
            // Cancelling first restarts any focus run in progress; no callback is given, so the
            // outcome is not reported.
            device.cancelAutoFocus();
            device.autoFocus(null);
        }
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /** The listener hears at once whether the open camera has a torch (1) or not (0), and again on each open. */
    public void addTorchListener(AvailabilityListener<Integer> listener) {
        torchListeners.add(listener);
        // The first value is 1 for front and 0 for back facing; the list does not check for
        // duplicates, so a listener added twice hears each report twice.
        if (device != null) listener.onTorchAvailabilityChanged(facing == Facing.FRONT ? 1 : 0, hasTorch() ? 1 : 0);
    }

    public void removeTorchListener(AvailabilityListener<Integer> listener) {
        torchListeners.remove(listener);
    }

    private int cameraId() {
        // Needs config; a negative id means there is no camera of that facing.
        return facing == Facing.FRONT ? config.getFrontCameraId() : config.getBackCameraId();
    }

    private List<String> supportedFocusModes() {
        List<String> modes = device == null ? null : device.getParameters().getSupportedFocusModes();
        // Never null, so callers can iterate even with no open device.
        return modes == null ? Collections.<String>emptyList() : modes;
    }

    private boolean hasTorch() {
        List<String> modes = device.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains("torch");
    }

    private void start() {
        if (config == null) return;
        // A facing changed with setFacing closes the open device here, so the other camera opens
        // below.
        if (device != null && deviceFacing != facing) close();
        boolean opened = false;
        if (device == null) {
            int id = cameraId();
            if (id < 0) throw new RuntimeException("no " + facing + " camera");
            device = android.hardware.Camera.open(id);
            deviceFacing = facing;
            // opened limits the open callback and torch reports below to a fresh open.
            opened = true;
            updateSensor(null);
        }
        // Size, buffers and parameters must be set before startPreview; if applyParameters stopped
        // the preview for a new size, started is false and the preview restarts here.
        applyParameters();
        if (!started) {
            device.setPreviewCallbackWithBuffer(previewCallback);
            device.startPreview();
            started = true;
        }
        if (opened) {
            if (callback != null) callback.onCameraOpened(this, facing, previewWidth, previewHeight);
            // The copy-on-write list lets listeners be removed while this loop runs.
            for (AvailabilityListener<Integer> listener : torchListeners) {
                listener.onTorchAvailabilityChanged(facing == Facing.FRONT ? 1 : 0, hasTorch() ? 1 : 0);
            }
        }
    }

    private void applyParameters() {
        android.hardware.Camera.Parameters parameters = device.getParameters();
        // A stored request is used only while the camera lists its exact size; otherwise the
        // chosen default size applies.
        android.hardware.Camera.Size size = request != null ? findSize(parameters, request.width, request.height) : null;
        if (size == null) size = choosePreviewSize(parameters);
        // pool == null forces new buffers right after an open, even when the size matches the last
        // one.
        if (size != null && (size.width != previewWidth || size.height != previewHeight || pool == null)) {
            // a new size needs new buffers, and the preview restarts with them
            if (started) {
                device.stopPreview();
                started = false;
            }
            // Closing the old pool makes buffers its frames give back later be dropped.
            if (pool != null) pool.close();
            previewWidth = size.width;
            previewHeight = size.height;
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            // NV21 takes 12 bits per pixel: 1280 x 720 gives 1382400 bytes per buffer.
            pool = new BufferPool(device, previewWidth * previewHeight * 3 / 2, BUFFERS);
        }
        // without a bias the configured exposure stands
        config.applyParameters(parameters, exposureBias != null ? exposureBias : Float.NEGATIVE_INFINITY);
        // With auto focus disabled, or when the focus mode chooses null, the camera keeps its
        // current focus mode.
        String focusMode = autoFocusDisabled ? null : config.createFocusMode().choose(parameters, config);
        if (focusMode != null) parameters.setFocusMode(focusMode);
        // Mode 2 asks the config for its flash mode and any other mode turns the flash off;
        // cameras that list no flash modes are left alone.
        if (parameters.getSupportedFlashModes() != null) parameters.setFlashMode(mode == 2 ? config.getFlashMode(parameters) : "off");
        // A zoom above the camera's maximum is clamped to it.
        if (parameters.isZoomSupported()) parameters.setZoom(Math.min(zoom, parameters.getMaxZoom()));
        device.setParameters(parameters);
    }

    private android.hardware.Camera.Size choosePreviewSize(android.hardware.Camera.Parameters parameters) {
        List<android.hardware.Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) return null;
        // For example with sizes 1920x1080, 1280x720 and 640x480 at level 0, 1920 is too wide and
        // 1280x720 wins by area.
        int maxWidth = zoomLevel > 0 ? 1920 : 1280;
        android.hardware.Camera.Size best = null;
        for (android.hardware.Camera.Size size : sizes) {
            if (size.width <= maxWidth && (best == null || size.width * size.height > best.width * best.height)) best = size;
        }
        // When every size is wider than the limit, the first listed size is used.
        return best != null ? best : sizes.get(0);
    }

    private static android.hardware.Camera.Size findSize(android.hardware.Camera.Parameters parameters, int width, int height) {
        List<android.hardware.Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null) return null;
        for (android.hardware.Camera.Size size : sizes) {
            if (size.width == width && size.height == height) return size;
        }
        return null;
    }

    private void close() {
        if (device == null) return;
        if (started) device.stopPreview();
        started = false;
        // The callback is cleared before release so no frame is delivered for a released device.
        device.setPreviewCallbackWithBuffer(null);
        device.release();
        device = null;
        // Buffers still held by frames are then dropped on release instead of going to the
        // released camera.
        pool.close();
        pool = null;
        // The zeroed size and the null pool make the next applyParameters allocate buffers again.
        previewWidth = 0;
        previewHeight = 0;
        // Reported only when a device was open, since the method returns early otherwise.
        if (callback != null) callback.onCameraClosed(this);
    }

    private final android.hardware.Camera.PreviewCallback previewCallback = new android.hardware.Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
            // Read once into locals so this frame uses one pool and one receiver even if close or
            // configure replace the fields meanwhile.
            FrameCallback target = frameCallback;
            BufferPool buffers = pool;
            // A frame arriving after close finds no pool and is ignored.
            if (data == null || buffers == null) return;
            f_2 info = new f_2();
            info.i(f_2.b);
            info.m(previewWidth);
            info.h(previewHeight);
            info.j(data.length);
            // With no receiver the buffer goes straight back, so the camera does not run out of
            // buffers.
            if (target == null) {
                buffers.recycle(data);
                return;
            }
            CameraStatus status = new CameraStatus();
            // The status carries the focus distance set on this camera, and the torch as on
            // exactly when mode is 2.
            status.setFocusDistance(focusDistance);
            status.setTorch(mode == 2);
            // The receiver owns the frame and must release it so its buffer returns through the
            // pool.
            target.onFrame(new DataFrame(data, info, buffers), status);
        }
    };
}
