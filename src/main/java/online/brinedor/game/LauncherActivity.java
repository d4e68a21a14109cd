/*
 * Runs the launcher screen. It puts the main-screen fragment into mainContent, builds one SyncDiff
 * from that fragment's views the first time the activity starts, and hands it to the UpdateHandler
 * singleton, whose start begins the update check. SyncDiff reports back through the public
 * callbacks at the end, and each callback becomes an UpdateState passed by ordinal to
 * UpdateHandler. The play button then acts on whatever state UpdateHandler holds. Settings replace
 * the main fragment, so closing them must give SyncDiff the newly created views.
 */
package online.brinedor.game;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The launcher screen: shows MainScreenFragment (or SettingsFragment) in mainContent, runs the
 * update check through SyncDiff and reports SyncDiff's callbacks to UpdateHandler as states.
 */
public class LauncherActivity extends FragmentActivity {
    /**
     * Kept so closeSettings shows the same instance, which still carries the play listener set in
     * onCreate.
     */
    private MainScreenFragment mainScreen;
    /**
     * Null until the first onStart; the callbacks and closeSettings dereference it, so they rely
     * on onStart having run.
     */
    private SyncDiff syncDiff;
    /**
     * Baseline for the speed in updateDownloadProgress: bytes and wall-clock time at the previous
     * report, reset by downloadStarted.
     */
    private long lastProgressBytes;
    private long lastProgressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        mainScreen = new MainScreenFragment();
        mainScreen.playButtonListener = v -> onPlayButton();
        // commitNow applies the replace at once, so the fragment is attached before onStart looks
        // up its views.
        showFragment(mainScreen);

        // Asks for the notification permission with request code 1 only when it is missing, so
        // launches that already have it do not prompt.
        if (ApiModelHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ApiModelHelper.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The main screen's views exist once the fragment has started with the activity.
        if (syncDiff == null) {
            // The null check makes this run once per activity instance, so coming back from the
            // game screen, which stops and restarts this activity, neither builds a second
            // SyncDiff nor restarts the check.
            syncDiff = new SyncDiff(findViewById(R.id.mainText), findViewById(R.id.speedText), findViewById(R.id.mainProgressBar),
                    findViewById(R.id.playButton), findViewById(R.id.loadingLayout), findViewById(R.id.percentText), findViewById(R.id.updateText));
            // attach comes before start, so the handler already holds the activity and SyncDiff
            // when the check begins.
            UpdateHandler.get().attach(this, syncDiff);
            UpdateHandler.get().start();
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).commitNow();
    }

    /**
     * One button serves every state by following UpdateHandler's current state; states not listed,
     * such as a running check or install, make a press do nothing.
     */
    private void onPlayButton() {
        UpdateHandler handler = UpdateHandler.get();
        switch (handler.getCurrentState()) {
            case PendingDataUpdate:
            case UpdateCancelled:
                // The foreground service is started before beginDownload, both for a first install
                // and for a retry after a cancel.
                ApiModelHelper.startForegroundService(this, new Intent(this, DownloadService.class));
                handler.beginDownload();
                break;
            case NoUpdates:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case PendingApkUpdate:
                // A newer launcher is not something SyncDiff fetches, so the press opens the store
                // page for this package instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                break;
            case CheckUpdateError:
                // Clears the error text left by setMainText before the check runs again.
                syncDiff.mMainText.setText("");
                handler.start();
                break;
            default:
                break;
        }
    }

    public void openSettings() {
        showFragment(new SettingsFragment());
    }

    /**
     * The replace creates the main fragment's views anew, and commitNow makes them findable at
     * once; without UpdateViews, SyncDiff would keep writing to the views of the screen that was
     * just removed.
     */
    public void closeSettings() {
        showFragment(mainScreen);
        syncDiff.UpdateViews(findViewById(R.id.mainText), findViewById(R.id.speedText), findViewById(R.id.mainProgressBar),
                findViewById(R.id.playButton), findViewById(R.id.loadingLayout), findViewById(R.id.percentText), findViewById(R.id.updateText));
    }

    public void checkGame() {
        closeSettings();
        // Set after closeSettings has rebound the views and before start, so this check compares
        // the files themselves even when version.txt already matches.
        syncDiff.mVerifyFiles = true;
        UpdateHandler.get().start();
    }

    // SyncDiff's callbacks, run on the UI thread.

    public void checkDataUpdates() {
        UpdateHandler.get().onStateChange(UpdateState.CheckDataUpdates.ordinal());
    }

    public void needApkUpdate() {
        UpdateHandler.get().onStateChange(UpdateState.PendingApkUpdate.ordinal());
    }

    /**
     * The sizes reach UpdateHandler before the state change, so whatever reacts to
     * PendingDataUpdate already sees them.
     */
    public void needUpdate(float total, float askfree, float space) {
        UpdateHandler.get().onUpdateInfoChange(askfree, total);
        UpdateHandler.get().onStateChange(UpdateState.PendingDataUpdate.ordinal());
    }

    public void downloadStarted() {
        // Resets the speed baseline so the first report measures from the start of this download.
        lastProgressBytes = 0;
        lastProgressTime = System.currentTimeMillis();
        UpdateHandler.get().onStateChange(UpdateState.InstallDataUpdate.ordinal());
    }

    public void downloadCancelled() {
        UpdateHandler.get().onStateChange(UpdateState.UpdateCancelled.ordinal());
    }

    /**
     * Example: 2097152 more bytes 500 ms after the last call give 2 MB / 0.5 s = 4.0 MB/s; done
     * 250 of total 1000 sets the bar to 250 of 1000 and the text to 25.0%.
     */
    public void updateDownloadProgress(long done, long total) {
        // The now > lastProgressTime test keeps two reports in the same millisecond from dividing
        // by zero; such a report gets speed 0.
        long now = System.currentTimeMillis();
        // Megabytes a second since the previous call.
        float speed = now > lastProgressTime ? (done - lastProgressBytes) / 1048576.f * 1000.f / (now - lastProgressTime) : 0;
        lastProgressBytes = done;
        lastProgressTime = now;

        // The bar counts tenths of a percent, and a total of 0 shows 0 instead of dividing by
        // zero.
        syncDiff.mProgressBar.setMax(1000);
        syncDiff.mProgressBar.setProgress(total > 0 ? (int) (1000 * done / total) : 0);
        syncDiff.mProgressText.setText(String.format("%.1f%%", total > 0 ? 100.f * done / total : 0));
        // Only the shown speed is clamped at 0; UpdateHandler gets the raw value. String.format
        // uses the default locale, so the decimal separator can be a comma.
        syncDiff.mSpeedText.setText(String.format("%.1f Мб/с", Math.max(speed, 0)));
        UpdateHandler.get().onProgressChange(speed, done, total);
    }

    public void onGameReady() {
        UpdateHandler.get().onStateChange(UpdateState.NoUpdates.ordinal());
    }

    public void setMainText(String text) {
        // Every text set through here also counts as a failed check: the state becomes
        // CheckUpdateError, which turns the play button into a retry.
        syncDiff.mMainText.setText(text);
        UpdateHandler.get().onStateChange(UpdateState.CheckUpdateError.ordinal());
    }
}
