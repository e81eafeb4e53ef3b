/*
 * Exercises the process-wide recognition engine under Robolectric, with ShadowFeedCamera as the
 * camera so tests can push synthetic luminance images as preview frames. start() begins capture
 * and registers the follower, which turns camera callbacks into strings on events and each
 * processed frame's barcode list into an entry on results, then waits for the camera to report its
 * frame size. feed() and show() push images until a frame result comes back, and the tests compare
 * those lists. Because getInstance hands every test the same engine, @After stops it after each
 * test.
 */
package app.engine;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.scandit.recognition.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import app.ParameterStore;
import app.camera.Camera;
import app.camera.CameraListener;
import app.camera.ShadowFeedCamera;
import app.camera.TestImages;
import app.camera.config.CameraConfig;
import app.session.LocationCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFeedCamera.class)
public class RecognitionEngineTest {
    /**
     * Frame size given to the camera shadow; start() asserts the camera reports exactly this size,
     * so every image built from W and H matches the frames the engine expects.
     */
    private static final int W = 640, H = 480;
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecognitionEngine engine = RecognitionEngine.getInstance();
    /**
     * Filled from the engine's callbacks on another thread and read here with timed polls, so a
     * missing callback fails an assertion after the timeout instead of hanging the test.
     */
    private final BlockingQueue<List<String>> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    // follows the engine as the scan view does
    private final CameraListener follower = new CameraListener() {
        @Override
        public void onCameraStarted(Camera camera, Camera.Facing facing, int frameWidth, int frameHeight) {
            events.add("started " + facing + " " + frameWidth + "x" + frameHeight);
        }

        @Override
        public void onMessage(String message) {
            events.add(message);
        }

        @Override
        public void onCameraStopped(Camera camera) {
            events.add("stopped");
        }

        @Override
        public void onFrameResult(FrameState frame) {
            List<String> texts = new ArrayList<>();
            // One list per processed frame, in the order getBarcodes() returns them; a frame with
            // no codes still yields an empty list, which show() returns as a result.
            for (a_2 code : frame.getBarcodes()) texts.add(code.e());
            results.add(texts);
        }
    };

