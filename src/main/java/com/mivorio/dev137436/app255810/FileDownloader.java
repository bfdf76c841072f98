/*
 * Downloads one URL per queued request into a file on a background worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras, and downloadFile
 * resolves the target file, holds a Wi-Fi lock and streams the connection through HttpHelper. A
 * ProgressReporter relays progress as the bytes arrive. Cancel requests arrive in onStartCommand
 * on the main thread and set volatile flags that the worker reads, which is why the current URL,
 * timestamp and listener are kept in fields. Each broadcast copies the request's extras so
 * receivers can match it to their request.
 */
package com.mivorio.dev137436.app255810;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.mivorio.dev137436.app255810.FileDownloader.action.CANCEL";

	static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app255810.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app255810.FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app255810.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev137436.app255810.FileDownloader.broadcast.ERROR";
	static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app255810.FileDownloader.broadcast.DOWNLOADED";

	static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app255810.extra.FROM_URI";
	static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app255810.extra.TIMESTAMP";
	static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app255810.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app255810.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app255810.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app255810.extra.OVERWRITE";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app255810.extra.ERROR_MESSAGE";
	static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app255810.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app255810.extra.TOTAL_BYTES";

	/**
	 * Written from the main thread by a cancel request or onDestroy and read on the worker thread
	 * after the download returns.
	 */
	private volatile boolean cancelled;

    volatile ProgressReporter listener;

    /**
     * Source URL and timestamp of the running request, compared in onStartCommand to decide
     * whether a cancel applies to it.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When the extra is absent, an existing target file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUrl == null || path == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File file = downloadFile(sourceUrl, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled request reports only
            // cancellation even if a file was returned.
            if (cancelled)
                broadcastCancelled(sourceUrl, intent);
            else if (file != null)
	            broadcastDownloaded(sourceUrl, file.getAbsolutePath(), intent);
        }
	}

    private File downloadFile(String sourceUrl, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File result = null;

		if (sourceUrl == null || path == null)
			return result;

		File file = new File(path);
		// When the path is a directory, the file name is guessed from the URL and placed inside
		// that directory.
		if (file.isDirectory()) {
			final String fileName = URLUtil.guessFileName(sourceUrl, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, fileName);
		}

		if (overwrite || !file.exists()) {

			final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			final WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			try {
				if (lock != null) {
					// Without reference counting, a single release frees the lock however many
					// times it was acquired. A failed acquire is only logged and the download
					// still runs.
					lock.setReferenceCounted(false);
					try {
						lock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				try {
					final String toPath = file.getAbsolutePath();
					broadcastDownloading(sourceUrl, toPath, requestIntent);
					// A new reporter per download, holding a copy of the request intent, so a
					// cancel can flag this transfer through the listener field.
					listener = new ProgressReporter(sourceUrl, new Intent(requestIntent));
					if (sourceUrl == null)
						throw new IllegalArgumentException("spec cannot be null");
					final HttpURLConnection connection = HttpHelper.openConnection(sourceUrl, acceptHeader, null, 30000, 60000);
					if (connection != null) {
						try {
							if (unacceptableMimeTypes != null && HttpHelper.hasContentType(connection, unacceptableMimeTypes))
								throw new FileNotFoundException("Unacceptable content-type.");
							HttpHelper.saveToFile(connection, file, listener);
						} finally {
							connection.disconnect();
						}
					}
					result = file;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(sourceUrl, e.getMessage(), requestIntent);
				}
			} finally {
				// Runs on success and on failure, so the Wi-Fi lock is released on every path out
				// of the download.
				if (lock != null && lock.isHeld())
					lock.release();
			}
		} else {
			// Existing file is kept when overwriting is not requested
			result = file;
		}

		return result;
	}

    private void broadcastDownloading(String sourceUrl, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the URI and path put afterwards override any same-named
        // values from the request.
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, sourceUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String sourceUrl, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, sourceUrl);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String sourceUrl, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, sourceUrl);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String sourceUrl, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, sourceUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String sourceUrl = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                    // Either timestamp being zero matches any request. Otherwise the cancel must
                    // be no older than the running request: if the running request has 1000, a
                    // cancel stamped 900 is ignored and 1000 or 1200 cancels it.
                    boolean timeMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel with no URL stops whatever is running. An empty URL never matches,
                    // and any other URL must equal the running one.
                    if (sourceUrl == null || (sourceUrl.length() > 0 && sourceUrl.equals(this.sourceUrl) && timeMatches)) {
                        cancelled = true;
                        if (listener != null)
                            listener.cancelled = true;
                        broadcastCancelled(this.sourceUrl, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress callback for one transfer. It broadcasts progress until its cancelled flag is set
     * by onStartCommand or onDestroy.
     */
    final class ProgressReporter implements HttpHelper.ProgressCallback {
		private String sourceUrl;
        volatile boolean cancelled;
        private Intent requestIntent;

        ProgressReporter(String sourceUrl, Intent requestIntent) {
            this.sourceUrl = sourceUrl;
            this.requestIntent = requestIntent;
		}

        long totalBytes;

        // Report progress every 5% of the total size, but no more often than every 2 MB
        @Override
        public final int getProgressStep() {
            // For 100 MB the step is 5 MB. For 10 MB, 5% is 0.5 MB, so the 2 MB floor applies.
            // With an unknown total of zero, the step is 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the flag is returned to
            // HttpHelper's caller.
            if (!cancelled)
                broadcastProgressChanged(sourceUrl, progressBytes, totalBytes, requestIntent);
            return cancelled;
        }

        private void broadcastProgressChanged(String sourceUrl, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null)
                intent.putExtras(requestIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, sourceUrl);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
