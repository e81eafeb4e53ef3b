/*
 * Builds synthetic grayscale images for camera tests: a white luminance plane, its NV21 form with
 * neutral chroma, and QR or Code 128 codes that ZXing encoders draw into a plane around a given
 * centre.
 */
package app.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/** Synthetic camera images: white luminance planes with codes drawn by ZXing's encoders. */
public class TestImages {
    public static byte[] white(int width, int height) {
        byte[] luminance = new byte[width * height];
        Arrays.fill(luminance, (byte) 255);
        return luminance;
    }

    /** A white NV21 frame: luminance, then neutral chroma. */
    public static byte[] nv21(byte[] luminance) {
        // copyOf pads to 1.5 times the length with zeros, and the chroma tail is then set to 128;
        // an 8-byte plane becomes 12 bytes.
        byte[] frame = Arrays.copyOf(luminance, luminance.length * 3 / 2);
        Arrays.fill(frame, luminance.length, frame.length, (byte) 128);
        return frame;
    }

    public static void qr(byte[] luminance, int width, String text, int centreX, int centreY, int size) throws Exception {
        draw(luminance, width, new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size), centreX, centreY, false);
    }

    /** A Code 128 code, its bars vertical, or horizontal when turned (the code turned 90 degrees). */
    public static void code128(byte[] luminance, int width, String text, int centreX, int centreY, int length, boolean turned) throws Exception {
        draw(luminance, width, new Code128Writer().encode(text, BarcodeFormat.CODE_128, length, 60), centreX, centreY, turned);
    }

    private static void draw(byte[] luminance, int width, BitMatrix matrix, int centreX, int centreY, boolean turned) {
        // A turned code swaps the matrix's width and height, and each pixel reads the matrix at
        // (y, x).
        int w = turned ? matrix.getHeight() : matrix.getWidth(), h = turned ? matrix.getWidth() : matrix.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean dark = turned ? matrix.get(y, x) : matrix.get(x, y);
                // The index is not clipped, so the caller must keep the whole code inside the
                // image; a 100-wide code centred at x 40 would write outside its row.
                luminance[(centreY - h / 2 + y) * width + centreX - w / 2 + x] = (byte) (dark ? 0 : 255);
            }
        }
    }
}
