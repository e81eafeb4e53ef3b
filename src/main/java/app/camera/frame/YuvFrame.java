/*
 * Reusable frame that copies a YUV_420_888 android.media.Image into one contiguous byte array: the
 * full-size Y plane first, then both chroma planes after it. The same FrameData and f_2 instance
 * are kept across copies, and the array is reallocated only when the image size changes. An
 * AtomicBoolean marks whether a completed copy is waiting; copyFrom sets it and release clears it.
 */
package app.camera.frame;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Build;

import com.scandit.recognition.Native;
import com.scandit.recognition.f_2;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class YuvFrame implements Frame {
    private FrameData frame;
    /**
     * Becomes true only at the end of copyFrom, so isReady never reports a frame whose copy was
     * still in progress.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    public YuvFrame() {
        frame = new FrameData();
        frame.frameInfo = new f_2();
    }

    @Override
    public FrameData getData() {
        return frame;
    }

    public void copyFrom(Image image) {
        // Throws before touching the buffer or metadata, so a rejected image leaves the previous
        // frame intact.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("only YUV420 images are supported");
        }

        // One full-resolution luma plane plus two quarter-size chroma planes; a 640x480 image
        // needs 307200 + 153600 = 460800 bytes.
        int size = image.getWidth() * image.getHeight() * 3 / 2;
        // The dimensions are compared with the values read back through e() and d() before the
        // metadata is updated, so the same size reuses the existing array.
        if (image.getWidth() != this.frame.frameInfo.e() || image.getHeight() != this.frame.frameInfo.d()) {
            this.frame.data = new byte[size];
        }
        this.frame.frameInfo.m(image.getWidth());
        this.frame.frameInfo.h(image.getHeight());
        this.frame.frameInfo.i(f_2.c);
        this.frame.frameInfo.j(size);

        Image.Plane[] planes = image.getPlanes();

        // extract y plane
        ByteBuffer buff = planes[0].getBuffer();
        // Chroma data starts right after the width*height luma bytes.
        int offset = image.getWidth() * image.getHeight();
        // When each row has no padding, the whole plane is copied in one bulk get. Otherwise each
        // row is read from i*rowStride and the padding bytes at the end of every row are skipped.
        if (image.getWidth() == planes[0].getRowStride()) {
            buff.get(this.frame.data, 0, image.getWidth() * image.getHeight());
        } else {
            for (int i = 0; i < image.getHeight(); i++) {
                buff.position(i * planes[0].getRowStride());
                buff.get(this.frame.data, i * image.getWidth(), image.getWidth());
            }
        }
        // extract u/v planes
        for (int i = 1; i < 3; i++) {
            // Plane 1 is written starting at offset and plane 2 at offset + 1. Each call receives
            // half the width, half the height, and that plane's own pixel and row strides.
            Native.sc_copy_direct_uv_buffer_plane(planes[i].getBuffer(), this.frame.data, offset + i - 1, image.getWidth() / 2, planes[i].getPixelStride(), planes[i].getRowStride(), image.getHeight() / 2);
        }

        ready.set(true);
    }

    public boolean isReady() {
        return ready.get();
    }

    @Override
    public int getHeight() {
        return frame.frameInfo.d();
    }

    @Override
    public int getWidth() {
        return frame.frameInfo.e();
    }

    @Override
    public void release() {
        // Clears the ready flag only if it is set; calling release on a frame that is not ready
        // changes nothing.
        ready.compareAndSet(true, false);
    }
}
