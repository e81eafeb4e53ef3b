package app;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Scan areas and hot spots in normalized coordinates (0..1): as set for one display orientation in
 * the ParameterStore, or turned into frame coordinates by ImageTransforms.
 */
public class TransformParams {
    public RectF primaryArea;
    public RectF secondaryArea;
    // when set, only codes inside it are reported
    public RectF restrictedArea;
    public PointF primaryHotSpot;
    public PointF secondaryHotSpot;
    // 1 means the display is rotated against this orientation
    public int orientation;
}
