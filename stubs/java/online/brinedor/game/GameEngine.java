/*
 * Stand-in for the game engine, which is not part of this project and is not rebuilt: it only
 * logs and records the touches and browser events that MainActivity hands it, and sends events
 * to the HTML overlay the way the engine would.
 */
package online.brinedor.game;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class GameEngine {
    private final WebViewReborn mPage;
    final List<MotionEvent> mTouches = new ArrayList<>();
    final List<String[]> mBrowserEvents = new ArrayList<>();

    public GameEngine(WebViewReborn page) {
        mPage = page;
    }

    public void processTouch(MotionEvent event) {
        Log.i("GameEngine", "touch " + MotionEvent.actionToString(event.getActionMasked()) + " at " + event.getX() + "," + event.getY());
        mTouches.add(MotionEvent.obtain(event));
    }

    public void onBrowserEvent(String eventName, String eventData) {
        Log.i("GameEngine", "browser event " + eventName + " " + eventData);
        mBrowserEvents.add(new String[]{eventName, eventData});
    }

    /** An event from the game to the page, which pulls it with fetchDispatchEvents. */
    public void sendToPage(String eventName, String eventData) {
        mPage.triggerEvent(eventName, eventData);
    }
}
