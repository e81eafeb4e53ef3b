package app.engine;

import android.graphics.PointF;

public class PointConverter {
    /** A code's centre, in frame pixels, as a point. */
    public static PointF convert(float x, float y) {
        return new PointF(x, y);
    }
}
