package app.display;

import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

/**
 * The display's rotation and orientation.
 */
public class DisplayUtils {
    /** Surface.ROTATION_0 to ROTATION_270 of the default display. */
    public static int getRotationId(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /** The display's rotation in degrees. */
    public static int getDisplayRotation(Context context) {
        return getRotationId(context) * 90;
    }

    /** Portrait is the primary orientation; without a context it counts as primary. */
    public static boolean isPrimaryOrientation(Context context) {
        return context == null || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
