package seven.emomusic.music.sh;

import android.os.Bundle;

/**
 * Listener of a live stream's ICY load (TrackInfoLoader) for the track info dialog: the title,
 * artist, album and year come from the playlist item, and the loaded ICY headers become the
 * shoutcast text. Otherwise it acts as TrackInfoCallback.
 */
public class LiveStreamCallback extends TrackInfoCallback {

    /**
     * Constructor.
     *
     * @param activity The activity showing the dialogs
     * @param item The live stream item whose info is loaded
     */
    public LiveStreamCallback(final Audio44525 activity, final AudioItem item) {
        super(activity, item);
    }

    @Override
    void fill(final Bundle info) {
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = item.getArtist();
        activity.trackInfoAlbum = item.getAlbum();
        activity.trackInfoYear = item.getYear();
        activity.trackInfoShoutcast = info.getString(TrackLoadTask.SHOUTCAST);
    }
}
