/*
 * Checks how ScanResult turns raw backend replies into codes. Each reply shape, unknown text and
 * null each map to a code, and a genuine serial exposes its dates and product id.
 */
package response;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanResultTest {
    private static int code(String reply) {
        return new ScanResult(reply).getCode();
    }

    @Test
    public void classifiesEachBackendReply() {
        assertEquals(13, code("Barcode 4000000000000 is not registered"));
        assertEquals(12, code("{\"serial_id\":\"S\",\"activated\":true,\"deactivated\":false,"
                + "\"manufacture_date\":null,\"expiry_date\":\"2027-01-10\",\"product_id\":1}"));
        assertEquals(14, code("{\"serial_id\":\"S\",\"activated\":true,\"deactivated\":true,"
                + "\"manufacture_date\":null,\"expiry_date\":null,\"product_id\":2}"));
        // A serial reply without product_id gets the same code as the unregistered-barcode text,
        // not the code of a full serial reply.
        assertEquals("a serial without a product", 13, code("{\"serial_id\":\"S\",\"activated\":true,"
                + "\"deactivated\":false,\"manufacture_date\":null,\"expiry_date\":null}"));
        assertEquals(5, code("{\"last_change_time\":\"2026-12-10 09:30:00\"}"));
        assertEquals(15, code("{\"message\":\"Report 1 stored\"}"));
        assertEquals(16, code("{\"message\":\"error: no business_name\"}"));
        assertEquals(6, code("{\"message\":\"Scan 1 stored\"}"));
        assertEquals(17, code("{\"product_id\":\"1\",\"product_name\":\"Tea\"}"));
        assertEquals(7, code("{\"application_id\":\"1\",\"top_logo\":\"e30=\",\"scan_button\":\"e30=\"}"));
        // Text that matches none of the known shapes and a null reply both fall back to code 1.
        assertEquals(1, code("<html>"));
        assertEquals(1, code(null));
    }

    @Test
    public void aGenuineSerialCarriesItsDatesAndProduct() {
        ScanResult result = new ScanResult("{\"serial_id\":\"S\",\"activated\":true,\"deactivated\":false,"
                + "\"manufacture_date\":null,\"expiry_date\":\"2027-01-10\",\"product_id\":7}");
        // A null manufacture_date reads back as "N/A", while a present expiry_date is passed
        // through as given.
        assertEquals("N/A", result.getManufactureDate());
        assertEquals("2027-01-10", result.getExpiryDate());
        assertEquals(7, result.getProductId());
    }
}
