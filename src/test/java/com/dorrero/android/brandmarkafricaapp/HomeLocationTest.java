/*
 * Presses the scan button on the home screen under different location settings. setUp resets the
 * core and grants the camera and location permissions. pressScan builds the home screen, waits
 * until the button is enabled, clicks it and idles the main looper so the resulting popup or
 * dialog is shown. dialogMessage reads the message text of the newest alert.
 */
package com.dorrero.android.brandmarkafricaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrero.android.brandmarkapp.R;
import com.dorrero.android.demoapp.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import brandmark.BrandmarkScanner;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class HomeLocationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Core.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private View pressScan() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The scan button has the id ibStop and is disabled until the home screen is ready.
        View scan = home.findViewById(R.id.ibStop);
        Core.waitFor(scan::isEnabled);
        scan.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return scan;
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void withLocationOnTheScanAsksForBarcodeModeAndOpensTheScan() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pressScan();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals("200 by 240 dp at density 1.5", 300, popup.getWidth());
        assertEquals(360, popup.getHeight());
        // Choosing yes opens ScanActivity and leaves the scanner paused with barcode reading on.
        popup.getContentView().findViewById(R.id.ivQRcode_yes).performClick();

        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        BrandmarkScanner scanner = BrandmarkScanner.getInstance(app);
        assertTrue(scanner.isPaused() && scanner.isBarcodeEnabled());
    }

    @Test
    public void withLocationOffTheScanPointsToTheSettingsThatAreMissing() throws Exception {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        pressScan();
        // With both providers and Wi-Fi off, the Wi-Fi message is shown first.
        assertEquals(app.getString(R.string.wifi_not_enabled), dialogMessage());

        // The Wi-Fi flag is written under the global key through Settings.System. After that, a
        // second press moves on to the GPS and network message.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.WIFI_ON, 1);
        pressScan();
        assertEquals(app.getString(R.string.gps_network_not_enabled), dialogMessage());
    }
}
