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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera.install(app);
    }

    /** Opens the scan screen, lets its surface appear and runs the camera until a screen opens. */
    private Intent scan() throws InterruptedException {
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class).setup().get();
        SurfaceViewShadow.of(screen.findViewById(com.dorrero.android.brandmarkapp.R.id.svCamera)).appear();
        return Core.nextScreen(PhoneCamera::frame);
    }

    @Test
    public void scanFromTheScanScreenReachesTheResultAndIsRecorded() throws Exception {
        Intent result = scan();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        int decision = result.getIntExtra("RESULT", -100);

        Core.Events events = new Core.Events();
        BrandmarkScanner scanner = BrandmarkScanner.getInstance(app);
        scanner.registerListener(events);
        scanner.setAnswerOne(-1);
        events.await(3111);
        Bundle record = (Bundle) events.last(3111).getData();
        assertNotNull(record);
        assertEquals(decision, record.getInt("result"));
    }

    @Test
    public void aBarcodeScanIsCheckedWithTheBackend() throws Exception {
        Core.Events events = new Core.Events();
        BrandmarkScanner scanner = BrandmarkScanner.getInstance(app);
        scanner.registerListener(events);
        Core.signIn(scanner, events);
        scanner.setBarcodeEnabled(true);
        scan();

        app.brandmark.BrandmarkDatabase database = new app.brandmark.BrandmarkDatabase(app, true, 57);
        Core.waitFor(() -> "false".equals(database.getValue("scans", "barcode_result", "_id=1", 0)));
        assertEquals(13, database.getValue("scans", "barcode_number", "_id=1", 0).length());
    }
}
