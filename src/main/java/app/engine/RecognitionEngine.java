/*
 * Runs one handler thread that opens the camera, takes its preview frames through a native
 * recognition context and sends the results to several lists of weakly held listeners. Most public
 * methods post a message code and its argument to the engine's handler, and EngineHandler hands
 * each code to a private method, so camera lifecycle, settings edits and frame processing run one
 * at a time on that thread. A frame goes from FrameListener to processFrame and then to
 * processResult, which updates focus and then calls session listeners, the engine listener, frame
 * processors, views and result callbacks. Setters edit the shared ParameterStore and set
 * settingsDirty, and the changed scan settings are pushed to the recognizer at the top of the next
 * frame. startCapture has to be handled before most other work, because it creates the camera, the
 * context, the recognizer and the frame state.
 */
package app.engine;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.scandit.recognition.Native;
import com.scandit.recognition.a_2;
import com.scandit.recognition.b_2;
import com.scandit.recognition.d_2;
import com.scandit.recognition.e_2;
import com.scandit.recognition.f_2;

import app.CameraStateListener;
import app.FrameProcessor;
import app.ImageTransforms;
import app.ListenerList;
import app.ParameterStore;
import app.TransformParams;
import app.camera.Camera;
import app.camera.CameraCallback;
import app.camera.CameraRequest;
import app.camera.FocusConfig;
import app.camera.FrameCallback;
import app.camera.config.CameraConfig;
import app.camera.frame.CameraStatus;
import app.camera.frame.DataFrame;
import app.camera.frame.Frame;
import app.display.DisplayUtils;
import app.engine.location.LocationProvider;
import app.engine.overlay.Overlay;
import app.preview.PreviewCallback;
import app.session.LocationCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

/**
 * Background thread that owns the camera and feeds frames to the Scandit
 * recognizer.
 *
 * Most public mutators post work onto the engine's handler thread so that
 * frame processing and camera lifecycle are serialized.
 */
public class RecognitionEngine extends HandlerThread {
    /**
     * Held weakly, so once no caller keeps the engine, getInstance builds a new one, and that new
     * one starts its own handler thread.
     */
    private static WeakReference<RecognitionEngine> sInstance;

    /**
     * Returns the live engine if the weak reference still holds one; otherwise it constructs a new
     * engine, which starts a new thread, and remembers it.
     */
    public static RecognitionEngine getInstance() {
        RecognitionEngine engine = null;
        if (sInstance != null) engine = sInstance.get();
        if (engine == null) {
            engine = new RecognitionEngine();
            sInstance = new WeakReference<>(engine);
        }
        return engine;
    }

    // Location policy: either use the last known device coordinates or ignore them.
    public enum LocationMode {IF_AVAILABLE, NO}

    // commands handled by dispatchCommand()
    private static final int COMMAND_PAUSE = 0;
    /**
     * RESTART resumes the camera and turns frame acceptance back on. RESTART_PAUSED resumes it but
     * leaves frameAcceptEnabled as it was, so frames stay rejected until START_FRAME_ACCEPT runs.
     */
    private static final int COMMAND_RESTART = 1;
    private static final int COMMAND_RESTART_PAUSED = 2;
    private static final int COMMAND_STOP = 3;
    private static final int COMMAND_START_FRAME_ACCEPT = 4;

    // event types reported to the camera state listeners
    private static final int CAMERA_SET_TORCH = 0;
    /**
     * Passed as the event to CameraStateListener.onStateChanged. The value is 1 or 0 for the
     * torch, the facing index, the processing mode, or the focus distance in thousandths, rounded.
     */
    private static final int CAMERA_SET_FACING_INDEX = 1;
    private static final int CAMERA_SET_PROCESSING_MODE = 2;
    private static final int CAMERA_SET_FOCUS_DISTANCE = 3;

    // Handler message types. These are posted to the handler thread and
    // define the work items the engine processes sequentially.
    private static final int ON_START_CAPTURE = 0;
    private static final int ON_APPLY_CAMERA_REQUEST = 1;
    private static final int ON_UPDATE_ROTATION = 2;
    private static final int ON_PROCESS_FRAME = 3;
    private static final int ON_COMMAND = 4;
    private static final int ON_SET_SHARP_ENABLED = 7;
    private static final int ON_SET_BLURRY_ENABLED = 8;
    private static final int ON_SET_LOCATION_ENABLED = 9;
    private static final int ON_SET_2D_RECOGNITION = 10;
    private static final int ON_SET_DEFAULT_LOCATION_CHECK = 11;
    private static final int ON_SET_ZOOM_REQUEST = 12;
    /**
     * ON_SET_FLAG carries the flag type in arg1 and the enabled state in arg2, where nonzero means
     * enabled. Most other codes carry a boxed value in obj.
     */
    private static final int ON_SET_FLAG = 15;
    private static final int ON_SET_CAMERA_FACING_INDEX = 16;
    private static final int ON_SET_ORIENTATION_INDEX = 17;
    private static final int ON_SET_TOUCH_FOCUS_POINT = 18;
    private static final int ON_SET_CROP_ENABLED = 19;
    private static final int ON_SET_MIN_ZOOM = 20;
    private static final int ON_SET_RECOGNITION_PROFILE = 21;
    private static final int ON_NOTIFY_TOUCH_FOCUS = 22;
    private static final int ON_SET_TORCH_ENABLED = 23;
    private static final int ON_SET_FOCUS_DISTANCE = 24;
    private static final int ON_SET_ZOOM_LEVEL = 25;
    private static final int ON_SET_PREVIEW_CALLBACK = 26;
    private static final int ON_START_PREVIEW = 27;
    private static final int ON_FLUSH_CONTEXT = 28;
    private static final int ON_SET_RECOGNITION_MODE = 29;
    private static final int ON_REMOVE_FRAME_PROCESSOR = 30;
    private static final int ON_SET_TINY_MODE = 31;
    private static final int ON_CHECK_ROTATION = 32;
    private static final int ON_SET_CROP_RECT = 33;
    private static final int ON_SET_CAMERA_CALLBACK = 34;
    private static final int ON_SET_ENGINE_LISTENER = 35;
    private static final int ON_APPLY_NEW_SETTINGS = 36;
    private static final int ON_ADD_FRAME_PROCESSOR = 38;
    private static final int ON_PROCESS_RAW_FRAME = 39;
    private static final int ON_SET_GLARE_COMPENSATION = 40;
    private static final int ON_REMOVE_RESULT_CALLBACK = 41;
    private static final int ON_ADD_RESULT_CALLBACK = 42;
    private static final int ON_SET_DEVICE_NAME = 43;
    /**
     * ON_STOP_AND_SYNC carries the CyclicBarrier that runOnEngineThread waits on.
     */
    private static final int ON_STOP_AND_SYNC = 44;
    private static final int ON_FINISH_FRAME = 45;
    private static final int ON_SET_MODE = 46;
    private static final int ON_REMOVE_CAMERA_STATE_CALLBACK = 47;
    private static final int ON_ADD_CAMERA_STATE_CALLBACK = 48;
    /**
     * ON_RUN_WITH_SETTINGS queues a Runnable that runs in processFrame only after the next
     * settings push, and that push happens only while settingsDirty is set.
     */
    private static final int ON_RUN_WITH_SETTINGS = 49;
    private static final int ON_ADD_SESSION_LISTENER = 50;
    private static final int ON_REMOVE_SESSION_LISTENER = 51;
    private static final int ON_ADD_FRAME_LISTENER = 52;

    // rotation of the display, reported with every processed frame
    private int displayRotation;

    /**
     * Last index passed to setOrientationIndex. It is kept so that onCameraOpened can apply it
     * again to a newly built focus machine.
     */
    private int orientation;

