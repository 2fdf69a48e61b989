package seven.emomusic.music.sh;

/** Why the current track changes: a user request, or the end of the track. */
public enum TrackChangeReason {
    MANUAL, TRACK_FINISHED
}
