package app.scanview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The button that switches between the back and the front camera, placed at the top right of the
 * scan view. It draws a placeholder: a rounded square, blue while the back camera is in use, teal
 * while the front camera is, grey while disabled, darker while pressed, with the word "Switch".
 */
public class CameraSwitchButton extends View {

    private final boolean showButtons;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 1 for the front camera, 0 for the back camera. */
    private int facing = 0;
    private int switchVisibility = 0;
    private String descriptionWhenBack = "Switch to the front camera";
    private String descriptionWhenFront = "Switch to the back camera";

    public CameraSwitchButton(Context context, boolean showButtons) {
        super(context);
        this.showButtons = showButtons;
        setContentDescription(descriptionWhenBack);
    }

    /** 1 for the front camera, 0 for the back camera. */
    public void setCameraFacingDirection(int facing) {
        this.facing = facing;
        setContentDescription(facing == 1 ? descriptionWhenFront : descriptionWhenBack);
        invalidate();
    }

    /** 1 shows the button on tablets only, 2 always; any other value hides it. */
    public int getSwitchVisibility() {
        return switchVisibility;
    }

    public void setSwitchVisibility(int visibility) {
        switchVisibility = visibility;
    }

    public void setContentDescriptionWhenBack(String description) {
        descriptionWhenBack = description;
        setContentDescription(facing == 1 ? descriptionWhenFront : descriptionWhenBack);
    }

    public void setContentDescriptionWhenFront(String description) {
        descriptionWhenFront = description;
        setContentDescription(facing == 1 ? descriptionWhenFront : descriptionWhenBack);
    }

    /**
     * Places the button at the top right, below the search bar. Without buttons it is given no
     * size, so it is neither drawn nor touched.
     */
    public void updatePosition(int width, int height, int searchBarHeight) {
        int margin = dp(TorchButton.MARGIN_DP);
        int size = showButtons ? dp(TorchButton.SIZE_DP) : 0;
        int top = searchBarHeight + margin;
        int left = width - margin - size;
        if (getLeft() != left || getTop() != top || getWidth() != size || getHeight() != size) {
            layout(left, top, left + size, top + size);
        }
    }

    private int dp(int value) {
        return TorchButton.dp(this, value);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color;
        if (!isEnabled()) {
            color = 0xFF9E9E9E;
        } else if (facing == 1) {
            color = isPressed() ? 0xFF005B4F : 0xFF00897B;
        } else {
            color = isPressed() ? 0xFF0D47A1 : 0xFF1E6FD9;
        }
        TorchButton.drawPlaceholder(this, canvas, paint, color, 0xFFFFFFFF, "Switch");
    }
}
