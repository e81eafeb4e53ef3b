/*
 * Callback that is handed a camera frame, its camera status and the frame state.
 */
package app.engine;

import app.camera.frame.CameraStatus;
import app.camera.frame.Frame;

public interface ResultCallback {
    void onFrame(Frame frame, CameraStatus status, FrameState frameState);
}
