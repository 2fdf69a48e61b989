package seven.emomusic.music.sh;

/**
 * Runnable that updates the seek bar and time labels; updateSeekBar posts it again one second
 * later while the service is playing.
 */
public class ProgressUpdater implements Runnable {
    /** Reference to the activity */
    final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity
     */
    public ProgressUpdater(Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Every updateSeekBar call while playing posts this runnable, so pending copies are
        // dropped first, leaving the one that updateSeekBar posts now.
        if (activity.seekBar != null) {
            activity.seekBar.removeCallbacks(this);
        }
        activity.updateSeekBar();
    }
}