    @Before
    public void addBackCamera() {
        // Camera id 0 faces back with sensor orientation 90, which is why portrait frames reach
        // the engine turned 90 degrees and why the tests map view points onto the frame with a
        // quarter turn.
        CameraInfo info = new CameraInfo();
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void stop() {
        // The tests stop the engine by passing null here; the first test checks that this ends in
        // onCameraStopped, and stopping after each test keeps the shared instance from running
        // into the next.
        engine.runOnEngineThread(null);
    }

    private void start(ParameterStore settings, String model) throws InterruptedException {
        // The fourth argument is false, so frames follow the display rotation; the rotation test
        // passes true to fix it.
        engine.startCapture(new StartRequest(context, settings, CameraConfig.create(context, model), false, "key", "device"));
        engine.addFrameListener(follower);
        engine.restartCameraAsync(false, null);
        // Blocks up to 5 s for the started event; a null from the timed poll fails the test before
        // any image is fed.
        assertEquals("started BACK 640x480", events.poll(5, SECONDS));
    }

    /** Shows the camera the image once a preview buffer is free again. */
    private static void feed(byte[] luminance) throws InterruptedException {
        // Up to 50 attempts 20 ms apart, about one second, since the shadow refuses the image
        // while no preview buffer is free.
        for (int tries = 0; tries < 50 && !ShadowFeedCamera.feed(luminance, W, H); tries++) Thread.sleep(20);
    }

    /** Shows the camera the image until the engine hands on a processed frame: its codes' texts. */
    private List<String> show(byte[] luminance) throws InterruptedException {
        // Drops leftovers so a list queued during an earlier call is not taken as this image's
        // result.
        results.clear();
        // Up to 50 rounds of feeding and a 100 ms wait; null after all rounds makes the caller's
        // assertEquals fail rather than block.
        for (int tries = 0; tries < 50; tries++) {
            feed(luminance);
            List<String> texts = results.poll(100, MILLISECONDS);
            if (texts != null) return texts;
        }
        return null;
    }

    private static byte[] qr(String text) throws Exception {
        byte[] luminance = TestImages.white(W, H);
        // The QR symbol is centred at (W/2, H/2) = (320, 240), the middle of the frame.
        TestImages.qr(luminance, W, text, W / 2, H / 2, 150);
        return luminance;
    }

    @Test
    public void aStartedEngineHandsFramesBarcodesToItsFrameListeners() throws Exception {
        start(ParameterStore.create(), "Pixel 7");
        assertEquals(asList("SVC-100 4711"), show(qr("SVC-100 4711")));
        engine.runOnEngineThread(null);
        assertEquals("stopped", events.poll(5, SECONDS));
    }

    @Test
    public void turnsFramesByTheDisplayRotationUnlessItIsFixed() throws Exception {
        byte[] luminance = TestImages.white(W, H);
        // Two Code 128 symbols, one centred in the left half at (160, 240) and one in the right
        // half at (480, 240), drawn with opposite values of the boolean flag; the assertions below
        // expect exactly one of them to decode for each rotation.
        TestImages.code128(luminance, W, "ACROSS", 160, 240, 360, true);
        TestImages.code128(luminance, W, "ALONG", 480, 240, 280, false);

        // portrait: the back camera's frames are turned 90 degrees, so the code across the sensor rows reads
        start(ParameterStore.create(), "Pixel 7");
        assertEquals(asList("ACROSS"), show(luminance));
        // landscape: unturned
        shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // the engine polls the rotation every 60 ms of the (paused) clock
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // A real sleep as well, so the engine's own thread runs its rotation poll against the
        // advanced clock before the next image is fed.
        Thread.sleep(200);
        assertEquals(asList("ALONG"), show(luminance));

        // a fixed rotation keeps the portrait turn
        engine.runOnEngineThread(null);
        // Drops the stopped event left by the stop above so later polls see only new events.
        events.clear();
        // True fixes the rotation; the display is still at ROTATION_90, so decoding ACROSS shows
        // the fixed setting overrides it.
        engine.startCapture(new StartRequest(context, ParameterStore.create(), CameraConfig.create(context, "Pixel 7"), true, "key", "device"));
        engine.restartCameraAsync(false, null);
        assertEquals(asList("ACROSS"), show(luminance));
    }

    @Test
    public void searchesTheCropAreaNearestTheHotSpotFirst() throws Exception {
        ParameterStore settings = ParameterStore.create();
        // the upper half of the portrait view is the left half of the back camera's frame; its
        // centre, the hot spot, is the frame's (160, 240)
        settings.setCropRect(1, new RectF(0, 0, 1, 0.5f));
        start(settings, "Pixel 7");
        byte[] luminance = TestImages.white(W, H);
        // Measured from the hot spot (160, 240): NEAR at (170, 260) is about 22 px away, FAR at
        // (80, 80) about 179 px, and OUT at (480, 240) lies in the right half outside the crop, so
        // the expected list is NEAR then FAR with OUT absent.
        TestImages.qr(luminance, W, "FAR", 80, 80, 120);
        TestImages.qr(luminance, W, "NEAR", 170, 260, 120);
        TestImages.qr(luminance, W, "OUT", 480, 240, 120);
        assertEquals(asList("NEAR", "FAR"), show(luminance));
    }

    @Test
    public void theFocusSettingChoosesTheFocusMachine() throws Exception {
        ParameterStore legacy = ParameterStore.create();
        // A value of 0 selects the legacy focus machine; the second start uses default settings
        // and gets the other machine.
        legacy.setIntSetting("focusStateMachineEnabled", 0);
        start(legacy, "Nexus 5");
        // the legacy machine leaves the focus area to the camera
        assertNull(android.hardware.Camera.open(0).getParameters().getFocusAreas());
        engine.runOnEngineThread(null);
        assertEquals("stopped", events.poll(5, SECONDS));

        start(ParameterStore.create(), "Nexus 5");
        // Camera focus areas span -1000 to 1000 on each axis, so this rect is the central square
        // covering half the width and half the height.
        assertEquals(new Rect(-500, -500, 500, 500), android.hardware.Camera.open(0).getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void theTouchPointFocusesWhereTheFrameShowsIt() throws Exception {
        ParameterStore settings = ParameterStore.create();
        // a quarter across the portrait view and halfway down is, in the back camera's frame,
        // halfway across and three quarters down
        settings.setTouchPoint(0.25f, 0.5f);
        start(settings, "Nexus 5");
        engine.postContext(context);
        // Halfway across is x = 0 and three quarters down is y = -1000 + 0.75 × 2000 = 500 in
        // focus-area units; the expected area is that point widened by 200 each way.
        Rect around = new Rect(-200, 300, 200, 700);
        // The focus area changes only as frames are processed, so images are fed until it matches,
        // at most 50 times.
        for (int tries = 0; tries < 50 && !around.equals(focusArea()); tries++) feed(qr("A"));
        assertEquals(around, focusArea());
    }

    private static Rect focusArea() {
        List<android.hardware.Camera.Area> areas = ShadowFeedCamera.lastOpened().getParameters().getFocusAreas();
        // Null while no focus area has been set, which keeps the caller's polling loop going.
        return areas == null ? null : areas.get(0).rect;
    }

    @Test
    public void aSessionListenerPausesOrStopsTheEngine() throws Exception {
        // With 1 the engine drops frames after a result until a restart; with 2 it stops after the
        // frame, as the assertions below check.
        LocationCallback pause = codes -> 1;
        LocationCallback stop = codes -> 2;
        try {
            engine.addSessionListener(pause);
            start(ParameterStore.create(), "Pixel 7");
            assertEquals(asList("A"), show(qr("A")));
            // paused: frames are dropped until a restart
            feed(qr("A"));
            // Nothing arrives within 500 ms, which shows the frame after the first result was
            // dropped.
            assertNull(results.poll(500, MILLISECONDS));

            engine.removeSessionListener(pause);
            engine.addSessionListener(stop);
            // The restart ends the pause; under the stopping listener one frame with B comes
            // through and the stopped event follows.
            engine.restartCameraAsync(false, null);
            assertEquals(asList("B"), show(qr("B")));
            assertEquals("stopped", events.poll(5, SECONDS));
        } finally {
            engine.removeSessionListener(pause);
            engine.removeSessionListener(stop);
        }
    }
}
