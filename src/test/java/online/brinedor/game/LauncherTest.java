/*
 * Runs the launcher screen through each state it can show, on a simulated Robolectric device with
 * its own files dir. serve writes a served folder with the given launcher and data versions plus
 * one data file, and points brinedor.host at a fresh UpdateServer. closedHost gives a URL on which
 * nothing listens. Each test launches and waits with reaches until UpdateHandler's state matches.
 * It then clicks views by id name and checks the texts, the files dir and the intents that left
 * the app through device.outside.
 */
package online.brinedor.game;

import static online.brinedor.game.DownloadTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import online.brinedor.device.Device;
import online.brinedor.server.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The launcher screen's states and buttons. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private final Device device = new Device();
    /**
     * Taken from the device at construction, so it is the same dir the launcher syncs.
     */
    private final File files = device.app.getExternalFilesDir(null);

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private File serve(String launcherVersion, String version) throws Exception {
        File served = tmp.newFolder();
        TestFiles.write(served, "launcher_version.txt", launcherVersion);
        TestFiles.write(served, "version.txt", version);
        TestFiles.write(served, "data/a.txt", "aaaa");
        server = new UpdateServer(served, 64);
        // Setting the property after a launch also takes effect, as the retry test shows, because
        // the next check uses the new host.
        System.setProperty("brinedor.host", server.start());
        return served;
    }

    private boolean reaches(UpdateState state) {
        return device.waitFor(() -> UpdateHandler.get().getCurrentState() == state, 10000);
    }

    /**
     * Binds a free port and closes the socket on return, so the URL names a port with no listener
     * and any connection is refused.
     */
    private static String closedHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test
    public void newerLauncherOpensStorePage() throws Exception {
        // A served launcher version of 107 leads to PendingApkUpdate, while the 106 used in the
        // other tests does not.
        serve("107", "1");
        device.launch();
        assertTrue(reaches(UpdateState.PendingApkUpdate));
        assertEquals("Установите обновление из Google Play", text(device, R.id.updateText));

        assertTrue(device.click("playButton"));
        Intent intent = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=online.brinedor.game", intent.getDataString());
    }

    @Test
    public void unreachableServerIsAnErrorAndPlayRetries() throws Exception {
        System.setProperty("brinedor.host", closedHost());
        device.launch();
        assertTrue(reaches(UpdateState.CheckUpdateError));
        assertEquals("Возникла ошибка, попробуйте перезапустить игру", text(device, R.id.mainText));
        assertEquals("Ошибка получения данных об обновлениях", text(device, R.id.updateText));
        assertEquals("Повторить запрос", text(device, R.id.playButton));

        // A server starts only now, and the retry reads the new brinedor.host, so the second check
        // finds data to install.
        serve("106", "1");
        assertTrue(device.click("playButton"));
        assertTrue(reaches(UpdateState.PendingDataUpdate));
        // The retry cleared the error text before checking again.
        assertEquals("", text(device, R.id.mainText));
    }

    @Test
    public void settingsOpenCloseAndCheckGameVerifiesFiles() throws Exception {
        serve("106", "2");
        TestFiles.write(files, "version.txt", "2");
        TestFiles.write(files, "data/a.txt", "aaaa");
        device.launch();
        assertTrue(reaches(UpdateState.NoUpdates));

        assertTrue(device.click("settingsButton"));
        // While settings are shown, the play button is not in the view tree, so the click reports
        // false.
        assertFalse(device.click("playButton"));
        assertTrue(device.click("cfgBack"));
        // The restored label shows that SyncDiff writes to the main screen's new views after
        // cfgBack.
        assertEquals("Играть", text(device, R.id.playButton));

        // version.txt still matches, so only checking the files finds the damage.
        TestFiles.write(files, "data/a.txt", "damaged");
        assertTrue(device.click("settingsButton"));
        assertTrue(device.click("checkGame"));
        assertTrue(reaches(UpdateState.PendingDataUpdate));
        assertEquals("Установить обновление", text(device, R.id.playButton));
    }

    @Test
    public void siteButtonOpensSite() throws Exception {
        System.setProperty("brinedor.host", closedHost());
        device.launch();
        assertTrue(device.click("siteButton"));
        Intent intent = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://game-site.example", intent.getDataString());
    }

    @Test
    public void cancelStopsDownloadAndInstallFetchesTheRest() throws Exception {
        File served = serve("106", "3");
        // Two 300-byte entries give a package worth interrupting, and setDelay slows the server so
        // the cancel can land mid-download.
        File pack = TestFiles.pack(served, "data/big.rpak", "a.txt", "x".repeat(300), "b.txt", "y".repeat(300));
        server.setDelay(200);
        device.launch();
        assertTrue(reaches(UpdateState.PendingDataUpdate));
        assertTrue(device.click("playButton"));
        assertTrue(device.waitFor(() -> UpdateHandler.get().getProgressValue() > 0, 10000));

        // Cancels through the notification's action, as a user would from outside the launcher.
        assertTrue(device.notificationAction("Отменить"));
        assertTrue(reaches(UpdateState.UpdateCancelled));
        assertEquals("Обновление было прервано", text(device, R.id.updateText));
        assertEquals("Обновление отменено", device.notification().extras.getString(Notification.EXTRA_TITLE));
        // After the cancel, the unfinished package is gone and version.txt was never written,
        // while cr.bin was.
        assertFalse(new File(files, "data/big.rpak").exists());
        assertFalse(new File(files, "version.txt").exists());
        assertTrue(new File(files, "cr.bin").exists());

        // The second press restarts the download from UpdateCancelled. It must end with the full
        // package, with the already present a.txt untouched.
        assertTrue(device.click("playButton"));
        assertTrue(reaches(UpdateState.NoUpdates));
        assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(new File(files, "data/big.rpak").toPath()));
        assertEquals("aaaa", TestFiles.read(new File(files, "data/a.txt")));
        assertEquals("3", TestFiles.read(new File(files, "version.txt")));
    }
}
