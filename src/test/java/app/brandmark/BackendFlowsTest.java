/*
 * Runs the scanner's server flows against a local test backend: sign-in, device acceptance, scan
 * upload, barcode checks, product lookup and reports. Each test drives the public scanner or the
 * core manager and then waits for a numbered event collected by one registered listener, then
 * checks what the backend received and what was stored for each scan. The numbers awaited are the
 * codes the core reports for each outcome.
 */
package app.brandmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brandmark.BrandmarkScanner;
import testsupport.Backend;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class BackendFlowsTest {
    @Rule
    public final Backend backend = new Backend();
    private BrandmarkScanner scanner;
    private final Core.Events events = new Core.Events();

    @Before
    public void setUp() {
        scanner = BrandmarkScanner.getInstance(RuntimeEnvironment.getApplication());
        // One listener collects every event of the test; await blocks until a given code has
        // arrived.
        scanner.registerListener(events);
    }

    @Test
    public void signsInSyncsDataAndAcceptsTheDevice() throws Exception {
        Core.signIn(scanner, events);
        scanner.verifyDevice(true);
        // 3108 ends device acceptance, after which the core keeps a stored password.
        events.await(3108);
        assertTrue(ScannerManager.getInstance(RuntimeEnvironment.getApplication()).hasPassword());
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        scanner.sendCredentials("demo", "wrong");
        events.await(3101);
        // A wrong password gives 3101, and the success event 3100 never arrives.
        assertFalse(events.has(3100));
    }

    @Test
    public void reportsNoInternetWithoutAServer() throws Exception {
        // With the server stopped, sign-in ends with 4003 instead of a login result.
        backend.server().stop();
        scanner.sendCredentials("demo", "demo123");
        events.await(4003);
    }

    private Bundle record(long id) throws InterruptedException {
        return Core.record(scanner, events, id);
    }

    @Test
    public void uploadsEverySavedScanAndMarksItSent() throws Exception {
        Core.signIn(scanner, events);
        Core.saveScan("316", "6001234567890");
        Core.saveScan("315", "6001234567906");
        scanner.uploadScans();
        events.await(3125);
        assertEquals(2, backend.server().scans().size());
        assertEquals("6001234567890", backend.server().scans().get(0).get("barcode_number"));
        // A scan saved with result 315 reaches the server with scan_result "1".
        assertEquals("1", backend.server().scans().get(1).get("scan_result"));

        // Clearing the collected events makes the next await wait for a fresh 3125, not the one
        // already received.
        events.results.clear();
        scanner.uploadScans();
        events.await(3125);
        // The second upload must finish without sending either scan again.
        assertEquals("nothing is sent twice", 2, backend.server().scans().size());
    }

    @Test
    public void checksBarcodesOfSavedScansAndLooksUpTheirProducts() throws Exception {
        Core.signIn(scanner, events);
        long genuine = Core.saveScan("316", "6001234567890");
        long deactivated = Core.saveScan("316", "6001234567906");
        long unknown = Core.saveScan("316", "4000000000000");

        scanner.checkBarcodes();
        events.await(3130);
        // The barcode check event carries in its argument the number of scans checked, three here.
        assertEquals(3, events.last(3130).getArg());
        scanner.requestProducts();
        events.await(3132);

        Bundle product = record(genuine);
        assertEquals(316, product.getInt("result"));
        // Product details are stored as "Name:value" strings under keys "0", "1" and so on in the
        // scan's record.
        assertEquals("Product Name:Brandmark Tea", product.getString("0"));
        assertEquals("Weight/Volume:Black tea, 250 g", product.getString("3"));
        // A barcode that fails the check still gets its product lines, while an unknown barcode
        // gets none.
        assertEquals("false", record(deactivated).getString("barcode_result"));
        assertEquals("Product Name:Brandmark Coffee", record(deactivated).getString("0"));
        Bundle notFound = record(unknown);
        assertEquals("false", notFound.getString("barcode_result"));
        assertTrue(!notFound.containsKey("0"));
    }

    @Test
    public void aProductBatchCancelledBeforeItsRepliesLeavesTheNextOneToFinish() throws Exception {
        Core.signIn(scanner, events);
        long genuine = Core.saveScan("316", "6001234567890");
        scanner.checkBarcodes();
        events.await(3130);
        ScannerManager core = ScannerManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(core.queueSelectedProducts());
        // Clearing the pending barcodes before the replies come must not lose them: the late reply
        // is still stored and the batch after it still ends with 3132.
        core.clearPendingBarcodes();
        // the late reply is stored as a single lookup, and the scans are then uploaded
        events.await(3125);
        assertTrue(core.getScanBundle((int) genuine).containsKey("0"));

        scanner.requestProducts();
        events.await(3132);
    }

    @Test
    public void aLookupWaitsForTheTokenAndIsQueuedOnce() throws Exception {
        Core.signIn(scanner, events);
        // Resetting the core drops the sign-in state, so the lookup queued below has to wait for a
        // new token before it runs.
        Core.reset();
        scanner = BrandmarkScanner.getInstance(RuntimeEnvironment.getApplication());
        long id = Core.saveScan("316", "6001234567890");
        ScannerManager core = ScannerManager.getInstance(RuntimeEnvironment.getApplication());

        assertTrue(core.queueBarcodeNumber("6001234567890", id));
        // Queuing the same barcode for the same scan while it is pending returns false.
        assertFalse("the same lookup is already queued", core.queueBarcodeNumber("6001234567890", id));
        Core.waitFor(() -> "true".equals(core.getScanBundle((int) id).getString("barcode_result")));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsIsRefused() throws Exception {
        Core.signIn(scanner, events);
        Core.saveScan("316", "6001234567890");
        // Restarting the backend makes it forget the token, so the next call ends with 4003.
        backend.restart();
        scanner.checkBarcodes();
        events.await(4003);
    }

    @Test
    public void aReportTheServerRefusesLeavesTheScanUnreported() throws Exception {
        Core.signIn(scanner, events);
        long id = Core.saveScan("315", "6001234567906");
        // An empty business name is refused with 3127; nothing is stored on the server and the
        // scan stays marked unreported.
        scanner.sendReport(id, "10:00:00", "2026-12-16", "", "1 Main Road");
        events.await(3127);
        assertEquals(0, backend.server().reports().size());
        assertEquals("false", record(id).getString("report_sent"));
    }

    @Test
    public void sendsAReportOnceAndMarksTheScanReported() throws Exception {
        Core.signIn(scanner, events);
        long id = Core.saveScan("315", "6001234567906");
        scanner.sendReport(id, "10:00:00", "2026-12-16", "Corner Shop", "1 Main Road");
        events.await(3126);
        assertEquals("Corner Shop", backend.server().reports().get(0).get("business_name"));
        Bundle reported = record(id);
        assertEquals("true", reported.getString("report_sent"));
        assertEquals("Corner Shop", reported.getString("report_business"));

        // A second sign-in gets a new token, and the upload after it must not send the already
        // sent report again.
        Core.signIn(scanner, events);
        scanner.uploadScans();
        events.await(3125);
        assertEquals("a new token sends no report again", 1, backend.server().reports().size());
    }
}
