package app.camera;

import app.engine.FrameState;

/**
 * Follows a recognition engine (RecognitionEngine.addFrameListener): its camera starting and
 * stopping, its messages and the result of every processed frame.
 */
public interface CameraListener {
    void onCameraStarted(Camera camera, Camera.Facing facing, int frameWidth, int frameHeight);

    void onMessage(String message);

    void onCameraStopped(Camera camera);

    void onFrameResult(FrameState frame);
}
