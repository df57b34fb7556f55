/*
 * Starts the scanner singleton on a reset core and checks its first events. Registering a listener
 * delivers code 3000 first. After verifyDevice(true) ends in code 3108 on the listener, a later
 * verifyDevice(false) returns true for the shipped device.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brandmark.BrandmarkScanner;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Core.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startsCoreAndAcceptsTheShippedDevice() throws Exception {
        BrandmarkScanner scanner = BrandmarkScanner.getInstance(context);
        Core.Events events = new Core.Events();
        scanner.registerListener(events);
        assertEquals(3000, events.results.get(0).getCode());

        scanner.verifyDevice(true);
        events.await(3108);
        assertTrue(scanner.verifyDevice(false));
    }
}
