/*
 * Picks the most recent last-known location among the location providers, comparing the time of
 * each fix.
 */
package app.engine.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationProvider {
    /** The newest last known location of any provider; null without one or without the permission. */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        // getProviders(true) lists only enabled providers, so a disabled provider's fix is never
        // considered.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            } catch (SecurityException e) {
                // A SecurityException from any provider ends the search with null, even when an
                // earlier provider already gave a fix.
                return null;
            }
        }
        return best;
    }
}
