package seven.emomusic.music.sh;

/** Order in which the playlist is played. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
