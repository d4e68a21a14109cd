/*
 * Bridges page scripts in a WebView and the native side. Native code queues events with
 * dispatchEvent, and the page polls fetchDispatchEvents, which returns them one per call, oldest
 * first, as JSON with "event" and "data" fields. Page calls go the other way: triggerEvent
 * forwards to MainActivity and switches WebView touch for a client set_cursor_mode message.
 * addActiveRect and removeActiveRect register screen regions on the WebView. setActivity must run
 * first because those calls use its fields. The queue is guarded by the instance lock because
 * bridge calls arrive on a WebView background thread.
 */
package online.brinedor.game;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedList;
import java.util.List;

public class JavaScriptInterface {
    Context mContext;
    WebViewReborn mWebView;
    MainActivity mMainActivity;
    /**
     * Holds {eventName, eventData} pairs, added at the tail and taken from the head.
     */
    List<String[]> mDispatchList;

    String mEventCallback;

    JavaScriptInterface(Context c) {
        Log.i("NamalskWebView", "JavaScriptInterface initialise");
        mContext = c;
        
        mDispatchList = new LinkedList<String[]>();
    }

    public void setActivity(MainActivity activity, WebViewReborn webView) {
        mMainActivity = activity;
        mWebView = webView;
    }

    public void dispatchEvent(String eventName, String eventData) {
        synchronized (this){
            mDispatchList.add(new String[]{eventName, eventData});
        }
    }

    @android.webkit.JavascriptInterface
    public String fetchDispatchEvents() {
        synchronized (this){
            // Returns an empty string when nothing is queued.
            if(mDispatchList.size() == 0) {
                return "";
            }

            String[] obj = mDispatchList.get(0);

            ObjectMapper mapper = new ObjectMapper();
            mapper.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);

            ObjectNode ob = mapper.getNodeFactory().objectNode();
            JsonNode key = mapper.valueToTree(obj[0]);
            JsonNode value = mapper.valueToTree(obj[1]);

            ob.set("event", key);
            ob.set("data", value);

            String str = "";
            try {
                str = mapper.writeValueAsString(ob);
            } catch (Exception exception) {
                // ignored
            }

            // The event is removed even when serialization failed, and in that case an empty
            // string is returned.
            mDispatchList.remove(0);

            return str;
        }
    }

    @android.webkit.JavascriptInterface
    public int addActiveRect(int x, int y, int w, int h) {
        synchronized (this){
            // Turns width and height into right and bottom edges, so x=10 with w=20 gives left 10
            // and right 30.
            return mWebView.addActiveRect(new Rect(x, y, x+w, y+h));
        }
    }
    @android.webkit.JavascriptInterface
    public void removeActiveRect(int id) {
        synchronized (this){
            mWebView.removeActiveRect(id);
        }
    }
    @android.webkit.JavascriptInterface
    public void setEventCallbackMobile(String name) {
        mEventCallback = name;

        Log.i("NamalskWebView", "Binded " + name + " as callback");
    }
    @android.webkit.JavascriptInterface
    public void triggerEvent(String eventName, String eventData) {
        synchronized (this){
            // The activity receives every event before parsing, including data that is not JSON.
            mMainActivity.onBrowserEvent(eventName, eventData);

            ObjectMapper mapper = new ObjectMapper();

            try {
                JsonNode node = mapper.readTree(eventData);
                // A parse error or a missing "event" field is caught below, leaving only the
                // activity call and the log.
                String dataEventName = node.get("event").asText("");

                if(eventName.equals("client")) {
                    if(dataEventName.equals("set_cursor_mode")) {
                        mWebView.setTouch(node.get("state").asBoolean());
                    }
                }
            } catch (Exception e) {
                // ignored
            }

            Log.i("NamalskWebView", "triggerEvent("+ eventName +", " + eventData + ")");
        }
    }

    @android.webkit.JavascriptInterface
    public boolean isMobile() {
        return true;
    }
}
