package seven.emomusic.music.sh;

/** How a track is played: a stream of a finite file, or a live stream with no end. */
public enum PlayerType {
    STREAM, LIVE_STREAM;

    /**
     * @return true for a live stream, which can not be downloaded, cached or set as a ringtone
     */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
