package app.camera;

import android.graphics.RectF;

/**
 * One focus step: the area to focus on (normalized frame coordinates, null for the camera's
 * choice) and whether to run an auto focus now.
 */
public class FocusConfig {
    public final RectF area;
    public final boolean trigger;

    public FocusConfig(RectF area, boolean trigger) {
        this.area = area;
        this.trigger = trigger;
    }
}
