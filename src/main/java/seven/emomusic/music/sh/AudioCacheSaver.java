package seven.emomusic.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * Saves the AudioCacheMap of AUDIO_CACHE as JSON to the file FILENAME in the app's files
 * directory, off the main thread, and broadcasts SAVED, CANCELLED (the service was destroyed
 * first) or ERROR, each with FILENAME. The JSON is made on the main thread, before the map can
 * change; it is written to a ".tmp" file that replaces FILENAME once complete.
 */
public class AudioCacheSaver extends Service {
	/** Saves in progress; touched on the main thread only */
	final HashSet<SaveTask> tasks = new HashSet<SaveTask>();

	/** Id of the latest start, for stopSelf */
	private int lastStartId;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		lastStartId = startId;
		final String filename = intent.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
		final AudioCacheMap map = intent
				.getParcelableExtra("seven.emomusic.music.sh.extra.AUDIO_CACHE");
		try {
			final SaveTask task = new SaveTask(filename, map.toJson().toString());
			tasks.add(task);
			task.execute();
		} catch (JSONException e) {
			broadcast("ERROR", filename);
		}
		if (tasks.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (SaveTask task : tasks) {
			task.cancel(true);
		}
	}

	/**
	 * Sends an AudioCacheSaver broadcast, to this app only.
	 */
	final void broadcast(final String action, final String filename) {
		final Intent i = new Intent("seven.emomusic.music.sh.AudioCacheSaver.broadcast." + action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtra("seven.emomusic.music.sh.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	/**
	 * Forgets a finished task, and stops the service when it was the last.
	 */
	final void finished(final SaveTask task) {
		tasks.remove(task);
		if (tasks.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * Writes one file; the result of doInBackground is true when it was written.
	 */
	final class SaveTask extends AsyncTask<Void, Void, Boolean> {
		final String filename;
		final String json;

		SaveTask(final String filename, final String json) {
			this.filename = filename;
			this.json = json;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			final File file = new File(getFilesDir(), filename);
			final File tmp = new File(getFilesDir(), filename + ".tmp");
			try {
				final FileOutputStream out = new FileOutputStream(tmp);
				try {
					out.write(json.getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				return !isCancelled() && tmp.renameTo(file);
			} catch (IOException e) {
				return false;
			} finally {
				tmp.delete();
			}
		}

		@Override
		protected void onPostExecute(final Boolean saved) {
			finished(this);
			broadcast(saved ? "SAVED" : "ERROR", filename);
		}

		@Override
		protected void onCancelled(final Boolean saved) {
			finished(this);
			broadcast("CANCELLED", filename);
		}
	}
}
