package seven.emomusic.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its callback on the main thread how it went.
 */
public class DeleteTask extends AsyncTask<String, Void, Integer> {
	/** The file was deleted */
	public static final int STATUS_DELETED = 0;
	/** The file exists but could not be deleted */
	public static final int STATUS_ERROR = 1;
	/** There was no file at the path */
	public static final int STATUS_NOT_FOUND = 2;

	/**
	 * Receives the outcome of a DeleteTask.
	 */
	public interface DeleteCallback {
		/**
		 * Called on the main thread when the task ends.
		 *
		 * @param status STATUS_DELETED, STATUS_ERROR or STATUS_NOT_FOUND
		 */
		void onFinished(int status);
	}

	private final DeleteCallback callback;

	/**
	 * @param callback told of the outcome
	 */
	public DeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * @param paths the path of the file to delete, first
	 */
	@Override
	protected Integer doInBackground(final String... paths) {
		final File f = new File(paths[0]);
		if (!f.exists()) {
			return STATUS_NOT_FOUND;
		}
		return f.delete() ? STATUS_DELETED : STATUS_ERROR;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		callback.onFinished(result);
	}
}
