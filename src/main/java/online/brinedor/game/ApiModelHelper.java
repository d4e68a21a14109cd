/*
 * Thin static wrappers that each forward to one framework call: permission check and request,
 * notification builder and channel construction, foreground service start, typed system service
 * lookup and the display-cutout layout flag. None of them checks the platform level, so callers
 * must only reach them where the running API offers that call. A failing call reaches the caller
 * unchanged.
 */
package online.brinedor.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

// Helper-класс для обработки version-specific-вызовов API
public final class ApiModelHelper {
    public static int checkPermission(LauncherActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelid) {
        return new Notification.Builder(context, channelid);
    }

    public static NotificationChannel newNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static ComponentName startForegroundService(LauncherActivity activity, Intent service) {
        return activity.startForegroundService(service);
    }

    public static Object getSystemService(DownloadService service, Class<?> serviceClass) {
        return service.getSystemService(serviceClass);
    }

    /**
     * The mode is written straight into the field with no check of its value; it takes effect only
     * when these params are applied to a window.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }

    public static void requestPermissions(LauncherActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
