package seven.emomusic.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * Loads the AudioCacheMap saved by AudioCacheSaver from the file FILENAME in the app's files
 * directory, off the main thread, and broadcasts LOADED with the map as AUDIO_CACHE, CANCELLED
 * (the service was destroyed first) or ERROR (no such file, or not a saved map), each with
 * FILENAME.
 */
public class AudioCacheLoader extends Service {
	/** Loads in progress; touched on the main thread only */
	final HashSet<LoadTask> tasks = new HashSet<LoadTask>();

	/** Id of the latest start, for stopSelf */
	private int lastStartId;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		lastStartId = startId;
		final LoadTask task = new LoadTask(
				intent.getStringExtra("seven.emomusic.music.sh.extra.FILENAME"));
		tasks.add(task);
		task.execute();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (LoadTask task : tasks) {
			task.cancel(true);
		}
	}

	/**
	 * Sends an AudioCacheLoader broadcast, to this app only; map is null but for LOADED.
	 */
	final void broadcast(final String action, final String filename, final AudioCacheMap map) {
		final Intent i = new Intent("seven.emomusic.music.sh.AudioCacheLoader.broadcast." + action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtra("seven.emomusic.music.sh.extra.FILENAME", filename);
		if (map != null) {
			i.putExtra("seven.emomusic.music.sh.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(i);
	}

	/**
	 * Forgets a finished task, and stops the service when it was the last.
	 */
	final void finished(final LoadTask task) {
		tasks.remove(task);
		if (tasks.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * Reads one file; the result of doInBackground is the map, or null when it can't be read.
	 */
	final class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
		final String filename;

		LoadTask(final String filename) {
			this.filename = filename;
		}

		@Override
		protected AudioCacheMap doInBackground(final Void... params) {
			try {
				final FileInputStream in = new FileInputStream(new File(getFilesDir(), filename));
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				return AudioCacheMap.fromJson(new JSONObject(
						new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
			} catch (IOException e) {
				return null;
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(final AudioCacheMap map) {
			finished(this);
			if (map != null) {
				broadcast("LOADED", filename, map);
			} else {
				broadcast("ERROR", filename, null);
			}
		}

		@Override
		protected void onCancelled(final AudioCacheMap map) {
			finished(this);
			broadcast("CANCELLED", filename, null);
		}
	}
}
