/*
 * Checks the game's update server, works out which local data files differ from the server
 * listing, and downloads them while reporting progress to the launcher screen. SyncDiff holds the
 * screen views and starts a SyncThread. That one runnable runs twice: first to compare versions
 * and build the download queue, then, after the activity calls startDownload, to fetch that queue.
 * Transfers run up to ten at a time as DownloadItem handlers, whose callbacks update shared byte
 * counters and refill the queue under the SyncThread lock. The download phase sleeps on
 * mWaitObject until processTasks reports the queue drained or cancelled, then closes the packages
 * it opened and rewrites cr.bin.
 */
package online.brinedor.game;

import android.os.StatFs;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mb3364.http.AsyncHttpClient;
import com.mb3364.http.FileHttpResponseHandler;
import com.mb3364.http.HttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

public class SyncDiff
{
	private LauncherActivity mActivity;

	/**
	 * Clears the speed and progress texts and sets the bar to 0 of 1 before keeping the views, so
	 * a new sync starts from an empty display.
	 */
	public SyncDiff(TextView _mMainText, TextView _mSpeedText, ProgressBar _mProgressBar, Button _mPlayButton, LinearLayout _mProgressLayout, TextView _mProgressText, TextView _mUpdateText)
	{
		_mSpeedText.setText("");
		_mProgressBar.setProgress(0);
		_mProgressBar.setMax(1);
        _mProgressText.setText("");

		mMainText = _mMainText;
		mSpeedText = _mSpeedText;
		mProgressBar = _mProgressBar;
		mPlayButton = _mPlayButton;
		mProgressLayout = _mProgressLayout;
		mProgressText = _mProgressText;

        mUpdateText = _mUpdateText;
	}

	/**
	 * Swaps in new views without resetting their content, unlike the constructor.
	 */
	public void UpdateViews(TextView _mMainText, TextView _mSpeedText, ProgressBar _mProgressBar, Button _mPlayButton, LinearLayout _mProgressLayout, TextView _mProgressText, TextView _mUpdateText) {
		mMainText = _mMainText;
		mSpeedText = _mSpeedText;
		mProgressBar = _mProgressBar;
		mPlayButton = _mPlayButton;
		mProgressLayout = _mProgressLayout;
		mProgressText = _mProgressText;
        mUpdateText = _mUpdateText;
	}

	private Thread mThread;
	private SyncThread mSyncThread;
	TextView mMainText;
	TextView mSpeedText;
    TextView mUpdateText;
	ProgressBar mProgressBar;
	Button mPlayButton;
	LinearLayout mProgressLayout;
	TextView mProgressText;
	/** Set by "check game": the next check verifies the files on disk instead of trusting version.txt and cr.bin. */
	public boolean mVerifyFiles;
	
	/**
	 * Must be called before isPendingUpdate, isPendingLauncherUpdate, startDownload or
	 * stopDownload, because those read mSyncThread, which only this method creates.
	 */
	public void start(LauncherActivity _main, String texFormat)
	{
		mActivity = _main;
		mSyncThread = new SyncThread(this, texFormat);
		mThread = new Thread(mSyncThread);
		mThread.start();
	}

	public boolean isPendingUpdate() {
		// True once the check phase has queued files, and until finishLoading clears it.
		return mSyncThread.mPendingUpdate;
	}

	public boolean isPendingLauncherUpdate() {
		return mSyncThread.mPendingLauncherUpdate;
	}

	/**
	 * Runs the same SyncThread again; since run sees mPendingUpdate still set, it goes straight to
	 * the download phase instead of repeating the checks.
	 */
	public void startDownload() {
		ThreadGroup threadGroup = new ThreadGroup("threadGroup");

		mThread = new Thread(threadGroup, mSyncThread, "SyncThread", 10000000L); // custom stack size
		mThread.start();
	}

