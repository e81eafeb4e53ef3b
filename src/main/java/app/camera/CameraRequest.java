package app.camera;

/**
 * A preview size asked of the camera.
 */
public class CameraRequest {
    public final int width;
    public final int height;

    public CameraRequest(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
