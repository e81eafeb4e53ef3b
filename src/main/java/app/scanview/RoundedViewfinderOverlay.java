/*
 * Draws the viewfinder as one stroked path of straight edges joined by cubic-curve corners. The
 * path is rebuilt only when drawOverlay gets a rectangle unequal to the last one, and is reused
 * otherwise. initPaint creates the path and paint that drawOverlay, setColor and setStrokeWidth
 * all use. When fitsInBounds holds, the start and end points move by the button width and spacing,
 * so the bottom edge is not drawn as one closed line.
 */
package app.scanview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * View finder that draws a rectangle with rounded corners. When a button fits,
 * a gap is left for it at the bottom right.
 * 
 */
public class RoundedViewfinderOverlay extends ViewfinderOverlay {

    private Path cornerPath;
    private Paint strokePaint;
    private Rect lastRect = null;
    
    public RoundedViewfinderOverlay(Context context, boolean showButtons) {
        this(context, showButtons, null);
    }

    public RoundedViewfinderOverlay(Context context, boolean showButtons, ViewfinderOverlay oldViewfinder) {
        super(context, showButtons, oldViewfinder);
    }

    /**
     * Each Bézier control point in addRoundedCorner sits this fraction of the way from its curve
     * endpoint toward the corner point.
     */
    private final static float ARC = 0.55222845f;

    /**
     * Curves from (x1,y1) to (x2,y2), bending toward the corner (xc,yc); for example, with x1=40
     * and xc=0 the first control x is 40 - 0.552*40 ≈ 17.9.
     */
    private void addRoundedCorner(float x1, float y1, float xc, float yc, float x2, float y2) {
        float kx1 = x1 + ARC * (xc - x1);
        float ky1 = y1 + ARC * (yc - y1);
        float kx2 = x2 + ARC * (xc - x2);
        float ky2 = y2 + ARC * (yc - y2);
        cornerPath.cubicTo(kx1, ky1, kx2, ky2, x2, y2);
    }

    @Override
    void drawOverlay(Context context, Canvas canvas, Rect rect) {
        // The last rectangle is the cache key; an equal rectangle skips the rebuild and redraws
        // the stored path.
        if (lastRect == null || !lastRect.equals(rect)) {
            cornerPath.reset();
            int buttonWidth = this.buttonMetrics.getButtonWidth();
            int buttonSpacing = this.buttonMetrics.getButtonSpacing();
            int strokeWidth = dp(2);
            boolean buttonFits = this.fitsInBounds();
            if (!buttonFits) {
                buttonWidth = 0;
                buttonSpacing = 0;
                strokeWidth = 0;
            }
            // Clamps the corner size to half the shorter side, so opposite corners never overlap;
            // with a 300x100 rect and dp(padding)=80 it gives min(50, min(150, 80)) = 50.
            int padding = Math.min(rect.height() / 2, Math.min(rect.width() / 2, dp(this.getPadding())));
            
            // start point; we need to reposition with respect to button X
            if (!buttonFits) {
                cornerPath.moveTo(rect.right - padding, rect.bottom);
            } else {
                // Example: right=500, buttonWidth=60, strokeWidth=4, buttonSpacing=10 gives a
                // start x of 500-60-8-10 = 422.
                cornerPath.moveTo(rect.right - buttonWidth - 2*strokeWidth - buttonSpacing, rect.bottom);
            }
            
            // line Bottom -left
            cornerPath.lineTo(rect.left + padding, rect.bottom);
            // corner bottom-left
            addRoundedCorner(rect.left + padding, rect.bottom, rect.left, rect.bottom, rect.left, rect.bottom - padding);
            
            // left
            cornerPath.lineTo(rect.left, rect.top + padding);
            // corner top-left
            addRoundedCorner(rect.left, rect.top + padding, rect.left, rect.top, rect.left + padding, rect.top);

            // top
            cornerPath.lineTo(rect.right - padding, rect.top);
            // corner top-right
            addRoundedCorner(rect.right - padding, rect.top, rect.right, rect.top, rect.right, rect.top + padding);

            // right
            cornerPath.lineTo(rect.right, rect.bottom - padding);
            // corner bottom-right
            addRoundedCorner(rect.right, rect.bottom - padding, rect.right, rect.bottom, rect.right - padding, rect.bottom);

            // line Bottom-right in case button won't fit into view portion
            if (!buttonFits) {
                cornerPath.lineTo(rect.right - padding, rect.bottom);
            } else {
                cornerPath.lineTo(rect.right - buttonSpacing, rect.bottom);
            }
            // Stored only after a full rebuild, so the next call with an equal rectangle reuses
            // this path.
            lastRect = rect;
        }
        
        canvas.drawPath(cornerPath, strokePaint);
    }

    @Override
    protected void initPaint() {
        // Both objects must exist before drawOverlay, setColor or setStrokeWidth run, because
        // those dereference them without checks.
        cornerPath = new Path();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        super.initPaint();
    }
    
    @Override
    public void setColor(int color) {
        super.setColor(color);
        strokePaint.setColor(color);
    }

    @Override
    public void setCornerRadius(int w) {
        super.setCornerRadius(w);
    }

    @Override
    public void setStrokeWidth(int w) {
        super.setStrokeWidth(w);
        // The width is passed through dp, the same scaling used for padding in drawOverlay.
        strokePaint.setStrokeWidth(dp(w));
    }

    @Override
    public boolean fitsInBounds() {
        int bWidth = this.buttonMetrics.getButtonWidth();
        int bWSpacing = this.buttonMetrics.getButtonSpacing();
        int padding = dp(this.getPadding());
        
        // Horizontal room needed for the button plus padding on both sides; for example, 60 + 10 +
        // 2*20 = 110, so the bounds must be wider than 110 and taller than dp(6).
        int xStart = bWidth + bWSpacing + 2*padding; 
        int minHeight = dp(6);
        Rect bounds = this.getBounds();
        return super.fitsInBounds() && xStart < bounds.width() && minHeight < bounds.height();
        
    }
    
}
