package app.scanview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import app.scanview.widget.TorchButton;

/**
 * The viewfinder drawn over the camera preview. Its rectangles are relative to the view (0..1);
 * subclasses draw the viewfinder rectangle in view pixels.
 */
public abstract class ViewfinderOverlay {

    /** Size of the buttons the viewfinder leaves room for, in pixels. */
    static final class ButtonMetrics {
        private final int buttonWidth;
        private final int buttonSpacing;

        ButtonMetrics(int buttonWidth, int buttonSpacing) {
            this.buttonWidth = buttonWidth;
            this.buttonSpacing = buttonSpacing;
        }

        int getButtonWidth() {
            return buttonWidth;
        }

        int getButtonSpacing() {
            return buttonSpacing;
        }
    }

    final ButtonMetrics buttonMetrics;
    private final Context context;
    private final boolean showButtons;
    private final float density;
    private RectF viewfinderRect = new RectF(0.1f, 0.3f, 0.9f, 0.7f);
    private RectF ocrRect = new RectF(0.1f, 0.45f, 0.9f, 0.55f);
    private Rect bounds = new Rect();
    private int width;
    private int height;
    private int color;
    private int strokeWidth;
    private int cornerRadius = 10;
    private boolean active = true;
    private boolean showScanOverlay = true;

    /**
     * Takes over the look and the state of the old viewfinder, when one is given.
     */
    public ViewfinderOverlay(Context context, boolean showButtons, ViewfinderOverlay old) {
        this.context = context;
        this.showButtons = showButtons;
        this.density = context.getResources().getDisplayMetrics().density;
        this.buttonMetrics = new ButtonMetrics(dp(TorchButton.SIZE_DP), dp(TorchButton.MARGIN_DP));
        initPaint();
        if (old != null) {
            setColor(old.color);
            setStrokeWidth(old.strokeWidth);
            setCornerRadius(old.cornerRadius);
            active = old.active;
        }
    }

    /**
     * Draws the viewfinder rectangle in view pixels.
     */
    abstract void drawOverlay(Context context, Canvas canvas, Rect rect);

    /** Sets the default look: white lines 2 dp wide. */
    protected void initPaint() {
        setColor(0xFFFFFFFF);
        setStrokeWidth(2);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** The corner radius in dp. */
    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
    }

    /** The line width in dp. */
    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    /** Whether a gap is left for the buttons: only when they are shown. */
    public boolean fitsInBounds() {
        return showButtons;
    }

    int dp(int value) {
        return Math.round(value * density);
    }

    /** The corner size in dp. */
    int getPadding() {
        return cornerRadius;
    }

    /** The viewfinder rectangle in view pixels, as last drawn. */
    Rect getBounds() {
        return bounds;
    }

    /**
     * Draws the viewfinder while it is active and the scan overlay is shown.
     */
    public void draw(Canvas canvas) {
        if (!active || !showScanOverlay || width == 0 || height == 0) {
            return;
        }
        // A new Rect on every draw, because subclasses keep the last one to compare with.
        bounds = new Rect(Math.round(viewfinderRect.left * width), Math.round(viewfinderRect.top * height),
                Math.round(viewfinderRect.right * width), Math.round(viewfinderRect.bottom * height));
        drawOverlay(context, canvas, bounds);
    }

    public void setShowScanOverlay(boolean show) {
        showScanOverlay = show;
    }

    /**
     * No caption text is given in this version (its setters on ScanView are deprecated), so
     * there is no caption to show or hide.
     */
    public void setShowCaption(boolean show) {
    }

    public RectF getViewfinderRect() {
        return viewfinderRect;
    }

    public void setViewfinderRect(RectF rect) {
        viewfinderRect = rect;
    }

    public RectF getOcrRect() {
        return ocrRect;
    }

    public void setOcrRect(RectF rect) {
        ocrRect = rect;
    }

    /** The size of the view in pixels. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