	/** Starts no new fetches; the download thread winds down and reports downloadCancelled. */
	public void stopDownload() {
		mSyncThread.mCancelled = true;
	}
	
	/**
	 * Keeps the queue, counters and flags shared by both phases, so one instance serves the check,
	 * the download and any restart after a cancel.
	 */
	public static class SyncThread implements Runnable
	{
		/**
		 * One queued entry fetched in one of three modes: a package in numbered parts, an entry
		 * stored inside an already opened package, or a standalone zlib-compressed file.
		 */
		private static class DownloadItem extends FileHttpResponseHandler
		{
			/**
			 * Only standalone files and whole packages get a ".tmp" target; entries inside a
			 * package are written through the parent's pkg. Packages start at part 0 of
			 * partsCount, and everything else keeps part index -1.
			 */
			public DownloadItem(SyncThread p, SyncList.ListItem l, boolean isPackage)
			{
				super(null);
				mPath = SyncList.getFilesDirectory() + l.path;
				if (l.parent == null) mFile = new File(mPath + ".tmp");
				mListItem = l;
				mParent = p;
				mIsPackage = isPackage;
				mPartIdx = -1;
				if (mIsPackage) {
					mPartCount = ((SyncList.PackageItem) l).partsCount;
					mPartIdx = 0;
				}
			}

			/**
			 * Byte counters for the current request only; startDownload resets them, so a retried
			 * part counts from zero.
			 */
			public long mNetProgress;
			public long mNetSize;

			public String mPath;
			public File mFile;
			public File mPartFile;
			public SyncList.ListItem mListItem;
			public boolean mIsPackage;
			public long mPartIdx;
			public long mPartCount;
			public SyncThread mParent;

			public void onSuccess(int statusCode, Map<String,List<String>> headers, File data)
			{
				boolean renamed = true;
				// Renames only for a standalone file or the last part of a package; earlier parts
				// report success without renaming, and package entries have no file of their own.
				if (!(mIsPackage && mPartIdx != mPartCount - 1) && mListItem.parent == null)
				{
					// The old copy is removed first so that renameTo has no existing target in the
					// way.
					new File(mPath).delete();
					renamed = mFile.renameTo(new File(mPath));
				}
				mParent.onDownloaded(this, renamed);
			}

			public void onFailure(int statusCode, Map<String,List<String>> headers, File data)
			{
				// Drops the partly received part; parts already appended to mFile stay, so
				// onDownloaded can retry just this part.
				if (mPartFile != null) mPartFile.delete();
				mPartFile = null;
				mParent.onDownloaded(this, false);
			}

			public void onFailure(Throwable e)
			{
				if (mPartFile != null) mPartFile.delete();
				mPartFile = null;
				mParent.onDownloaded(this, false);
			}

			public void onProgressChanged(long progress, long chunk, long total)
			{
				mNetSize = total;
				mNetProgress = progress;
				// progress is cumulative within the request, while chunk is the new bytes added to
				// the overall counter.
				mParent.onProgress(this, chunk);
			}

            /**
             * Expects a 4-byte size of the inflated data, followed by the compressed bytes, and
             * hands both to the package without inflating them here.
             */
            private void readPackageItem(InputStream is, long binaryContentLength) throws IOException {
                // Чтение первых 4 байт для получения размера исходного файла
                byte[] sizeBytes = new byte[4];
                is.read(sizeBytes);
                // ByteBuffer reads big-endian by default, so bytes 00 00 01 00 give a size of 256.
                int decompressedSize = java.nio.ByteBuffer.wrap(sizeBytes).getInt();

                // Чтение оставшейся части файла
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[BUFFER_SIZE];
                long progress = 0;
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                    progress += nRead;
                    onProgressChanged(progress, nRead, binaryContentLength);
                }

                // The whole compressed entry is held in memory until AddFile takes it.
                byte[] compressedData = buffer.toByteArray();

