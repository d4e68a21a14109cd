/*
 * Tests HttpManager's two request helpers against a JDK HttpServer on a free loopback port,
 * without Robolectric. The handler answers any path with "Версия " plus the path, and answers
 * /missing with 404. That lets the tests tell which path each call fetched and how a failed status
 * is reported.
 */
package online.brinedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Plain requests to the update server. */
public class HttpManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into host once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("Версия " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            boolean found = !exchange.getRequestURI().getPath().equals("/missing");
            // The length comes from the UTF-8 bytes rather than the string, since each Cyrillic
            // letter takes two bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void requestUrlReadsTextOrNothing() {
        assertEquals("Версия /version.txt", HttpManager.requestUrl(host + "/version.txt"));
        // A 404 and, after the server is stopped, a refused connection both give an empty string
        // rather than an exception.
        assertEquals("", HttpManager.requestUrl(host + "/missing"));
        server.stop(0);
        assertEquals("", HttpManager.requestUrl(host + "/version.txt"));
    }

    @Test
    public void urlToFileWritesBodyOrFails() throws Exception {
        File file = new File(tmp.getRoot(), "sync.lst");
        assertTrue(HttpManager.urlToFile(host + "/sync.lst", file.getPath()));
        assertEquals("Версия /sync.lst", TestFiles.read(file));
        assertFalse(HttpManager.urlToFile(host + "/missing", file.getPath()));
        // A missing parent directory makes urlToFile return false; the directory is not created.
        assertFalse(HttpManager.urlToFile(host + "/sync.lst", new File(tmp.getRoot(), "no/dir/x").getPath()));
    }
}
