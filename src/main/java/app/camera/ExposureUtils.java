package app.camera;

public class ExposureUtils {
    /** The exposure index nearest the desired compensation, within the device's bounds. */
    public static int computeIndex(float desired, float step, int min, int max) {
        return Math.max(min, Math.min(max, Math.round(desired / step)));
    }
}
