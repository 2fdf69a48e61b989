package seven.emomusic.music.sh;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds what the receivers need to hide the controls after a delay: they post hideRunnable on
 * handler after delayMillis when playback pauses (scheduled keeps it from being posted twice), and
 * remove it again when playback goes on.
 */
public class AutoHideController {
    /** Handler on the main thread that runs the hide */
    final Handler handler = new Handler(Looper.getMainLooper());

    /** What runs when the delay has passed */
    final Runnable hideRunnable;

    /** Flag whether the hide is posted and has not run yet */
    boolean scheduled;

    /** Delay before the hide, in milliseconds */
    long delayMillis = 3000;

    /**
     * Constructor.
     *
     * @param callback The callback that hides the controls
     */
    public AutoHideController(ControlsHideCallback callback) {
        this.hideRunnable = callback;
    }
}
