package seven.emomusic.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track that is not an asset, from its URI: a local file path or an
 * http(s) URL.
 */
public class FileTask extends TrackInfoTask<String> {

    /**
     * Constructor.
     *
     * @param listener The listener told of the result
     */
    public FileTask(final TrackLoadTask.Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(final MediaMetadataRetriever retriever, final String uri) {
        // A remote track is read over HTTP by the retriever itself; anything else is a path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
