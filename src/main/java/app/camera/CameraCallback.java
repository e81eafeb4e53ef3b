package app.camera;

/**
 * What the camera reports to its owner.
 */
public interface CameraCallback {
    void onCameraOpened(Camera camera, Camera.Facing facing, int frameWidth, int frameHeight);

    void onCameraError(String error);

    void onCameraClosed(Camera camera);
}
