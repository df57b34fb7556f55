/*
 * Checks location tracking with the platform's location service simulated: a scan's tracking
 * starts one network listener and removes it after the first fix, and a tracker built before the
 * permission is granted starts requesting once it is granted and asked again.
 */
package app.brandmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private Application app;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        Core.reset();
        app = RuntimeEnvironment.getApplication();
        locations = app.getSystemService(LocationManager.class);
        // The network provider is switched on in every test, since the tracking here listens to it
        // alone.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void theTrackingAScanStartsEndsWithItsFirstNetworkFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScannerManager.getInstance(app).startLocationTracking();
        // Idling the main looper runs anything posted to it, so the listener count is read only
        // after the request has been made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-26.2);
        fix.setLongitude(28.0);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The single simulated fix is enough to remove the listener again.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void updatesAskedForBeforeThePermissionStartOnceItIsGranted() {
        LocationTracker tracker = new LocationTracker(app, LocationTracker.Provider.NETWORK);
        tracker.setLocationListener((gps, gpsTime, network, networkTime) -> { });
        // Without the fine location permission the tracker does not request updates.
        assertFalse(tracker.isRequesting());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The earlier refusal leaves no request behind, so updates begin only on this second call.
        tracker.requestUpdates();
        assertTrue(tracker.isRequesting());
    }
}
