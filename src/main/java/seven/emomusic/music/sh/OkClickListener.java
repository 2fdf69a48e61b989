package seven.emomusic.music.sh;

import android.content.DialogInterface;

/**
 * OK button of the track info dialog: the dialog closes itself, and the activity stops showing
 * the track info (so a rotation does not bring it back).
 */
public class OkClickListener implements DialogInterface.OnClickListener {

    /** The activity showing the dialog */
    private final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity showing the dialog
     */
    public OkClickListener(final Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.showingTrackInfo = false;
    }
}