                // Передача всех данных в AddFile
                mListItem.parent.pkg.AddFile(mListItem.path, compressedData, decompressedSize, mListItem.hash, false);

                buffer.close();
            }

			private void readPackage(InputStream is, long binaryContentLength) throws IOException
			{
				// Each part is staged in ".b.tmp" first, so a transfer that throws halfway never
				// leaves partial bytes in the assembled file.
				mPartFile = new File(mPath + ".b.tmp");
				int nRead;
				byte[] data = new byte[BUFFER_SIZE];
				long progress = 0;
				try (FileOutputStream fos = new FileOutputStream(mPartFile))
				{
					while ((nRead = is.read(data, 0, data.length)) != -1)
					{
						fos.write(data, 0, nRead);
						progress += nRead;
						onProgressChanged(progress, nRead, binaryContentLength);
					}
					fos.flush();
				}
				// Part 0 truncates any leftover ".tmp"; later parts append to it, so parts must
				// arrive in index order, which onDownloaded ensures by fetching them one at a
				// time.
				try (FileInputStream fis = new FileInputStream(mPartFile); FileOutputStream fos = new FileOutputStream(mFile, mPartIdx != 0))
				{
					while ((nRead = fis.read(data, 0, data.length)) != -1)
					{
						fos.write(data, 0, nRead);
					}
					fos.flush();
				}
				if (mPartFile != null) mPartFile.delete();
				mPartFile = null;
			}

			private void readFile(InputStream is, long binaryContentLength) throws IOException
			{
				// The stated size is not needed, since the stream is inflated straight to disk.
				is.skip(4); // Пропуск первых 4 байт (размер исходного файла)
				int nRead;
				byte[] data = new byte[BUFFER_SIZE];
				long progress = 0;
				// Progress here counts inflated bytes written, while the reported total is the
				// compressed content length.
				try (InflaterInputStream iis = new InflaterInputStream(is); FileOutputStream fos = new FileOutputStream(mFile))
				{
					while ((nRead = iis.read(data, 0, data.length)) != -1)
					{
						fos.write(data, 0, nRead);
						progress += nRead;
						onProgressChanged(progress, nRead, binaryContentLength);
					}
					fos.flush();
				}
			}

			protected byte[] readFrom(InputStream is, long binaryContentLength) throws IOException
			{
				if (mIsPackage) readPackage(is, binaryContentLength);
				else if (mListItem.parent != null) readPackageItem(is, binaryContentLength);
				else readFile(is, binaryContentLength);

				// Data has already gone to disk or into the package, so there is nothing for the
				// handler to keep.
				return null;
			}

			public void startDownload(HttpClient httpClient)
			{
				mNetProgress = 0;
				mNetSize = 0;
				// Package entries are fetched under the parent package's path plus "_rpak";
				// standalone files and packages use their own path directly.
				String ep = host() + "launcher_mobile/filesystem/";
				if (mListItem.parent != null)
				{
					ep += mListItem.parent.path + "_rpak";
				}
            	// For example, part 2 of package "data/a" is requested as
            	// ".../launcher_mobile/filesystem/data/a.b2", and a plain file "cfg" as
            	// ".../filesystem/cfg.compressed".
            	httpClient.get(mIsPackage ? (ep + mListItem.path + ".b" + mPartIdx) : (ep + mListItem.path + ".compressed"), this);
			}
		}

		public SyncThread(SyncDiff p, String _texFormat)
		{
			mParent = p;
			mQueue = new LinkedList<SyncList.ListItem>();
			mDownloading = new HashSet<DownloadItem>();
			mHttpClient = new AsyncHttpClient();
			mWaitObject = new Object();
			mDownloadedSize = 0;
			mDownloadTotalSize = 0;
			mCurVer = 0;
			mPendingUpdate = false;
			mPendingLauncherUpdate = false;
			mTexFormat = _texFormat;
		}

