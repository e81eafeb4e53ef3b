package app.scanview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.ParameterStore;
import app.camera.Camera;
import app.camera.CameraListener;
import app.camera.config.CameraConfig;
import app.display.DisplayUtils;
import app.engine.EngineView;
import app.engine.FrameState;
import app.engine.PointConverter;
import app.engine.RecognitionEngine;
import app.geometry.GeometryUtils;
import app.scanview.widget.CameraSwitchButton;
import app.scanview.widget.OcrToggle;
import app.scanview.widget.SearchBarView;
import app.scanview.widget.TorchButton;
import app.status.FrameStatus;
import app.util.AvailabilityListener;
import lib.result.ScanResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A view that draws the scan user interface: the viewfinder, the decoded overlay and the torch and camera switch
 * buttons. The recognition engine delivers the frame results and controls the camera.
 */
@SuppressLint("ViewConstructor")
public class ScanView extends EngineView implements CameraListener {

    /** Handler for messages towards the ui thread. */
    /* package */ Handler handler = null;
    /** The engine that is controlling the scan process. */
    /* package */ RecognitionEngine engine = null;
    private SearchBarView searchBar = null;

    /** The various display objects. */
    protected DecodedOverlay decodedOverlay = null;
    private ViewfinderOverlay viewfinder = null;
    private final TorchButton torchButton;
    private final CameraSwitchButton cameraSwitchButton;
    private final OcrToggle ocrToggle;
    // Flag to mirror the preview, the scanning, and the result points
    private boolean mirrored = false;
    /** Various orientation and size cached variables. */
    protected Matrix landscapeToView = new Matrix();
    private Matrix viewToLandscape = new Matrix();
    /** The camera feedback */
    private final Feedback feedback;
    /** The pinch to zoom controller*/
    private final PinchToZoomController pinchToZoom;
    /** The width and height of the camera frame. */
    private int frameWidth = 0;
    private int frameHeight = 0;
    /** The current orientation of the camera. */
    private int orientation = -1;
    /** Was a presence detected with the view finder up? */
    private boolean presenceDetected = false;
    /** Should we show buttons or not? */
    private boolean showButtons = false;
    /** The current state of the scan overlay. */
    private boolean showScanOverlay = true;
    /** The current state of the caption. */
    private boolean showCaption = true;

    /** The camera configuration currently used by the ScanView. */
    private CameraConfig cameraConfig = null;

    /* The offset of the decoration overlay, in pixels. */
    private int offsetY = 0, offsetX = 0;

    /**
     * Listeners that are called with the first barcode of every frame result that contains barcodes.
     */
    @SuppressWarnings("rawtypes")
    private ArrayList<ScanResultListener> resultListeners = new ArrayList<ScanResultListener>();

    /** Viewfinder and OCR rectangles saved while the OCR state is on. */
    RectF savedViewfinder = null;
    RectF savedOcrRect = null;

    /** Enable/disable auto-focus on tap */
    private boolean tapToFocusEnabled = true;

    private int guiStyle;

    /**
     * Handler to receive messages from the camera and the decoding thread.
     *
     */
    private static final class ScanViewHandler extends Handler {
        /** Reference to the camera view. */
        WeakReference<ScanView> owner;

