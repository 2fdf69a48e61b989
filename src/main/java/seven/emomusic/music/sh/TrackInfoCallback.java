package seven.emomusic.music.sh;

import android.os.Bundle;

/**
 * Listener of a metadata load (AssetTask, FileTask) for the track info dialog: it puts the
 * loaded title, artist, album and year, and the item's description, into the activity, closes
 * the progress dialog and shows the track info dialog. A failed load shows the error toast.
 */
public class TrackInfoCallback implements TrackLoadTask.Listener {

    /** The activity showing the dialogs */
    final Audio44525 activity;

    /** The item whose info is loaded */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param activity The activity showing the dialogs
     * @param item The item whose info is loaded
     */
    public TrackInfoCallback(final Audio44525 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(final Bundle info) {
        /* The load is over either way */
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        if (info == null) {
            new ShowErrorRunnable(activity, item).run();
            return;
        }

        fill(info);
        activity.trackInfoDescription = item.getDescription();
        // New info starts at the top; a rotation keeps the scroll position saved from then on.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.removeDialog(Audio44525.DIALOG_TRACK_INFO_PROGRESS);
        activity.showDialog(Audio44525.DIALOG_TRACK_INFO_ID);
    }

    /**
     * Puts the loaded values into the activity's track info fields. A value the track's metadata
     * lacks is taken from the playlist item.
     *
     * @param info The loaded values
     */
    void fill(final Bundle info) {
        activity.trackInfoTitle = pick(info.getString(TrackLoadTask.TITLE), item.getTitle());
        activity.trackInfoArtist = pick(info.getString(TrackLoadTask.ARTIST), item.getArtist());
        activity.trackInfoAlbum = pick(info.getString(TrackLoadTask.ALBUM), item.getAlbum());
        activity.trackInfoYear = pick(info.getString(TrackLoadTask.YEAR), item.getYear());
        activity.trackInfoShoutcast = null;
    }

    /**
     * @param loaded The loaded value, may be null or empty
     * @param fallback The value to use instead
     * @return The loaded value when it is non-empty, else the fallback
     */
    private static String pick(final String loaded, final String fallback) {
        return (loaded != null && loaded.length() > 0) ? loaded : fallback;
    }
}
