package app.engine;

import android.graphics.RectF;

/**
 * The focus machine without areas: every run, touched or timed, leaves the area to the camera.
 */
public class LegacyFocusMachine extends FocusMachine {
    public LegacyFocusMachine(FocusSettings settings) {
        super(settings);
    }

    @Override
    protected RectF focusArea(RectF area) {
        return null;
    }
}