		HttpClient mHttpClient;
		/**
		 * Handlers whose request is in flight; their count caps concurrency and their emptiness
		 * ends the download wait.
		 */
		private Set<DownloadItem> mDownloading;
		/**
		 * Items still to fetch; a failed or cancelled item is pushed back onto the front.
		 */
		private LinkedList<SyncList.ListItem> mQueue;
		private LinkedList<SyncList.ListItem> mUncompressQueue;
		/**
		 * Monitor the download phase sleeps on; processTasks notifies it when there is nothing
		 * left to wait for.
		 */
		private final Object mWaitObject;
		long mLastTick;
		public boolean mPendingUpdate;
		public boolean mPendingLauncherUpdate;
		public volatile boolean mCancelled;
		long mLastProgress;
		long mDownloadedSize;
		long mDownloadTotalSize;
		private SyncList mMainList;
		/**
		 * Server data version, written to version.txt on completion; it stays 0 if the server
		 * value was missing or not a number.
		 */
		int mCurVer;
		private SyncDiff mParent;
		String mTexFormat;
		String mFilesPath;

		public static final String mHost = "https://client.launcher.example:8443/";

		/** The update server: mHost unless the system property brinedor.host points elsewhere. */
		public static String host()
		{
			return System.getProperty("brinedor.host", mHost);
		}
		
		private void startTask(SyncList.ListItem l)
		{
			if (l == null) Log.d("SyncList", "ITEM IS NULL");
			DownloadItem dl = new DownloadItem(this, l, l instanceof SyncList.PackageItem);
			// Registered before the request starts, so processTasks counts it against the limit of
			// ten at once.
			mDownloading.add(dl);
			dl.startDownload(mHttpClient);
		}
		
		/**
		 * Called once per finished request, and serialized with the other callbacks by the lock.
		 * Package parts are fetched one after another on the same handler, so the handler is
		 * removed from mDownloading only once its whole item ends.
		 */
		public synchronized void onDownloaded(DownloadItem item, boolean rename)
		{
		    // Cancelled while a package still had parts to go, or after a part failed. The bytes
		    // counted for it are taken back and the package is queued again from part 0.
		    if (item.mIsPackage && mCancelled && (item.mPartIdx < item.mPartCount - 1 || (!rename)))
		    {
		        // A package cut short by a cancel is fetched again from its first part.
		        mDownloading.remove(item);
		        // With partSize 1000, two finished parts and 300 bytes of the third, 2*1000+300 =
		        // 2300 bytes are subtracted.
		        mDownloadedSize -= item.mPartIdx * ((SyncList.PackageItem) item.mListItem).partSize + item.mNetProgress;
		        mQueue.push(item.mListItem);
		        processTasks();
		    }
		    else if (item.mIsPackage && (item.mPartIdx < item.mPartCount - 1 || (!rename)))
		    {
		        if (rename)
		        {
		            item.mPartIdx = item.mPartIdx + 1;
		        }
		        else
		        {
		            // Only the failed part's bytes are removed; earlier parts stay counted.
		            mDownloadedSize -= item.mNetProgress;
		        }
		        item.startDownload(mHttpClient);
		    }
		    else
		    {
		        // Whole item done. Success records it in the in-memory list, which is later
		        // written to cr.bin; failure takes back its bytes and requeues it.
		        mDownloading.remove(item);
		        if (rename)
		        {
		            Log.d("SyncDiff", "Downloaded file "+item.mListItem.path);
		            if (item.mIsPackage)
		            {
		                mMainList.mPackageList.put(item.mListItem.path, (SyncList.PackageItem)item.mListItem);
		            }
		            else if (item.mListItem.parent != null)
		            {
		                // Package entries are recorded under their package, whose own record must
		                // already be in mPackageList.
		                mMainList.mPackageList.get(item.mListItem.parent.path).entries.put(item.mListItem.path, item.mListItem);
		            } else
		            {
		                mMainList.mEntries.put(item.mListItem.path, item.mListItem);
		            }
		        }
		        else
		        {
		            Log.d("SyncDiff", "Failed to download file "+item.mListItem.path);
		            mDownloadedSize -= item.mNetProgress;
		            mQueue.push(item.mListItem);
		        }
		        // Frees the slot for the next queued item, or wakes the waiting download phase if
		        // nothing remains.
		        processTasks();
		    }
		    updateProgressUi();
		}
		
