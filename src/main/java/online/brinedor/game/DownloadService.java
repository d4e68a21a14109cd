/*
 * Runs a service that mirrors update download progress in a notification. It registers as an
 * UpdateHandler listener when created. On Android O or later, the first start command creates a
 * channel, builds an ongoing progress notification with a cancel action, and moves the service to
 * the foreground. The cancel action returns as a "stopDownload" start command, which leaves the
 * foreground, stops the service and posts a cancelled notice. onDestroy then unregisters and stops
 * the download, while progress callbacks and a NoUpdates state rewrite the same notification.
 */
package online.brinedor.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class DownloadService extends Service implements UpdateHandler.Listener {
	
	/**
	 * Serves as both the channel id and its visible name.
	 */
	public final static String CHANNEL_ID = "BrineDorDownloadService";

    /**
     * Blocks a second channel setup and foreground start when more start commands arrive, for
     * example after a sticky restart; it is cleared in onDestroy.
     */
    protected boolean mStarted = false;

	/**
	 * Kept between calls so onProgressChange can update the same notification; it stays null until
	 * the first start on O or later.
	 */
	protected Notification.Builder mNotificationBuilder;
	protected Notification mNotification;
	/**
	 * Shared by the progress, cancelled and finished notices, so each one replaces the previous
	 * one instead of adding another.
	 */
	protected int mNotificationId;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("DownloadService", "BrineDorService: onCreate()");

		UpdateHandler.get().addListener(this);

		return;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d("DownloadService", "BrineDorService: onTaskRemoved()");

		return;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("DownloadService", "BrineDorService: onStartCommand()");

        // A null intent, as START_STICKY redelivers after a restart, or any action other than
        // stopDownload is treated as a start request.
        if (intent == null || intent.getAction() == null || !intent.getAction().equals("stopDownload")) {
        	if (!mStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        		mStarted = true;

	            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);

	            NotificationManager manager = this.getSystemService(NotificationManager.class);
	            manager.createNotificationChannel(serviceChannel);

	            // Tapping the notification opens LauncherActivity.
	            PendingIntent pendingIntent =
	                PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(this.getApplicationContext(), LauncherActivity.class), PendingIntent.FLAG_IMMUTABLE);

		        Intent stopSelf = new Intent(this.getApplicationContext(), DownloadService.class);
		        stopSelf.setAction("stopDownload");
		        // The cancel button sends a stopDownload intent back to this service through
		        // onStartCommand.
		        PendingIntent pendingStopSelf =
		            PendingIntent.getService(this.getApplicationContext(), 0, stopSelf, PendingIntent.FLAG_IMMUTABLE);

			    // The bar uses a scale of 1000, which onProgressChange fills in.
			    mNotificationBuilder = new Notification.Builder(this, CHANNEL_ID)
					.setOngoing(true)
					.setOnlyAlertOnce(true)
					.setContentText("Загрузка данных")
					.setContentTitle("Идет загрузка обновления...")
					.setProgress(1000, 0, false)
					.setCategory(Notification.CATEGORY_PROGRESS)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.mipmap.ic_launcher_foreground)
					.addAction(R.mipmap.ic_launcher, "Отменить", pendingStopSelf);

				mNotification = mNotificationBuilder.build();

				// The id stays 1000 below Android Q and becomes 1 from Q on; the later notices
				// reuse it.
				mNotificationId = 1000; // FOREGROUND_SERVICE_ID

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					mNotificationId = 1;
				}

				this.startForeground(mNotificationId, mNotification);
		    }
		} else {
			// Passing false keeps the current notification on screen so the cancelled notice below
			// can replace it under the same id.
			this.stopForeground(false);

			// Leads to onDestroy, which stops the download.
			this.stopSelf();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		        PendingIntent pendingIntent =
		            PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(this.getApplicationContext(), LauncherActivity.class), PendingIntent.FLAG_IMMUTABLE);

		        mNotificationBuilder = new Notification.Builder(this, CHANNEL_ID)
					.setOngoing(false)
					.setOnlyAlertOnce(false)
					.setCategory(Notification.CATEGORY_PROGRESS)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.mipmap.ic_launcher_foreground)
					.setContentTitle("Обновление отменено")
					.setContentText("Зайдите в приложение повторно, чтобы продолжить");

	            mNotification = mNotificationBuilder.build();

	            NotificationManager manager = this.getSystemService(NotificationManager.class);
				manager.notify(mNotificationId, mNotification);
			}
		}

        // Asks the system to restart the service with a null intent after it is killed, and that
        // intent counts as a start.
        return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters before stopping the download, then resets mStarted.
		UpdateHandler.get().removeListener(this);

        UpdateHandler.get().stopDownload();

        mStarted = false;
        
        super.onDestroy();

		Log.d("DownloadService", "BrineDorService: onDestroy()");

		return;
	}

	@Override
	public void onStateChange(UpdateState state) {
		// Other states are ignored here.
		if (state == UpdateState.NoUpdates) {
			// A progress callback posted before the finish but run after it must not rewrite the notice.
			UpdateHandler.get().removeListener(this);
			// Passing false keeps the notification so the completion notice replaces it instead of
			// leaving a gap.
			this.stopForeground(false);

			this.stopSelf();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		        PendingIntent pendingIntent =
		            PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(this.getApplicationContext(), LauncherActivity.class), PendingIntent.FLAG_IMMUTABLE);

		        mNotificationBuilder = new Notification.Builder(this, CHANNEL_ID)
					.setOngoing(false)
					.setOnlyAlertOnce(false)
					.setCategory(Notification.CATEGORY_PROGRESS)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.mipmap.ic_launcher_foreground)
					.setContentTitle("Готово к игре")
					.setContentText("Обновление успешно установлено");

	            mNotification = mNotificationBuilder.build();

	            NotificationManager manager = this.getSystemService(NotificationManager.class);
				manager.notify(mNotificationId, mNotification);
			}
		}

		return;
	}

	@Override
	public void onProgressChange(long current, long total, float currentSpeed) {
		// Progress that arrives before a start command on O or later has no builder and is
		// dropped.
		if (mNotificationBuilder == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// With current 3,000,000 and total 12,000,000, the bar gets 250 of 1000 and the text
			// reads "25.0%", because dividing both values by MiB leaves the ratio unchanged.
			mNotificationBuilder
				.setProgress(1000, (int)Math.floor(1000.f * ((double)current / total)), false)
				.setContentText(String.format("%.1f%%", (current / (1024.0f * 1024.0f)) * 100.0f / (total / (1024.0f * 1024.0f))));
			mNotification = mNotificationBuilder.build();

			NotificationManager manager = this.getSystemService(NotificationManager.class);
			manager.notify(mNotificationId, mNotification);
		}

		return;
	}
}
