/*
 * Interface shared by the pooled DataFrame and the reusable YuvFrame, exposing raw bytes with
 * their metadata, the dimensions, and a release call.
 */
package app.camera.frame;

import com.scandit.recognition.f_2;

public interface Frame {
    public enum PixelFormat {
        YCrCb_420,
        YCbCr_420,
        UNKNOWN
    }

    public static class FrameData {
        public byte[] data;
        public f_2 frameInfo;
    }
    public FrameData getData();

    public int getHeight();

    public int getWidth();

    public void release();
}
