package app.brandmark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import brandmark.BrandmarkScanner;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private BackendServer server;
    private BrandmarkScanner scanner;
    private final Core.Events events = new Core.Events();

    @Before
    public void setUp() throws Exception {
        Core.reset();
        server = Core.startBackend();
        scanner = BrandmarkScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.registerListener(events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInSyncsDataAndAcceptsTheDevice() throws Exception {
        scanner.sendCredentials("demo", "demo123");
        events.await(3100);
        scanner.requestCapture();
        events.await(3124);
        scanner.checkPath(true);
        events.await(3108);
        assertTrue(ScannerManager.getInstance(RuntimeEnvironment.getApplication()).hasPassword());
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        scanner.sendCredentials("demo", "wrong");
        events.await(3101);
        assertFalse(events.has(3100));
    }

    @Test
    public void reportsNoInternetWithoutAServer() throws Exception {
        server.stop();
        scanner.sendCredentials("demo", "demo123");
        events.await(4003);
    }
}
