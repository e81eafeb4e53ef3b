// Stand-in for the scanner vendor's native engine (com.scandit.recognition): one recognized code.
package com.scandit.recognition;

import android.graphics.PointF;

public class a_2 {
    /** Symbology groups: o one-dimensional codes, p matrix codes (QR, Data Matrix, Aztec), s stacked codes (PDF417). */
    public static final int o = 1;
    public static final int p = 2;
    public static final int s = 3;

    private final String data;
    private final PointF[] outline;
    private final int group;

    a_2(String data, PointF[] outline, int group) {
        this.data = data;
        this.outline = outline;
        this.group = group;
    }

    public String e() {
        return data;
    }

    /** The outline in frame pixels: the corner points the decoder found. */
    public PointF[] f() {
        return outline;
    }

    /** Centre x in frame pixels. */
    public float h() {
        float sum = 0;
        for (PointF point : outline) sum += point.x;
        return sum / outline.length;
    }

    /** Centre y in frame pixels. */
    public float i() {
        float sum = 0;
        for (PointF point : outline) sum += point.y;
        return sum / outline.length;
    }

    /** Recognized, not only located: the decoder reports decoded codes only. */
    public boolean j() {
        return true;
    }

    /** The symbology group, o, p or s. */
    public int g() {
        return group;
    }
}
