package seven.emomusic.music.sh;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Background task that loads the information shown in the track info dialog and hands it to its
 * listener on the UI thread. A cancelled task never reaches its listener.
 *
 * @param <Params> The type of the source the task reads (a URI string or an asset descriptor)
 */
public abstract class TrackLoadTask<Params> extends AsyncTask<Params, Void, Bundle> {

    /** Result key of the track title */
    static final String TITLE = "title";

    /** Result key of the artist */
    static final String ARTIST = "artist";

    /** Result key of the album */
    static final String ALBUM = "album";

    /** Result key of the year */
    static final String YEAR = "year";

    /** Result key of the shoutcast (ICY) text of a live stream */
    static final String SHOUTCAST = "shoutcast";

    /**
     * Receives the result of a track load.
     */
    public interface Listener {
        /**
         * Called on the UI thread when the load has finished.
         *
         * @param info The loaded values under the result keys, or null when the load failed
         */
        void onTrackLoaded(Bundle info);
    }

    /** The listener told of the result */
    private final Listener listener;

    /**
     * Constructor.
     *
     * @param listener The listener told of the result
     */
    protected TrackLoadTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final Bundle info) {
        listener.onTrackLoaded(info);
    }
}
