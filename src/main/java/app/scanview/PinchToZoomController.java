package app.scanview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.engine.RecognitionEngine;

/**
 * Turns a two-finger pinch on the scan view into the camera's zoom level: spreading the fingers
 * zooms in, pinching them together zooms out.
 */
public class PinchToZoomController {

    /** Zoom levels per doubling of the distance between the fingers. */
    private static final float LEVELS_PER_DOUBLING = 10f;

    private final ScaleGestureDetector detector;
    private boolean enabled = true;
    private float level = 0f;

    public PinchToZoomController(Context context, final RecognitionEngine engine) {
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector gesture) {
                float next = Math.max(0f, level + (float) (Math.log(gesture.getScaleFactor()) / Math.log(2)) * LEVELS_PER_DOUBLING);
                if (Math.round(next) != Math.round(level)) {
                    engine.setZoomLevelAsync(Math.round(next));
                }
                level = next;
                return true;
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onTouch(MotionEvent event) {
        if (enabled) {
            detector.onTouchEvent(event);
        }
    }
}
