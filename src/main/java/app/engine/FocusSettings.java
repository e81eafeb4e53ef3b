package app.engine;

import android.graphics.RectF;

/**
 * What a focus machine works with. The areas are normalized frame coordinates: the scan band of the
 * primary (portrait) and secondary (landscape) display orientation, and the frame's centre.
 */
public class FocusSettings {
    public static final RectF PRIMARY_AREA = new RectF(0.4f, 0.1f, 0.6f, 0.9f);
    public static final RectF SECONDARY_AREA = new RectF(0.1f, 0.4f, 0.9f, 0.6f);
    public static final RectF DEFAULT_AREA = new RectF(0.25f, 0.25f, 0.75f, 0.75f);

    boolean autoFocus = false;
    boolean specialModel = false;
    int focusModes = 0;
    float focusInterval = 1.0f;

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /** Models whose cameras take no focus areas. */
    public void setSpecialModel(boolean specialModel) {
        this.specialModel = specialModel;
    }

    /** The Native focus mode bits the camera supports. */
    public void setFocusModes(int focusModes) {
        this.focusModes = focusModes;
    }

    /** Seconds between focus runs. */
    public void setFocusInterval(float seconds) {
        focusInterval = seconds;
    }
}
