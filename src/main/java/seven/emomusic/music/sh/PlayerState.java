package seven.emomusic.music.sh;

/** State of the playback service. The names travel as the STATE extra and come back through valueOf. */
public enum PlayerState {
    Stopped, Preparing, Playing, Paused
}
