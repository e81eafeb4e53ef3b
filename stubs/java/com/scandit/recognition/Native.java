// Stand-in for the scanner vendor's native engine (com.scandit.recognition.Native, its JNI entry
// points): only the members the app calls. The licence name cannot be checked here, so it is the
// vendor's "Test" licence for any key; device name, orientation and facing reports have no use in
// the ZXing decoder behind this stand-in and are dropped.
package com.scandit.recognition;

import java.nio.ByteBuffer;

public class Native {
    public static String sc_license_name() {
        return "Test";
    }

    public static void sc_recognition_context_set_device_name(long context, String name) {
    }

    public static void sc_recognition_context_report_device_orientation(long context, int orientation) {
    }

    public static void sc_recognition_context_report_camera_facing_direction(long context, int facing) {
    }

    /** Copies one chroma plane into every second byte of dst, starting at dstOffset. */
    public static void sc_copy_direct_uv_buffer_plane(ByteBuffer src, byte[] dst, int dstOffset, int halfWidth, int pixelStride, int rowStride, int halfHeight) {
        for (int r = 0; r < halfHeight; r++) {
            for (int c = 0; c < halfWidth; c++) {
                dst[dstOffset + r * 2 * halfWidth + 2 * c] = src.get(r * rowStride + c * pixelStride);
            }
        }
    }

    public static int SC_DEVICE_ORIENTATION_UNKNOWN_get() {
        return 0;
    }

    public static int SC_DEVICE_ORIENTATION_PORTRAIT_get() {
        return 1;
    }

    public static int SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get() {
        return 2;
    }

    public static int SC_DEVICE_ORIENTATION_LANDSCAPE_LEFT_get() {
        return 3;
    }

    public static int SC_DEVICE_ORIENTATION_LANDSCAPE_RIGHT_get() {
        return 4;
    }

    public static int SC_CAMERA_FACING_DIRECTION_BACK_get() {
        return 1;
    }

    public static int SC_CAMERA_FACING_DIRECTION_FRONT_get() {
        return 2;
    }

    // focus modes are bit flags: a camera's supported modes are or-ed together
    public static int SC_CAMERA_FOCUS_MODE_AUTO_get() {
        return 1;
    }

    public static int SC_CAMERA_FOCUS_MODE_MANUAL_get() {
        return 2;
    }

    public static int SC_CAMERA_FOCUS_MODE_FIXED_get() {
        return 4;
    }
}
