package seven.emomusic.music.sh;

/** Where the playlist came from. */
public enum PlaylistSource {
    AUTOMATIC
}
