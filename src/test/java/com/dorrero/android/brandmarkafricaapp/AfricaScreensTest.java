/*
 * Exercises the records, record, map and report screens against the server started by the Backend
 * rule. signIn registers the shared Events collector on the scanner singleton and signs in through
 * Core. Scans are saved straight through Core.saveScan, screens are built with Robolectric, and
 * results are polled with Core.waitFor because the core answers asynchronously. row() and click()
 * find a list row by its result value and click it. Screens opened by a click are read back with
 * Core.nextScreen.
 */
package com.dorrero.android.brandmarkafricaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrero.android.brandmarkapp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.brandmark.ScannerManager;
import brandmark.BrandmarkScanner;
import testsupport.Backend;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class AfricaScreensTest {
    private Application app;

    @Rule
    public final Backend backend = new Backend();
    private BrandmarkScanner scanner;
    private final Core.Events events = new Core.Events();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    private void signIn() throws InterruptedException {
        scanner = BrandmarkScanner.getInstance(app);
        scanner.registerListener(events);
        Core.signIn(scanner, events);
    }

    /**
     * Returns the first adapter row whose result matches, or null when no row has that result.
     */
    private Bundle row(ListView list, int result) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Bundle row = (Bundle) list.getAdapter().getItem(i);
            if (row.getInt("result") == result) return row;
        }
        return null;
    }

    /**
     * Matches items by reference, so the Bundle must come from this same adapter. A click is made
     * at every position holding it.
     */
    private void click(ListView list, Bundle row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == row) shadowOf(list).performItemClick(i);
        }
    }

    @Test
    public void recordsAreResentOpenedReportedAndDeleted() throws Exception {
        signIn();
        long genuine = Core.saveScan("316", "6001234567890");
        long bad = Core.saveScan("315", "6001234567906");

        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView list = records.getListView();
        Core.waitFor(() -> list.getAdapter().getCount() == 2);
        // The assertion message notes that the genuine 316 scan is listed as 320 until its barcode
        // is checked.
        assertEquals("partly verified until its barcode is checked", 320, row(list, 320).getInt("result"));

        View resend = records.findViewById(R.id.ibResend);
        resend.performClick();
        // The wait ends only when the button is enabled again, the server holds both scans and a
        // row now reads 316. A resend therefore also updates the listed results.
        Core.waitFor(() -> resend.isEnabled() && backend.server().scans().size() == 2 && row(list, 316) != null);

        // A 316 row opens RecordActivity with its id under ID. A 315 row opens ReportActivity with
        // its id under scan_id.
        click(list, row(list, 316));
        Intent record = Core.nextScreen();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(genuine, record.getIntExtra("ID", -1));

        click(list, row(list, 315));
        Intent report = Core.nextScreen();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(bad, report.getIntExtra("scan_id", -1));

        records.findViewById(R.id.ibDelete).performClick();
        Core.waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void aScanWithItsPlaceShowsProductLinesAndItsMap() throws Exception {
        // The permission and the network provider are set before sign-in. The simulated fix is
        // delivered by idling the main looper before the scan is saved, so that scan has a place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        signIn();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-1.2921);
        fix.setLongitude(36.8219);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        long genuine = Core.saveScan("316", "6001234567890");
        // checkBarcodes ends in 3130 and requestProducts ends in 3132. The product data is then
        // stored before the record screen is opened.
        scanner.checkBarcodes();
        events.await(3130);
        scanner.requestProducts();
        events.await(3132);

        Intent open = new Intent(app, RecordActivity.class).putExtra("ID", (int) genuine);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, open).setup().get();
        ListView lines = record.findViewById(R.id.lvProductInfos);
        // This barcode yields six product lines, filled asynchronously, so the wait covers both
        // the adapter and its count.
        Core.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 6);
        assertEquals("Product Name: Brandmark Tea", lines.getAdapter().getItem(0));
        assertEquals("Country of Origin: Kenya", lines.getAdapter().getItem(2));
        assertEquals("Manufacture Date: 2026-01-10", lines.getAdapter().getItem(4));

        // Clicking the product link starts an activity whose data is the product's link.
        record.findViewById(R.id.tvPUrl).performClick();
        assertEquals("http://products.example/tea", shadowOf(app).getNextStartedActivity().getDataString());

        View mapButton = record.findViewById(R.id.ibRecordMap);
        // The map button is visible because this scan has a place. Its intent carries the latitude
        // -1.2921, and the map text shows the coordinates with five decimals, -1.29210 and
        // 36.82190.
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        Intent place = Core.nextScreen();
        assertEquals(-1.2921, place.getDoubleExtra("latitude", 0), 1e-6);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, place).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((TextView) map.getFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        assertTrue(shown, shown.contains("Product: Brandmark Tea [Scan " + genuine + " @ "));
        assertTrue(shown, shown.contains("-1.29210, 36.82190"));
    }

    @Test
    public void aRowOpensTheRecordOrTheReportByItsResultAndReportFlag() throws Exception {
        // Only the core is started here; there is no sign-in. The bad scan is then marked as
        // reported directly in its field.
        BrandmarkScanner.getInstance(app);
        long partly = Core.saveScan("316", "6001234567913");
        long reported = Core.saveScan("315", "6001234567906");
        ScannerManager.getInstance(app).updateScanField(reported, "report_sent", "true");

        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView list = records.getListView();
        Core.waitFor(() -> list.getAdapter().getCount() == 2);
        click(list, row(list, 315));
        // A reported 315 row starts nothing. The unchecked 316 scan is listed as 320 and opens its
        // record.
        assertEquals("a reported bad scan opens nothing", null, shadowOf(app).getNextStartedActivity());
        click(list, row(list, 320));
        assertEquals(partly, Core.nextScreen().getIntExtra("ID", -1));
    }

    @Test
    public void productLinesKeepOnlyPiecesOfOneNameAndOneValue() throws Exception {
        signIn();
        long scan = Core.saveScan("316", "6001234567906");
        scanner.checkBarcodes();
        events.await(3130);
        scanner.requestProducts();
        events.await(3132);

        Intent open = new Intent(app, RecordActivity.class).putExtra("ID", (int) scan);
        ListView lines = Robolectric.buildActivity(RecordActivity.class, open).setup().get()
                .findViewById(R.id.lvProductInfos);
        // This barcode yields five lines. The assertion message refers to a weight line holding a
        // second colon, and index 3 already holds the manufacture date, so that line is not
        // listed.
        Core.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 5);
        assertEquals("Country of Origin: Ethiopia", lines.getAdapter().getItem(2));
        assertEquals("the weight line holds a second colon", "Manufacture Date: 2025-03-01", lines.getAdapter().getItem(3));
    }

    @Test
    public void aReportIsSentAndTheScanTurnsReported() throws Exception {
        signIn();
        long bad = Core.saveScan("315", "6001234567906");
        // The report screen reads the scan id, time and date from these extras.
        Intent open = new Intent(app, ReportActivity.class).putExtra("scan_id", (int) bad)
                .putExtra("time", "10:00:00").putExtra("date", "2026-12-16");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();
        ((EditText) report.findViewById(R.id.etBusiness)).setText("Corner Shop");
        ((EditText) report.findViewById(R.id.etAddress)).setText("1 Main Road");
        report.findViewById(R.id.ibSend).performClick();
        Core.waitFor(report::isFinishing);
        // The server receives the typed address under the key business_adress, spelled as the app
        // sends it. The scan's report_sent field then reads true.
        assertEquals("1 Main Road", backend.server().reports().get(0).get("business_adress"));
        assertEquals("true", ScannerManager.getInstance(app).getScanBundle((int) bad).getString("report_sent"));
    }
}
