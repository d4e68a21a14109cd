/*
 * Process-wide update controller: init creates the single instance that get returns, attach
 * supplies the activity and SyncDiff that do the work, and start begins the check. Reports come
 * back through onStateChange, onProgressChange and onUpdateInfoChange, which store their values
 * under the instance lock; state and progress are forwarded to every registered listener. shutdown
 * stops a running install, detaches and clears the instance, after which get returns null.
 */
package online.brinedor.game;

import java.util.LinkedList;

/**
 * Контроллер обновлений, рассылающий события обновлений слушателям.
 */
public class UpdateHandler {
    static private UpdateHandler instance;
    /**
     * Ordinal into UpdateState, so a stored value must lie within that enum's range; 0 is None.
     */
    private int currentState;
    private long progressValue;
    private long progressMaxValue;
    private float needSpace;
    private float needDownload;
    private float downloadSpeed;
    /**
     * Guarded by the instance lock. Notifications iterate over a copy, so a listener can add or
     * remove itself from inside a callback without disturbing the loop.
     */
    private LinkedList<Listener> listeners;
    private String basePath;
    private LauncherActivity activity;
    private SyncDiff syncDiff;

    public static UpdateHandler get() {
        return instance;
    }

    /**
     * A new call replaces any earlier instance; that instance's listeners and attachment stay with
     * the old object.
     */
    public static void init(String basePath) {
        instance = new UpdateHandler();
        instance.initHandler(BuildConfig.VERSION_CODE, basePath);
    }

    /**
     * Must follow init: with no instance the call throws NullPointerException.
     */
    public static void shutdown() {
        instance.shutdownHandler();
        instance = null;
    }

    public void start() {
        // Needs attach first, because checkUpdates calls into syncDiff.
        checkUpdates();
    }

    public UpdateHandler() {
        currentState = 0;
        progressValue = 0;
        progressMaxValue = 0;
        downloadSpeed = 0;
        needSpace = 0;
        needDownload = 0;
        listeners = new LinkedList<>();
    }

    public void addListener(Listener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    public void onStateChange(int state) {
        synchronized (this) {
            currentState = state;
            // The int is mapped to the enum by position, so 6 gives PendingDataUpdate; an
            // out-of-range value throws after currentState has already been stored.
            UpdateState updateState = UpdateState.values()[currentState];
            // Listeners run on the caller's thread while the lock is held; MainScreenFragment
            // therefore posts its view work to the UI thread.
            for(Listener listener : new LinkedList<>(listeners)) {
                listener.onStateChange(updateState);
            }
        }
    }

    public void onProgressChange(float speed, long value, long maxvalue) {
        synchronized (this) {
            progressValue = value;
            progressMaxValue = maxvalue;
            downloadSpeed = speed;

            for(Listener listener : new LinkedList<>(listeners)) {
                listener.onProgressChange(value, maxvalue, speed);
            }
        }
    }

    /**
     * Stores the sizes without notifying anyone; MainScreenFragment reads them when
     * PendingDataUpdate arrives, so they must be reported before that state.
     */
    public void onUpdateInfoChange(float needSpace, float needDownload) {
        synchronized (this) {
            this.needSpace = needSpace;
            this.needDownload = needDownload;
        }
    }

    public UpdateState getCurrentState() {
        synchronized (this) {
            return UpdateState.values()[currentState];
        }
    }

    public long getProgressValue() {
        synchronized (this) {
            return progressValue;
        }
    }

    public long getProgressMaxValue() {
        synchronized (this) {
            return progressMaxValue;
        }
    }

    public float getNeedSpace() {
        synchronized (this) {
            return needSpace;
        }
    }

    public float getNeedDownload() {
        synchronized (this) {
            return needDownload;
        }
    }

    /** The launcher screen whose SyncDiff does the update work, with its views. */
    public void attach(LauncherActivity activity, SyncDiff syncDiff) {
        synchronized (this) {
            this.activity = activity;
            this.syncDiff = syncDiff;
        }
    }

    // The update work is SyncDiff's (with SyncList, RebornPackage and HttpManager); its callbacks
    // reach LauncherActivity, which reports the states back here.
    public void beginDownload() {
        // Needs a prior attach; without it syncDiff is null and this call throws.
        syncDiff.startDownload();
    }

    /** Ends a download under way; after a finished one (NoUpdates) there is nothing to stop. */
    public void stopDownload() {
        if (syncDiff != null && getCurrentState() == UpdateState.InstallDataUpdate) {
            syncDiff.stopDownload();
        }
    }

    private void checkUpdates() {
        // The state moves to CheckApkUpdates before the sync starts, so listeners show checking
        // even if start reports back on the same call.
        onStateChange(UpdateState.CheckApkUpdates.ordinal());
        syncDiff.start(activity, "");
    }

    private void initHandler(int gameVersion, String basePath) {
        this.basePath = basePath;
    }

    private void shutdownHandler() {
        stopDownload();
        // Clears both references so the singleton no longer holds the activity or its SyncDiff.
        attach(null, null);
    }

    /** Слушатель обновления */
    public interface Listener {
        void onStateChange(UpdateState state);
        /**
         * The parameter order differs from UpdateHandler.onProgressChange, which takes speed
         * first; the handler reorders them when it forwards.
         */
        void onProgressChange(long progressValue, long progressMaxValue, float speedValue);
    }
}
