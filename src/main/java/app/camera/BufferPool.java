package app.camera;

/**
 * The preview buffers of one open camera: a released frame's buffer goes back to the camera for
 * the next frame, so no more than the buffers handed out at the start are ever in flight.
 */
public class BufferPool {
    private final android.hardware.Camera device;
    private final int size;
    private boolean closed = false;

    BufferPool(android.hardware.Camera device, int size, int count) {
        this.device = device;
        this.size = size;
        for (int n = 0; n < count; n++) {
            device.addCallbackBuffer(new byte[size]);
        }
    }

    /** Buffers released after the camera closed, or of another size, are dropped. */
    public synchronized void recycle(byte[] buffer) {
        if (!closed && buffer != null && buffer.length == size) {
            device.addCallbackBuffer(buffer);
        }
    }

    synchronized void close() {
        closed = true;
    }
}
