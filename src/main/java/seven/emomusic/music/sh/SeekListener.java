package seven.emomusic.music.sh;

import android.widget.SeekBar;

/**
 * Seek bar listener: a move by the user seeks the playback service to the bar's position (the bar
 * is in milliseconds, its max being the track's duration).
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
    /** Reference to the activity */
    final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity
     */
    public SeekListener(Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by updateSeekBar and the receiver (fromUser false) are not seeks.
        if (fromUser && activity.audioService != null) {
            activity.audioService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        /* Nothing to do: each move seeks */
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        /* Nothing to do: each move seeks */
    }
}
