package seven.emomusic.music.sh;

/**
 * One entry of the offline cache. AudioCacheMap stores, parcels and saves its fields.
 */
public class CacheItem {
	/** Path of the file in the cache directory; "" when none was assigned */
	String path = "";
	/** Status of the entry */
	CacheStatus status = CacheStatus.NONE;
	/** Download progress, in percent */
	int progress;
	/** True when the file is complete in the cache */
	boolean downloaded;
	/** Playback position in milliseconds, stored and saved with the index; nothing resumes from it */
	int seekPosition;

	/**
	 * @return a new entry with no path, status NONE, no progress and no seek position
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
