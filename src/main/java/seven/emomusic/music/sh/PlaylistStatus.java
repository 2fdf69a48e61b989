package seven.emomusic.music.sh;

/**
 * State of the playlist manager. The names travel as the STATUS extra of the manager's ERROR
 * broadcast and come back through valueOf.
 */
public enum PlaylistStatus {
    /** Nothing requested yet */
    NONE,
    /** A LOAD is running */
    LOADING,
    /** The last LOAD read the saved file */
    LOADED,
    /** The last LOAD found no saved file, or one too old or unreadable */
    NOT_LOADED,
    /** An EXPAND is running */
    EXPANDING,
    /** The last EXPAND built the playlist (and did not save it) */
    EXPANDED,
    /** The last EXPAND failed */
    ERROR_EXPANDING,
    /**
     * A SAVE was taken on (the serial worker writes it before any later LOAD reads the file), or
     * the last EXPAND saved its playlist
     */
    SAVED,
    /** The last SAVE failed */
    ERROR_SAVING
}