    // use this to send messages to the engine thread. See ON_X fields for the functionality
    private Handler handler = null;

    // the active camera used in the recognition process.
    private Camera camera = null;

    // the context that processes the recognized frames
    private com.scandit.recognition.i recognitionContext = null;

    // the recognizer that defines how exactly frames are processed
    private b_2 recognizer = null;

    // when set to true the current settings will be pushed to the recognizer
    // before the next frame is processed
    private boolean settingsDirty = false;

    /**
     * Built in onCameraOpened and null before the first open. The touch and orientation paths skip
     * their focus work while it is null.
     */
    private FocusMachine focusMachine = null;
    // the last transform from view to frame coordinates, for tapped focus points
    private Matrix touchTransform = new Matrix();

    /**
     * Set by applyCameraRequest and reset to null by openCamera.
     */
    private CameraRequest pendingCameraRequest = null;

    // this listener will receive the camera frames and post them to the engine thread
    private FrameListener frameListener = new FrameListener();

    // responds to Camera class notifications about the state of the camera
    private EngineCameraCallback cameraListener = new EngineCameraCallback();

    // if false, incoming frames are released without being processed
    private boolean frameAcceptEnabled = false;

    /**
     * Set from the sendFramesToEngineAndLocation extra. When false, accepted frames are neither
     * recognized nor used for location lookups, but they still reach processResult.
     */
    private boolean processFrames = true;

    /**
     * Hears results, errors, commands, camera errors and rotation changes. openCamera resets it to
     * null, so it has to be set after startCapture has been handled.
     */
    private EngineListener listener = null;

    /**
     * Receives the raw frame bytes. It is held weakly and also reset by openCamera.
     */
    private WeakReference<PreviewCallback> previewCallback = null;
    /**
     * Iterating each list yields weak references. Entries whose target has been collected are
     * skipped during notification rather than removed.
     */
    private ListenerList<FrameProcessor> frameConsumers = new ListenerList<>();
    private ListenerList<ResultCallback> resultCallbacks = new ListenerList<>();
    private ListenerList<CameraStateListener> cameraStateListeners = new ListenerList<>();
    private ListenerList<LocationCallback> sessionListeners = new ListenerList<>();
    // views following the engine: camera started/stopped/errors and every processed frame
    private ListenerList<app.camera.CameraListener> frameResultListeners = new ListenerList<>();

    /**
     * The current store. applyNewSettings replaces it as a whole, and the setters edit it in place
     * and set settingsDirty.
     */
    private ParameterStore settings = null;

    /**
     * Camera configuration from the last start request. setFacingAsync reads it on the caller's
     * thread, so it has to be set before that method is called.
     */
    private CameraConfig deviceCapabilities = null;

    /**
     * When true, the display is treated as fixed: the recognition rotation is b_2.j with portrait
     * orientation, the transform uses 90 degrees, and restartCamera starts no rotation polling.
     */
    private boolean fixedRotation = false;

    // the last known display rotation, polled by checkRotationChange()
    private int lastRotation = -1;

    /**
     * Shared result state, created once together with the recognizer and reused by later captures.
     * Every listener reads the same object after each frame.
     */
    private FrameState frameState = null;
    /**
     * Weak reference to the start request's context. Many paths skip their work when it has been
     * collected.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * The constructor replaces this initial NO with IF_AVAILABLE, and no method in this class
     * assigns it afterwards.
     */
    private LocationMode locationMode = LocationMode.NO;

    /**
     * Millisecond time of the last location lookup. Starting at 0 makes the first accepted frame
     * look up the location.
     */
    private long lastLocationTime = 0;

    /**
     * Cleared by the location_highlighting_only extra. While false, frame processors and session
     * listeners are not called.
     */
    private boolean trackingEnabled = true;

    /**
     * Created on the first capture and reused after that. It draws frames instead of the
     * recognition context when mode is 1.
     */
    private Overlay overlay = null;

    // 1 routes frames through the overlay instead of the recognition context
    private int mode = 0;

    // tasks run at the top of the next processed frame
    private ArrayList<Runnable> pendingOnFrame = new ArrayList<>();
    // tasks run right after the next settings update was pushed to the recognizer
    private ArrayList<Runnable> pendingSettingsTasks = new ArrayList<>();

    // constructor is private to ensure a single instance
    private RecognitionEngine() {
        // start() has to come before getLooper(), because the thread's looper exists only once the
        // thread runs; getLooper waits until it is ready.
        super("engine thread");
        start();
        handler = new EngineHandler(getLooper());
        previewCallback = null;
        lastRotation = -1;
        listener = null;
        locationMode = LocationMode.IF_AVAILABLE;
    }

    /**
     * A null error counts as success and hands the shared frameState to onResult; otherwise
     * onError receives the caught exception.
     */
    private void notifyListener(e_2 error) {
        if (listener == null) return;

        if (error == null) listener.onResult(frameState);
        else listener.onError(error);
    }

    /**
     * Runs on the engine thread for every ON_START_CAPTURE. It clears the listener, the preview
     * callback and the frame processors, so any of these posted before startCapture are dropped
     * and must be posted again afterwards. Result callbacks, camera state listeners, session
     * listeners and frame listeners are kept.
     */
    private void openCamera(StartRequest request) {
        contextRef = request.context;
        pendingCameraRequest = null;
        frameConsumers.clear();
        previewCallback = null;
        // -1 matches no real rotation id, so the next rotation check always calls updateRotation.
        lastRotation = -1;
        listener = null;

        // The camera is opened, given its callback and configured before its mode and facing are
        // set. Frame size, rotation and the focus machine are filled in later by onCameraOpened,
        // once the camera reports it is open.
        camera = Camera.open(contextRef.get(), request.settings);
        camera.setCallback(cameraListener);
        camera.configure(request.cameraConfig, frameListener);
        // Mode 1 is the torch-off state that setTorchEnabled switches away from and back to.
        camera.setMode(1);

        // Facing index 1 selects the front camera; any other value selects the back camera.
        Camera.Facing facing = request.settings.getFacing() == 1 ?
                Camera.Facing.FRONT : Camera.Facing.BACK;
        camera.setFacing(facing);
        deviceCapabilities = request.cameraConfig;
        fixedRotation = request.fixedRotation;

        // the recognition context, settings and frame state are created once
        if (recognitionContext == null) {
            // Registers the native log callback before the first context is created.
            com.scandit.recognition.i.h(NativeLogCallback.INSTANCE);

            // appKey and deviceId are used only on this first call. Later captures reuse this
            // context even when they pass different values.
            recognitionContext = com.scandit.recognition.i.d(request.context.get(), request.appKey, request.deviceId);
            settings = ParameterStore.create();
            // The recognizer is built from a freshly created store; applyNewSettings below then
            // replaces this.settings with the request's store, and settingsDirty pushes that
            // store's scan settings on the next frame.
            recognizer = b_2.e(recognitionContext, settings.getScanSettings());
            frameState = new FrameState(recognizer.f());
        }

        // A failure to attach the overlay is printed and ignored, and the overlay object is kept.
        // Mode is reset to 0 so that frames go to the recognition context.
        if (overlay == null) {
            overlay = new Overlay(frameState, new OverlayListener() {});

            try {
                overlay.attach(request.context.get());
            } catch (Exception exp) {
                exp.printStackTrace();
            }

            mode = 0;
        }

        // Runs last, because applySettings needs the camera, the overlay and the frame state that
        // the steps above create.
        applyNewSettings(request.settings);
    }

