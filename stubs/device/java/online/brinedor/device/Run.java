/*
 * The device runner, the README's start command (stubs/device/run.sh): starts the update-server
 * stand-in on a free localhost port over a folder of game files (stubs/sample unless one is
 * given), points the launcher's server setting (brinedor.host) at it and runs the app in
 * Robolectric (Session), typed lines driving it.
 */
package online.brinedor.device;

import online.brinedor.server.UpdateServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.File;

public class Run {
    /** Small parts, so that the sample package arrives in several. */
    static final int PART_SIZE = 128;

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/sample");
        UpdateServer server = new UpdateServer(folder, PART_SIZE);
        // Each file a second, like a slow network, so that a download can be seen and cancelled.
        server.setDelay(args.length > 1 ? Long.parseLong(args[1]) : 1000);
        String host = server.start();
        System.setProperty("brinedor.host", host);
        System.out.println("update server " + host + " serving " + folder.getAbsolutePath());
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
