package online.brinedor.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * The game screen: the game engine under the HTML overlay that WebViewReborn shows from
 * web/resources/index.html in the files dir. Touches the page leaves alone and the page's events
 * go to the engine.
 */
public class MainActivity extends Activity {
    WebViewReborn mWebView;
    GameEngine mEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        ApiModelHelper.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        getWindow().setAttributes(params);

        // The constructor runs init, which loads the page with the "namalsk" interface.
        mWebView = new WebViewReborn(this);
        mEngine = new GameEngine(mWebView);
        mWebView.setActivity(this);
        setContentView(mWebView);
    }

    public void processTouch(MotionEvent event) {
        mEngine.processTouch(event);
    }

    public void onBrowserEvent(String eventName, String eventData) {
        mEngine.onBrowserEvent(eventName, eventData);
    }
}
