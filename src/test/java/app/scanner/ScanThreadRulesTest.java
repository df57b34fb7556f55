/*
 * Drives the scan thread and the scanner and checks which events reach the listener. start() gets
 * the scanner singleton and registers the shared Events collector. engineState calls the private
 * handleCode of the ScanThread singleton through reflection, and count tallies the code 3103
 * events that carry a given argument. Each test resets the core first, so the events belong to one
 * test only.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import brandmark.BrandmarkScanner;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class ScanThreadRulesTest {
    private BrandmarkScanner scanner;
    /**
     * JUnit creates a new test instance for every test, so this collector starts empty each time.
     */
    private final Core.Events events = new Core.Events();

    @Before
    public void setUp() throws Exception {
        Core.reset();
    }

    private void start() {
        scanner = BrandmarkScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.registerListener(events);
    }

    /** Hands the core one engine state, as a decoded frame does. */
    private void engineState(int state) throws Exception {
        // handleCode is private, so it is looked up by name and made accessible before invoke.
        Method handleCode = ScanThread.class.getDeclaredMethod("handleCode", int.class);
        handleCode.setAccessible(true);
        handleCode.invoke(ScanThread.getInstance(null), state);
    }

    private int count(int arg) {
        int n = 0;
        for (BrandmarkScanner.ScanResult r : events.results) {
            if (r.getCode() == 3103 && r.getArg() == arg) n++;
        }
        return n;
    }

    @Test
    public void aDeviceThatNoRowAdmitsIsNotSupported() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        start();
        scanner.verifyDevice(true);
        events.await(3109);
        scanner.sendCredentials("demo", "demo123");
        // The first 3109 follows verifyDevice. Waiting for a second one shows that sendCredentials
        // refuses this model too.
        Core.waitFor(() -> events.results.stream().filter(r -> r.getCode() == 3109).count() == 2);
    }

    @Test
    public void hintsAreThrottledAndProgressIsReportedOnChange() throws Exception {
        start();
        // Twelve states alternate between 304 and 310, then 309 comes six times. The expected
        // counts are two reports for the six 304 states and one for the six 309 states. Of the two
        // 40 states only one is reported, and the following 60 is reported once.
        for (int i = 0; i < 12; i++) engineState(i % 2 == 0 ? 304 : 310);
        for (int i = 0; i < 6; i++) engineState(309);
        engineState(40);
        engineState(40);
        engineState(60);
        Core.waitFor(() -> count(60) == 1);
        assertEquals(2, count(304));
        assertEquals(1, count(309));
        assertEquals(1, count(40));
    }

    @Test
    public void aFailedReadFirstReportsNotVerifiedThenItsOwnState() throws Exception {
        start();
        // The first 303 is reported with argument 315, and only a repeated 303 is reported as 303.
        // That second report carries a Bundle whose json text has the type cqr.
        engineState(303);
        Core.waitFor(() -> count(315) == 1);
        engineState(303);
        Core.waitFor(() -> count(303) == 1);
        Bundle result = (Bundle) events.last(3103).getData();
        assertTrue(result.getString("json").contains("\"type\":\"cqr\""));
    }

    @Test
    public void aStartWithoutACameraEndsTheSessionAndAStopWithoutOneSaysNothing() throws Exception {
        start();
        // A stop with no camera running sends no 3104. A startPreview on a test surface then ends
        // in exactly one 3106.
        scanner.requestStop();
        scanner.startPreview(new testsupport.PhoneSurface(), com.dorrero.android.brandmarkapp.R.drawable.overlay, true);
        events.await(3106);
        assertEquals(0, events.results.stream().filter(r -> r.getCode() == 3104).count());
        assertEquals(1, events.results.stream().filter(r -> r.getCode() == 3106).count());
    }

    @Test
    public void signInWithOneEmptyFieldFailsAndRecordsAreListedThenEnded() throws Exception {
        start();
        scanner.sendCredentials("demo", "");
        events.await(4002);

        // Listing the records sends one 3112 per saved scan, here two, and ends with 3115. Asking
        // for the first id plus 100, an id with no record, ends in 3113.
        long first = Core.saveScan("316", "6001234567890");
        Core.saveScan("315", "6001234567906");
        scanner.requestRecords(-1);
        events.await(3115);
        assertEquals(2, events.results.stream().filter(r -> r.getCode() == 3112).count());
        scanner.requestRecord((int) first + 100);
        events.await(3113);
    }

    @Test
    public void aScanThatCouldNotBeSavedHasNoRecordYet() throws Exception {
        start();
        app.data.ScanRecord incomplete = new app.data.ScanRecord();
        incomplete.setValue(app.data.ScanRecord.scanResult, "316");
        incomplete.setValue(app.data.ScanRecord.barcodeResult, "unknown");
        app.brandmark.ScannerManager core = app.brandmark.ScannerManager.getInstance(RuntimeEnvironment.getApplication());
        // saveScan returns -1 for a record it could not save, and getScanBundle(-1) returns null.
        assertEquals(-1, core.saveScan(incomplete));
        assertEquals(null, core.getScanBundle(-1));
    }
}
