/*
 * As a JUnit rule, before() runs ahead of each test's @Before methods and after() runs once the
 * test ends, even when it fails. server() exposes the running instance, which restart() swaps in
 * place.
 */
package testsupport;

import org.junit.rules.ExternalResource;

import backend.BackendServer;

/** Starts each test with the app's parts forgotten and the backend stand-in running. */
public final class Backend extends ExternalResource {
    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        Core.reset();
        server = Core.startBackend();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public BackendServer server() {
        return server;
    }

    /** Stops the server and starts it afresh, forgetting its accounts' tokens. */
    public void restart() throws java.io.IOException {
        server.stop();
        server = Core.startBackend();
    }
}