    // service a frame request
    private void processFrame(FramePacket packet) {
        // Does nothing until a camera exists.
        if (camera == null) return;

        // Tasks queued by a restart command run first, on the first frame after the restart,
        // whether or not frames are being accepted.
        for (Runnable task : pendingOnFrame) {
            if (task != null) task.run();
        }
        pendingOnFrame.clear();

        // push changed settings to the recognizer before this frame goes through it
        if (settingsDirty) {
            settingsDirty = false;
            recognizer.d(settings.getScanSettings());

            for (Runnable task : pendingSettingsTasks) {
                if (task != null) task.run();
            }
            pendingSettingsTasks.clear();
        }

        // don't waste time with a frame that won't matter
        if (!frameAcceptEnabled) {
            packet.frame.release();
            return;
        }

        // The data is read once here, so the same buffer goes to recognition, to processResult and
        // to the preview callback.
        Frame.FrameData frameData = packet.frame.getData();
        e_2 error = null;
        try {
            // With processFrames off, the frame is not recognized, but processResult below still
            // runs with a null error, so listeners get onResult for every frame.
            if (processFrames) {
                updateLocationIfDue();

                // In mode 1 the overlay draws the frame, and the processResult call below is
                // skipped, so this frame updates no focus and reaches no listener from this
                // method.
                if (mode == 1) {
                    if (overlay != null) overlay.draw(packet, displayRotation);
                } else {
                    // Clears the previous frame's result before the context processes the new
                    // data.
                    frameState.setFrameResult(null);
                    recognitionContext.g(frameData.frameInfo, frameData.data);
                }
            }
        } catch (e_2 thrown) {
            error = thrown;
        }

        if (mode != 1) {
            processResult(packet, frameData, error);
        }
    }

    /**
     * Runs a byte buffer supplied by the caller through the context, without a camera frame.
     * Unlike processFrame it runs no pending tasks, ignores frameAcceptEnabled, and does no focus
     * or location update and no engine-listener or session-listener notification.
     */
    private void processRawFrame(byte[] data, int width, int height) {
        if (settingsDirty) {
            settingsDirty = false;
            recognizer.d(settings.getScanSettings());
        }

        // The measured time also covers the j call made before recognition. It is stored in
        // seconds, so 250 ms is recorded as 0.25.
        long start = System.currentTimeMillis();
        recognitionContext.j();

        // The info receives width, height, width, 0, width, width*height and width*2*height. For a
        // 640x480 buffer the last two values are 307200 and 614400.
        f_2 info = new f_2();
        info.i(f_2.d);
        info.m(width);
        info.h(height);
        info.g(width);
        info.f(0);
        info.k(width);
        info.l(width * height);
        info.j(width * 2 * height);

        recognitionContext.g(info, data);
        long end = System.currentTimeMillis();

        frameState.recordProcessingTime((end - start) * 0.001f);
        notifyResultCallbacks();

        // A second info with only the two sizes describes the frame passed to result callbacks.
        // Its release does nothing, so a callback that releases it leaves the byte array as it is.
        f_2 frameInfo = new f_2();
        frameInfo.m(width);
        frameInfo.h(height);
        DataFrame frame = new DataFrame(data, frameInfo, null) {
            @Override
            public void release() {
            }
        };

        // A new CameraStatus is passed because no camera produced this frame.
        notifyFrameCallbacks(frame, new CameraStatus());

        // The preview callback receives the camera's current preview dimensions, not the width and
        // height given for this buffer.
        if (previewCallback != null && previewCallback.get() != null) {
            previewCallback.get().onFrame(data, camera.getPreviewWidth(), camera.getPreviewHeight());
        }
    }

    /**
     * Maps indices 0 to 7 onto constants of j. Any value outside that range falls back to the same
     * constant as index 0.
     */
    private int toRecognitionMode(int value) {
        switch (value) {
            case 0:
                return com.scandit.recognition.j.c;
            case 1:
                return com.scandit.recognition.j.d;
            case 2:
                return com.scandit.recognition.j.e;
            case 3:
                return com.scandit.recognition.j.i;
            case 4:
                return com.scandit.recognition.j.j;
            case 5:
                return com.scandit.recognition.j.h;
            case 6:
                return com.scandit.recognition.j.f;
            case 7:
                return com.scandit.recognition.j.g;
            default:
                return com.scandit.recognition.j.c;
        }
    }

    private void postStartPreview() {
        handler.sendEmptyMessage(ON_START_PREVIEW);
    }

    /**
     * This will cancel outstanding frame tasks
     */
    private void cancelFrameTasks() {
        // Removes queued ON_PROCESS_FRAME messages, so those packets never reach processFrame.
        handler.removeMessages(ON_PROCESS_FRAME);
    }

    private void addCallback(ResultCallback callback) {
        this.resultCallbacks.addListener(callback);
    }

    private void flushContext() {
        recognitionContext.j();
    }

    private void setZoomLevel(int level) {
        camera.setZoom(level);
    }

    /**
     * Builds a matrix in normalized 0..1 coordinates: rotate by minus the display rotation about
     * the center, then mirror horizontally for the front camera. With rotation 90 on the back
     * camera, the point (1, 0.5) maps to (0.5, 0).
     */
    private void applyTransform(ParameterStore parameterStore) {
        Context context = contextRef.get();
        // Uses 90 degrees when the context is gone or the rotation is fixed.
        int rotation = context != null && !fixedRotation ? camera.getDisplayRotation(context) : 90;

        // crop coordinates are given in the upright orientation of the camera frame
        Matrix transform = new Matrix();
        transform.postRotate(-rotation, 0.5f, 0.5f);
        if (camera.getFacing() == Camera.Facing.FRONT) transform.postScale(-1.0f, 1.0f, 0.5f, 0.5f);

        // The same matrix feeds the scan areas, the stored touch transform, the overlay and the
        // focus point, so all four use one mapping.
        TransformParams params = ImageTransforms.buildTransform(context, transform, parameterStore);
        applyCameraParams(params, parameterStore.getScanSettings());

        // Kept for notifyTouchFocus, which maps later taps with this matrix.
        touchTransform = transform;
        PointF point = parameterStore.getTouchPoint();
        float[] framePoint = {point.x, point.y};
        transform.mapPoints(framePoint);
        if (overlay != null) overlay.applyMatrix(transform);
        if (focusMachine != null) focusMachine.notifyTouchFocus(framePoint[0], framePoint[1]);
    }

    /**
     * Returns early when the requested facing is already active, so no sensor update and no state
     * event is sent.
     */
    private void setCameraFacing(int index) {
        Camera.Facing facing = Camera.Facing.BACK;
        if (index == 1) facing = Camera.Facing.FRONT;
        if (facing == camera.getFacing()) return;

        camera.setFacing(facing);
        Context context = contextRef.get();
        if (context != null) camera.updateSensor(context);
        notifyCameraStates(CAMERA_SET_FACING_INDEX, index);
    }

    private void setDefaultLocationCheck(boolean enabled) {
        settings.setBoolSetting("check_default_location", enabled);
        settingsDirty = true;
    }

    private void setRecognitionRotation(int rotation) {
        settings.getScanSettings().q(rotation);
        this.settingsDirty = true;
    }

    /**
     * A null name is ignored.
     */
    private void setDeviceName(String deviceName) {
        if (deviceName != null) {
            Native.sc_recognition_context_set_device_name(recognitionContext.b(), deviceName);
        }
    }

    private void reportDeviceOrientation(int orientation) {
        Native.sc_recognition_context_report_device_orientation(recognitionContext.b(), orientation);
    }

    private void set2dRecognition(boolean b) {
        settings.setBoolSetting("force_2d_recognition", b);
        settingsDirty = true;
    }

