package app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import app.display.DisplayUtils;

public class ImageTransforms {
    /**
     * Turns the scan areas and hot spots set for the current display orientation into frame
     * coordinates with the transform. Without any, the whole frame is searched from its centre; with
     * crop enabled only the primary area counts.
     */
    public static TransformParams buildTransform(Context context, Matrix transform, ParameterStore store) {
        TransformParams source = DisplayUtils.isPrimaryOrientation(context) ? store.getPrimaryParams() : store.getSecondaryParams();
        if (source == null) {
            source = new TransformParams();
            source.primaryArea = new RectF(0, 0, 1, 1);
            source.primaryHotSpot = new PointF(0.5f, 0.5f);
        }
        TransformParams params = new TransformParams();
        params.primaryArea = map(transform, source.primaryArea);
        params.secondaryArea = map(transform, source.secondaryArea);
        params.restrictedArea = store.isCropEnabled() ? params.primaryArea : map(transform, source.restrictedArea);
        params.primaryHotSpot = map(transform, source.primaryHotSpot);
        params.secondaryHotSpot = map(transform, source.secondaryHotSpot);
        params.orientation = source.orientation;
        return params;
    }

    private static RectF map(Matrix transform, RectF area) {
        if (area == null) return null;
        RectF mapped = new RectF(area);
        transform.mapRect(mapped);
        return mapped;
    }

    private static PointF map(Matrix transform, PointF point) {
        if (point == null) return null;
        float[] xy = {point.x, point.y};
        transform.mapPoints(xy);
        return new PointF(xy[0], xy[1]);
    }
}
