/*
 * Tests the scan view's torch and camera-switch buttons, tap-to-focus and result delivery against
 * the process-wide recognition engine, with ShadowFeedCamera as the camera and CameraFeed
 * supplying images. start() builds an activity, starts capture, creates the view around the engine
 * and restarts the camera, then waits until a toast appears, which these tests take as the camera
 * being up. Work runs both on the engine's thread and on the paused main looper, so runUntil
 * alternately advances the looper and sleeps in real time until a condition holds. @After stops
 * the engine because the next test gets the same instance.
 */
package app.scanview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zendara.caservicetech.host.CameraFeed;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.ParameterStore;
import app.camera.Camera;
import app.camera.CameraListener;
import app.camera.ShadowFeedCamera;
import app.camera.config.CameraConfig;
import app.engine.FrameState;
import app.engine.RecognitionEngine;
import app.engine.StartRequest;
import lib.result.ScanResultListener;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFeedCamera.class)
public class ScanViewTest {
    private RecognitionEngine engine;
    private ScanView view;

    /** Starts the engine with a scan view as CarrierServiceScandit does, and waits for the camera. */
    @Before
    public void start() {
        // Uses the device model Robolectric reports; the focus test restarts with a different
        // model.
        start(Build.MODEL);
    }

    private void start(String model) {
        CameraFeed.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ParameterStore settings = ParameterStore.create();
        CameraConfig config = CameraConfig.create(activity, model);
        engine = RecognitionEngine.getInstance();
        engine.startCapture(new StartRequest(activity, settings, config, false, "app-key", "device"));
        view = new ScanView(activity, engine, config, true, settings);
        engine.restartCameraAsync(false, null);
        runUntil(() -> ShadowToast.shownToastCount() > 0);
    }

    @After
    public void stop() {
        engine.runOnEngineThread(null);
    }

    private static void runUntil(BooleanSupplier done) {
        // At most 1000 rounds of 10 ms looper time plus 10 ms real sleep, about 10 s of each,
        // before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void torchButtonSwitchesTheEnginesTorchMode() {
        // The torch is the view's first child and the camera switch its second; the tests rely on
        // that order.
        View torch = view.getChildAt(0);
        runUntil(() -> torch.getVisibility() == View.VISIBLE);

        torch.performClick();
        // Mode 2 goes with the torch flash mode and mode 1 with off; each wait needs both the
        // engine and the camera parameters to agree.
        runUntil(() -> engine.getCameraMode() == 2 && "torch".equals(flashMode()));
        assertEquals("Torch on", torch.getContentDescription());

        torch.performClick();
        runUntil(() -> engine.getCameraMode() == 1 && "off".equals(flashMode()));
        assertEquals("Torch off", torch.getContentDescription());
    }

    @Test
    public void tapFocusesTheCameraWhereTheViewWasTouched() throws Exception {
        // The start before the test used the build's model, so the engine is stopped and started
        // again with a model that focuses by area.
        stop();
        start("Nexus 5"); // a model whose camera focuses by area
        android.hardware.Camera camera = ShadowFeedCamera.lastOpened();
        // Lets the shadow camera parameters report one supported focus area.
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        CameraFeed.show(new File("examples/qr.png"));
        // A 480 × 640 portrait layout; the wait below ends once the view has a non-identity
        // transform from landscape frames to itself.
        view.layout(0, 0, 480, 640);
        runUntil(() -> !view.getLandscapeToViewTransform().isIdentity());

        // The view lies 100 px right of and 200 px below the screen's corner; the tap is a quarter
        // of the way into it, (0.25, 0.25), which the back camera's frame shows at (0.25, 0.75).
        MotionEvent tap = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 220, 360, 0);
        // The raw tap (220, 360) shifted by (-100, -200) gives (120, 160) in the view: 120 / 480 =
        // 0.25 and 160 / 640 = 0.25.
        tap.offsetLocation(-100, -200);
        view.dispatchTouchEvent(tap);
        // The frame point (0.25, 0.75) in focus-area units is x = -1000 + 0.25 × 2000 = -500 and y
        // = 500, and the expected area reaches 200 either way.
        Rect around = new Rect(-700, 300, -300, 700);
        runUntil(() -> around.equals(camera.getParameters().getFocusAreas().get(0).rect));
    }

    private static String flashMode() {
        return ShadowFeedCamera.lastOpened().getParameters().getFlashMode();
    }

    @Test
    public void cameraSwitchIsEnabledAgainWhenTheOtherCameraStarts() {
        View cameraSwitch = view.getChildAt(1);

        cameraSwitch.performClick();
        // Disabled at once on click, before the other camera has started.
        assertFalse(cameraSwitch.isEnabled());

        runUntil(cameraSwitch::isEnabled);
        // Facing index 1 is the camera switched to.
        assertEquals(1, engine.getFacingIndex());
    }

    @Test
    public void eachListenerGetsTheFirstCodeOncePerFrameWithCodes() throws Exception {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        view.addResultListener((ScanResultListener<Object>) (data, where) -> first.add(data));
        view.addResultListener((ScanResultListener<Object>) (data, where) -> second.add(data));
        AtomicInteger framesWithCodes = new AtomicInteger();
        CameraListener counter = new CameraListener() {
            @Override
            public void onCameraStarted(Camera camera, Camera.Facing facing, int frameWidth, int frameHeight) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onCameraStopped(Camera camera) {
            }

            @Override
            public void onFrameResult(FrameState frame) {
                if (!frame.getBarcodes().isEmpty()) {
                    framesWithCodes.incrementAndGet();
                }
            }
        };
        engine.addFrameListener(counter);

        CameraFeed.show(new File("examples/qr.png"));
        // Waits for at least three frames that carried codes.
        runUntil(() -> framesWithCodes.get() >= 3);
        engine.runOnEngineThread(null);
        // Stopping first fixes the frame count; idling the main looper then runs whatever it still
        // has queued, so the counts below compare final totals.
        shadowOf(Looper.getMainLooper()).idle();

        // One delivery per frame with codes, the same data in both listeners, and the first
        // delivery is the QR image's text.
        assertEquals(framesWithCodes.get(), first.size());
        assertEquals(first, second);
        assertEquals("SVC-100 lock box 1000001", first.get(0));
    }
}
