package seven.emomusic.music.sh;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Playback service. It plays the playlist handed to it with a MediaPlayer (asset items from the
 * playlist's asset folder, other items from their URI, prepared asynchronously), takes its
 * commands as started intents with the actions its getAction members return (the START action of
 * the bind intent asks nothing of it), and reports every change as a broadcast with the default
 * category, which the activity's AudioServiceReceiver handles.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Action that plays the TRACK_INDEX track, or resumes it when it is paused */
    private static final String ACTION_PLAY = "seven.emomusic.music.sh.audio.action.PLAY";

    /** Action that pauses playback */
    private static final String ACTION_PAUSE = "seven.emomusic.music.sh.audio.action.PAUSE";

    /** Action that stops playback and releases the player */
    private static final String ACTION_STOP = "seven.emomusic.music.sh.audio.action.STOP";

    /** Action that moves to the previous track */
    private static final String ACTION_PREVIOUS = "seven.emomusic.music.sh.audio.action.PREVIOUS";

    /** Action that moves to the next track */
    private static final String ACTION_NEXT = "seven.emomusic.music.sh.audio.action.NEXT";

    /** Extra of PLAY: the playlist index of the track to play */
    private static final String EXTRA_TRACK_INDEX = "seven.emomusic.music.sh.extra.TRACK_INDEX";

    /** Broadcasts and their extras */
    private static final String BROADCAST_STATE_CHANGED = "seven.emomusic.music.sh.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "seven.emomusic.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "seven.emomusic.music.sh.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "seven.emomusic.music.sh.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "seven.emomusic.music.sh.broadcast.ERROR";
    private static final String EXTRA_STATE = "seven.emomusic.music.sh.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "seven.emomusic.music.sh.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "seven.emomusic.music.sh.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "seven.emomusic.music.sh.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "seven.emomusic.music.sh.extra.ERROR_MESSAGE";

    /** The playlist being played (shared with the activity that handed it over) */
    private Playlist playlist;

    /** The player of the loaded track; null while nothing is loaded */
    private MediaPlayer player;

    /** The track loaded into the player; null while nothing is loaded */
    private AudioItem loadedItem;

    /** Flag whether the player has finished preparing the loaded track */
    private boolean prepared;

    /** The player state */
    private PlayerState state = PlayerState.Stopped;

    /** Repeat mode set while there may be no playlist yet */
    private RepeatMode repeatMode = RepeatMode.OFF;

    /** Auto-resume flag; the activity clears it when the user picks a track or a command */
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(playlist != null ? playlist.previous() : null);
        } else if (ACTION_NEXT.equals(action)) {
            skip(playlist != null ? playlist.next(TrackChangeReason.MANUAL) : null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * @return The action that plays (or resumes) the TRACK_INDEX track
     */
    public String getActionPlay() {
        return ACTION_PLAY;
    }

    /**
     * @return The action that pauses playback
     */
    public String getActionPause() {
        return ACTION_PAUSE;
    }

    /**
     * @return The action that stops playback
     */
    public String getActionStop() {
        return ACTION_STOP;
    }

    /**
     * @return The action that moves to the previous track
     */
    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    /**
     * @return The action that moves to the next track
     */
    public String getActionNext() {
        return ACTION_NEXT;
    }

    /**
     * @return The playlist being played, or null
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist. The loaded track keeps playing; playlistUpdated brings the new
     * playlist in step with it.
     *
     * @param playlist The new playlist
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Brings the playlist in step after it was replaced or changed from outside: its current index
     * is pointed back at the loaded track (when the playlist holds it) and it gets the player
     * state.
     */
    public void playlistUpdated() {
        if (playlist != null) {
            if (loadedItem != null) {
                int index = playlist.indexOf(loadedItem);
                if (index != -1 && !playlist.isCurrentIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.setPlayerState(state);
        }
    }

    /**
     * Sets the auto-resume flag, which the activity clears when the user picks a track or a
     * command.
     *
     * @param autoResume The flag
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * @return The player state
     */
    public PlayerState getState() {
        return state;
    }

    /**
     * @return true when there is no playlist, or playback is stopped with nothing loaded
     */
    public boolean isIdle() {
        return playlist == null || (state == PlayerState.Stopped && player == null);
    }

    /**
     * @return true when there is a playlist and the service is not idle
     */
    public boolean isActive() {
        return playlist != null && !isIdle();
    }

    /**
     * @return true while playing
     */
    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /**
     * @return true while a track is loaded (preparing, playing or paused)
     */
    public boolean hasTrack() {
        return player != null;
    }

    /**
     * Gets the current item: the loaded track, or the playlist's current item while nothing is
     * loaded.
     *
     * @return The current item, or null
     */
    public AudioItem getCurrentItem() {
        if (loadedItem != null) {
            return loadedItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * @return The current item's title (its URI when it has none), or "" with no current item
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        String text = item.getTitle();
        if (text == null || text.length() == 0) {
            text = item.getUri();
        }
        return text != null ? text : "";
    }

    /**
     * @return The duration of the loaded track in milliseconds, or -1 when it is not prepared
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return The playback position in milliseconds, or -1 when no track is prepared
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track (playing or paused) and broadcasts the new position.
     *
     * @param position The position in milliseconds
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /**
     * @return The repeat mode of the playlist, or the last one set while there is none
     */
    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : repeatMode;
    }

    /**
     * Sets the repeat mode, which the playlist applies when a track ends.
     *
     * @param mode The repeat mode
     */
    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    /**
     * @return The playlist mode of the playlist, or SEQUENTIAL while there is none
     */
    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /**
     * Plays the TRACK_INDEX track (the playlist's current one when absent, the first one when
     * invalid). The loaded track, when it is the same item, is resumed if paused and left alone if
     * preparing or playing.
     *
     * @param intent The PLAY intent
     */
    private void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player != null && AudioItem.isSame(item, loadedItem)) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    /* onPrepared starts it */
                    setState(PlayerState.Preparing);
                }
            }
        } else {
            startTrack(item);
        }
    }

    /**
     * Pauses playback. A track still preparing stays paused once it is prepared.
     */
    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    /**
     * Stops playback and releases the player.
     */
    private void stop() {
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /**
     * Goes on to the item that the playlist moved to: while stopped only the playlist's current
     * index moves (the list is redrawn by a state broadcast); otherwise the item is played. A null
     * item (no previous or next track) stops playback.
     *
     * @param item The playlist's new current item, or null
     */
    private void skip(AudioItem item) {
        if (item == null) {
            stop();
        } else if (state == PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        } else {
            startTrack(item);
        }
    }

    /**
     * Loads the item into a new player and prepares it asynchronously; onPrepared starts it. A
     * track that can not be opened stops playback and broadcasts ERROR.
     *
     * @param item The item to play
     */
    private void startTrack(AudioItem item) {
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        loadedItem = item;
        try {
            if (item.isAsset()) {
                String filename = item.getUri();
                String assetFolder = playlist.getAssetFolder();
                if (assetFolder != null && assetFolder.length() > 0) {
                    filename = assetFolder + "/" + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.getUri()));
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            failed(item);
            return;
        }
        setState(PlayerState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    /**
     * Stops playback after the item failed to open or to play, then broadcasts ERROR (after
     * Stopped, whose handler clears the title that the error message replaces).
     *
     * @param item The item that failed
     */
    private void failed(AudioItem item) {
        String name = item.getTitle();
        if (name == null || name.length() == 0) {
            name = item.getUri();
        }
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + name);
        sendBroadcast(intent);
    }

    /**
     * Releases the player, if any, and forgets the loaded track.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        loadedItem = null;
        prepared = false;
    }

    /**
     * Sets the state, keeps the playlist's player state in step and broadcasts STATE_CHANGED.
     *
     * @param newState The new state
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        AudioItem item = getCurrentItem();
        intent.putExtra(EXTRA_PLAYER_TYPE, item != null ? item.getPlayerType().ordinal() : 0);
        sendBroadcast(intent);
    }

    /**
     * Builds a broadcast intent with the default category (which the activity's filter requires).
     *
     * @param action The broadcast action
     * @return The intent
     */
    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        /* A pause while preparing leaves it paused */
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        /* The playlist's repeat and shuffle modes decide what comes next */
        AudioItem item = playlist != null ? playlist.next(TrackChangeReason.TRACK_FINISHED) : null;
        if (item == null) {
            stop();
        } else {
            startTrack(item);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed(loadedItem);
        return true;
    }
}
