/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast copies the request's extras before setting its own. onStartCommand runs on the main
 * thread for every intent before it is queued. There it handles cancels by setting the shared
 * cancelled flag and the listener's flag, or by storing the cancel in cancelledWaiting.
 * onHandleIntent reads that state when each request's turn comes. downloadFile works out the
 * target file, holds a Wi-Fi lock and hands a fresh progress listener to DownloadUtils.download.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads a file in the background and reports its state and progress through local broadcasts.
public class FileDownloader extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read by the worker, hence
	 * volatile.
	 */
	private volatile boolean	cancelled;
	/**
	 * URL of the request being handled. It keeps its value after that download ends, and
	 * onHandleIntent resets cancelled for each new request, so a late cancel for a finished URL
	 * does not affect the next request.
	 */
	private volatile String	fromUri;
	/**
	 * Timestamp extra of the current request, or 0 when the intent carried none.
	 */
	private volatile long	lastTimestamp;
	// Cancel timestamps of downloads that were not running when cancelled, by URL; each is taken
	// when that download's turn comes.
	private final Map<String, Long>	cancelledWaiting = new ConcurrentHashMap<>();

	LocalBroadcastManager		broadcastManager;
	/**
	 * Replaced for each download before the transfer starts, so a cancel arriving mid-transfer
	 * reaches the active listener.
	 */
	DownloadProgressListener	progressListener;

	public FileDownloader() {
		// IntentService uses this name for its worker thread.
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the active listener, so a transfer still running on the
		// worker sees the cancel at its next progress callback.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Collection<String>	unacceptableMimetypes;

		// A CANCEL request was handled in onStartCommand; it downloads nothing.
		if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// The flag is shared by all queued requests, so a cancel aimed at an earlier download must
		// not carry over to this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
		lastTimestamp = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TIMESTAMP", 0);
		String	toFile = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH"),
				acceptHeader = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.ACCEPT_HEADER");
		unacceptableMimetypes = intent.getStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.UNACCEPTABLE_MIME_TYPES");
		boolean	overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.OVERWRITE", true);

		if (fromUri == null || toFile == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// A waiting download that was cancelled, unless the cancel is older than its request.
		Long	cancelTime = cancelledWaiting.remove(fromUri);
		// The stored entry is removed, so each waiting cancel applies once. Example: a cancel
		// stamped 500 for a request stamped 400 gives 500 >= 400, so CANCELLED is sent. The same
		// cancel against a request stamped 600 is older, and the download goes ahead.
		if (cancelTime != null && (cancelTime == 0 || lastTimestamp == 0 || cancelTime >= lastTimestamp)) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}

		// Returns null after an IOException, once ERROR has been sent. An IllegalArgumentException
		// from name guessing is not caught there.
		File	downloadedFile = downloadFile(fromUri, toFile, acceptHeader, unacceptableMimetypes, overwrite, intent);
		// A cancel flagged during the transfer sends CANCELLED instead of DOWNLOADED, even when a
		// file was returned.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}

		if (downloadedFile != null)
			sendDownloadedBroadcast(fromUri, downloadedFile.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		long	timeStamp;

		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.action.CANCEL")) {
				String	requestUrl = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
				timeStamp = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TIMESTAMP", 0);

				// A cancel request older than the current download is ignored
				boolean	cancelRequested = timeStamp == 0 || lastTimestamp == 0 || timeStamp >= lastTimestamp;

				// A null URL cancels whatever is running; an empty URL never matches. A timestamp
				// of 0 on either side skips the age check. Any other URL is kept for its download's
				// turn. The worker sends the one CANCELLED broadcast.
				if (requestUrl == null || (requestUrl.length() > 0 && requestUrl.equals(fromUri) && cancelRequested)) {
					// Example: the current download is stamped 200 and a cancel stamped 100 names
					// its URL. cancelRequested is false, so nothing stops; the cancel is stored
					// instead and would then stop a later request for that URL only if that
					// request is stamped 100 or less.
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
				} else if (requestUrl.length() > 0)
					cancelledWaiting.put(requestUrl, timeStamp);
			}
		}

		// Every intent, CANCEL included, is passed to super, which queues it for onHandleIntent; a
		// null intent is passed on as well.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * TO_PATH is replaced by the resolved absolute path, which differs from the requested one when
	 * that named a directory.
	 */
	private void sendDownloadedBroadcast(String fromUrl, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The original extras go in first so the explicit puts below override any keys they share.
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUrl);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(String fromUrl, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUrl);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fromUrl, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUrl);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Created once per download and handed to DownloadUtils. Its cancelled flag is set from the
	 * main thread while the worker reads it in onProgress.
	 */
	final class DownloadProgressListener implements DownloadUtils.ProgressListener {
		private String	fromUri;
		private long	totalBytes;
		private Intent	originalIntent;
		volatile boolean	cancelled;

		DownloadProgressListener(String fromUrl, Intent originalIntent) {
			super();

			fromUri = fromUrl;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total, but never below 2 MiB. For 100 MiB that is 5,242,880
			// bytes. For 10 MiB, 5% is 524,288, so 2,097,152 is used, as it is when totalBytes is
			// still 0.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long processedBytes) {
			// Stops sending PROGRESS once cancelled and returns the flag to DownloadUtils on every
			// call.
			if (!cancelled)
				sendProgressBroadcast(fromUri, processedBytes, totalBytes, originalIntent);
			return cancelled;
		}

		private void sendProgressBroadcast(String fromUrl, long progress, long total, Intent originalIntent) {
			Intent intent = new Intent();
			intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.PROGRESS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
				intent.putExtras(originalIntent.getExtras());
			intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUrl);
			intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PROGRESS_BYTES", progress);
			intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TOTAL_BYTES", total);
			broadcastManager.sendBroadcast(intent);
		}

	} // DownloadProgressListener class

	/**
	 * An existing file with overwrite false is returned as is, with no DOWNLOADING or PROGRESS
	 * broadcasts; onHandleIntent then reports it as DOWNLOADED.
	 */
	private File downloadFile(String fromUrl, String toFile, String acceptHeader, Collection<String> unacceptableMimetypes, boolean overwrite, Intent originalIntent) {
		File	result = null;

		if (fromUrl == null || toFile == null)
			return result;

		File	file = new File(toFile);
		if (file.isDirectory()) {
			// The name is guessed from the URL alone, since no content disposition or MIME type is
			// passed.
			String fileName = URLUtil.guessFileName(fromUrl, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, fileName);
		}

		if (overwrite || !file.exists()) {
			WifiManager.WifiLock wifiLock;

			wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
					if (wifiLock != null) {
						// Non-counted, so the single release in finally frees it however many
						// times acquire ran.
						wifiLock.setReferenceCounted(false);
						try {
							// If acquiring is unsupported, the download still runs without the
							// lock.
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					String dstFile = file.getAbsolutePath();
					sendDownloadingBroadcast(fromUrl, dstFile, originalIntent);

					// Assigned to the field before the transfer so onStartCommand and onDestroy
					// can flag it. It gets a copy of the request intent.
					progressListener = new DownloadProgressListener(fromUrl, new Intent(originalIntent));

					DownloadUtils.download(fromUrl, file, acceptHeader, unacceptableMimetypes, progressListener);
					// Set only when download returns without an IOException.
					result = file;
			}
			catch (IOException e) {
				e.printStackTrace();
				// result stays null, which tells onHandleIntent not to send DOWNLOADED.
				sendErrorBroadcast(fromUrl, e.getMessage(), originalIntent);
			} finally {
				// isHeld guards the case where acquire failed or the lock was never taken.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		else {
			result = file;
		}

		return result;
	}

	private void sendDownloadingBroadcast(String fromUrl, String dstFile, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUrl);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH", dstFile);
		broadcastManager.sendBroadcast(intent);
	}
}
