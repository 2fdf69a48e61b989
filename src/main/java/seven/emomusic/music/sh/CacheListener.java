package seven.emomusic.music.sh;

/**
 * Callbacks of a CacheBackend: each setter of the backend reports its change here. The backend
 * calls them on the thread that changed it (the main thread in this app).
 */
public interface CacheListener {
	/**
	 * The status of an entry was set.
	 *
	 * @param fromUri the URI of the entry
	 * @param status the new status
	 */
	void onStatusChange(String fromUri, CacheStatus status);

	/**
	 * The file path of an entry was set.
	 *
	 * @param fromUri the URI of the entry
	 */
	void onSetItem(String fromUri);

	/**
	 * The progress and the status of an entry were set together.
	 *
	 * @param fromUri the URI of the entry
	 * @param progress the new progress, in percent
	 * @param status the new status
	 */
	void onProgressStatus(String fromUri, int progress, CacheStatus status);

	/**
	 * The download progress of an entry was set.
	 *
	 * @param fromUri the URI of the entry
	 * @param progress the new progress, in percent
	 */
	void onProgressChange(String fromUri, int progress);

	/**
	 * The downloaded flag of an entry was set.
	 *
	 * @param fromUri the URI of the entry
	 * @param downloaded true when the file of the entry is complete in the cache
	 */
	void onDownloaded(String fromUri, boolean downloaded);
}
