package app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.ViewGroup;

/**
 * Base of the scan views: a view group created in code, with the settings a scan view offers.
 */
public abstract class EngineView extends ViewGroup {

    public EngineView(Context context) {
        super(context);
    }

    /**
     * The children place themselves while the view is drawn, so layout has nothing to do.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public abstract void setViewfinderOffset(int x, int y);

    public abstract void setAutoFocusOnTapEnabled(boolean enabled);

    public abstract void setBeepEnabled(boolean enabled);

    public abstract void setCameraSwitchBackContentDescription(String value);

    public abstract void setCameraSwitchFrontContentDescription(String value);

    public abstract void setCameraSwitchVisibility(int visibility);

    public abstract void setGuiStyle(int guiStyle);

    public abstract void setPinchToZoomEnabled(boolean enabled);

    public abstract void setTorchEnabled(boolean enabled);

    public abstract void setTorchOffContentDescription(String text);

    public abstract void setTorchOffImage(Bitmap image);

    public abstract void setTorchOnContentDescription(String text);

    public abstract void setTorchOnImage(Bitmap image);

    public abstract void setVibrateEnabled(boolean enabled);

    public abstract void setViewFinderActive(boolean active);

    public abstract void setViewfinderCenter(PointF center);
}