        /**
         * The owner is held weakly so that queued messages do not keep the view alive. Once the
         * view has been collected, every message is dropped.
         */
        ScanViewHandler(ScanView owner) {
            this.owner = new WeakReference<ScanView>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ScanView so = this.owner.get();
            if (so == null) {
                return;
            }
            // Cases that break end with the invalidate() after the switch. Cases that return
            // either redraw on their own or not at all.
            switch (msg.what) {
            default:
                return;
            case 3:
                // camera started
                showTestLicenseToast(so);
                // Re-enables the switch button that CameraSwitchClickListener disabled while the
                // facing change was pending.
                so.cameraSwitchButton.setEnabled(true);
                so.cameraSwitchButton.setCameraFacingDirection(so.engine.getFacingIndex());
                // Preview and result points are mirrored when the facing index is 1. The
                // transforms are rebuilt only when mirroring changes, using the frame size the
                // camera reported in arg1/arg2.
                boolean mirror = so.engine.getFacingIndex() == 1;
                if (mirror != so.mirrored) {
                    so.mirrored = mirror;
                    so.updateTransforms(so.orientation, so.getWidth(), so.getHeight(), msg.arg1, msg.arg2);
                }
                so.feedback.start(so.getContext());
                break;
            case 4:
                // camera stopped
                so.invalidate();
                so.feedback.stop();
                return;

            // Posted for every frame, with the frame size in arg1/arg2 and the first barcode or
            // null in obj. A null obj still updates the size, and the transforms are rebuilt only
            // when the size changes.
            case 0:
                // frame result
                if (msg.arg1 != so.frameWidth || msg.arg2 != so.frameHeight) {
                    so.frameWidth = msg.arg1;
                    so.frameHeight = msg.arg2;
                    so.updateTransforms(so.orientation, so.getWidth(), so.getHeight(), so.frameWidth,
                            so.frameHeight);
                }
                so.handleTrackingResult((com.scandit.recognition.a_2) msg.obj);
                return;

            case 1:
                // reset the viewfinder after a result was shown
                refreshViewfinder();
                return;
            // onFrameResult posts this only for a non-empty list, so get(0) cannot fail. Every
            // listener receives only the first barcode of the frame.
            case 2:
                // barcodes found in a frame
                com.scandit.recognition.a_2 result = (com.scandit.recognition.a_2) ((List<?>) msg.obj)
                        .get(0);
                Iterator<ScanResultListener> it = so.resultListeners.iterator();
                while (it.hasNext()) {
                    ScanResultListener listener = it.next();
                    listener.onScanResult(result.e(), PointConverter.convert(result.h(), result.i()));
                }
                return;
            case 8:
                // orientation changed
                so.orientation = msg.arg1;
                so.updateTransforms(so.orientation, so.getWidth(), so.getHeight(), so.frameWidth, so.frameHeight);
                return;
            case 5:
                // clear the search bar
                if (so.searchBar != null) {
                    so.searchBar.reset();
                }
                break;

            case 6:
                break;

            // obj is the Boolean boxed by setViewFinderActive when it was called off the main
            // thread.
            case 7:
                // set the viewfinder active from another thread
                boolean active = (Boolean) msg.obj;
                so.setViewFinderActive(active);
                return;

            case 10:
                // invalid frame status
                so.feedback.alert();
                return;

            // arg1 carries the camera facing but only the availability in arg2 is applied.
            case 11:
                // torch availability changed
                so.torchButton.setTorchAvailability(msg.arg2);
                return;

            case 9:
                Log.i("ScanditSDK", String.format("UPDATE_OCR_STATE: %d", msg.arg1));
                so.ocrToggle.setState(msg.arg1 == 1 ? "on" : "off");
                so.updateOcrState(msg.arg1 == 1);
                return;
            }
            so.invalidate();
        }

        private static void showTestLicenseToast(ScanView so) {
            if (so.engine == null) {
                return;
            }
            String licenseName = so.engine.getLicenseName();
            if (licenseName.equals("Test")) {
                Toast.makeText(so.getContext(),
                    "Scandit SDK test license. Requires internet access.",
                    Toast.LENGTH_LONG).show();
            }
        }

        private void refreshViewfinder() {
            final ScanView so = owner.get();
            so.decodedOverlay.setShown(false);
            so.viewfinder.setShowScanOverlay(so.showScanOverlay);
            so.viewfinder.setShowCaption(so.showCaption);
            so.invalidate();
        }

    }

    public ScanView(Context context, RecognitionEngine engine,
                    CameraConfig cameraConfig, boolean showButtons, ParameterStore parameters) {
        super(context);

        this.engine = engine;
        this.showButtons = showButtons;
        this.cameraConfig = cameraConfig;

        // Handler() with no looper binds to the looper of the thread that constructs the view, and
        // all messages below run there.
        handler = new ScanViewHandler(this);

        decodedOverlay = new DecodedOverlay(context);
        viewfinder = new RoundedViewfinderOverlay(context, showButtons);
        decodedOverlay.setShown(false);
        engine.addFrameListener(this);

        torchButton = new TorchButton(context, showButtons);
        torchButton.setOnClickListener(new TorchClickListener());
        addView(torchButton);

        cameraSwitchButton = new CameraSwitchButton(context, showButtons);
        cameraSwitchButton.setOnClickListener(new CameraSwitchClickListener());
        addView(cameraSwitchButton);

        ocrToggle = null;

        // A ViewGroup skips onDraw by default; without this the viewfinder and decoded overlay
        // would never be drawn.
        setWillNotDraw(false);

        feedback = new Feedback(context);
        pinchToZoom = new PinchToZoomController(context, engine);
    }

