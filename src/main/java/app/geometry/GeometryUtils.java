package app.geometry;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Rectangle helpers for the viewfinder, whose rectangles are relative to the view (0..1).
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    /**
     * Returns a rectangle with the same centre, widthFactor times as wide and heightFactor times
     * as high. Example: (0,0,1,1) with 0.9 and 0.1 gives (0.05,0.45,0.95,0.55).
     */
    public static RectF inset(RectF rect, float widthFactor, float heightFactor) {
        float dx = rect.width() * (1f - widthFactor) / 2f;
        float dy = rect.height() * (1f - heightFactor) / 2f;
        return new RectF(rect.left + dx, rect.top + dy, rect.right - dx, rect.bottom - dy);
    }

    /**
     * Returns a rectangle of the same size centred on center.
     */
    public static RectF translate(RectF rect, PointF center) {
        RectF moved = new RectF(rect);
        moved.offset(center.x - rect.centerX(), center.y - rect.centerY());
        return moved;
    }
}
