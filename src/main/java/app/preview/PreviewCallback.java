/*
 * Callback that is handed a preview frame's raw bytes with its width and height.
 */
package app.preview;

public interface PreviewCallback {
    void onFrame(byte[] data, int width, int height);
}
