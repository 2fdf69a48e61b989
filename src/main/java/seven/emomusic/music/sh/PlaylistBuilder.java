package seven.emomusic.music.sh;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

/**
 * Builds a Playlist. With a context set (setContext) the tracks are the files of the asset
 * folder; without one the playlist is built empty, for Audio44525_PlaylistManager to fill.
 */
public class PlaylistBuilder {
    /** The activity the playlist is built for */
    private final Context owner;

    /** The asset folder */
    private String path;

    /** The context whose assets fill the playlist (null: built empty) */
    private Context context;

    /** Where the playlist comes from */
    private PlaylistSource source = PlaylistSource.AUTOMATIC;

    /** Sequential or shuffled playback */
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;

    /** The repeat mode */
    private RepeatMode repeatMode = RepeatMode.OFF;

    /** The activity's class name (null: the owner's class name) */
    private String activityName;

    /**
     * Creates a builder.
     *
     * @param owner The activity the playlist is built for; its class name is the playlist's
     *        activity name unless setActivityName gives one
     */
    public PlaylistBuilder(Context owner) {
        this.owner = owner;
    }

    /**
     * @param path The asset folder (e.g. "Audio44525/playlist_373814_271569_44525")
     * @return This builder
     */
    public PlaylistBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * @param context The context whose asset folder holds the tracks
     * @return This builder
     */
    public PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * @param source Where the playlist comes from
     * @return This builder
     */
    public PlaylistBuilder setSource(PlaylistSource source) {
        this.source = source;
        return this;
    }

    /**
     * @param playlistMode Sequential or shuffled playback
     * @return This builder
     */
    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    /**
     * @param repeatMode The repeat mode
     * @return This builder
     */
    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * @param activityName The class name of the activity that shows the playlist
     * @return This builder
     */
    public PlaylistBuilder setActivityName(String activityName) {
        this.activityName = activityName;
        return this;
    }

    /**
     * Builds the playlist. With a context, each file of the asset folder (sorted by name) is a
     * track titled with its name without extension; in SHUFFLE mode the order is shuffled.
     *
     * @return The playlist, or null when the asset folder can not be listed
     */
    public Playlist build() {
        Playlist playlist = new Playlist(path,
                activityName != null ? activityName : owner.getClass().getName(),
                source, playlistMode, repeatMode);
        if (context != null) {
            String[] files;
            try {
                files = context.getAssets().list(path);
            } catch (IOException e) {
                return null;
            }
            Arrays.sort(files);
            for (String file : files) {
                int dot = file.lastIndexOf('.');
                String title = dot > 0 ? file.substring(0, dot) : file;
                playlist.addItem(new AudioItem(file, title, "", PlayerType.STREAM));
            }
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        return playlist;
    }
}
