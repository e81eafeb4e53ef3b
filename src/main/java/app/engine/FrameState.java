package app.engine;

import com.scandit.recognition.Session;
import com.scandit.recognition.a_2;

import app.status.FrameStatus;

import java.util.Collections;
import java.util.List;

/**
 * The state of the frame being processed: the codes the recognizer's session recognized in it, the
 * frame's size and rotation, and the pause and stop requests raised for the engine.
 */
public class FrameState {
    private final Session session;
    private List<a_2> frameResult = null;
    private float processingTime = 0;
    private int rotation = 0;
    private int width = 0;
    private int height = 0;
    private boolean stopRequested = false;
    private boolean pauseRequested = false;

    public FrameState(Session session) {
        this.session = session;
    }

    public void setFrameResult(List<a_2> result) {
        frameResult = result;
    }

    /** Takes the codes the session recognized in this frame. */
    public void onFrameProcessed() {
        frameResult = session.getNewlyRecognizedCodes();
    }

    /** The frame's codes, nearest the hot spot first; empty when none. */
    public List<a_2> getBarcodes() {
        return frameResult != null ? frameResult : Collections.<a_2>emptyList();
    }

    /** The located codes, or null when the frame located none. */
    public List<a_2> getLocation() {
        return hasPending() ? frameResult : null;
    }

    public boolean hasPending() {
        return frameResult != null && !frameResult.isEmpty();
    }

    /** The stand-in engine reports no frame status. */
    public FrameStatus getStatus() {
        return null;
    }

    public void recordProcessingTime(float seconds) {
        processingTime = seconds;
    }

    public void setRotation(int degrees) {
        rotation = degrees;
    }

    public int getRotation() {
        return rotation;
    }

    public void setPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Drops the codes not yet handed on. */
    public void pauseProcessing() {
        frameResult = null;
    }

    public void reset() {
        frameResult = null;
        stopRequested = false;
        pauseRequested = false;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public boolean isPauseRequested() {
        return pauseRequested;
    }

    public void resumePending() {
        pauseRequested = false;
    }
}
