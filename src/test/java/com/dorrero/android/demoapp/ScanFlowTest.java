/*
 * Drives whole scans through the app under Robolectric. Each test starts from forgotten singletons
 * and a fresh backend (the Backend rule), gets camera permission and the fake back camera, then
 * opens the scan screen and feeds camera frames until the app opens its next screen. Results are
 * checked twice: on the intent that opens the result or ad screen, and on the stored record. That
 * record is handed back by the facade through listener events or read straight from the database.
 */
package com.dorrero.android.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.brandmark.BrandmarkDatabase;
import app.brandmark.ScannerManager;
import brandmark.BrandmarkScanner;
import testsupport.Backend;
import testsupport.Core;
import testsupport.PhoneCamera;
import testsupport.SurfaceViewShadow;

@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {
    private Application app;

    @Rule
    public final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen opens, so the scan screen can open the camera without asking;
        // PhoneCamera then registers the back camera that the camera service reports.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera.install(app);
    }

    /**
     * Points the camera at the scene that the engine stand-in reads, opens the scan screen, lets its
     * surface appear and runs the camera until a screen opens.
     */
    private Intent scan(String scene) throws InterruptedException {
        // Set only for the length of one scan and cleared in finally, so a failing scan never
        // leaves its scene set for the next test.
        System.setProperty("brandmark.scene", scene);
        try {
            ScanActivity screen = Robolectric.buildActivity(ScanActivity.class).setup().get();
            // Tells the camera view's holder callbacks that its surface exists. PhoneCamera.frame
            // then runs on every check of nextScreen until an intent with a component is started.
            SurfaceViewShadow.of(screen.findViewById(com.dorrero.android.brandmarkapp.R.id.svCamera)).appear();
            return Core.nextScreen(PhoneCamera::frame);
        } finally {
            System.clearProperty("brandmark.scene");
        }
    }

    /** Signs in and scans the scene in barcode mode, as Home's choice asks; the database it is stored in. */
    private BrandmarkDatabase barcodeScan(String scene) throws InterruptedException {
        Core.Events events = new Core.Events();
        BrandmarkScanner scanner = BrandmarkScanner.getInstance(app);
        scanner.registerListener(events);
        Core.signIn(scanner, events);
        scanner.setBarcodeEnabled(true);
        scan(scene);
        return new BrandmarkDatabase(app, true, 57);
    }

    @Test
    public void aCopyIsNotVerifiedAndIsRecorded() throws Exception {
        Intent result = scan("copy");
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(315, result.getIntExtra("RESULT", -100));

        // Id -1 asks for the last scan; a fresh Events instance is passed, so only this request's
        // reply is read.
        Bundle record = Core.record(BrandmarkScanner.getInstance(app), new Core.Events(), -1);
        assertNotNull(record);
        assertEquals(315, record.getInt("result"));
    }

    @Test
    public void aGenuineProductPlaysTheAdBeforeTheGreenResult() throws Exception {
        Core.Events events = new Core.Events();
        BrandmarkScanner.getInstance(app).registerListener(events);
        // Ads are switched on only after event 3117 has arrived. The test then waits until
        // ScannerManager reports them enabled, because the scan screen is opened right after.
        events.await(3117);
        BrandmarkScanner.getInstance(app).setAdsEnabled(true);
        Core.waitFor(() -> ScannerManager.getInstance(app).isAdsEnabled());
        Intent ad = scan("genuine");
        assertEquals(AdsVideoActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(316, ad.getIntExtra("RESULT", -100));
    }

    @Test
    public void aGenuineBarcodeScanIsCheckedAndItsProductStored() throws Exception {
        BrandmarkDatabase database = barcodeScan("genuine 6001234567890");
        // The barcode check ends asynchronously, so the test polls row _id=1 until its
        // barcode_result reads "true".
        Core.waitFor(() -> "true".equals(database.getValue("scans", "barcode_result", "_id=1", 0)));
        Bundle record = Core.record(BrandmarkScanner.getInstance(app), new Core.Events(), 1);
        assertEquals(316, record.getInt("result"));
        assertEquals("6001234567890", record.getString("barcode"));
        assertEquals("Product Name:Brandmark Tea", record.getString("0"));
    }

    @Test
    public void aBarcodeTheBackendDoesNotKnowIsNotRegistered() throws Exception {
        BrandmarkDatabase database = barcodeScan("genuine");
        Core.waitFor(() -> "false".equals(database.getValue("scans", "barcode_result", "_id=1", 0)));
        // The scene names no barcode, yet the stored barcode_number must still have 13 characters
        // once barcode_result reads "false".
        assertEquals(13, database.getValue("scans", "barcode_number", "_id=1", 0).length());
    }
}
