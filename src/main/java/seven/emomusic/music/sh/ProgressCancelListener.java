package seven.emomusic.music.sh;

import android.content.DialogInterface;

/**
 * Cancelling the track info progress dialog cancels the pending load, so its listener is never
 * called, and forgets the pending item.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {

    /** The activity showing the dialog */
    private final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity showing the dialog
     */
    public ProgressCancelListener(final Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            activity.pendingTask = null;
        }
        activity.pendingTrackItem = null;
    }
}
