/*
 * Shares the setup and waiting steps of the scan tests. reset() clears the app's singletons by
 * reflection and startBackend() brings up the server, as the Backend rule does before each test.
 * signIn, saveScan and record then talk to the facade, and every wait goes through waitFor, which
 * pumps the main looper while it polls a condition. Events collects what the facade reports, so
 * tests can await a code and read its latest result.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import brandmark.BrandmarkScanner;

/**
 * Test helpers: the app keeps its parts in process-wide singletons, so each test starts them
 * afresh; the core runs on its own thread, so tests wait while the main looper delivers events.
 */
public final class Core {
    /**
     * Classes whose static self-typed fields reset() clears; a name that does not resolve makes
     * Class.forName throw and fails every test.
     */
    private static final String[] SINGLETONS = {
            "brandmark.BrandmarkScanner", "app.scanner.ScanThread", "app.brandmark.ScannerManager",
            "app.render.PreviewRenderer", "app.camera.CameraController",
            "com.dorrero.android.brandmark.core.lowlevel.BrandmarkEngine", "app.data.DeviceSettings",
            "app.data.UserAccount", "app.data.ScanStore", "app.data.ModelCatalog",
            "app.data.DeviceConfiguration", "app.data.RotationTemplate", "app.data.VipPhotoStore",
            "app.data.ProductCatalog"};

    private Core() {
    }

    /** Stops the core thread of an earlier test and forgets every singleton. */
    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                // Only static fields typed as the class itself are cleared, which leaves constants
                // and other statics in place.
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    Object old = field.get(null);
                    // A singleton that is a Thread is taken to be the ScanThread; its worker
                    // looper is quit so the earlier test's worker stops before the field is
                    // cleared.
                    if (old instanceof Thread) {
                        Handler worker = ((app.scanner.ScanThread) old).getWorkerHandler();
                        if (worker != null) worker.getLooper().quit();
                    }
                    field.set(null, null);
                }
            }
        }
        // deviceChecked is a static boolean outside the self-typed rule, so it is set back to
        // false on its own.
        Field deviceChecked = BrandmarkScanner.class.getDeclaredField("deviceChecked");
        deviceChecked.setAccessible(true);
        deviceChecked.set(null, false);
    }

    /** Starts the backend stand-in on the port that the shipped device settings name. */
    public static backend.BackendServer startBackend() throws java.io.IOException {
        return backend.BackendServer.start(8780, java.nio.file.Paths.get("stubs/server/backend/backend.data"));
    }

    /** Signs in with the stand-in backend's demo account and takes its data, as Login does. */
    public static void signIn(BrandmarkScanner scanner, Events events) throws InterruptedException {
        scanner.sendCredentials("demo", "demo123");
        // Each step waits for its own event code from the facade before the next call is made.
        events.await(3100);
        scanner.connect();
        events.await(3124);
    }

    /** Stores a scan with the fields the engine gives a record, as the core does after a decision. */
    public static long saveScan(String result, String barcode) {
        app.data.ScanRecord record = new app.data.ScanRecord();
        record.setValue(app.data.ScanRecord.scanResult, result);
        record.setValue(app.data.ScanRecord.authDecision1, "focused 4 of 6 frames");
        record.setValue(app.data.ScanRecord.authDecision2, barcode);
        record.setValue(app.data.ScanRecord.barcodeNumber, barcode);
        record.setValue(app.data.ScanRecord.barcodeResult, "unknown");
        record.setValue(app.data.ScanRecord.acquiredImage, "data:image/png;base64,visible");
        record.setValue(app.data.ScanRecord.decodedImage, "data:image/png;base64,hidden");
        record.setValue(app.data.ScanRecord.blendedImage, "data:image/png;base64,expanded");
        record.setValue(app.data.ScanRecord.doculokImage, "data:image/png;base64,doculok");
        return app.brandmark.ScannerManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .saveScan(record);
    }

    /**
     * The record that the records screens show for a scan id (-1: the last scan), as the facade
     * hands it to the listener events, which it registers.
     */
    public static android.os.Bundle record(BrandmarkScanner scanner, Events events, long id) throws InterruptedException {
        // Clearing first keeps an earlier 3111 result from being returned; the id is narrowed to
        // int, so -1 stays -1.
        events.results.clear();
        scanner.registerListener(events);
        scanner.requestRecord((int) id);
        events.await(3111);
        return (android.os.Bundle) events.last(3111).getData();
    }

    /** Waits for the next screen the app opens, running tick meanwhile; other intents are passed over. */
    public static android.content.Intent nextScreen(Runnable tick) throws InterruptedException {
        android.content.Intent[] next = new android.content.Intent[1];
        waitFor(() -> {
            tick.run();
            // Started intents without a component are drained in this loop, so only an activity
            // intent ends the wait.
            do {
                next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        return next[0];
    }

    public static android.content.Intent nextScreen() throws InterruptedException {
        return nextScreen(() -> { });
    }

    /** Runs the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        // The condition is checked before each idle, so a condition that is already true costs no
        // sleep. Otherwise the main looper is idled and the thread sleeps 5 ms, for up to twenty
        // seconds.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle delivers anything posted by the step that met the condition, before the
        // assertion passes or fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", met);
    }

    /** Records the codes (and results) that the facade hands to its listener. */
    public static final class Events implements BrandmarkScanner.ResultListener<BrandmarkScanner.ScanResult> {
        public final List<BrandmarkScanner.ScanResult> results = new ArrayList<>();

        @Override
        public synchronized void onResult(BrandmarkScanner.ScanResult result) {
            results.add(result);
        }

        public synchronized boolean has(int code) {
            return last(code) != null;
        }

        /**
         * Searches from the newest result, so a code reported several times yields its latest
         * result; returns null when the code was never seen.
         */
        public synchronized BrandmarkScanner.ScanResult last(int code) {
            for (int i = results.size() - 1; i >= 0; i--) {
                if (results.get(i).getCode() == code) return results.get(i);
            }
            return null;
        }

        public void await(int code) throws InterruptedException {
            waitFor(() -> has(code));
        }
    }
}
