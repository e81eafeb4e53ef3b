/*
 * Holds the scanner's settings in one mutable object: integer settings in its own map, while
 * boolean settings, flags, the recognition profile and groups go straight to the d_2 scan settings
 * object. setCropRect fills the primary or secondary TransformParams that
 * ImageTransforms.buildTransform reads. That method searches the whole frame while the chosen one
 * is null, and with crop enabled it limits reporting to the primary area. Several getters hand out
 * the live object (touch point, overlay filters, extras, scan settings), so callers change the
 * store through them.
 */
package app;

import android.graphics.PointF;
import android.graphics.RectF;

import com.scandit.recognition.Group;
import com.scandit.recognition.d_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scanner's settings. The engine reads them when a capture starts; the recognizer's own scan
 * settings (getScanSettings) reach the engine stand-in on the next processed frame.
 */
public class ParameterStore {
    private final d_2 scanSettings = new d_2();
    private final Map<String, Integer> intSettings = new HashMap<>();
    private final Map<String, Object> extras = new HashMap<>();
    private final List<String> overlayFilters = new ArrayList<>();
    /**
     * Starts at the centre of the normalized frame; setTouchPoint changes this same instance, so a
     * reference taken from getTouchPoint sees later touches.
     */
    private final PointF touchPoint = new PointF(0.5f, 0.5f);
    // 1 is the front camera
    private int facing = 0;
    private int orientationIndex = 0;
    private float focusDistance = 0;
    private boolean zoomRequested = false;
    private String deviceName = null;
    private boolean notifiesListenerLast = false;
    private boolean cropEnabled = false;
    private float minZoom = 1;
    /**
     * Null until setCropRect is called for that orientation; ImageTransforms then searches the
     * whole frame from its centre.
     */
    private TransformParams primaryParams = null;
    private TransformParams secondaryParams = null;

    public static ParameterStore create() {
        return new ParameterStore();
    }

    public d_2 getScanSettings() {
        return scanSettings;
    }

    public int getFacing() {
        return facing;
    }

    public int getOrientationIndex() {
        return orientationIndex;
    }

    public PointF getTouchPoint() {
        return touchPoint;
    }

    public void setTouchPoint(float x, float y) {
        touchPoint.set(x, y);
    }

    public float getFocusDistance() {
        return focusDistance;
    }

    public boolean isZoomRequested() {
        return zoomRequested;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<String> getOverlayFilters() {
        return overlayFilters;
    }

    /** The extra settings by name; callers put into the returned map. */
    public Map<String, Object> getExtras() {
        return extras;
    }

    /** -1 when the setting has not been set. */
    public int getIntSetting(String key) {
        Integer value = intSettings.get(key);
        // A stored -1 cannot be told apart from an unset key.
        return value == null ? -1 : value;
    }

    public void setIntSetting(String key, int value) {
        intSettings.put(key, value);
    }

    /**
     * Boolean settings go to the scan settings object by name, not into intSettings, so
     * getIntSetting never sees them.
     */
    public void setBoolSetting(String key, boolean value) {
        scanSettings.setProperty(key, value);
    }

    public void setFlag(int type, boolean enabled) {
        scanSettings.setFlag(type, enabled);
    }

    public void setRecognitionProfile(int profile) {
        scanSettings.setProfile(profile);
    }

    public Group getGroup(int id) {
        return scanSettings.getGroup(id);
    }

    /**
     * Read by ImageTransforms: when on, the restricted area becomes the primary area.
     */
    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    /**
     * The scan area for display orientation 1 (primary) or 2 (secondary), in upright normalized
     * coordinates; its centre becomes the hot spot.
     */
    public void setCropRect(int orientation, RectF rect) {
        TransformParams params = new TransformParams();
        // Copied so later changes to the caller's rect do not move the scan area.
        params.primaryArea = new RectF(rect);
        // For example a rect of 0.2, 0.4, 0.8, 0.6 gives the hot spot 0.5, 0.5.
        params.primaryHotSpot = new PointF(rect.centerX(), rect.centerY());
        // Any orientation other than 2, including 0, replaces the primary params; each call
        // replaces the whole TransformParams, so the secondary area, restricted area and secondary
        // hot spot end up null.
        if (orientation == 2) {
            secondaryParams = params;
        } else {
            primaryParams = params;
        }
    }

    public TransformParams getPrimaryParams() {
        return primaryParams;
    }

    public TransformParams getSecondaryParams() {
        return secondaryParams;
    }

    public boolean notifiesListenerLast() {
        return notifiesListenerLast;
    }
}
