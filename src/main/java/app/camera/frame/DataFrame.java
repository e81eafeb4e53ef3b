/*
 * Frame backed by a byte array taken from a BufferPool, plus its f_2 metadata. Height and width
 * come from the metadata's d() and e(), and release hands the array back to the pool.
 */
package app.camera.frame;

import com.scandit.recognition.f_2;

import app.camera.BufferPool;

public class DataFrame implements Frame {

    byte[] data;
    f_2 frameInfo;
    BufferPool pool;

    public DataFrame(final byte[] data,
                     f_2 frameInfo,
                     BufferPool pool) {
        this.data = data;
        this.frameInfo = frameInfo;
        this.pool = pool;
    }

    @Override
    public FrameData getData() {
        // Builds a new FrameData on each call, but every one of them refers to this frame's same
        // array and metadata objects.
        FrameData frame = new FrameData();
        frame.data = data;
        frame.frameInfo = frameInfo;
        return frame;
    }

    @Override
    public int getHeight() {
        return frameInfo.d();
    }

    @Override
    public int getWidth() {
        return frameInfo.e();
    }

    @Override
    public void release() {
        // The frame keeps its reference after recycling, so getData still returns the same array
        // afterwards.
        pool.recycle(data);
    }
}
