package app.scanview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The torch button, placed at the top left of the scan view. Without given images it draws a
 * placeholder: a rounded square, yellow while the torch is on and dark grey while it is off,
 * darker while pressed, with the word "Torch".
 */
public class TorchButton extends View {

    /** Width and height of the button in dp. */
    public static final int SIZE_DP = 48;
    /** Distance from the view's edges in dp. */
    public static final int MARGIN_DP = 8;

    private final boolean showButtons;
    private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean on = false;
    private boolean visibleIfTorchAvailable = true;
    private int torchAvailability = 0;
    private String descriptionWhenOn = "Torch on";
    private String descriptionWhenOff = "Torch off";

    public TorchButton(Context context, boolean showButtons) {
        super(context);
        this.showButtons = showButtons;
        setContentDescription(descriptionWhenOff);
        updateVisibility();
    }

    public void setOnState() {
        on = true;
        setContentDescription(descriptionWhenOn);
        invalidate();
    }

    public void setOffState() {
        on = false;
        setContentDescription(descriptionWhenOff);
        invalidate();
    }

    /** Shows the button while the camera reports a torch (any value above 0). */
    public void setTorchAvailability(int availability) {
        torchAvailability = availability;
        updateVisibility();
    }

    /** Keys: "on", "on_pressed", "off", "off_pressed". */
    public void setImage(String state, Bitmap image) {
        images.put(state, image);
        invalidate();
    }

    public void setVisibleIfTorchAvailable(boolean visible) {
        visibleIfTorchAvailable = visible;
        updateVisibility();
    }

    public void setContentDescriptionWhenOn(String description) {
        descriptionWhenOn = description;
        setContentDescription(on ? descriptionWhenOn : descriptionWhenOff);
    }

    public void setContentDescriptionWhenOff(String description) {
        descriptionWhenOff = description;
        setContentDescription(on ? descriptionWhenOn : descriptionWhenOff);
    }

    /**
     * Places the button at the top left, below the search bar.
     */
    public void updatePosition(int width, int height, int searchBarHeight) {
        int margin = dp(MARGIN_DP);
        int size = dp(SIZE_DP);
        int top = searchBarHeight + margin;
        if (getLeft() != margin || getTop() != top || getWidth() != size || getHeight() != size) {
            layout(margin, top, margin + size, top + size);
        }
    }

    private void updateVisibility() {
        setVisibility(showButtons && visibleIfTorchAvailable && torchAvailability > 0 ? VISIBLE : GONE);
    }

    private int dp(int value) {
        return dp(this, value);
    }

    static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /** The placeholder art of a button without images: a rounded square with a word. */
    static void drawPlaceholder(View view, Canvas canvas, Paint paint, int fill, int textColor, String word) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawRoundRect(new RectF(0, 0, view.getWidth(), view.getHeight()), dp(view, 8), dp(view, 8), paint);
        paint.setColor(textColor);
        paint.setTextSize(dp(view, 12));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(word, view.getWidth() / 2f, view.getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String state = (on ? "on" : "off") + (isPressed() ? "_pressed" : "");
        Bitmap image = images.get(state);
        if (image != null) {
            canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), paint);
            return;
        }
        int color;
        if (on) {
            color = isPressed() ? 0xFFC8A000 : 0xFFFFD000;
        } else {
            color = isPressed() ? 0xFF202020 : 0xFF505050;
        }
        drawPlaceholder(this, canvas, paint, color, on ? 0xFF000000 : 0xFFFFFFFF, "Torch");
    }
}
