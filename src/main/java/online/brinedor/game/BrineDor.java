/*
 * Creates the app's external files directory at startup and passes its absolute path to
 * UpdateHandler.init, and onTerminate calls UpdateHandler.shutdown.
 */
package online.brinedor.game;

import android.app.Application;

import java.io.File;

public class BrineDor extends Application
{
    @Override
    public void onCreate() {
        super.onCreate();

        File tmp = this.getExternalFilesDir(null);
        String path = tmp.getAbsolutePath();
        tmp.mkdirs();

        UpdateHandler.init(path);

        return;
    }

    @Override
    public void onTerminate() {
        UpdateHandler.shutdown();

        super.onTerminate();

        return;
    }
}