    /**
     * Handles the known extras and ignores any other key. Each value is cast without a check, so a
     * value of the wrong type throws ClassCastException. exposure stays null when
     * exposureTargetBias is absent, and that null is still passed to setExposureBias.
     */
    private void applyExtras(ParameterStore settings) {
        Float exposure = null;
        for (Map.Entry<String, Object> entry : settings.getExtras().entrySet()) {
            String key = entry.getKey();

            switch (key) {
                case "exposureTargetBias":
                    exposure = (Float) entry.getValue();
                    break;

                case "sendFramesToEngineAndLocation":
                    processFrames = (Boolean) entry.getValue();
                    break;

                case "location_highlighting_only":
                    trackingEnabled = !((Boolean) entry.getValue());
                    break;

                case "ocrMode":
                    // A true ocrMode switches to mode 1, which routes frames to the overlay.
                    setMode(((Boolean) entry.getValue()) ? 1 : 0);
                    break;

                case "overrideResolution":
                    // overrideResolution is passed on as a zoom request, which also drops queued
                    // frames and restarts the preview.
                    setZoomRequest((Integer) entry.getValue());
                    break;
            }
        }

        camera.setExposureBias(exposure);
    }

    private void setGlareCompensation(boolean b) {
        settings.setBoolSetting("glare_compensation_enabled", b);
        settingsDirty = true;
    }

    /**
     * Copies the five areas built by ImageTransforms into the scan settings. They reach the
     * recognizer only at the next settings push.
     */
    private void applyCameraParams(TransformParams params, d_2 scanSettings) {
        scanSettings.u(params.secondaryArea);
        scanSettings.v(params.primaryArea);
        scanSettings.z(params.restrictedArea);
        scanSettings.s(params.secondaryHotSpot);
        scanSettings.t(params.primaryHotSpot);
    }

    /**
     * Calls applyTransform on this.settings. On the applyNewSettings path, that store has already
     * been replaced with the argument, so both names refer to the same store.
     */
    private void applySettings(ParameterStore settings) {
        setCameraFacing(settings.getFacing());
        setOrientationIndex(settings.getOrientationIndex());
        setTouchFocusPoint(settings.getTouchPoint());
        setFocusDistance(settings.getFocusDistance());
        setZoomRequest(settings.isZoomRequested() ? 1 : 0);

        applyTransform(this.settings);

        if (settings.getDeviceName() != null) setDeviceName(settings.getDeviceName());

        // Relies on the overlay that openCamera creates before it calls this method.
        overlay.setFilters(settings.getOverlayFilters());
        applyExtras(settings);

        // Makes the next frame push the whole store's scan settings to the recognizer.
        settingsDirty = true;
        // The two overrides are read as ints. A disable_auto_focus value above 0 turns auto focus
        // off.
        camera.setSensorOverride(settings.getIntSetting("sensor_orientation_override_back"), settings
            .getIntSetting("sensor_orientation_override_front"));
        camera.setAutoFocusDisabled(settings.getIntSetting("disable_auto_focus") > 0);
    }

    private void setRecognitionProfile(int profile) {
        settings.setRecognitionProfile(profile);
        settingsDirty = true;
    }

    private void setTinyMode(boolean b) {
        settings.getGroup(a_2.p).g("tiny", b);
        settingsDirty = true;
    }

    /**
     * For a display that is not fixed and a camera that is ready, derives the recognition rotation
     * type and the device orientation from the display rotation. The transform is rebuilt in every
     * case. For example, back camera, rotation 90, no rotated display and reverse off give type
     * b_2.j and portrait.
     */
    private void updateRotation(Context context) {
        if (fixedRotation) {
            setRecognitionRotation(b_2.j);
            reportDeviceOrientation(Native.SC_DEVICE_ORIENTATION_PORTRAIT_get());
        } else {
            camera.updateDisplay(context);
            boolean reverseEnabled = settings.getIntSetting("reverseBlurryEnabled") > 0;

            if (camera.isReady()) {
                int rotation = camera.getDisplayRotation(context);
                int recognitionRotation = rotation;
                // a rotated display always uses the reversed rotation types
                boolean reversed = true;
                if (isRotatedDisplay()) {
                    // A rotated display adds 90 degrees before the type is chosen, so 270 becomes
                    // 0, and the reversed types are always used.
                    recognitionRotation = (rotation + 90) % 360;
                } else {
                    reversed = reverseEnabled;
                }

                setRecognitionRotation(computeRotationType(recognitionRotation, reversed));
                reportDeviceOrientation(computeOrientationValue(rotation));

                // Stored for processResult, which writes it into each frame's status.
                displayRotation = rotation;
                frameState.setRotation(rotation);
            }
        }

        applyTransform(settings);
    }

    /**
     * The engine listener hears every command code before it runs, including PAUSE and STOP raised
     * from inside frame processing.
     */
    private void dispatchCommand(int cmd, Runnable r) {
        if (listener != null) listener.onCommand(cmd);

        switch (cmd) {
            case COMMAND_PAUSE:
                frameAcceptEnabled = false;
                // PAUSE only stops frame acceptance. The camera keeps running, and the runnable
                // runs at once on the engine thread.
                if (r == null) break;
                r.run();
                break;

            case COMMAND_RESTART:
                // The runnable is deferred to the top of the next processed frame.
                pendingOnFrame.add(r);
                recognitionContext.j();
                stopFrameProcessing(false);
                break;

            case COMMAND_RESTART_PAUSED:
                pendingOnFrame.add(r);
                recognitionContext.j();
                stopFrameProcessing(true);
                break;

            case COMMAND_STOP:
                // Stops frame acceptance, pauses the camera and the context and cancels rotation
                // polling, then stops the camera.
                releaseCamera();
                stopCamera();
                break;

            case COMMAND_START_FRAME_ACCEPT:
                frameAcceptEnabled = true;
                recognitionContext.j();

                // The frame state is reset only when no frame processor is registered.
                if (frameConsumers.isEmpty()) {
                    frameState.reset();
                }

                if (r == null) break;
                r.run();
                break;
        }
    }

    /**
     * Re-posts itself every 60 ms while the context is alive. releaseCamera removes the pending
     * check, and restartCamera starts the loop again.
     */
    private void checkRotationChange() {
        // the display rotation is polled since there is no reliable event for it
        Context context = contextRef.get();

        if (context != null) {
            int rotation = DisplayUtils.getRotationId(context);

            // updateRotation runs before lastRotation is updated, and the listener hears of the
            // change afterwards.
            if (rotation != lastRotation) {
                updateRotation(context);
                lastRotation = rotation;

                if (listener != null) {
                    listener.onRotationChanged();
                }
            }

            handler.sendEmptyMessageDelayed(ON_CHECK_ROTATION, 60);
        }
    }

    /**
     * A null request or a request the camera rejects pauses the camera. Only a rejection reports a
     * camera error to the listener.
     */
    private void applyCameraRequest(CameraRequest request) {
        pendingCameraRequest = request;
        if (request != null) {
            if (!camera.applyRequest(request)) {
                releaseCamera();
                if (listener != null) listener.onCameraError();
            }
        } else {
            releaseCamera();
        }
    }