		public synchronized void updateProgressUi()
		{
			// The counters are read when the UI thread runs the task, not when it is posted.
			mParent.mActivity.runOnUiThread(new Runnable() {
        		public void run()
        		{
					mParent.mActivity.updateDownloadProgress(mDownloadedSize, mDownloadTotalSize);
        		}
        	});
		}

		public synchronized void onProgress(DownloadItem item, long delta)
		{
			mDownloadedSize += delta;
			// Updates the screen at most once per 500 ms; mLastTick starts at 0, so the first
			// chunk always updates it.
			if (System.currentTimeMillis() - mLastTick > 500)
			{
				updateProgressUi();
				mLastTick = System.currentTimeMillis();            
			}
		}

		public synchronized void processTasks()
		{
			while (!mCancelled && !mQueue.isEmpty() && mDownloading.size() < 10) startTask(mQueue.pop());
			// Same condition as the wait loop in startDownload, so the waiting thread only wakes
			// up when it can leave.
			if ((mQueue.isEmpty() || mCancelled) && mDownloading.isEmpty()) synchronized(mWaitObject) { mWaitObject.notify(); }
		}

		/**
		 * Returns the text with each line ending in "\n", or "" on any read error, so a missing
		 * version.txt reads as no local version.
		 */
		public String readFileToString(String path) {
			StringBuilder contentBuilder = new StringBuilder();
			try (BufferedReader br = new BufferedReader(new FileReader(path))) {
				String sCurrentLine;
				while ((sCurrentLine = br.readLine()) != null) {
					contentBuilder.append(sCurrentLine).append("\n");
				}
				return contentBuilder.toString();
			} catch (IOException e) {
				return "";
			}
		}

		/**
		 * Write errors are swallowed; the caller learns nothing of them.
		 */
		public void writeStringToFile(String path, String data)
		{
			try
			{
				BufferedWriter writer = new BufferedWriter(new FileWriter(path));
				writer.write(data);
				writer.close();
			} catch (Exception e)
			{

			}
		}

