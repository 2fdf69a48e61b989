package seven.emomusic.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for updating UI based on broadcast intents
 * from playlist manager service.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    /** Reference to the activity */
    final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity
     */
    public PlaylistManagerReceiver(Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if ("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares the service's playlist
            // with the previous one. A service with no playlist also receives the new one.
            boolean restorePlayerState = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().matches(activity.playlist));
            // Modes are read from preferences before the swap and applied to the loaded playlist,
            // overriding whatever modes it came with.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio44525_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;

                /* Update playlist modes */
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                /* Merge playlist state from service into activity */
                activity.syncServicePlaylist(activity.playlist);

                /* Update list */
                activity.refreshList(activity.getListView());

                /* Show the modes */
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());

                /* Save any playlist modifications */
                activity.savePlaylist();

                /* Hand the playlist to the service */
                if (restorePlayerState) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.playlistUpdated();
                }

                /* Update the timer and file name text views */
                activity.updateSeekBar();

                /* If player is active but paused, set controls to auto hide */
                boolean isPlaybackActive = activity.isPlaybackActive();
                // Paused playback of this playlist starts the auto-hide countdown, as in the
                // service receiver.
                if (activity.audioService != null && isPlaybackActive &&
                        activity.audioService.getState() == PlayerState.Paused) {
                    /* Allow controls hider handler to start counting down (if not already visible) */
                    if (activity.controlsHider != null && !activity.controlsHider.scheduled) {
                        activity.controlsHider.handler.postDelayed(activity.controlsHider.hideRunnable,
                                activity.controlsHider.delayMillis);
                        activity.controlsHider.scheduled = true;
                    }
                }
            }
        } else if ("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded is rebuilt through expansion.
            activity.expandPlaylist();
        } else if ("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean restorePlayerState = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist expandedPlaylist = Audio44525_PlaylistManager.getPlaylist();
            // The spinner is hidden after this block even when no playlist came back.
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;

                /* Update playlist modes */
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                /* Merge playlist state from service into activity */
                activity.syncServicePlaylist(activity.playlist);

                /* Update list */
                activity.refreshList(activity.getListView());

                /* Show the modes */
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());

                /* Hand the playlist to the service */
                if (restorePlayerState) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.playlistUpdated();
                }
            }

            /* Stop the spinner */
            activity.hideProgress();
        } else if ("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            /* Nothing to do */
        } else if ("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.ERROR".equals(action)) {
            /* Check the status extra */
            String statusName = intent.getStringExtra("seven.emomusic.music.sh.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // The STATUS extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
                // stops the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                case ERROR_EXPANDING:
                    /* Stop the spinner */
                    activity.hideProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
