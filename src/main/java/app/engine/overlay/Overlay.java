package app.engine.overlay;

import android.content.Context;
import android.graphics.Matrix;

import app.engine.FramePacket;
import app.engine.FrameState;
import app.engine.OverlayListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the frames of the engine's mode 1 in place of the recognizer: it records each frame's size
 * and rotation in the frame state and releases the frame.
 */
public class Overlay {
    private final FrameState frameState;
    private final OverlayListener listener;
    private Context context = null;
    private final Matrix matrix = new Matrix();
    private final List<String> filters = new ArrayList<>();

    public Overlay(FrameState frameState, OverlayListener listener) {
        this.frameState = frameState;
        this.listener = listener;
    }

    public void attach(Context context) {
        this.context = context.getApplicationContext();
    }

    public void draw(FramePacket packet, int rotation) {
        frameState.setPreviewSize(packet.frame.getWidth(), packet.frame.getHeight());
        frameState.setRotation(rotation);
        packet.frame.release();
    }

    public void applyMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    public void setFilters(List<String> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
    }
}
