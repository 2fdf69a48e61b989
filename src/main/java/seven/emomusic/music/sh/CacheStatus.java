package seven.emomusic.music.sh;

/** State of an entry of the offline cache. */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
