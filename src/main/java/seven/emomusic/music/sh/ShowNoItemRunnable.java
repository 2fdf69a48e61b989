package seven.emomusic.music.sh;

import android.widget.Toast;

/**
 * Closes the track info progress dialog when it was shown with no pending item, and tells that
 * the selected item could not be got.
 */
public class ShowNoItemRunnable implements Runnable {

    /** The activity showing the dialog */
    private final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity showing the dialog
     */
    public ShowNoItemRunnable(final Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio44525.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
