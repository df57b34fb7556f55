/*
 * Runs the app end to end on this machine: starts the backend on port 8780, runs LauncherScreen
 * through JUnitCore, prints each failure's trace, stops the server, and exits with 0 on success
 * and 1 otherwise.
 */
package launch;

import java.nio.file.Paths;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import backend.BackendServer;

/**
 * Starts the program as its users run it, with Robolectric as the device: the backend stand-in on
 * this machine, then the app from its launcher screen (see LauncherScreen).
 */
public final class Launcher {
    public static void main(String[] args) throws Exception {
        BackendServer server = BackendServer.start(8780, Paths.get("stubs/server/backend/backend.data"));
        Result result = JUnitCore.runClasses(LauncherScreen.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
