package app.engine;

import app.camera.frame.CameraStatus;
import app.camera.frame.Frame;

/**
 * A camera frame on its way to the engine thread.
 */
public class FramePacket {
    public Frame frame;
    public CameraStatus status;
}
