package seven.emomusic.music.sh;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and tells that the info of the item could not be got.
 */
public class ShowErrorRunnable implements Runnable {

    /** The activity showing the dialog */
    private final Audio44525 activity;

    /** The item whose info could not be got */
    private final AudioItem item;

    /**
     * Constructor.
     *
     * @param activity The activity showing the dialog
     * @param item The item whose info could not be got
     */
    public ShowErrorRunnable(final Audio44525 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio44525.DIALOG_TRACK_INFO_PROGRESS);
        // An item without a title is named by its URI.
        String name = item.getTitle();
        if (name == null || name.length() == 0) {
            name = item.getUri();
        }
        Toast.makeText(activity, activity.getString(R.string.error_getting_track_info, name),
                Toast.LENGTH_LONG).show();
    }
}
