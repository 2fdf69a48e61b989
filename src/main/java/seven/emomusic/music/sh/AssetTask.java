package seven.emomusic.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads the metadata of a track bundled in the app's assets, from its open AssetFileDescriptor.
 * The descriptor is closed when the task is done with it.
 */
public class AssetTask extends TrackInfoTask<AssetFileDescriptor> {

    /**
     * Constructor.
     *
     * @param listener The listener told of the result
     */
    public AssetTask(final TrackLoadTask.Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor afd) {
        // The asset is a slice of the app's package file, so the offset and length are needed.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected Bundle doInBackground(final AssetFileDescriptor... params) {
        try {
            return super.doInBackground(params);
        } finally {
            try {
                params[0].close();
            } catch (IOException ex) {
                /* Already closed */
            }
        }
    }
}
