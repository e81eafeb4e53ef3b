package app.scanview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * View finder that draws a single line across the middle of the viewfinder rectangle.
 */
public class LinearViewfinderOverlay extends ViewfinderOverlay {

    private Paint linePaint;

    public LinearViewfinderOverlay(Context context, boolean showButtons, ViewfinderOverlay oldViewfinder) {
        super(context, showButtons, oldViewfinder);
    }

    @Override
    void drawOverlay(Context context, Canvas canvas, Rect rect) {
        canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), linePaint);
    }

    @Override
    protected void initPaint() {
        // Created before super.initPaint(), which calls the setColor and setStrokeWidth overrides.
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        super.initPaint();
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        linePaint.setColor(color);
    }

    @Override
    public void setStrokeWidth(int w) {
        super.setStrokeWidth(w);
        linePaint.setStrokeWidth(dp(w));
    }
}
