package seven.emomusic.music.sh;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog (back key): the activity stops showing the track info.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    /** The activity showing the dialog */
    private final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity showing the dialog
     */
    public TrackInfoCancelListener(final Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
