/*
 * Checks the game screen end to end. A launch with matching version files reaches NoUpdates, play
 * opens MainActivity, and the test then drives its WebViewReborn directly. Touches are dispatched
 * with the touch helper and counted in the engine's mTouches. Page calls go through the
 * JavaScriptInterface registered as "namalsk", and engine events are read back with
 * fetchDispatchEvents.
 */
package online.brinedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import online.brinedor.device.Device;
import online.brinedor.server.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The game screen, its HTML overlay and the events between page and engine. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private final Device device = new Device();

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Builds a single-pointer event with no meta state at the current uptime and dispatches it the
     * way the system would. It then recycles the event, since obtain takes events from a shared
     * pool.
     */
    private static void touch(WebViewReborn view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void playOpensGameScreenAndPageTalksToEngine() throws Exception {
        File served = tmp.newFolder();
        TestFiles.write(served, "launcher_version.txt", "106");
        TestFiles.write(served, "version.txt", "1");
        File files = device.app.getExternalFilesDir(null);
        // The local version.txt equals the served one, so the check ends in NoUpdates without a
        // download and play opens the game.
        TestFiles.write(files, "version.txt", "1");
        server = new UpdateServer(served, 64);
        System.setProperty("brinedor.host", server.start());
        device.launch();
        assertTrue(device.waitFor(() -> UpdateHandler.get().getCurrentState() == UpdateState.NoUpdates, 10000));

        assertTrue(device.click("playButton"));
        MainActivity game = (MainActivity) device.top();
        WebViewReborn page = game.mWebView;
        ShadowWebView shadow = shadowOf(page);
        // The page is loaded from the files dir that the launcher syncs, not from the app's
        // assets.
        assertEquals("file:///" + files.getAbsolutePath() + "/web/resources/index.html", shadow.getLastLoadedUrl());
        JavaScriptInterface js = (JavaScriptInterface) shadow.getJavascriptInterface("namalsk");
        // getJavascriptInterface returns the object registered under "namalsk", so this proves the
        // view registered its own mJsInterface.
        assertSame(page.mJsInterface, js);

        // Touches reach the engine until the page takes the cursor.
        touch(page, MotionEvent.ACTION_DOWN, 20, 20);
        assertEquals(1, game.mEngine.mTouches.size());
        js.triggerEvent("client", "{\"event\":\"set_cursor_mode\",\"state\":true}");
        assertEquals("client", game.mEngine.mBrowserEvents.get(0)[0]);
        // With cursor mode on, the same touch leaves mTouches at 1; turning it off below restores
        // engine input for the next part.
        touch(page, MotionEvent.ACTION_DOWN, 20, 20);
        assertEquals(1, game.mEngine.mTouches.size());
        js.triggerEvent("client", "{\"event\":\"set_cursor_mode\",\"state\":false}");

        // A touch that starts on a page button stays with the page; others go to the engine.
        js.addActiveRect(10, 10, 100, 50);
        // (20, 20) lies inside the rect added above and (500, 500) lies outside it, whichever way
        // its four numbers are read, so only the second touch reaches the engine.
        touch(page, MotionEvent.ACTION_DOWN, 20, 20);
        touch(page, MotionEvent.ACTION_UP, 20, 20);
        assertEquals(1, game.mEngine.mTouches.size());
        touch(page, MotionEvent.ACTION_DOWN, 500, 500);
        assertEquals(2, game.mEngine.mTouches.size());

        // Engine events wait in order for the page, which is told through its callback.
        js.setEventCallbackMobile("onGameEvent");
        game.mEngine.sendToPage("game", "Привет");
        game.mEngine.sendToPage("game", "2");
        // step runs the task posted to the main looper, which evaluates the callback named by
        // setEventCallbackMobile with no arguments.
        device.step();
        assertEquals("onGameEvent();", shadow.getLastEvaluatedJavascript());
        assertEquals("{\"event\":\"game\",\"data\":\"\\u041F\\u0440\\u0438\\u0432\\u0435\\u0442\"}", js.fetchDispatchEvents());
        assertEquals("{\"event\":\"game\",\"data\":\"2\"}", js.fetchDispatchEvents());
        assertEquals("", js.fetchDispatchEvents());
    }
}
