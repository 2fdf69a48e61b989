package seven.emomusic.music.sh;

/**
 * Action bar settings worked out once per process and kept across activity restarts.
 */
public class ActionBarState {
    /** Flag whether the state has been worked out */
    boolean initialized;

    /** Flag whether the home button shows as "up" */
    boolean useHomeAsUp;
}