    /**
     * Rejects negative values and values that are not multiples of 90. A value of 360 or more
     * passes the check and falls to the default, b_2.f, or b_2.k when reversed.
     */
    private int computeRotationType(int rotationDegree, final boolean reversed) {
        if (rotationDegree % 90 != 0 || rotationDegree < 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90 and larger or equal to zero");
        }

        // Reversed rotation has only two types: 0 and 180 give b_2.l, and 90 and 270 give b_2.k.
        if (reversed) {
            switch (rotationDegree) {
                case 0:
                case 180:
                    return b_2.l;
                default:
                    return b_2.k;
            }
        } else {
            // For the front camera, 90 and 270 swap their types compared with the back camera
            // below.
            if (camera.getFacing() == Camera.Facing.FRONT) {
                switch (rotationDegree) {
                    case 90:
                        return b_2.i;
                    case 180:
                        return b_2.h;
                    case 270:
                        return b_2.j;
                    case 0:
                        return b_2.g;
                    default:
                        return b_2.f;
                }
            }

            switch (rotationDegree) {
                case 90:
                    return b_2.j;
                case 180:
                    return b_2.h;
                case 270:
                    return b_2.i;
                case 0:
                    return b_2.g;
                default:
                    return b_2.f;
            }
        }
    }

    /**
     * Front and back differ only at 90 and 270, where portrait and upside-down swap. Any other
     * value gives unknown.
     */
    private int computeOrientationValue(int rotationDegree) {
        if (camera.getFacing() == Camera.Facing.FRONT) {
            switch (rotationDegree) {
                case 90: return Native.SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get();
                case 180: return Native.SC_DEVICE_ORIENTATION_LANDSCAPE_LEFT_get();
                case 270: return Native.SC_DEVICE_ORIENTATION_PORTRAIT_get();
                case 0: return Native.SC_DEVICE_ORIENTATION_LANDSCAPE_RIGHT_get();
                default: return Native.SC_DEVICE_ORIENTATION_UNKNOWN_get();
            }
        } else {
            switch (rotationDegree) {
                case 90: return Native.SC_DEVICE_ORIENTATION_PORTRAIT_get();
                case 180: return Native.SC_DEVICE_ORIENTATION_LANDSCAPE_LEFT_get();
                case 270: return Native.SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get();
                case 0: return Native.SC_DEVICE_ORIENTATION_LANDSCAPE_RIGHT_get();
                default: return Native.SC_DEVICE_ORIENTATION_UNKNOWN_get();
            }
        }
    }

    private void setListener(EngineListener l) {
        listener = l;
    }

    private void stopCamera() {
        camera.stop();
    }

