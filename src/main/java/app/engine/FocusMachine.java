package app.engine;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import com.scandit.recognition.Native;

import app.camera.FocusConfig;

/**
 * Decides each frame's focus step. A touch focuses around the touched point at once; otherwise a
 * focus run starts every focus interval, alternating between the orientation's scan area and the
 * fallback area.
 */
public class FocusMachine {
    protected final FocusSettings settings;
    private RectF area = FocusSettings.DEFAULT_AREA;
    private RectF fallback = FocusSettings.DEFAULT_AREA;
    private boolean onFallback = false;
    private PointF touch = null;
    private long lastRun = -1;

    public FocusMachine(FocusSettings settings) {
        this.settings = settings;
    }

    /** Null when no focus run is due or none is possible. */
    public FocusConfig computeFocus(boolean afAllowed) {
        if (!afAllowed || !settings.autoFocus || (settings.focusModes & Native.SC_CAMERA_FOCUS_MODE_AUTO_get()) == 0) return null;
        long now = SystemClock.uptimeMillis();
        if (touch != null) {
            RectF around = new RectF(touch.x - 0.1f, touch.y - 0.1f, touch.x + 0.1f, touch.y + 0.1f);
            touch = null;
            lastRun = now;
            return new FocusConfig(focusArea(around), true);
        }
        if (lastRun >= 0 && now - lastRun < settings.focusInterval * 1000) return null;
        lastRun = now;
        RectF next = onFallback ? fallback : area;
        onFallback = !onFallback;
        return new FocusConfig(focusArea(next), true);
    }

    protected RectF focusArea(RectF area) {
        return settings.specialModel ? null : area;
    }

    /** The touch point setting: the next step focuses there. */
    public void notifyTouchFocus(float x, float y) {
        touch = new PointF(x, y);
    }

    public void onTouch(float x, float y) {
        touch = new PointF(x, y);
    }

    public void setOrientation(RectF area, RectF fallback) {
        this.area = area;
        this.fallback = fallback;
    }
}
