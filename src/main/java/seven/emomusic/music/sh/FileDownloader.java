package seven.emomusic.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads a remote file to a path, one task per URI, each on its own thread. It reports through
 * the broadcasts DOWNLOADING (the server accepted the request), DOWNLOADED, CANCELLED and ERROR
 * (with ERROR_MESSAGE), each with FROM_URI, TO_PATH and AUTOPLAY. The file is written next to the
 * target as ".part" and renamed when complete, so the target is never a partial file. The CANCEL action with FROM_URI stops that URI's download. The service stops itself once no
 * download is left.
 */
public class FileDownloader extends Service {
	/** Downloads in progress, by URI; touched on the main thread only */
	final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

	/** Id of the latest start, for stopSelf */
	private int lastStartId;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * CANCEL cancels the download of FROM_URI, if any. Any other intent starts a download of
	 * FROM_URI to TO_PATH, unless that URI is being downloaded already.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		lastStartId = startId;
		final String fromUri = intent.getStringExtra("seven.emomusic.music.sh.extra.FROM_URI");
		if ("seven.emomusic.music.sh.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final DownloadTask task = tasks.get(fromUri);
			if (task != null) {
				task.cancel(true);
			}
		} else if (fromUri != null && !tasks.containsKey(fromUri)) {
			final DownloadTask task = new DownloadTask(fromUri,
					intent.getStringExtra("seven.emomusic.music.sh.extra.TO_PATH"),
					intent.getStringExtra("seven.emomusic.music.sh.extra.ACCEPT_HEADER"),
					intent.getBooleanExtra("seven.emomusic.music.sh.extra.AUTOPLAY", false),
					intent.getBooleanExtra("seven.emomusic.music.sh.extra.OVERWRITE", false),
					intent.getStringArrayListExtra(
							"seven.emomusic.music.sh.extra.UNACCEPTABLE_MIME_TYPES"));
			tasks.put(fromUri, task);
			// Not the serial executor: a long download must not hold up the app's other tasks.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		if (tasks.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (DownloadTask task : tasks.values()) {
			task.cancel(true);
		}
	}

	/**
	 * Sends a FileDownloader broadcast for a task, to this app only.
	 */
	final void broadcast(final String action, final DownloadTask task,
			final String errorMessage) {
		final Intent i = new Intent("seven.emomusic.music.sh.FileDownloader.broadcast." + action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtra("seven.emomusic.music.sh.extra.FROM_URI", task.fromUri);
		i.putExtra("seven.emomusic.music.sh.extra.TO_PATH", task.toPath);
		i.putExtra("seven.emomusic.music.sh.extra.AUTOPLAY", task.autoPlay);
		if (errorMessage != null) {
			i.putExtra("seven.emomusic.music.sh.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(i);
	}

	/**
	 * Forgets a finished task, and stops the service when it was the last.
	 */
	final void finished(final DownloadTask task) {
		tasks.remove(task.fromUri);
		if (tasks.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * One download. The result of doInBackground is the error message, or null on success.
	 */
	final class DownloadTask extends AsyncTask<Void, Void, String> {
		/* The extras of the intent that started it */
		final String fromUri;
		final String toPath;
		final String acceptHeader;
		final boolean autoPlay;
		final boolean overwrite;
		final ArrayList<String> unacceptableMimeTypes;

		DownloadTask(final String fromUri, final String toPath, final String acceptHeader,
				final boolean autoPlay, final boolean overwrite,
				final ArrayList<String> unacceptableMimeTypes) {
			this.fromUri = fromUri;
			this.toPath = toPath;
			this.acceptHeader = acceptHeader;
			this.autoPlay = autoPlay;
			this.overwrite = overwrite;
			this.unacceptableMimeTypes = unacceptableMimeTypes;
		}

		/**
		 * Without OVERWRITE, an existing target is kept and counts as downloaded. A response other
		 * than 200, or of an unacceptable MIME type (the Content-Type without its parameters), is an
		 * error.
		 */
		@Override
		protected String doInBackground(final Void... params) {
			final File target = new File(toPath);
			if (!overwrite && target.exists()) {
				return null;
			}
			final File part = new File(toPath + ".part");
			HttpURLConnection connection = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (acceptHeader != null) {
					connection.setRequestProperty("Accept", acceptHeader);
				}
				final int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					return "HTTP " + code + " for " + fromUri;
				}
				String mimeType = connection.getContentType();
				if (mimeType != null && unacceptableMimeTypes != null) {
					mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
					if (unacceptableMimeTypes.contains(mimeType)) {
						return "Unacceptable MIME type " + mimeType + " for " + fromUri;
					}
				}
				publishProgress();
				in = connection.getInputStream();
				out = new FileOutputStream(part);
				final byte[] buffer = new byte[8192];
				int n;
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
				out = null;
				// A cancelled download leaves no file, even when its last bytes came in
				if (isCancelled()) {
					return null;
				}
				if (!part.renameTo(target)) {
					return "Renaming " + part + " to " + target;
				}
				return null;
			} catch (IOException e) {
				return "Downloading " + fromUri + ": " + e;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					// The download has its outcome already
				}
				if (connection != null) {
					connection.disconnect();
				}
				part.delete();
			}
		}

		/**
		 * The server accepted the request: the download is under way.
		 */
		@Override
		protected void onProgressUpdate(final Void... values) {
			broadcast("DOWNLOADING", this, null);
		}

		@Override
		protected void onPostExecute(final String errorMessage) {
			finished(this);
			if (errorMessage == null) {
				broadcast("DOWNLOADED", this, null);
			} else {
				broadcast("ERROR", this, errorMessage);
			}
		}

		@Override
		protected void onCancelled(final String result) {
			finished(this);
			broadcast("CANCELLED", this, null);
		}
	}
}
