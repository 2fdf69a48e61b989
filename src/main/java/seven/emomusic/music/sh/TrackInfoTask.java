package seven.emomusic.music.sh;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;

/**
 * Track load that reads the title, artist, album and year of a track with
 * MediaMetadataRetriever. Subclasses set the retriever's data source from their parameter.
 *
 * @param <Params> The type of the source the task reads
 */
public abstract class TrackInfoTask<Params> extends TrackLoadTask<Params> {

    /**
     * Constructor.
     *
     * @param listener The listener told of the result
     */
    protected TrackInfoTask(final TrackLoadTask.Listener listener) {
        super(listener);
    }

    /**
     * Points the retriever at the track.
     *
     * @param retriever The metadata retriever
     * @param source The task's parameter
     * @throws IOException When the source can not be read
     */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, Params source)
            throws IOException;

    @Override
    protected Bundle doInBackground(final Params... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            Bundle info = new Bundle();
            info.putString(TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            info.putString(ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            info.putString(ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            info.putString(YEAR, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            return info;
        } catch (IOException | RuntimeException ex) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // can not open or parse; the listener gets null.
            ex.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ex) {
                /* Nothing left to free */
            }
        }
    }
}
