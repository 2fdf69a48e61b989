package seven.emomusic.music.sh;

import android.view.View;

/**
 * Hide callback of the activity's AutoHideController: hides the current time while playback of
 * the activity's playlist is paused (Preparing, Playing and Stopped show it again).
 */
public class ControlsHideCallback implements Runnable {
    /** Reference to the activity */
    final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity
     */
    public ControlsHideCallback(Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        /* The posted hide has run */
        if (activity.controlsHider != null) {
            activity.controlsHider.scheduled = false;
        }
        if (activity.timeCurrentView != null && activity.isPlaybackActive()
                && activity.audioService.getState() == PlayerState.Paused) {
            activity.timeCurrentView.setVisibility(View.INVISIBLE);
        }
    }
}
