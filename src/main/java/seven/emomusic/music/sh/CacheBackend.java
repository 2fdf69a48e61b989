package seven.emomusic.music.sh;

/**
 * Index of the offline cache: one entry per remote URI, holding the path of its file, its status,
 * its download progress and whether the file is complete. A setter called for a URI that has no
 * entry yet creates one; a getter answers with a neutral value ("", NONE, an empty item).
 */
public interface CacheBackend {
	/**
	 * @param fromUri a remote URI
	 * @return true if the cache has a key for the URI
	 */
	boolean contains(String fromUri);

	/**
	 * @param fromUri a remote URI
	 * @return the status of the entry, or NONE when there is none
	 */
	CacheStatus getStatus(String fromUri);

	/**
	 * Sets the path of the file of the entry.
	 *
	 * @param fromUri a remote URI
	 * @param toPath the path of its file in the cache directory
	 */
	void setPath(String fromUri, String toPath);

	/**
	 * Sets whether the file of the entry is complete.
	 *
	 * @param fromUri a remote URI
	 * @param downloaded true when the file is complete
	 */
	void setDownloaded(String fromUri, boolean downloaded);

	/**
	 * Sets the status of the entry.
	 *
	 * @param fromUri a remote URI
	 * @param status the new status
	 */
	void setStatus(String fromUri, CacheStatus status);

	/**
	 * @param fromUri a remote URI
	 * @return the path of the file of the entry, or "" when there is none
	 */
	String getPath(String fromUri);

	/**
	 * @param fromUri a remote URI
	 * @return the file name of the entry's path, or "" when there is none
	 */
	String getName(String fromUri);

	/**
	 * @return the directory that holds the cached files
	 */
	String getCacheDirectory();

	/**
	 * @param fromUri a remote URI
	 * @return the stored entry itself (a change to it is kept), or an empty item when there is none
	 */
	CacheItem getItem(String fromUri);

	/**
	 * Makes the path of a file in the cache directory for the URI; different URIs get different
	 * paths. Nothing is stored.
	 *
	 * @param fromUri a remote URI
	 * @return the path
	 */
	String createPath(String fromUri);

	/**
	 * Sets the download progress of the entry.
	 *
	 * @param fromUri a remote URI
	 * @param progress the progress, in percent
	 */
	void setProgress(String fromUri, int progress);

	/**
	 * Sets the download progress and the status of the entry together.
	 *
	 * @param fromUri a remote URI
	 * @param progress the progress, in percent
	 * @param status the new status
	 */
	void setProgressStatus(String fromUri, int progress, CacheStatus status);

	/**
	 * @param fromUri a remote URI
	 * @return true if an entry is stored for the URI
	 */
	boolean hasItem(String fromUri);

	/**
	 * Sets the listener told of every change; null for none.
	 *
	 * @param cacheListener the listener
	 */
	void setListener(CacheListener cacheListener);
}