    /**
     * Decides the camera switch button's visibility. Setting 1 shows it only on tablets and
     * setting 2 always; any other value hides it. A front camera must also be present and
     * available.
     */
    private boolean shouldShowCameraSwitch() {
        final boolean switchVisible;
        if (cameraSwitchButton.getSwitchVisibility() == 1) {
            switchVisible = cameraConfig.isTablet();
        } else {
            switchVisible = cameraSwitchButton.getSwitchVisibility() == 2;
        }
        boolean frontCameraAvailable = cameraConfig.isFrontCameraAvailable();
        boolean hasFrontCamera = cameraConfig.hasFrontCamera();
        return switchVisible && frontCameraAvailable && hasFrontCamera;
    }

    private final class TorchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Camera mode 1 switches to the on state and mode 2 to the off state; any other mode
            // ignores the click.
            switch (engine.getCameraMode()) {
                case 1:
                    torchButton.setOnState();
                    engine.setTorchEnabledAsync(true);
                    break;
                case 2:
                    torchButton.setOffState();
                    engine.setTorchEnabledAsync(false);
                    break;
            }
        }
    };

    private final class CameraSwitchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Toggles between facing indices 1 and 0. The button stays disabled until the
            // camera-started message enables it again, so repeated taps cannot queue several
            // switches.
            if (engine.getFacingIndex() == 1) {
                // disable the button, it is enabled again once the camera has started
                cameraSwitchButton.setEnabled(false);
                engine.setFacingAsync(0);
            } else {
                // disable the button, it is enabled again once the camera has started
                cameraSwitchButton.setEnabled(false);
                engine.setFacingAsync(1);
            }
        }
    };

    /**
     * Availability changes are forwarded as message 11, so the torch button is only touched on the
     * handler's thread. The weak reference lets the view be collected while the camera still holds
     * the listener.
     */
    private static class TorchAvailabilityListener implements AvailabilityListener<Integer> {
        private WeakReference<ScanView> owner;

        TorchAvailabilityListener(ScanView so) {
            owner = new WeakReference<ScanView>(so);
        }
        @Override
        public void onTorchAvailabilityChanged(final Integer facing, final Integer availability) {
            ScanView so = owner.get();
            if (so == null) {
                return;
            }
            so.handler.sendMessage(so.handler.obtainMessage(11, facing, availability));
        }
    }

    /**
     * The same instance must be passed to addTorchListener and removeTorchListener, so it is kept
     * in a field.
     */
    private AvailabilityListener<Integer> listener = new TorchAvailabilityListener(this);

    /**
     * Builds landscapeToView, which maps camera frame pixels to view pixels inside the offset
     * margins. Example: frame 1280x720, view 1000x600, offsets 20,10, no mirror or rotation. The
     * area is 960x580, so frame point (640,360) becomes (0.5,0.5), then (480,290), then view point
     * (500,300).
     */
    private void updateTransforms(int orientation, int width, int height, int frameWidth, int frameHeight) {
        // update matrices
        this.landscapeToView.reset();
        this.viewToLandscape.reset();

        // Both matrices are left as identity until a frame size is known.
        if (frameWidth == 0 || frameHeight == 0) {
            // this may happen if only the orientation changed through a handler message
            return;
        }
        
        float viewWidth = width - 2f * this.offsetX;
        float viewHeight = height - 2f * this.offsetY;
        // The order matters. The frame is normalised to 0..1 so that mirroring and rotation can
        // pivot on the centre (0.5,0.5), and only then is it scaled to view pixels and shifted by
        // the offsets.
        this.landscapeToView.postScale(1f / frameWidth, 1f / frameHeight);
        if (mirrored) {
            this.landscapeToView.postScale(-1f, 1f, 0.5f, 0.5f);
        }
        this.landscapeToView.postRotate(orientation, 0.5f, 0.5f);
        this.landscapeToView.postScale(viewWidth, viewHeight);
        this.landscapeToView.postTranslate(offsetX, offsetY);

        // This only undoes the offset and scale, giving 0..1 coordinates relative to the offset
        // area. Rotation and mirroring are not reversed here; the engine maps touch points to the
        // frame.
        this.viewToLandscape.postTranslate(-offsetX, -offsetY);
        this.viewToLandscape.postScale(1f / viewWidth, 1f / viewHeight);
    }
    
    /**
     * Switching on saves the current viewfinder and OCR rects before shrinking both. Switching off
     * restores the saved pair, or does nothing if none was ever saved.
     */
    private void updateOcrState(boolean ocrEnabled) {
        Log.i("ScanditSDK", String.format("updating ocr state=%d", ocrEnabled ? 1 : 0));
        if (!ocrEnabled) {
            if (savedViewfinder == null || savedOcrRect == null) {
                return;
            }
            viewfinder.setViewfinderRect(savedViewfinder);
            viewfinder.setOcrRect(savedOcrRect);
        } else {
            savedViewfinder = viewfinder.getViewfinderRect();
            savedOcrRect = viewfinder.getOcrRect();
            RectF nextRect = GeometryUtils.inset(viewfinder.getViewfinderRect(), 0.9f, 0.05f);
            RectF nextOcr = GeometryUtils.inset(viewfinder.getOcrRect(), 0.9f, 0.1f);
            viewfinder.setViewfinderRect(nextRect);
            viewfinder.setOcrRect(nextOcr);
        }
    }

    /**
     * Apply an image to the torch on button.
     *
     * @param torchOnImage  Image for when torch is enabled.
     * @param torchOnPressedImage Image for when torch is enabled and pressed.
     *
     */
    public void applyTorchOnImages(Bitmap torchOnImage, Bitmap torchOnPressedImage) {
        torchButton.setImage("on", torchOnImage);
        torchButton.setImage("on_pressed", torchOnPressedImage);
    }

    /**
     * Apply an image to the torch off button.
     *
     * @param torchOffImage  Image for when torch is disabled.
     * @param torchOffPressedImage Image for when torch is disabled and pressed.
     *
     */
    public void applyTorchOffImages(Bitmap torchOffImage, Bitmap torchOffPressedImage) {
        torchButton.setImage("off", torchOffImage);
        torchButton.setImage("off_pressed", torchOffPressedImage);
    }

    /**
     * Adds a listener that receives the first barcode of every frame that contains barcodes.
     *
     * @param listener The listener to add.
     */
    @SuppressWarnings("rawtypes")
    public void addResultListener(ScanResultListener listener) {
        resultListeners.add(listener);
    }

    /**
     * Handle a new tracking result.
     *
     * This method reflects the state on the ui thread. For a recognized barcode the decoded overlay is shown, and
     * the viewfinder is reset after a delay.
     *
     * @param result The current result received.
     *
     */
    protected void handleTrackingResult(com.scandit.recognition.a_2 result) {
        // onFrameResult posts a null result for frames without barcodes.
        if (result == null) {
            return;
        }

        if (result.j()) {
            feedback.alert();
        }

        boolean show = result.j() || presenceDetected;
        if (show && showScanOverlay) {
            // GUI style 1 keeps the scan overlay visible even when j() is true. Other styles hide
            // the scan overlay and caption while the decoded points are shown.
            if (result.j() && guiStyle != 1) {
                viewfinder.setShowScanOverlay(false);
                viewfinder.setShowCaption(false);
                // On these device models the decoded overlay is left hidden.
                if (Build.MODEL.equals("Glass 2 (OEM)") || Build.MODEL.equals("S1000")) {
                    // Don't display decoded overlay
                } else {
                    decodedOverlay.setShown(true);
                    decodedOverlay.setPoints(result.f());
                }
            } else {
                viewfinder.setShowScanOverlay(true);
                decodedOverlay.setShown(false);
            }

            invalidate();
            // Any pending reset is dropped and re-posted, so the viewfinder returns 1000 ms after
            // the last result shown, not the first.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000L);
        }
    }

    @Override
    public void onFrameResult(FrameState frame) {
        // Each step only posts a message, so every view update runs on the handler's thread.
        final List<com.scandit.recognition.a_2> barcodes = frame.getBarcodes();
        if (!barcodes.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(2, barcodes));
        }
        FrameStatus status = frame.getStatus();
        if (status != null && !status.isValid()) {
            handler.sendMessage(handler.obtainMessage(10));
        }
        // The rotation message is queued before the frame message. The new orientation is
        // therefore in place when that frame's size triggers a transform rebuild.
        if (frame.getRotation() != orientation) {
            handler.sendMessage(handler.obtainMessage(8, frame.getRotation(), 0));
        }

        final com.scandit.recognition.a_2 mostLikely = barcodes.isEmpty() ? null : barcodes.get(0);
        handler.sendMessage(handler.obtainMessage(0, frame.getWidth(), frame.getHeight(), mostLikely));
    }

    @Override
    public void onCameraStarted(Camera camera, Camera.Facing facing, int frameWidth, int frameHeight) {
        handler.sendMessage(handler.obtainMessage(3, frameWidth, frameHeight));
        // Registered on every start and removed on every stop, so only the running camera reports
        // torch availability.
        camera.addTorchListener(listener);
    }
    
    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onCameraStopped(Camera camera) {
        handler.sendEmptyMessage(4);
        camera.removeTorchListener(listener);
    }

    /**
     * Draws the children and places the torch and camera switch buttons.
     *
     * @param canvas
     *            The canvas of the view to be drawn on.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int searchBarHeight = 0;
        // Button visibility and positions are recomputed on every draw. A missing search bar
        // counts as zero height.
        cameraSwitchButton.setVisibility(shouldShowCameraSwitch() ? View.VISIBLE : View.GONE);
        if (searchBar != null) {
            searchBarHeight = searchBar.getHeight();
        }
        torchButton.updatePosition(getWidth(), getHeight(), searchBarHeight);
        cameraSwitchButton.updatePosition(getWidth(), getHeight(), searchBarHeight);
    }
    

    /**
     * Set the view finder offset. The offset is the number of pixels to add as margin around the view finder.
     *
     * @param x
     *            The horizontal view finder offset in the view's coordinate system.
     * @param y
     *            The vertical view finder offset in the view's coordinate system.
     */
    @Override
    public void setViewfinderOffset(int x, int y) {
        // New offsets are used only by the next updateTransforms call, which runs on a size,
        // orientation, frame size or mirroring change.
        offsetX = x;
        offsetY = y;
    }
    
    /**
     * Returns the current transformation that is applied to the recognition results in order to draw them on the view.
     * It can be used to compute view points based on camera points or the other way around.
     *
     * @return the current transform from camera to view space
     */
    public Matrix getLandscapeToViewTransform() {
        // Returns the live matrix, which later updates reset and rebuild in place.
        return landscapeToView;
    }

    /** Draw the view.
     * 
     *  Draw the various view finder objects and barcode overlays.
     *
     * @param canvas
     *            The canvas to draw on.
     *
     */
    @Override
    protected void onDraw(Canvas canvas) {
        viewfinder.draw(canvas);

        // The viewfinder is drawn in view pixels. The decoded overlay is drawn through
        // landscapeToView, so its points are in frame pixels. save/restore keeps that matrix off
        // later drawing.
        canvas.save();
        canvas.concat(landscapeToView);
            
        decodedOverlay.draw(canvas);
        
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewfinder.setSize(w, h);
        
        // Uses the display rotation, because no frame rotation may have arrived yet when the size
        // changes.
        int absRotation = DisplayUtils.getDisplayRotation(getContext());
        updateTransforms(absRotation, w, h, frameWidth, frameHeight);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float coords[] = {event.getX(), event.getY()};
        viewToLandscape.mapPoints(coords);
        PointF point = new PointF(coords[0], coords[1]);

        // A tap is an ACTION_UP within 100 ms of its ACTION_DOWN. Longer presses and pinches do
        // not trigger focus.
        if (tapToFocusEnabled && event.getAction() == MotionEvent.ACTION_UP && (event.getEventTime() - event.getDownTime() < 100)) {
            engine.postTouchFocus(point);
        }
        pinchToZoom.onTouch(event);
        // Every event is consumed, so the pinch controller sees the whole gesture.
        return true;
    }

    @Override
    public void setAutoFocusOnTapEnabled(boolean enabled) {
        tapToFocusEnabled = enabled;
    }

    @Override
    public void setBeepEnabled(boolean enabled) {
        feedback.setBeepEnabled(enabled);
    }

    @Override
    public void setCameraSwitchBackContentDescription(String value) {
        cameraSwitchButton.setContentDescriptionWhenBack(value);
    }

    @Override
    public void setCameraSwitchFrontContentDescription(String value) {
        cameraSwitchButton.setContentDescriptionWhenFront(value);
    }

    /**
     * Set the visibility of the camera toggle button.
     *
     * @param visibility 1 to show it on tablets only, 2 to show it always; any other value hides it
     */
    @Override
    public void setCameraSwitchVisibility(int visibility) {
        if (android.os.Build.MODEL.equals("GT-P1000")) {
            visibility = View.VISIBLE;
        }
        cameraSwitchButton.setSwitchVisibility(visibility);
        invalidate();
    }

    @Override
    public void setGuiStyle(int guiStyle) {
        // guiStyle starts at 0, and the constructor already builds a rounded overlay. Setting 0
        // first is therefore a no-op.
        if (this.guiStyle == guiStyle) {
            return;
        }
        this.guiStyle = guiStyle;
        ViewfinderOverlay currentOverlay = viewfinder;
        switch (guiStyle) {
            case 1:
                viewfinder = new LinearViewfinderOverlay(getContext(), showButtons, viewfinder);
                showScanOverlay = true;
                break;
            case 0:
                viewfinder = new RoundedViewfinderOverlay(getContext(), showButtons, viewfinder);
                showScanOverlay = true;
                break;
            case 2:
                // Style 2 keeps the current overlay and hides both the scan overlay and the
                // decoded overlay.
                showScanOverlay = false;
        }
        if (currentOverlay != null && viewfinder != null) {
            viewfinder.setViewfinderRect(currentOverlay.getViewfinderRect());
            viewfinder.setOcrRect(currentOverlay.getOcrRect());
        }
        // A newly created overlay has no size until the next onSizeChanged, so it is given the
        // current size here.
        viewfinder.setSize(getWidth(), getHeight());
        viewfinder.setShowCaption(showCaption);
        viewfinder.setShowScanOverlay(showScanOverlay);
        decodedOverlay.setShown(showScanOverlay);
        invalidate();
    }

    public void setInfoBannerY(float y) {
        Log.w("ScanditSDK", "The method 'setInfoBannerY' is deprecated and has no"
                        + " functionality anymore. You can safely remove it from your app");
    }

    public void setLeftButtonCaption(String leftButtonCaption) {
        Log.w("ScanditSDK", "The function 'setLeftButtonCaption' is deprecated and has"
                        + " no functionality anymore.");
    }

    public void setLeftButtonCaptionWhenKeypadVisible(String leftButtonCaptionWhenKeypadVisible) {
        Log.w("ScanditSDK",
                        "The function 'setLeftButtonCaptionWhenKeypadVisible' is deprecated and has"
                                        + " no functionality anymore.");
    }

    /*
     * Set/unset zoom-to-pinch feature
     *
     * @param enabled true for enabling, false otherwise
     */
    @Override
    public void setPinchToZoomEnabled(boolean enabled) {
        this.pinchToZoom.setEnabled(enabled);
    }

    public void setRightButtonCaption(String rightButtonCaption) {
        Log.w("ScanditSDK", "The function 'setRightButtonCaption' is deprecated and"
                        + " has no functionality anymore.");
    }

    public void setRightButtonCaptionWhenKeypadVisible(String rightButtonCaptionWhenKeypadVisible) {
        Log.w("ScanditSDK",
                        "The function 'setRightButtonCaptionWhenKeypadVisible' is deprecated and "
                                        + "has no functionality anymore.");
    }

    public void setSearchBarKeyboardType(int inputType) {
        if (searchBar != null) {
            searchBar.setInputType(inputType);
        }
    }

    public void setSearchBarPlaceholderText(String text) {
        if (searchBar != null) {
            searchBar.setHint(text);
        }
    }

    public void setTextForBarcodeDecodingInProgress(String text) {
        Log.w("ScanditSDK", "The function 'setTextForBarcodeDecodingInProgress' is"
                        + " deprecated and has no functionality anymore.");
    }

    public void setTextForBarcodePresenceDetected(String text) {
        Log.w("ScanditSDK", "The function 'setTextForBarcodePresenceDetected' is deprecated"
                        + " and has no functionality anymore.");
    }

    public void setTextForInitialScanScreenState(String text) {
        Log.w("ScanditSDK", "The function 'setTextForInitialScanScreenState' is deprecated"
                        + " and has no functionality anymore.");
    }

    public void setTextForMostLikelyBarcodeUIElement(String text) {
        Log.w("ScanditSDK", "The function 'setTextForMostLikelyBarcodeUIElement' is"
                        + " deprecated and has no functionality anymore.");
    }

    public void setTextIfNoBarcodeWasRecognized(String text) {
        Log.w("ScanditSDK", "The function 'setTextIfNoBarcodeWasRecognized' is deprecated"
                        + " and has no functionality anymore.");
    }

    public void setTextToSuggestManualEntry(String text) {
        Log.w("ScanditSDK", "The function 'setTextToSuggestManualEntry' is deprecated"
                        + " and has no functionality anymore.");
    }

    public void setTitleMessage(String title) {
        Log.w("ScanditSDK", "The function 'setTitleMessage' is deprecated and has no "
                        + "functionality anymore.");
    }

    @Override
    public void setTorchEnabled(boolean enabled) {
        torchButton.setVisibleIfTorchAvailable(enabled);
    }

    @Override
    public void setTorchOffContentDescription(String text) {
        torchButton.setContentDescriptionWhenOff(text);
    }

    /** 
     * Set the image on the torch icon (deprecated).
     * 
     * This sets the torch disabled icon, for both the normal and the pressed state.
     * 
     * @param torchOffTexture The image to set.
     */
    @Override
    public void setTorchOffImage(Bitmap torchOffTexture) {
        Log.w("ScanditSDK", "The function 'setTorchOffImage(Bitmap)' is deprecated. Use setTorchOffImage(Bitmap,Bitmap) instead.");
        // The deprecated single-image form uses the same bitmap for the normal and the pressed
        // state.
        applyTorchOffImages(torchOffTexture, torchOffTexture);
    }

    @Override
    public void setTorchOnContentDescription(String text) {
        torchButton.setContentDescriptionWhenOn(text);
    }

    /** 
     * Set the image on the torch icon (deprecated).
     * 
     * This sets the torch enabled icon, for both the normal and the pressed state.
     * 
     * @param torchOnTexture The image to set.
     */
    @Override
    public void setTorchOnImage(Bitmap torchOnTexture) {
        Log.w("ScanditSDK", "The function 'setTorchOnImage(Bitmap)' is deprecated. Use setTorchOnImage(Bitmap,Bitmap) instead.");
        applyTorchOnImages(torchOnTexture, torchOnTexture);
    }

    @Override
    public void setVibrateEnabled(boolean enabled) {
        feedback.setVibrateEnabled(enabled);
    }

    @Override
    public void setViewFinderActive(boolean active) {
        // Off the main thread, message 7 is posted and its handler calls this method again.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            viewfinder.setActive(active);
            invalidate();
        } else {
            handler.sendMessage(handler.obtainMessage(7, active));
        }
    }

    @Override
    public void setViewfinderCenter(PointF center) {
        // Both rects are moved by the same call, so the OCR rect keeps its place relative to the
        // viewfinder.
        viewfinder.setViewfinderRect(GeometryUtils.translate(viewfinder.getViewfinderRect(), center));
        viewfinder.setOcrRect(GeometryUtils.translate(viewfinder.getOcrRect(), center));
        invalidate();
    }

    public void setViewfinderCornerRadius(int w) {
        viewfinder.setCornerRadius(w);
        invalidate();
    }

    public void setViewfinderDecodedLineWidth(int w) {
        decodedOverlay.setLineWidth(w);
        invalidate();
    }

    public void setViewfinderLineWidth(int w) {
        viewfinder.setStrokeWidth(w);
        invalidate();
    }
}
