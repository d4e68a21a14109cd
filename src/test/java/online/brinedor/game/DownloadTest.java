/*
 * Drives the whole update flow on a simulated Robolectric device. Each test fills a served folder
 * and the device's external files dir, starts UpdateServer on the served folder and points the
 * launcher at it through the brinedor.host property. It then launches and polls the UpdateHandler
 * singleton's state with waitFor. Assertions read the files left in the files dir, the launcher's
 * views and the posted notification. text is static so LauncherTest can reuse it.
 */
package online.brinedor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.Button;
import android.widget.TextView;

import online.brinedor.device.Device;
import online.brinedor.server.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Update check and download end to end: the launcher against the update-server stand-in on localhost. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by each test that serves files; stopServer stops it after that test.
     */
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Registers a listener on the UpdateHandler singleton and returns the list it appends to, so a
     * test sees every state reached from this point on, in order; progress reports are ignored.
     */
    static List<UpdateState> recordStates() {
        List<UpdateState> states = new ArrayList<>();
        UpdateHandler.get().addListener(new UpdateHandler.Listener() {
            public void onStateChange(UpdateState state) {
                states.add(state);
            }

            public void onProgressChange(long value, long max, float speed) {
            }
        });
        return states;
    }

    static String text(Device device, int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    @Test
    public void installFetchesFilesPackagesAndEntriesThenStartsReady() throws Exception {
        File served = tmp.newFolder("served");
        TestFiles.write(served, "launcher_version.txt", "106");
        TestFiles.write(served, "version.txt", "5");
        String config = "graphics=high\n".repeat(40);
        TestFiles.write(served, "data/config/game.cfg", config);
        TestFiles.write(served, "data/maps/island.txt", "map");
        File newPack = TestFiles.pack(served, "data/packs/new.rpak", "textures/sea.txt", "sea ".repeat(100), "sounds/waves.txt", "waves");
        // The served old.rpak differs from the local one only in textures/sand.txt, while new.rpak
        // is missing locally.
        TestFiles.pack(served, "data/packs/old.rpak", "textures/sand.txt", "new sand", "textures/rock.txt", "rock");

        Device device = new Device();
        File files = device.app.getExternalFilesDir(null);
        TestFiles.pack(files, "data/packs/old.rpak", "textures/sand.txt", "old sand", "textures/rock.txt", "rock");
        server = new UpdateServer(served, 200);
        System.setProperty("brinedor.host", server.start());
        List<UpdateState> states = recordStates();

        device.launch();
        assertTrue(device.waitFor(() -> UpdateHandler.get().getCurrentState() == UpdateState.PendingDataUpdate, 10000));
        // Expected bytes: the whole config, 3 for "map", all of new.rpak and only the changed sand
        // entry; the unchanged rock entry adds nothing.
        long size = config.length() + 3 + newPack.length() + "new sand".length();
        // getNeedDownload is in megabytes, so it is scaled by 1048576 and compared within one
        // byte.
        assertEquals(size, UpdateHandler.get().getNeedDownload() * 1048576, 1);
        // The same size appears in the update text in kilobytes with one decimal, formatted here
        // the way the launcher formats it.
        assertTrue(text(device, R.id.updateText).startsWith(String.format("Найдено обновление %.1f Кб.", size / 1024.)));
        assertEquals("Установить обновление", text(device, R.id.playButton));

        assertTrue(device.click("playButton"));
        assertTrue(device.waitFor(() -> UpdateHandler.get().getCurrentState() == UpdateState.NoUpdates, 20000));
        assertEquals(config, TestFiles.read(new File(files, "data/config/game.cfg")));
        assertEquals("map", TestFiles.read(new File(files, "data/maps/island.txt")));
        assertArrayEquals(Files.readAllBytes(newPack.toPath()), Files.readAllBytes(new File(files, "data/packs/new.rpak").toPath()));
        File oldPack = new File(files, "data/packs/old.rpak");
        assertEquals("new sand", TestFiles.entryText(oldPack, "/textures/sand.txt"));
        assertEquals("rock", TestFiles.entryText(oldPack, "/textures/rock.txt"));
        // The install leaves cr.bin and the served version.txt behind, and the relaunch below
        // relies on both.
        assertTrue(new File(files, "cr.bin").isFile());
        assertEquals("5", TestFiles.read(new File(files, "version.txt")));
        assertEquals("Играть", text(device, R.id.playButton));
        assertTrue(((Button) device.top().findViewById(R.id.playButton)).isEnabled());
        assertEquals("Готово к игре", device.notification().extras.getString(Notification.EXTRA_TITLE));
        // SyncDiff's last progress report can reach the UI thread after the finish.
        UpdateHandler.get().onProgressChange(0, 100, 100);
        // The text must still report success after that late progress call.
        assertEquals("Обновление успешно установлено", device.notification().extras.getString(Notification.EXTRA_TEXT));

        states.clear();
        // A second launch over the installed files must reach NoUpdates without ever offering an
        // update.
        device.launch();
        assertTrue(device.waitFor(() -> states.contains(UpdateState.NoUpdates), 10000));
        assertFalse(states.contains(UpdateState.PendingDataUpdate));
    }

    @Test
    public void packageThatNoLongerOpensLeavesEveryPackageUnderItsName() throws Exception {
        File served = tmp.newFolder("served");
        TestFiles.write(served, "launcher_version.txt", "106");
        TestFiles.write(served, "version.txt", "6");
        TestFiles.pack(served, "data/a.rpak", "x.txt", "new x");
        TestFiles.pack(served, "data/b.rpak", "y.txt", "new y");
        Device device = new Device();
        File files = device.app.getExternalFilesDir(null);
        TestFiles.pack(files, "data/a.rpak", "x.txt", "old x");
        TestFiles.pack(files, "data/b.rpak", "y.txt", "old y");
        server = new UpdateServer(served, 200);
        System.setProperty("brinedor.host", server.start());

        device.launch();
        assertTrue(device.waitFor(() -> UpdateHandler.get().getCurrentState() == UpdateState.PendingDataUpdate, 10000));
        // Overwriting b.rpak after the check means the install meets a file that no longer opens
        // as a package.
        TestFiles.write(files, "data/b.rpak", "damaged");
        assertTrue(device.click("playButton"));
        assertTrue(device.waitFor(() -> UpdateHandler.get().getCurrentState() == UpdateState.CheckUpdateError, 10000));
        // a.rpak still has its old entry, so the failure on b.rpak also left a.rpak unwritten, and
        // b.rpak keeps its raw bytes.
        assertEquals("old x", TestFiles.entryText(new File(files, "data/a.rpak"), "/x.txt"));
        assertEquals("damaged", TestFiles.read(new File(files, "data/b.rpak")));
    }
}