    /**
     * Listeners are told only when the mode actually changes.
     */
    private void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            notifyCameraStates(CAMERA_SET_PROCESSING_MODE, mode);
        }
    }

    /**
     * Pauses the frame state and resumes the camera through restartCamera. With full false, frame
     * acceptance turns back on at once.
     */
    private void stopFrameProcessing(boolean full) {
        frameState.pauseProcessing();
        restartCamera();
        if (!full) {
            frameAcceptEnabled = true;
        }
    }

    private void setFocusDistance(float distance) {
        if (camera == null) return;
        camera.setFocusDistance(distance);

        // Reported in thousandths as an int, so 0.25 becomes 250.
        notifyCameraStates(CAMERA_SET_FOCUS_DISTANCE, Math.round(distance * 1000.0f));
    }

    /**
     * Also calls e on the context and cancels the pending rotation check, so polling stays off
     * until restartCamera runs.
     */
    private void releaseCamera() {
        frameAcceptEnabled = false;
        camera.pause();
        recognitionContext.e();
        handler.removeMessages(ON_CHECK_ROTATION);
    }

    /**
     * Skipped when the context is gone. Queued frames are removed before the preview restarts at
     * the new level.
     */
    private void setZoomRequest(int zoom) {
        Context context = contextRef.get();
        if (context == null) return;

        camera.setZoomLevel(zoom);
        handler.removeMessages(ON_PROCESS_FRAME);
        camera.startPreview();
    }

    private void setCropEnabled(boolean enabled) {
        settings.setCropEnabled(enabled);
        applyTransform(settings);
    }

    /**
     * Null locations are ignored, and the coordinates are narrowed to float before they go to the
     * context.
     */
    private void updateLocation(Location location) {
        if (locationMode == LocationMode.IF_AVAILABLE && location != null) {
            recognitionContext.i((float) location.getLatitude(), (float) location.getLongitude());
        }
    }

    /**
     * The store has to be replaced before applySettings runs, because that method's transform step
     * reads this.settings.
     */
    private void applyNewSettings(ParameterStore settings) {
        this.settings = settings;
        applySettings(settings);

        Context context = contextRef.get();
        if (context != null) {
            updateRotation(context);
        }
    }

    /**
     * Maps a tap in view space into frame coordinates with the last transform before handing it to
     * the focus machine. The tap is ignored until onCameraOpened has built that machine.
     */
    private void notifyTouchFocus(PointF point) {
        if (focusMachine != null) {
            float[] framePoint = {point.x, point.y};
            touchTransform.mapPoints(framePoint);
            focusMachine.onTouch(framePoint[0], framePoint[1]);
        }
    }

    private void setMinZoom(float minZoom) {
        settings.setMinZoom(minZoom);
        applyTransform(settings);
    }

    /**
     * A failed resume is retried once after 500 ms. The sleep blocks the engine thread, so no
     * other message is handled meanwhile. A second failure is reported to the listener as a camera
     * error.
     */
    private void restartCamera() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                camera.resume(context);
                if (!fixedRotation) checkRotationChange();
            }
        } catch (Exception e) {
            // try once more after a delay
            try {
                Thread.sleep(500);
            } catch (InterruptedException i) {
                i.printStackTrace();
            }

            try {
                Context context = contextRef.get();
                if (context != null) {
                    camera.resume(context);
                    if (!fixedRotation) checkRotationChange();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (listener != null) listener.onCameraError();
            }
        }
    }

    /**
     * Before the camera is ready, only the mode is recorded, 2 for torch on and 1 for off, and no
     * event is sent.
     */
    private void setTorchEnabled(boolean enabled) {
        if (!camera.isReady()) {
            camera.setMode(!enabled ? 1 : 2);
            return;
        }

        // only switch when the camera is in the opposite mode
        if (enabled && camera.getMode() != 1 || !enabled && camera.getMode() != 2) return;

        // For example, enabling while the mode is 1 passes the check above and switches to 2;
        // enabling again then returns at that check.
        camera.setMode(enabled ? 2 : 1);

        // On a started camera, queued frames are dropped and the sensor is updated; the preview
        // restarts after the state event.
        if (camera.isStarted()) {
            cancelFrameTasks();
            Context context = contextRef.get();
            if (context != null) {
                camera.updateSensor(context);
            }
        }

        notifyCameraStates(CAMERA_SET_TORCH, enabled ? 1 : 0);
        if (camera.isStarted()) {
            camera.startPreview();
        }
    }

    // handles stop and pause requests raised by the frame state
    private boolean dispatchPendingWork() {
        // Returns true after acting, so the caller stops notifying the rest of its list. A stop
        // request is checked before a pause request.
        if (frameState.isStopRequested()) {
            frameState.reset();
            dispatchCommand(COMMAND_STOP, null);
            return true;
        }

        if (frameState.isPauseRequested()) {
            dispatchCommand(COMMAND_PAUSE, null);
            frameState.resumePending();
            return true;
        }

        return false;
    }

    // refreshes the device location at most every 10 seconds
    private void updateLocationIfDue() {
        if (locationMode == LocationMode.NO) return;

        long now = System.currentTimeMillis();
        // The first frame always looks up the location, and later frames do so at most once per
        // 10,000 ms. The time is not advanced when the context is gone, so the next frame tries
        // again.
        if (now - lastLocationTime > 10 * 1000) {
            Context context = this.contextRef.get();
            if (context != null) {
                updateLocation(LocationProvider.getLastKnownLocation(context));
                lastLocationTime = now;
            }
        }
    }

    /**
     * Gives the shared frame state to each live frame processor, but only while tracking is on and
     * the state has something pending. The loop stops early once a processor has requested stop or
     * pause.
     */
    private void notifyResultCallbacks() {
        if (!trackingEnabled) return;
        if (!frameState.hasPending()) return;

        for (WeakReference<FrameProcessor> reference : frameConsumers) {
            if (reference.get() == null) continue;

            reference.get().process(frameState);
            if (dispatchPendingWork()) break;
        }
    }

    /**
     * Returns false when neither primary nor secondary params exist. Otherwise it takes the set
     * for the current display orientation and checks whether its orientation is 1.
     */
    private boolean isRotatedDisplay() {
        TransformParams primary = settings.getPrimaryParams();

        if (primary == null && settings.getSecondaryParams() == null) return false;

        TransformParams current = DisplayUtils.isPrimaryOrientation(contextRef.get())
                ? settings.getPrimaryParams() : settings.getSecondaryParams();

        return current != null && current.orientation == 1;
    }

    /**
     * Each live result callback receives the frame, its status and the shared state. A stop or
     * pause request raised by one of them ends the loop.
     */
    private void notifyFrameCallbacks(Frame frame, CameraStatus status) {
        if (resultCallbacks.isEmpty()) return;

        for (WeakReference<ResultCallback> ref : resultCallbacks) {
            if (ref.get() == null) continue;

            ref.get().onFrame(frame, status, frameState);
            if (dispatchPendingWork()) break;
        }
    }

    private void notifyCameraStates(int event, int value) {
        for (WeakReference<CameraStateListener> ref : cameraStateListeners) {
            CameraStateListener c = ref.get();
            if (c == null) continue;

            c.onStateChanged(event, value);
        }
    }

    /**
     * Runs on the caller's thread. Queued frames are removed first, then the open and a preview
     * start are posted in that order, so the preview starts on the newly opened camera.
     */
    public void startCapture(StartRequest request) {
        cancelFrameTasks();
        handler.sendMessage(handler.obtainMessage(ON_START_CAPTURE, request));
        postStartPreview();
    }

    public void addFrameProcessor(FrameProcessor processor) {
        handler.sendMessage(handler.obtainMessage(ON_ADD_FRAME_PROCESSOR, processor));
    }

    public void addResultCallbackAsync(ResultCallback callback) {
        handler.sendMessage(handler.obtainMessage(ON_ADD_RESULT_CALLBACK, callback));
    }

    public void addCameraStateListenerAsync(CameraStateListener callback) {
        handler.sendMessage(handler.obtainMessage(ON_ADD_CAMERA_STATE_CALLBACK, callback));
    }

    public void addSessionListener(LocationCallback listener) {
        handler.sendMessage(handler.obtainMessage(ON_ADD_SESSION_LISTENER, listener));
    }

    /**
     * Returns false without posting anything when the device lacks that facing. Otherwise queued
     * frames are dropped, and the switch and a preview restart are posted.
     */
    public boolean setFacingAsync(int index) {
        if (!deviceCapabilities.hasCameraFacing(index)) return false;

        cancelFrameTasks();
        handler.sendMessage(handler.obtainMessage(ON_SET_CAMERA_FACING_INDEX, Integer.valueOf(index)));
        postStartPreview();
        return true;
    }

    /**
     * Sets the field directly on the calling thread. setPreviewCallbackAsync makes the same call
     * on the engine thread.
     */
    public void setPreviewCallback(PreviewCallback previewCallback) {
        this.previewCallback = new WeakReference<>(previewCallback);
    }

    public void setPreviewCallbackAsync(PreviewCallback previewCallback) {
        handler.sendMessage(handler.obtainMessage(ON_SET_PREVIEW_CALLBACK, previewCallback));
    }

    public void setCameraCallback(CameraCallback callback) {
        handler.sendMessage(handler.obtainMessage(ON_SET_CAMERA_CALLBACK, callback));
    }

    public void removeFrameProcessor(FrameProcessor processor) {
        handler.sendMessage(handler.obtainMessage(ON_REMOVE_FRAME_PROCESSOR, processor));
    }

    public void removeResultCallback(ResultCallback callback) {
        handler.sendMessage(handler.obtainMessage(ON_REMOVE_RESULT_CALLBACK, callback));
    }

    public void removeCameraStateListenerAsync(CameraStateListener c) {
        handler.sendMessage(handler.obtainMessage(ON_REMOVE_CAMERA_STATE_CALLBACK, c));
    }

    public void removeSessionListener(LocationCallback listener) {
        handler.sendMessage(handler.obtainMessage(ON_REMOVE_SESSION_LISTENER, listener));
    }

    /**
     * Runs on the calling thread unless it is reached through ON_SET_TOUCH_FOCUS_POINT. A point
     * equal to the stored one returns before the transform is rebuilt.
     */
    public void setTouchFocusPoint(PointF point) {
        if (point.equals(settings.getTouchPoint())) return;
        settings.setTouchPoint(point.x, point.y);
        applyTransform(settings);
    }

    /**
     * Posted to the front of the queue, so a tap is handled before any frames already queued.
     */
    public void postTouchFocus(PointF point) {
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(ON_NOTIFY_TOUCH_FOCUS, point));
    }

    /**
     * Blocks the caller until the engine thread has stopped the camera, then runs r on the
     * caller's thread, not the engine thread. It must not be called from the engine thread itself:
     * the barrier would wait for a message that thread could then never handle.
     */
    public void runOnEngineThread(Runnable r) {
        CyclicBarrier barrier = new CyclicBarrier(2);
        handler.sendMessage(handler.obtainMessage(ON_STOP_AND_SYNC, barrier));

        try {
            barrier.await(); // unblocks once the engine thread has stopped the camera
        } catch (Exception exp) {
            // nothing to do
        }

        if (r != null) r.run();
    }

    /**
     * Posts a rotation update for the given context. contextRef is not changed by this.
     */
    public void postContext(Context context) {
        Message m = handler.obtainMessage(ON_UPDATE_ROTATION);
        m.obj = context;
        handler.sendMessage(m);
    }

    public void applyCameraRequestAsync(CameraRequest request) {
        handler.sendMessage(handler.obtainMessage(ON_APPLY_CAMERA_REQUEST, request));
    }

    public void setFocusDistanceAsync(float value) {
        handler.sendMessage(handler.obtainMessage(ON_SET_FOCUS_DISTANCE, Float.valueOf(value)));
    }

    /**
     * Like the other flag setters below, it edits the store directly on the calling thread, and
     * the change reaches the recognizer at the next frame.
     */
    public void setBlurryEnabled(boolean b) {
        settings.setBoolSetting("blurry_enabled", b);
        settingsDirty = true;
    }

    /**
     * Applies the same value to two groups of the store.
     */
    public void setLocationEnabled(boolean b) {
        settings.getGroup(a_2.p).f(b);
        settings.getGroup(a_2.o).f(b);
        settingsDirty = true;
    }

    public void setSharpEnabled(boolean b) {
        settings.setBoolSetting("sharp_enabled", b);
        settingsDirty = true;
    }

    public void setFlag(int type, boolean enabled) {
        settings.setFlag(type, enabled);
        settingsDirty = true;
    }

    // called when we process the frame packet
    public void processResult(FramePacket framePacket, Frame.FrameData data, e_2 error) {
        // Focus is recomputed for every finished frame. Auto focus is used only when the camera
        // supports it and the device config does not call for legacy focus.
        FocusConfig focusConfig = focusMachine.computeFocus(
                camera.isAutoFocusSupported() && !deviceCapabilities.isLegacyFocus());

        camera.applyFocusConfig(focusConfig);

        // The display rotation is written into the status through setIso.
        framePacket.status.setIso(displayRotation);

        frameState.onFrameProcessed();

        // Session listeners see the location only while tracking is on. A reply of 1 pauses and 2
        // stops, and either one ends the loop; any other reply moves on to the next listener.
        if (trackingEnabled && frameState.getLocation() != null) {
            for (WeakReference<LocationCallback> reference : sessionListeners) {
                LocationCallback callback = reference.get();
                if (callback == null) continue;

                int response = callback.onLocation(frameState.getLocation());
                if (response == 1) {
                    dispatchCommand(COMMAND_PAUSE, null);
                    break;
                }
                if (response == 2) {
                    dispatchCommand(COMMAND_STOP, null);
                    break;
                }
            }
        }

        // the listener is notified either before or after the frame processors
        if (!settings.notifiesListenerLast()) notifyListener(error);

        notifyResultCallbacks();

        if (settings.notifiesListenerLast()) notifyListener(error);
        // Views hear the result after the engine listener and the frame processors, and before the
        // result callbacks and the preview callback.
        for (WeakReference<app.camera.CameraListener> reference : frameResultListeners) {
            app.camera.CameraListener view = reference.get();
            if (view != null) view.onFrameResult(frameState);
        }
        notifyFrameCallbacks(framePacket.frame, framePacket.status);

        // data is null for ON_FINISH_FRAME packets, and the preview callback is skipped for them.
        if (previewCallback != null && previewCallback.get() != null && data != null) {
            previewCallback.get().onFrame(data.data, framePacket.frame.getWidth(), framePacket.frame.getHeight());
        }

        // The frame is released only after every consumer has run, and the result is cleared for
        // the next frame.
        framePacket.frame.release();
        frameState.setFrameResult(null);
    }

    /**
     * The listener hears of the camera starting (at once when it already has) and stopping, of
     * camera errors and of every processed frame, on the engine thread. Held weakly; a capture
     * start keeps it.
     */
    public void addFrameListener(app.camera.CameraListener listener) {
        handler.sendMessage(handler.obtainMessage(ON_ADD_FRAME_LISTENER, listener));
    }

    public void setListenerAsync(EngineListener listener) {
        handler.sendMessage(handler.obtainMessage(ON_SET_ENGINE_LISTENER, listener));
    }

    /**
     * Returns 1 for front and 0 for back, the same indices setCameraFacing accepts.
     */
    public int getFacingIndex() {
        return camera.getFacing() == Camera.Facing.FRONT ? 1 : 0;
    }

    /**
     * Index 2 selects the secondary area and index 1 the primary; any other index only stores the
     * value. The value is stored even without a focus machine, so onCameraOpened can apply it
     * later.
     */
    public void setOrientationIndex(int orientation) {
        this.orientation = orientation;

        if (focusMachine == null) return;

        if (orientation == 2) {
            focusMachine.setOrientation(FocusSettings.SECONDARY_AREA, FocusSettings.DEFAULT_AREA);
        }

        if (orientation == 1) {
            focusMachine.setOrientation(FocusSettings.PRIMARY_AREA, FocusSettings.DEFAULT_AREA);
        }
    }

    public float getFocusDistance() {
        return camera == null ? 0.0f : camera.getFocusDistance();
    }

    /**
     * With paused true, RESTART_PAUSED is used, which does not turn frame acceptance back on. In
     * both cases r runs on the first processed frame after the restart.
     */
    public void restartCameraAsync(boolean paused, Runnable r) {
        cancelFrameTasks();

        if (!paused) handler.sendMessage(handler.obtainMessage(
                ON_COMMAND, COMMAND_RESTART, 0, r));
        else handler.sendMessage(handler.obtainMessage(
                ON_COMMAND, COMMAND_RESTART_PAUSED, 0, r));

        postStartPreview();
    }

    public String getLicenseName() {
        return Native.sc_license_name();
    }

    public int getCameraMode() {
        return camera == null ? 0 : camera.getMode();
    }

    public void setTorchEnabledAsync(boolean enabled) {
        handler.sendMessage(handler.obtainMessage(ON_SET_TORCH_ENABLED, Boolean.valueOf(enabled)));
    }

    public void setZoomLevelAsync(int level) {
        handler.sendMessage(handler.obtainMessage(ON_SET_ZOOM_LEVEL, Integer.valueOf(level)));
    }

    /**
     * Dispatches each message code to its method on the engine thread. A code that no case matches
     * is ignored.
     */
    private final class EngineHandler extends Handler {

        public EngineHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_START_CAPTURE:
                    openCamera((StartRequest) msg.obj);
                    break;
                case ON_APPLY_CAMERA_REQUEST:
                    applyCameraRequest((CameraRequest) msg.obj);
                    break;
                case ON_UPDATE_ROTATION:
                    updateRotation((Context) msg.obj);
                    break;
                case ON_PROCESS_FRAME:
                    processFrame((FramePacket) msg.obj);
                    break;
                case ON_COMMAND:
                    dispatchCommand(msg.arg1, (Runnable) msg.obj);
                    break;
                case ON_SET_SHARP_ENABLED:
                    setSharpEnabled((Boolean) msg.obj);
                    break;
                case ON_SET_BLURRY_ENABLED:
                    setBlurryEnabled((Boolean) msg.obj);
                    break;
                case ON_SET_LOCATION_ENABLED:
                    setLocationEnabled((Boolean) msg.obj);
                    break;
                case ON_SET_2D_RECOGNITION:
                    set2dRecognition((Boolean) msg.obj);
                    break;
                case ON_SET_DEFAULT_LOCATION_CHECK:
                    setDefaultLocationCheck((Boolean) msg.obj);
                    break;
                case ON_SET_ZOOM_REQUEST:
                    setZoomRequest((Integer) msg.obj);
                    break;
                case ON_SET_FLAG:
                    setFlag(msg.arg1, msg.arg2 != 0);
                    break;
                case ON_SET_CAMERA_FACING_INDEX:
                    setCameraFacing((Integer) msg.obj);
                    break;
                case ON_SET_ORIENTATION_INDEX:
                    setOrientationIndex(msg.arg1);
                    break;
                case ON_SET_TOUCH_FOCUS_POINT:
                    setTouchFocusPoint((PointF) msg.obj);
                    break;
                case ON_SET_CROP_ENABLED:
                    setCropEnabled((Boolean) msg.obj);
                    break;
                case ON_SET_MIN_ZOOM:
                    setMinZoom((Float) msg.obj);
                    break;
                case ON_SET_RECOGNITION_PROFILE:
                    setRecognitionProfile((Integer) msg.obj);
                    break;
                case ON_NOTIFY_TOUCH_FOCUS:
                    notifyTouchFocus((PointF) msg.obj);
                    break;
                case ON_SET_TORCH_ENABLED:
                    setTorchEnabled((Boolean) msg.obj);
                    break;
                case ON_SET_FOCUS_DISTANCE:
                    setFocusDistance((Float) msg.obj);
                    break;
                case ON_SET_ZOOM_LEVEL:
                    setZoomLevel((Integer) msg.obj);
                    break;
                case ON_SET_PREVIEW_CALLBACK:
                    setPreviewCallback((PreviewCallback) msg.obj);
                    break;
                case ON_START_PREVIEW:
                    // Expects a camera to exist; startCapture posts this right after
                    // ON_START_CAPTURE.
                    camera.startPreview();
                    break;
                case ON_FLUSH_CONTEXT:
                    flushContext();
                    break;
                case ON_SET_RECOGNITION_MODE:
                    // The index is converted by toRecognitionMode and stored in group a_2.s, to be
                    // pushed with the next frame.
                    settings.getGroup(a_2.s).e(toRecognitionMode(msg.arg1));
                    settingsDirty = true;
                    break;
                case ON_REMOVE_FRAME_PROCESSOR:
                    frameConsumers.removeListener((FrameProcessor) msg.obj);
                    break;
                case ON_SET_TINY_MODE:
                    setTinyMode((Boolean) msg.obj);
                    break;
                case ON_CHECK_ROTATION:
                    checkRotationChange();
                    break;
                case ON_SET_CROP_RECT:
                    settings.setCropRect(msg.arg1, (RectF) msg.obj);
                    applyTransform(settings);
                    break;
                case ON_SET_CAMERA_CALLBACK:
                    camera.setCallback((CameraCallback) msg.obj);
                    break;
                case ON_SET_ENGINE_LISTENER:
                    setListener((EngineListener) msg.obj);
                    break;
                case ON_APPLY_NEW_SETTINGS:
                    applyNewSettings((ParameterStore) msg.obj);
                    break;
                case ON_ADD_FRAME_PROCESSOR:
                    frameConsumers.addListener((FrameProcessor) msg.obj);
                    break;
                case ON_PROCESS_RAW_FRAME:
                    processRawFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
                    break;
                case ON_SET_GLARE_COMPENSATION:
                    setGlareCompensation((Boolean) msg.obj);
                    break;
                case ON_REMOVE_RESULT_CALLBACK:
                    resultCallbacks.removeListener((ResultCallback) msg.obj);
                    break;
                case ON_ADD_RESULT_CALLBACK:
                    addCallback((ResultCallback) msg.obj);
                    break;
                case ON_SET_DEVICE_NAME:
                    setDeviceName((String) msg.obj);
                    break;
                case ON_STOP_AND_SYNC:
                    // The camera is stopped before the wait, so the caller resumes only after the
                    // stop. Exceptions from the barrier are ignored.
                    dispatchCommand(COMMAND_STOP, null);
                    try {
                        ((CyclicBarrier) msg.obj).await();
                    } catch (Exception exp) {
                    }
                    break;
                case ON_FINISH_FRAME:
                    // Finishes a packet without recognition data, so no recognition runs and the
                    // preview callback is skipped.
                    processResult((FramePacket) msg.obj, null, null);
                    break;
                case ON_SET_MODE:
                    setMode(msg.arg1);
                    break;
                case ON_REMOVE_CAMERA_STATE_CALLBACK:
                    cameraStateListeners.removeListener((CameraStateListener) msg.obj);
                    break;
                case ON_ADD_CAMERA_STATE_CALLBACK:
                    cameraStateListeners.addListener((CameraStateListener) msg.obj);
                    break;
                case ON_RUN_WITH_SETTINGS:
                    pendingSettingsTasks.add((Runnable) msg.obj);
                    break;
                case ON_ADD_SESSION_LISTENER:
                    sessionListeners.addListener((LocationCallback) msg.obj);
                    break;
                case ON_REMOVE_SESSION_LISTENER:
                    sessionListeners.removeListener((LocationCallback) msg.obj);
                    break;
                case ON_ADD_FRAME_LISTENER:
                    app.camera.CameraListener view = (app.camera.CameraListener) msg.obj;
                    frameResultListeners.addListener(view);
                    // a camera that has already started is reported to the new listener at once
                    if (camera != null && camera.isReady()) {
                        view.onCameraStarted(camera, camera.getFacing(), camera.getPreviewWidth(), camera.getPreviewHeight());
                    }
                    break;
            }
        }
    }

    // callback from camera refreshes
    private final class EngineCameraCallback implements CameraCallback {

        /**
         * Stores the preview size and updates rotation now that the size is known. It then reports
         * the facing to the native context, picks a focus mode, builds a new focus machine,
         * applies an initial focus config and finally tells the views.
         */
        @Override
        public void onCameraOpened(Camera camera, Camera.Facing facing, int frameWidth, int frameHeight) {
            frameState.setPreviewSize(frameWidth, frameHeight);

            // now that the frame size is known, update the rotation
            Context context = contextRef.get();
            if (context != null) updateRotation(context);

            if (facing == Camera.Facing.FRONT) {
                Native.sc_recognition_context_report_camera_facing_direction(recognitionContext.b(), Native.SC_CAMERA_FACING_DIRECTION_FRONT_get());
            } else {
                Native.sc_recognition_context_report_camera_facing_direction(recognitionContext.b(), Native.SC_CAMERA_FACING_DIRECTION_BACK_get());
            }

            FocusSettings focusSettings = new FocusSettings();
            focusSettings.setAutoFocus(true);
            focusSettings.setSpecialModel(CameraConfig.isGalaxyLegacy(Build.MODEL));

            int focusModes = RecognitionEngine.this.camera.getFocusModes();
            // Prefers auto focus, then manual, then fixed, testing each mode's bit against the
            // mask of modes the camera supports.
            int focusMode = (Native.SC_CAMERA_FOCUS_MODE_AUTO_get() & focusModes) != 0 ? Native.SC_CAMERA_FOCUS_MODE_AUTO_get()
                    : (Native.SC_CAMERA_FOCUS_MODE_MANUAL_get() & focusModes) != 0 ? Native.SC_CAMERA_FOCUS_MODE_MANUAL_get()
                    : Native.SC_CAMERA_FOCUS_MODE_FIXED_get();

            settings.getScanSettings().w(focusMode);
            settingsDirty = true;
            focusSettings.setFocusModes(focusModes);

            // focus_trigger_interval is in milliseconds and converted to seconds, so 500 becomes
            // 0.5. A value of zero or below gives 1 second.
            focusSettings.setFocusInterval(settings.getIntSetting("focus_trigger_interval") > 0
                    ? settings.getIntSetting("focus_trigger_interval") * 0.001f : 1.0f);
            // A focusStateMachineEnabled value of 0 selects the legacy machine.
            if (settings.getIntSetting("focusStateMachineEnabled") == 0) {
                focusMachine = new LegacyFocusMachine(focusSettings);
            } else {
                focusMachine = new FocusMachine(focusSettings);
            }

            // Applies the stored orientation index to the newly built focus machine.
            setOrientationIndex(orientation);

            FocusConfig config = focusMachine.computeFocus(RecognitionEngine.this.camera.isAutoFocusSupported()
                    && !deviceCapabilities.isLegacyFocus());
            RecognitionEngine.this.camera.applyFocusConfig(config);

            for (WeakReference<app.camera.CameraListener> reference : frameResultListeners) {
                app.camera.CameraListener view = reference.get();
                if (view != null) view.onCameraStarted(camera, facing, frameWidth, frameHeight);
            }
        }

        @Override
        public void onCameraError(String error) {
            // The listener gets no message text; views receive the text through onMessage.
            if (listener != null) listener.onCameraError();
            for (WeakReference<app.camera.CameraListener> reference : frameResultListeners) {
                app.camera.CameraListener view = reference.get();
                if (view != null) view.onMessage(error);
            }
        }

        @Override
        public void onCameraClosed(Camera camera) {
            for (WeakReference<app.camera.CameraListener> reference : frameResultListeners) {
                app.camera.CameraListener view = reference.get();
                if (view != null) view.onCameraStopped(camera);
            }
        }
    }

    private final class FrameListener implements FrameCallback {

        @Override
        public void onFrame(Frame frame, CameraStatus status) {
            // Runs on the thread the camera delivers frames on. Frames rejected there are released
            // at once, and accepted ones are posted to the engine thread.
            if (!frameAcceptEnabled) {
                frame.release();
                return;
            }

            FramePacket packet = new FramePacket();
            packet.frame = frame;
            packet.status = status;
            handler.sendMessage(handler.obtainMessage(ON_PROCESS_FRAME, packet));
        }
    }
}
