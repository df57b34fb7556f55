package com.dorrero.android.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import brandmark.BrandmarkScanner;
import testsupport.Core;
import testsupport.PhoneCamera;
import testsupport.SurfaceViewShadow;

@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Core.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera.install(app);
    }

    /** Opens the scan screen, lets its surface appear and runs the camera until a screen opens. */
    private Intent scan() throws InterruptedException {
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class).setup().get();
        SurfaceViewShadow.of(screen.findViewById(com.dorrero.android.brandmarkapp.R.id.svCamera)).appear();
        Intent[] result = new Intent[1];
        Core.waitFor(() -> {
            PhoneCamera.frame();
            result[0] = shadowOf(app).getNextStartedActivity();
            return result[0] != null;
        });
        return result[0];
    }

    @Test
    public void scanFromTheScanScreenReachesTheResultAndIsRecorded() throws Exception {
        Intent[] result = {scan()};
        assertEquals(ResultActivity.class.getName(), result[0].getComponent().getClassName());
        int decision = result[0].getIntExtra("RESULT", -100);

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
        BackendServer server = Core.startBackend();
        try {
            Core.Events events = new Core.Events();
            BrandmarkScanner scanner = BrandmarkScanner.getInstance(app);
            scanner.registerListener(events);
            Core.signIn(scanner, events);
            scanner.setBarcodeEnabled(true);
            scan();

            app.brandmark.BrandmarkDatabase database = new app.brandmark.BrandmarkDatabase(app, true, 57);
            Core.waitFor(() -> "false".equals(database.getValue("scans", "barcode_result", "_id=1", 0)));
            assertEquals(13, database.getValue("scans", "barcode_number", "_id=1", 0).length());
        } finally {
            server.stop();
        }
    }
}
