/*
 * WebView that loads the game's local HTML interface from the app's external files directory,
 * exposes a JavaScript interface to it and splits touches between the page and the game. Callers
 * register rectangles with addActiveRect; a pointer that goes down inside one is remembered by id
 * until it lifts, and any event with such a pointer is left to the page. All other events go to
 * MainActivity.processTouch unless setTouch has turned that off. restart and triggerEvent post
 * their work to the view's thread.
 */
package online.brinedor.game;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class WebViewReborn extends WebView {

    /**
     * Rectangle for each id handed out by addActiveRect, in view coordinates, since it is tested
     * against the pointer's x and y.
     */
    HashMap<Integer, Rect> mActiveRects;
    /**
     * Pointer ids that went down inside an active rectangle and have not lifted yet.
     */
    HashSet<Integer> mActiveIds;

    MainActivity gameActivity;
    /**
     * When true the game gets no touches, and the listener returns false so the WebView handles
     * them itself.
     */
    boolean touchState = false;

    JavaScriptInterface mJsInterface;

    public WebViewReborn(Context context) {
        super(context);
        init(context);
    }

    public WebViewReborn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebViewReborn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setActivity(MainActivity activity) {
        this.gameActivity = activity;
        this.mJsInterface.setActivity(activity, this);
    }

    /**
     * The touch bookkeeping is cleared along with the reload, so rectangles and captured pointers
     * from the old page do not outlive it.
     */
    public void restart() {
        post(new Runnable() {
            @Override
            public void run() {
                mActiveRects.clear();
                mActiveIds.clear();
                touchState = false;
                reload();
            }
        });
    }

    /** Добавление активной кнопки. При нажатии на неё тачи не будут обрабатываться на игровом движке */
    public Integer addActiveRect(Rect rect) {
        // Picks the smallest free id counting up from 1; with 1 and 3 taken it returns 2, so
        // removed ids are reused.
        Integer next = 1;
        while(mActiveRects.containsKey(next)) {
            next++;
        }
        mActiveRects.put(next, rect);
        return next;
    }

    public void removeActiveRect(Integer rect) {
        mActiveRects.remove(rect);
    }

    public void init(Context context){
        mActiveRects = new HashMap<>();
        mActiveIds = new HashSet<>();

        // getExternalFilesDir can return null, and the path call would then throw during
        // construction.
        String url = "file:///" + context.getExternalFilesDir(null).getAbsolutePath() + "/web/resources/index.html";
        // A transparent background lets whatever is behind the WebView show through empty areas of
        // the page.
        this.setBackgroundColor(0);

        WebSettings settings = this.getSettings();
        if (Build.VERSION.SDK_INT >= 29) {
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);

        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        mJsInterface = new JavaScriptInterface(context);
        // The page reaches mJsInterface under this name; triggerEvent relies on its dispatchEvent
        // and mEventCallback.
        this.addJavascriptInterface(mJsInterface, "namalsk");

        this.loadUrl(url);
        this.setVisibility(VISIBLE);

        this.setOnTouchListener((v, event) -> {
            int actionMasked = event.getActionMasked();
            int pointerIndex = event.getActionIndex();
            boolean consumed = false;

            for(int i = 0; i < event.getPointerCount(); i++) {
                // For pointer up and down only the pointer that changed is examined, on every pass
                // of the loop; for other actions each pointer is checked in turn.
                int ptrIndex = actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_POINTER_DOWN ? pointerIndex : i;
                int id = event.getPointerId(ptrIndex);

                // Если ID контролируется кнопками, обработка не нужна.
                if (mActiveIds.contains(id)) {
                    // Но при отпускании ID нужно освободить.
                    if (actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                        mActiveIds.remove(id);
                    }
                    consumed = true;
                } else if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    for (Map.Entry<Integer, Rect> entry : mActiveRects.entrySet()) {
                        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                        event.getPointerCoords(ptrIndex, coords);
                        if (entry.getValue().contains((int) coords.x, (int) coords.y)) {
                            mActiveIds.add(id);
                            consumed = true;
                        }
                    }
                }
            }

            // Если какой-то тач занят кнопками (кликом на html странице), сам клик не обрабатывается.
            if (consumed) {
                // Returning false lets the WebView pass the event on to the page itself.
                return false;
            }
            if (gameActivity != null && !touchState) {
                gameActivity.processTouch(event);
            }
            // true keeps touches the game took away from the page; with touchState set, false
            // hands them to the page. If no activity is set yet, touches are swallowed as well.
            return !touchState;
        });
    }

    private void hideKeyboard() {
        this.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getRootView().getWindowToken(), 0);
                }
            }
        });
    }

    public void triggerEvent(String name, String request) {
        this.post(new Runnable() {
            @Override
            public void run() {
                mJsInterface.dispatchEvent(name, request);
                // The event is stored on the interface first, then the page function named by
                // mEventCallback is called with no arguments, so the page has to read the event
                // back through the interface.
                evaluateJavascript(mJsInterface.mEventCallback + "();", null);
            }
        });
    }

    public void setTouch(boolean state) {
        touchState = state;
    }
}
