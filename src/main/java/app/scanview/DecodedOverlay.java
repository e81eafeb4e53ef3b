package app.scanview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

/**
 * Outlines the last recognized code. The points are in camera frame pixels; the scan view draws
 * this overlay through its frame-to-view transform.
 */
public class DecodedOverlay {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private PointF[] points = null;
    private boolean shown = false;

    public DecodedOverlay(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF00C853);
        setLineWidth(3);
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /** The code's outline: its corner points, or the two ends of a one-dimensional code. */
    public void setPoints(PointF[] points) {
        this.points = points;
    }

    /** The line width in dp. */
    public void setLineWidth(int width) {
        paint.setStrokeWidth(width * density);
    }

    public void draw(Canvas canvas) {
        if (!shown || points == null || points.length == 0) {
            return;
        }
        Path path = new Path();
        path.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            path.lineTo(points[i].x, points[i].y);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
