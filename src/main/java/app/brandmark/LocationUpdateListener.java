/*
 * Callback receiving each new fix alongside the previous fix and their millisecond times.
 */
package app.brandmark;

import android.location.Location;

public interface LocationUpdateListener {

    public void onLocationUpdate(Location oldLocation, long oldTime, Location newLocation, long newTime);
}
