/*
 * Stand-in for the Android device that hosts the launcher, over Robolectric: it does the device's
 * part only. It opens the app through its launcher intent, runs the main looper, creates, starts
 * and destroys the services the app starts or stops, opens the app's own activities, keeps the
 * intents meant for other apps, clicks views by id name and fires notification actions. No job of
 * the app lives here.
 */
package online.brinedor.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app started for other apps (a browser, the store). */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Opens the activity the launcher intent names, as the home screen does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent);
        step();
        return top();
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Runs what is due on the main looper, then hands on started and stopped components. */
    public void step() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) open(intent);
                else outside.add(intent);
                busy = true;
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                ShadowService service = shadowOf(entry.getValue().get());
                if (service.isStoppedBySelf()) {
                    // As on a device, a notification left by stopForeground(false) outlives the
                    // service; Robolectric's onDestroy would cancel it.
                    NotificationManager manager = app.getSystemService(NotificationManager.class);
                    int id = service.getLastForegroundNotificationId();
                    Notification kept = service.isForegroundStopped() && !service.getNotificationShouldRemoved() ? shadowOf(manager).getNotification(id) : null;
                    services.remove(entry.getKey());
                    entry.getValue().destroy();
                    if (kept != null) manager.notify(id, kept);
                    busy = true;
                }
            }
        }
    }

    /** Steps until the condition holds or the time is up; says whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Clicks the view of the top screen with this id name; false when it is missing or disabled. */
    public boolean click(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : top().findViewById(id);
        if (view == null || !view.isEnabled() || !view.isShown()) return false;
        view.performClick();
        step();
        return true;
    }

    /** The current notification of the app, or null. */
    public Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Fires the current notification's action with this title through its PendingIntent. */
    public boolean notificationAction(String title) throws Exception {
        Notification notification = notification();
        if (notification == null || notification.actions == null) return false;
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                step();
                return true;
            }
        }
        return false;
    }

    /** The top screen's texts and buttons, one line each. */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
        describe(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The current notification as text. */
    public String notificationText() {
        Notification n = notification();
        if (n == null) return "(none)";
        StringBuilder out = new StringBuilder();
        out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            out.append(" | ").append(n.extras.getInt(Notification.EXTRA_PROGRESS)).append('/').append(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        if (n.actions != null) for (Notification.Action action : n.actions) out.append(" | action: ").append(action.title);
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof WebView) {
            out.append("web page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (name != null && view instanceof Button) {
            out.append(name).append(": [").append(((Button) view).getText()).append("] ").append(view.isEnabled() ? "enabled" : "disabled").append('\n');
        } else if (name != null && view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(name).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (name != null && view instanceof ProgressBar) {
            out.append(name).append(": ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            outside.add(intent);
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