		public void finishLoading()
		{
			Log.d("SyncThread", "Finished sync");
			mPendingUpdate = false;
			// version.txt is written only when the server's version parsed, so the next start can
			// skip the listing only after a recorded successful sync.
			if (mCurVer > 0) writeStringToFile(mFilesPath+"/version.txt", Integer.toString(mCurVer));
			mParent.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mParent.mActivity.onGameReady();
				}
			});
		}

		/**
		 * Resolves both paths canonically: "data/x" inside the files directory passes, while
		 * "../x" resolves outside it and fails. A path resolving to the directory itself also
		 * fails, because of the trailing separator.
		 */
		private boolean isInsideFilesDir(String path)
		{
			if (path == null) return false;
			try
			{
				File base = new File(mFilesPath).getCanonicalFile();
				File target = new File(mFilesPath, path).getCanonicalFile();
				return target.getPath().startsWith(base.getPath() + File.separator);
			}
			catch (IOException e)
			{
				return false;
			}
		}

		public static float megabytesAvailable(File f) {
			StatFs stat = new StatFs(f.getPath());
			// For example, 4096-byte blocks × 262144 free blocks = 1073741824 bytes, returned as
			// 1024 MB.
			long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
			return bytesAvailable / (1024.f * 1024.f);
		}

		public void run()
		{
			// The second run, started by SyncDiff.startDownload, skips all checks and downloads
			// what the first run queued.
			if (mPendingUpdate)
			{
				startDownload();
				return;
			}
			File fsPath = mParent.mActivity.getExternalFilesDir(null);
			fsPath.mkdirs();

			mFilesPath = fsPath.getAbsolutePath();
			boolean verify = mParent.mVerifyFiles;
			// The flag applies to one check only.
			mParent.mVerifyFiles = false;
			String url_prefix = host() + "launcher_mobile/";
			String launcherVer = HttpManager.requestUrl(url_prefix+"launcher_version.txt");

			if (!launcherVer.isEmpty())
			{
				// The launcher's own build number; a larger number from the server stops the sync
				// and asks for an APK update.
				int curLauncherVer = 106;
				int latestLauncherVer = Integer.parseInt(launcherVer);
				if (curLauncherVer < latestLauncherVer)
				{
					mPendingLauncherUpdate = true;
					mParent.mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mParent.mActivity.needApkUpdate();
						}
					});
					return;
				}
			}
			mParent.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mParent.mActivity.checkDataUpdates();
				}
			});

			String newVer = HttpManager.requestUrl(url_prefix+"version.txt");
			if (!newVer.isEmpty())
			{
				String localVer = readFileToString(mFilesPath+"/version.txt").trim();
				try
				{
					mCurVer = Integer.parseInt(newVer);
					// Equal versions end the sync without fetching the listing, unless a verify
					// was requested. A missing or non-numeric local version falls through to a
					// full comparison.
					if (!verify && !localVer.isEmpty() && mCurVer == Integer.parseInt(localVer))
					{
						finishLoading();
						return;
					}
				} catch (Exception e)
				{
				}
			}

			String newListing = HttpManager.requestUrl(url_prefix+"sync.lst");
			if (newListing.isEmpty())
			{
				mParent.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mParent.mActivity.setMainText("Возникла ошибка, попробуйте перезапустить игру");
                    }
                });
				return;
			}
			SyncList bsl = mMainList = new SyncList(mFilesPath);
			// Unless verifying, the previous state is loaded from cr.bin, and actualize is told
			// whether it was found.
			boolean needBackup = !verify && bsl.readFile("cr.bin");
			bsl.actualize(needBackup);
			SyncList sl2 = new SyncList(mFilesPath);

			Log.d("SyncList", "Sync list parse start");
			sl2.readListing(newListing, mTexFormat);

			Log.d("SyncList", String.format("Parse done %d %d", sl2.mDirsList.size(), sl2.mEntries.size()));

			// processSync yields the items that differ; any whose own path, or whose package path,
			// would resolve outside the files directory are dropped.
			mQueue = new LinkedList<SyncList.ListItem>(bsl.processSync(sl2));
			for (Iterator<SyncList.ListItem> it = mQueue.iterator(); it.hasNext(); )
			{
				SyncList.ListItem l = it.next();
				String localPath = (l.parent != null) ? l.parent.path : l.path;
				if (!isInsideFilesDir(localPath))
				{
					Log.d("SyncList", "Skipping entry outside files directory: " + localPath);
					it.remove();
				}
			}
			// The list is saved before downloading; onDownloaded adds items to it as they finish,
			// and it is saved again at the end.
			bsl.writeFile("cr.bin");
			long firstSize = 0;
			mDownloadTotalSize = 0;
			for (SyncList.ListItem l : mQueue)
			{
				// firstSize is the extra space needed: a 3 MB file replacing a 1 MB one adds 2 MB,
				// while mDownloadTotalSize counts the full 3 MB to download.
				firstSize += l.size - l.oldSize;
				mDownloadTotalSize += l.size;
			}
			if (!mQueue.isEmpty())
			{
				final float askfree = firstSize/(1024.f*1024.f);

				final File dir = new File(mFilesPath);

				final float space = megabytesAvailable(dir);

				// Set before asking the user, so that the later startDownload call makes run enter
				// the download phase.
				mPendingUpdate = true;
				mParent.mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mParent.mActivity.needUpdate(mDownloadTotalSize/1048576.f, askfree, space);
					}
				});

				return;
			} else
			{
				finishLoading();
			}
		}
		
		/** Gives the packages opened for this download their own names back, when it cannot go on. */
		private void restorePackages(SyncList.ListItem[] items)
		{
			for (SyncList.ListItem l : items)
			{
				// Only packages actually opened have pkg set, so each is renamed back once even
				// when several queued entries share it.
				if (l.parent == null || l.parent.pkg == null) continue;
				l.parent.pkg = null;
				new File(l.parent.originalPath+".tmp").renameTo(new File(l.parent.originalPath));
			}
		}

		public void startDownload()
		{
			mParent.mActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						mParent.mActivity.downloadStarted();
					}
				});
			mCancelled = false;
			synchronized(mWaitObject)
			{
				// Snapshot taken because processTasks empties mQueue during the transfers, and the
				// packages must still be found afterwards.
				int queueSize = mQueue.size();
				SyncList.ListItem[] queueCopy = new SyncList.ListItem[queueSize];
				mQueue.toArray(queueCopy);
				for (SyncList.ListItem l : mQueue)
				{
					// Each package is opened once; later entries of the same package see pkg
					// already set.
					if (l.parent == null || l.parent.pkg != null) continue;
					l.parent.originalPath = mFilesPath+"/"+l.parent.path;
					File origFile = new File(l.parent.originalPath);
					File copiedFile = new File(l.parent.originalPath+".tmp");
					// The package is moved to ".tmp" while entries are added, so the original name
					// appears again only after Flush; any failure puts back every package opened
					// so far.
					if (!origFile.exists() || !origFile.renameTo(copiedFile))
					{
						restorePackages(queueCopy);
						mParent.mActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								mParent.mActivity.setMainText("Возникла ошибка, попробуйте перезапустить игру");
							}
						});
						return;
					}
					try
					{
						l.parent.pkg = new RebornPackage(l.parent.originalPath+".tmp", false);
					}
					catch (Exception e)
					{
						copiedFile.renameTo(origFile);
						restorePackages(queueCopy);
						mParent.mActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								mParent.mActivity.setMainText("Возникла ошибка, попробуйте перезапустить игру");
							}
						});
						return;
					}
				}
				processTasks();
				try
				{
					// Waits until no transfers are in flight and either the queue is empty or a
					// cancel was requested. An interrupt ends the wait early, and the packages are
					// still closed.
					while ((!mQueue.isEmpty() && !mCancelled) || !mDownloading.isEmpty())
					{
						mWaitObject.wait();
					}
				}
				catch (InterruptedException e)
				{
					Log.d("Wait","WTF");
				}
				for (int i=0; i<queueSize; ++i)
				{
					SyncList.ListItem l = queueCopy[i];
					if (l.parent == null || l.parent.pkg == null) continue;
					try
					{
						// Flush is called before the rename, so the package gets its own name back
						// only after its new entries have been written.
						l.parent.pkg.Flush();
						l.parent.pkg = null;
						File origFile = new File(l.parent.originalPath);
						File copiedFile = new File(l.parent.originalPath+".tmp");
						copiedFile.renameTo(origFile);
					}
					catch (Exception e)
					{
						// The package keeps its own name even when its header could not be written.
						l.parent.pkg = null;
						new File(l.parent.originalPath+".tmp").renameTo(new File(l.parent.originalPath));
					}
				}
			}
			// Saved even on cancel, so entries finished so far are known on the next run.
			mMainList.writeFile("cr.bin");
			if (mCancelled)
			{
				// mPendingUpdate stays set and mQueue holds the rest, so the next start fetches it.
				mParent.mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mParent.mActivity.downloadCancelled();
					}
				});
				return;
			}
			finishLoading();
		}
	}
}
