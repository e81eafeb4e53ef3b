package app.camera;

import app.camera.frame.CameraStatus;
import app.camera.frame.Frame;

/**
 * Receives the camera's frames; each frame must be released.
 */
public interface FrameCallback {
    void onFrame(Frame frame, CameraStatus status);
}
