// Stand-in for the scanner vendor's native engine (com.scandit.recognition): the recognition
// context. Decoding hands on to ZXing (com.google.zxing:core): the frame's luminance plane, cropped
// to the recognizer's areas and turned as its rotation type says, every code found reported to the
// recognizer's session with its text, outline and symbology group. No key is checked.
package com.scandit.recognition;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class i {
    private static final EnumSet<BarcodeFormat> MATRIX = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC);
    private static final EnumSet<BarcodeFormat> STACKED = EnumSet.of(BarcodeFormat.PDF_417);
    private static final EnumSet<BarcodeFormat> LINEAR = EnumSet.of(BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);

    private static LogCallback logCallback;
    private static long handles = 0;

    private final long handle;
    private long frames = 0;
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;
    final List<b_2> recognizers = new ArrayList<>();

    private i() {
        synchronized (i.class) {
            handle = ++handles;
        }
    }

    public static void h(LogCallback callback) {
        logCallback = callback;
    }

    public static i d(Context context, String appKey, String deviceId) {
        return new i();
    }

    public long b() {
        return handle;
    }

    /** The device's location, kept with the context. */
    public void i(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Starts over: the sessions forget their codes. */
    public void j() {
        for (b_2 recognizer : recognizers) recognizer.session.set(Collections.<a_2>emptyList());
    }

    /** Ends the current frame sequence. */
    public void e() {
        log("frame sequence ended after " + frames + " frames");
        frames = 0;
    }

    /** Decodes one frame for every recognizer of this context. */
    public void g(f_2 info, byte[] data) {
        int width = info.e(), height = info.d(), rowBytes = info.rowBytes();
        if (data == null || width <= 0 || height <= 0 || info.offset() + (long) rowBytes * (height - 1) + width > data.length) {
            String message = "frame data does not hold a " + width + "x" + height + " luminance plane";
            log(message);
            throw new e_2(message);
        }
        frames++;
        for (b_2 recognizer : recognizers) {
            d_2 settings;
            synchronized (recognizer) {
                settings = recognizer.settings;
            }
            recognizer.session.set(decode(info, data, settings));
        }
    }

    private static void log(String message) {
        if (logCallback != null) logCallback.log(message);
    }

    private static List<a_2> decode(f_2 info, byte[] data, d_2 settings) {
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (settings.isEnabled(a_2.o)) formats.addAll(LINEAR);
        if (settings.isEnabled(a_2.p)) formats.addAll(MATRIX);
        if (settings.isEnabled(a_2.s)) formats.addAll(STACKED);
        if (formats.isEmpty()) return Collections.emptyList();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

        // the restricted area alone, or the primary area (whole frame when unset) and then the secondary one
        List<RectF> areas = settings.restrictedArea != null ? Arrays.asList(settings.restrictedArea)
                : Arrays.asList(settings.primaryArea != null ? settings.primaryArea : new RectF(0, 0, 1, 1), settings.secondaryArea);
        for (int k = 0; k < areas.size(); k++) {
            if (areas.get(k) == null) continue;
            PointF hotSpot = k == 1 ? settings.secondaryHotSpot : settings.primaryHotSpot;
            for (int turn : b_2.turns(settings.rotation)) {
                List<a_2> codes = decodeArea(info, data, areas.get(k), turn, hints);
                if (!codes.isEmpty()) {
                    sortByDistance(codes, hotSpot, info.e(), info.d());
                    return codes;
                }
            }
        }
        return Collections.emptyList();
    }

    private static List<a_2> decodeArea(f_2 info, byte[] data, RectF area, int turn, Map<DecodeHintType, Object> hints) {
        int frameWidth = info.e(), frameHeight = info.d();
        int left = clamp(Math.round(Math.min(area.left, area.right) * frameWidth), frameWidth);
        int top = clamp(Math.round(Math.min(area.top, area.bottom) * frameHeight), frameHeight);
        int right = clamp(Math.round(Math.max(area.left, area.right) * frameWidth), frameWidth);
        int bottom = clamp(Math.round(Math.max(area.top, area.bottom) * frameHeight), frameHeight);
        int w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0) return new ArrayList<>();

        // the crop's luminance, turned clockwise by turn degrees
        boolean across = turn == 90 || turn == 270;
        int tw = across ? h : w, th = across ? w : h;
        byte[] turned = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int row = info.offset() + (top + y) * info.rowBytes() + left;
            for (int x = 0; x < w; x++) {
                int tx = turn == 90 ? h - 1 - y : turn == 180 ? w - 1 - x : turn == 270 ? y : x;
                int ty = turn == 90 ? x : turn == 180 ? h - 1 - y : turn == 270 ? w - 1 - x : y;
                turned[ty * tw + tx] = data[row + x];
            }
        }

        Result[] results;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(turned, tw, th, 0, 0, tw, th, false);
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return new ArrayList<>();
        }

        List<a_2> codes = new ArrayList<>();
        for (Result result : results) {
            ResultPoint[] points = result.getResultPoints();
            if (points == null || points.length == 0) continue;
            PointF[] outline = new PointF[points.length];
            for (int n = 0; n < points.length; n++) {
                // back from the turned crop to frame pixels
                float tx = points[n].getX(), ty = points[n].getY();
                float x = turn == 90 ? ty : turn == 180 ? w - 1 - tx : turn == 270 ? w - 1 - ty : tx;
                float y = turn == 90 ? h - 1 - tx : turn == 180 ? h - 1 - ty : turn == 270 ? tx : ty;
                outline[n] = new PointF(left + x, top + y);
            }
            BarcodeFormat format = result.getBarcodeFormat();
            int group = MATRIX.contains(format) ? a_2.p : STACKED.contains(format) ? a_2.s : a_2.o;
            codes.add(new a_2(result.getText(), outline, group));
        }
        return codes;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private static void sortByDistance(List<a_2> codes, final PointF hotSpot, final int width, final int height) {
        if (hotSpot == null) return;
        Collections.sort(codes, (a, b) -> Float.compare(distance(a, hotSpot, width, height), distance(b, hotSpot, width, height)));
    }

    private static float distance(a_2 code, PointF hotSpot, int width, int height) {
        float dx = code.h() / width - hotSpot.x, dy = code.i() / height - hotSpot.y;
        return dx * dx + dy * dy;
    }
}
