package seven.emomusic.music.sh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List activity for a single playlist. It binds to AudioService for playback and to
 * AudioCacheService for offline listening, and registers three broadcast receivers in onStart
 * that onStop unregisters. It gets its playlist from
 * Audio44525_PlaylistManager when the playlist is expandable, or builds it directly in onCreate.
 */
public class Audio44525 extends SherlockListActivity implements View.OnClickListener {

    /** Shared preferences holding the playback modes */
    private static final String ACTIVITY_PREFS = "seven.emomusic.music.sh.AudioActivity";

    /** Preference key for the shuffle mode */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    /** Preference key for the repeat mode */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /** Dialog ids */
    private static final int DIALOG_ABOUT_ID = 0;
    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, so each must
     * stay distinct.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Showing this dialog is what starts a track info load: onPrepareDialog launches the task each
     * time it is shown.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /** Context menu groups */
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids. Each context menu item uses its list position as the item id and one
     * of these as the group id, and onContextItemSelected dispatches on the group.
     * onCreateContextMenu adds items only for the track info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACKINFO = 6;
    private static final int MENU_GROUP_OFFLINE_LISTENING = 11;
    private static final int MENU_GROUP_SAVE_FOR_OFFLINE_LISTENING = 12;
    private static final int MENU_GROUP_DELETE_FROM_OFFLINE_LISTENING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SEEK = 18;
    private static final int MENU_GROUP_DELETE_SEEK_POSITION = 19;

    /** Used to store action bar state across activity restarts. */
    private static ActionBarState sActionBarState = new ActionBarState();

    /** The theme id */
    int themeId = -1;

    boolean resumed;

    private static boolean autoPlay = true;
    
    /** The player type (from podcast preferences) */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used for showing messages */
    private Toast toast = null;

    /** The current playlist */
    Playlist playlist;

    /** The audio service connection */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    /** Reference to audio service */
    AudioService audioService;
    
    /** The audio cache service connection */
    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);

    /** Reference to audio cache service */
    AudioCacheService audioCacheService;

    /** Flag whether service is bound */
    boolean serviceBound = false;

    /** Flag whether service is starting */
    boolean serviceStarting = false;

    /** Broadcast receiver for audio service updates */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver for ringtone updates */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver for playlist manager updates */
    private PlaylistManagerReceiver playlistReceiver;

    /** The refresh/progress button */
    private MenuItem refreshMenuItem;

    /** Flag for keeping track of progress spinner state */
    private boolean progressVisible;

    /** Flag whether to show refresh action */
    private boolean needRefreshAction;

    /** Flag whether the playlist is expandable */
    private boolean playlistExpandable;

    /** Flag when we need to refresh the list */
    boolean needsListRefresh;

    /** Saved list state (i.e. scroll position) */
    private Parcelable savedListState;

    /** Flag whether we're retaining configuration instance */
    private boolean retainingConfig;

    /** Offset added to list positions to get playlist indexes */
    private int itemOffset;

    /** Flag indicating whether set as ringtone option is enabled */
    private boolean ringtoneEnabled = false;

    /** Flag indicating whether set as notification option is enabled */
    private boolean notificationEnabled = false;

    /** Flag indicating whether set as alarm option is enabled */
    private boolean alarmEnabled = false;

    /** Flag indicating whether share track is enabled for context menu */
    private boolean shareContextEnabled = true;

    /** Flag indicating whether share track is enabled for actionbar menu */
    private boolean shareMenuEnabled = true;

    /** Task for getting info for item */
    private TrackInfoTask trackInfoTask;

    /** Flag indicating whether to show track info */
    boolean showingTrackInfo;

    /** Track info view */
    private View trackInfoView;

    /** Saved track info position */
    int trackInfoScrollY;

    /** Saved title */
    String trackInfoTitle;

    /** Saved album */
    String trackInfoAlbum;

    /** Saved artist */
    String trackInfoArtist;

    /** Saved year */
    String trackInfoYear;

    /** Saved description */
    String trackInfoDescription;

    /** Saved shoutcast info */
    String trackInfoShoutcast;

    /** The pending audio item (for track info etc.) */
    AudioItem pendingTrackItem;

    /** The pending task (for track info etc.) */
    TrackLoadTask pendingTask;

    /** The pending loader */
    CacheBackend pendingLoader;

    /** Flag indicating header is shown */
    boolean headerShown = false;

    /** The current status text */
    String statusText;

    /** The title text view */
    private TextView trackTitleView;

    /** The time current text view */
    TextView timeCurrentView;

    /** The time total text view */
    private TextView timeTotalView;

    /** SeekBar for controlling playback position */
    SeekBar seekBar;

    /** The background image */
    private ImageView backgroundImage;

    /** Play button (embedded) */
    private ImageButton playButton;

    /** Pause button (embedded) */
    private ImageButton pauseButton;

    /** Default handler */
    private final Handler uiHandler = new Handler();

    /** Handler for hiding controls after playback starts */
    AutoHideController controlsHider = new AutoHideController(new ControlsHideCallback(this));

    /** Runnable for updating play progress */
    Runnable progressRunnable = new ProgressUpdater(this);

    /**
     * Default constructor.
     */
    public Audio44525() {
        super();
    }

    /**
     * Builds the now playing string for the specified item.
     *
     * @param item The audio item
     * @return The now playing string (i.e. 'Listening to Item 1')
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" with missing parts left out, then appends the URI
        // when the item's URI is shareable. Example: title "Song", no album, artist "Band" and
        // year "1999" give "Song (Band, 1999)". The result is always wrapped in
        // R.string.listening_to, even for a null item.
        String text = "";

        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                // Without a title, the URI stands in. A null or empty URI becomes "", so the
                // format argument is never null.
                text = item.getUri();
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the track as the selected ringtone (if possible).
     *
     * @param position The list position
     * @param ringtoneType The ringtone type
     * @see android.media.RingtoneManager#TYPE_RINGTONE
     * @see android.media.RingtoneManager#TYPE_NOTIFICATION
     * @see android.media.RingtoneManager#TYPE_ALARM
     */
    private void setTrackAs(int position, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, index valid, not a
        // live stream, and, for TYPE_RINGTONE only, a phone radio present. Each failure shows a
        // long toast and starts nothing. ringtoneType must be one of the three RingtoneManager
        // types, because getRingtoneTypeName throws IllegalArgumentException for anything else.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            /* Error external storage is not available */
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            /* Get the item */
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getPlayerType().isLiveStream()) {
                        /* Error cannot set an online stream as a ringtone. */
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        /* Check if device is on a cellular network */
                        boolean isCellular = true;
                        // When the TelephonyManager is unavailable, the device is treated as
                        // cellular. Only an explicit PHONE_TYPE_NONE blocks setting a ringtone.
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            int phoneType = tm.getPhoneType();
                            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                                isCellular = false;
                            }
                        }
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone radio.
                        if (!isCellular && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            /* The device does not have a cellular network. */
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            /* Start service to set ringtone */
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item itself plus the playlist's asset folder,
                            // so it can resolve asset-relative paths on its own.
                            intent.putExtra("seven.emomusic.music.sh.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("seven.emomusic.music.sh.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getAssetFolder());
                            intent.putExtra("seven.emomusic.music.sh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the playlist manager service to load the playlist from a
     * file or resources.
     *
     * @param maxAge The maximum age of the playlist file in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds. onCreate and onRestart pass one day, and onCreate passes 0
        // while track info is pending. The filename must match the one used by savePlaylist and
        // expandPlaylist. The outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("seven.emomusic.music.sh.Audio44525.PlaylistManager.action.LOAD",
                null, this, Audio44525_PlaylistManager.class);
        intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.FILENAME", "Audio44525_playlist.json");
        intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Refreshes the playlist view from the current playlist.
     *
     * @param listView The list view
     */
    void refreshList(ListView listView) {
        // Binds the current playlist to the list and restores the saved scroll position. On first
        // creation only, it may also start playback. A null listView makes this a no-op.
        if (listView != null) {
            /* Set the playlist to display */
            if (getListAdapter() == null) {
                // The adapter is created once. Later calls only swap its playlist, so the ListView
                // keeps the same adapter instance.
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            /* Restore playlist position */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // These keys are written by savePlaybackPosition into this activity's own
                // preferences. With nothing saved, the list starts at the top.
                int index = prefs.getInt("listIndex", 0);
                int offset = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, offset);
            }
            // needsListRefresh is true only on first creation, so a configuration change never
            // restarts playback here. The flag is cleared after this first check even when
            // playback is not started.
            if (needsListRefresh && playlist != null && audioService != null) {
                /*
                 * Check whether the selected service playlist is the
                 * same as the active playlist.
                 */
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts at track 0 when the service is idle, or when it is active on a
                // different playlist. A service already active on this playlist is left alone.
                if (audioService.isIdle() || (audioService.isActive() && !isActivePlaylist)) {
                    /* Start playback for this playlist */
                    playTrack(0);
                }
                needsListRefresh = false;
            }
        }
    }

    /**
     * Shows an toast message using the specified string.
     *
     * @param text The toast message string
     */
    private void showToast(String text) {
        // Null or empty text is ignored. A single Toast is reused, so rapid messages replace each
        // other instead of queuing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Updates the shuffle box icon.
     *
     * @param mode The playlist mode
     */
    void updateShuffleIcon(PlaylistMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            // mode must not be null, because switching on a null enum throws NullPointerException.
            // Any value other than SHUFFLE shows the off icon.
            switch (mode) {
            default:
            case SEQUENTIAL:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param mode The playlist mode
     * @param message The toast message
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        /* Update active playlist */
        if (playlist != null) {
            // The activity playlist is updated first, so the order check below compares against
            // its new shuffled order.
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /* Update playlist references in service */
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The service may hold a different Playlist object than this activity, so the service
            // copy gets the mode as well.
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
            	if (playlist != null) {
            		/* Shuffle the service playlist unless it has the same order as the activity playlist */
	                if (!servicePlaylist.hasSameOrder(playlist)) {
	                	servicePlaylist.shuffle();
	                }
            	} else {
            		/* Always shuffle service playlist if the activity playlist hasn't been created/retrieved yet */
            		servicePlaylist.shuffle();
            	}
            }
       }

        /* Update indicators */
        updateShuffleIcon(mode);

        /* Save shuffle mode */
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getShuffleMode. Renaming a
                // PlaylistMode constant therefore makes a previously saved value throw on the next
                // read. commit() writes synchronously.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
       }

        /* Use a toast to show shuffle mode */
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat box icon.
     *
     * @param mode The repeat mode
     */
    void updateRepeatIcon(RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
            default:
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode The repeat mode
     * @param message The toast message
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        /* Update playlist references in service */
        if (audioService != null) {
            // Both the service and the activity playlist get the mode, so the service carries it
            // even before the activity playlist exists.
            audioService.setRepeatMode(mode);
        }

        /* Update playlist references */
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        /* Update indicators */
        updateRepeatIcon(mode);

        /* Save repeat mode */
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Same name-based storage as the shuffle mode; getRepeatMode reads it back with
                // valueOf.
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
       }

        /* Use a toast to show repeat mode */
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the play buttons (visibility).
     *
     * @param lastState The last known state
     */
    void updatePlayButtons(boolean lastState) {
        // The pause button shows only when the caller reports playing and the service is playing
        // this activity's playlist; otherwise the play button shows. The two buttons are always in
        // opposite visibility states.
        boolean playing = lastState && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the audio cache holds a file for the specified track.
     *
     * @param uri The track uri
     * @return true if the cached file exists
     */
    boolean isCached(String uri) {
        // False when the cache service is not bound or the URI is null or empty. Otherwise, checks
        // whether the cache path exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Starts the track specified by the given list position.
     *
     * @param position The list position of the track to start
     */
    void playTrack(int position) {
        // position is used both as the playlist index and as the adapter position, so list rows
        // and playlist entries must line up. getListAdapter must already be set, or this throws
        // NullPointerException. Without a bound service, only the playlist's current index
        // changes.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {

            /* Update audio service's playlist */
            if (audioService != null) {
                // The playlist is handed over before the play intent is sent, so TRACK_INDEX is
                // resolved against this playlist.
                audioService.setPlaylist(playlist);
                audioService.playlistUpdated();
                // An explicit selection turns off the service's auto-resume.
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("seven.emomusic.music.sh.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar set the title from the
                // service again.
                trackTitleView = null;
                // When not yet bound, the bind reports back through audioConnection.
                // serviceStarting stops onStart from binding a second time meanwhile.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Updates the "total" textview with the specified duration.
     *
     * @param total The total (duration) text
     */
    private void setTotalTime(String total) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(total);
        }
    }

    /**
     * Copies the current track and player state of the service playlist into
     * the specified playlist (if both playlists match) and hands it to the service.
     *
     * @param newPlaylist The playlist to give to the service
     */
    final void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and newPlaylist exist. When the service holds no
        // playlist, newPlaylist is handed over without copying any state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before the isSameAs and matches comparisons below.
                Playlist.prepareComparison();
                // Compares with this activity's playlist field, not with newPlaylist. When they
                // are the same, only the player state is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service playing some other playlist keeps it. The method returns without
                    // handing newPlaylist to the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the item is searched for in newPlaylist, first as an
                    // item and then by URI. -1 means not found.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        /* Try and get the index (which may have changed in the new playlist) */
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // When no index is found (-1), newPlaylist's current index is left unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's play state before it replaces the
                // service's playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistUpdated();
        }
    }

    /**
     * Gets the description for the specified ringtone type.
     *
     * @param ringtoneType The ringtone type
     * @return The ringtone type description
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value, including
        // a combined type, throws IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Updates the "current" textview with the specified duration.
     *
     * @param current The current (duration) text
     */
    void setCurrentTime(String current) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(current);
        }
    }

    /**
     * Sets the view title to the specified text.
     *
     * @param title The title text
     */
    final void setTrackTitle(String title) {
        // statusText is kept even when the view is missing. It is saved in onSaveInstanceState and
        // reapplied in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the playlist expander service to retrieve the
     * remote playlist as a list of tracks.
     */
    final void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays below. The
        // Playlist object travels through the static setPlaylist, not the intent, so setPlaylist
        // must run before startService. A PLAYLIST_EXPANDED broadcast hides the spinner shown at
        // the end, as does an ERROR broadcast with status ERROR_EXPANDING.
        Intent intent = new Intent("seven.emomusic.music.sh.Audio44525.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio44525_PlaylistManager.class);

        // Modes come from saved preferences, so the rebuilt playlist keeps the user's shuffle and
        // repeat choice.
        Playlist currentPlaylist = new PlaylistBuilder(this)
                .setPath("Audio44525/playlist_373814_271569_44525")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setActivityName(getClass().getName())
                .build();
        if (currentPlaylist != null) {
            Audio44525_PlaylistManager.setPlaylist(currentPlaylist);
            intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio44525_track_files);
            intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio44525_track_titles);
            intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio44525_track_descriptions);
            intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio44525_track_types);
            intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.FILENAME", "Audio44525_playlist.json");
            // The result is stored under the same filename that loadPlaylist reads and
            // savePlaylist writes.
            intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            // On failure, the list is refreshed with whatever playlist the activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Gets the repeat mode for the current playlist (if available)
     * or the default repeat mode.
     *
     * @return The repeat mode (from preferences)
     */
    final RepeatMode getRepeatMode() {
        // valueOf never returns null, and the default "OFF" is always a valid name. So whenever
        // preferences are available, the playlist and service fallbacks below are not reached. A
        // stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        RepeatMode mode = null;

        /* Get the repeat mode from preferences */
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            /* Check for current playlist */
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the shuffle mode for the current playlist (if available)
     * or the default shuffle mode.
     *
     * @return The playlist mode (from preferences)
     */
    final PlaylistMode getShuffleMode() {
        // Same rules as getRepeatMode, with SEQUENTIAL as the default. A stored name that is not a
        // PlaylistMode constant throws IllegalArgumentException.
        PlaylistMode mode = null;

        /* Get the shuffle mode from preferences */
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            /* Check for current playlist */
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void savePlaybackPosition() {
        /* Save playlist position */
        int index = getListView().getFirstVisiblePosition();
        // Saves the first visible row and its pixel offset from the top, which refreshList passes
        // to setSelectionFromTop. Example: row 12 scrolled up by 30 px is stored as listIndex 12,
        // listTop -30. An empty list stores offset 0.
        View v = getListView().getChildAt(0);
        int offset = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);

                // The player state is stored by enum name. The index may be -1 when no track is
                // current.
                if (playlist != null) {
                    /* Save playlist state */
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Checks whether there is active playback.
     *
     * @return true if the service is playing this activity's playlist
     */
    final boolean isPlaybackActive() {
        // Uses matches, not identity, so an equivalent playlist held by the service also counts as
        // active.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the share intent for the current audio track.
     *
     * @return The share intent
     */
    private Intent buildShareIntent() {
        // Text comes from the first source that yields any: the service's now-playing text (unless
        // it is the no_track placeholder) plus a shareable URI; then the activity playlist's
        // current item; then the activity title.
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        /* Set the message if empty */
        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to,
                    ActionBarUtils.getTitle(this, themeId));
        }

        /* Build the share intent */
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        return intent;
    }

    /**
     * Starts the progress spinner (if action bar is ready).
     * Otherwise sets flag for showing progress later.
     */
    private void showProgress() {
        // Before the options menu exists there is no item to put the spinner on, so
        // progressVisible records the request and onCreateOptionsMenu applies it. The flag is also
        // saved in onSaveInstanceState, so a pending spinner survives recreation.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            /* Set flag for when progress becomes available */
            progressVisible = true;
        }
    }

    /**
     * Stops the progress spinner.
     */
    final void hideProgress() {
        // Also clears the pending flag, so a spinner requested before the menu existed is not
        // shown later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }

    /**
     * Updates the SeekBar and time textviews
     * for playlist seek options.
     */
    final void updateSeekBar() {
    	// Looked up on every call because onStop clears the reference. Max and progress are taken
    	// straight from the service's duration and position, so both must share one unit.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only while the service plays this activity's playlist.
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only after the cached title view was
                    // cleared (by playTrack or onStop), so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int index = audioService.getPosition();
                    // -1 from the service means no position, and the bar and label show zero
                    // instead. The same applies to the duration below.
                    if (index != -1) {
                        seekBar.setProgress(index);
                        setCurrentTime(TimeFormat.format(index));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress runnable is posted one second ahead, and only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist through the playlist manager service.
     */
    final void savePlaylist() {
        /* Save playlist state */
        Intent intent = new Intent("seven.emomusic.music.sh.Audio44525.PlaylistManager.action.SAVE",
                null, this, Audio44525_PlaylistManager.class);
        // Same static handoff as expandPlaylist: setPlaylist must precede startService. A null
        // playlist is passed through as is.
        intent.putExtra("seven.emomusic.music.sh.PlaylistManager.extra.FILENAME", "Audio44525_playlist.json");
        Audio44525_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when back button is pressed.
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The tracker is notified before the default back handling may finish the activity.
        LifecycleTracker.backPressed(this);
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    /* Set the service playlist and start/resume playback */
                    audioService.setPlaylist(playlist);
                    audioService.playlistUpdated();
                    Intent intent = new Intent(audioService.getActionPlay(), null,
                            this, audioService.getClass());
                    // Playback resumes at the playlist's current index, or at index 0 when there
                    // is no playlist.
                    intent.putExtra("seven.emomusic.music.sh.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("seven.emomusic.music.sh.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    /* Pause playback */
                    Intent intent = new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    /* Stop playback */
                    Intent intent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.prev) {
                // When the service is playing this playlist, the service moves the track.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getActionNext(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(TrackChangeReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle_box) {
                PlaylistMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as shuffled, so each click toggles between
                // the two.
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (resId == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Each click advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Called when a context menu item has been selected.
     *
     * @param item The item that was selected.
     *
     * @return Boolean indicating whether the item selection was handled here
     *         (true means no further event processing is necessary).
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // Returns true for every handled group, even when the matching feature flag is off, so
        // disabled actions are consumed here rather than passed to super.
        boolean ret = true;

        // Item ids carry the list position set in onCreateContextMenu. -1 means no position and
        // goes straight to super.
        int idx = item.getItemId(); /* List position */
        if (idx != -1) {
            /* Convert to playlist index */
            idx = idx + itemOffset;
            switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // The flag is checked here as well as when the menu is built.
                if (ringtoneEnabled) {
                    setTrackAs(idx, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    setTrackAs(idx, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    setTrackAs(idx, RingtoneManager.TYPE_ALARM);
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            /* Set the message if empty */
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ActionBarUtils.getTitle(this, themeId));
                            }

                            /* Build the share item */
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            /* Error could not get the selected item */
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACKINFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case MENU_GROUP_OFFLINE_LISTENING:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        // Only cacheable items that are not live streams are downloaded. With the
                        // cache service bound it is called directly; otherwise a DOWNLOAD intent
                        // starts it, with AUTOPLAY true for this group.
                        if (audioItem.isCacheable()) {
                            if (!audioItem.getPlayerType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("seven.emomusic.music.sh.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("seven.emomusic.music.sh.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("seven.emomusic.music.sh.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_SAVE_FOR_OFFLINE_LISTENING:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        // Same path as offline listening, but the intent carries AUTOPLAY false.
                        if (audioItem.isCacheable()) {
                            if (!audioItem.getPlayerType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("seven.emomusic.music.sh.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("seven.emomusic.music.sh.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("seven.emomusic.music.sh.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_FROM_OFFLINE_LISTENING:
                // Removal goes only through a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        audioCacheService.deleteItem(audioItem.getUri());
                    }
                }
                break;
            case MENU_GROUP_PLAY:
                // Play and resume both go through playTrack.
                playTrack(idx);
                break;
            case MENU_GROUP_RESUME:
                playTrack(idx);
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing. For any other row, nothing happens.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(idx);
                    if (isCurrentTrack) {
                        audioService.playlistUpdated();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getActionPause(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(idx);
                    if (isCurrentTrack) {
                        audioService.playlistUpdated();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getActionStop(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_SEEK:
                // Resets the saved position to 0. For the current track the service also seeks to
                // 0; for other tracks only the cached position is reset, which needs the cache
                // service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(idx);
                    boolean itemChanged;
                    if (isCurrentTrack) {
                        audioService.playlistUpdated();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSeekPosition(playlist.getItemKey(idx), 0);
                        }
                        itemChanged = true;
                    } else if (audioCacheService != null) {
                        /* Reset seek position */
                        audioCacheService.setSeekPosition(playlist.getItemKey(idx), 0);
                        itemChanged = true;
                    } else {
                        itemChanged = false;
                    }
                    if (itemChanged) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the item, either through the bound service or through a
            // DELETE intent.
            case MENU_GROUP_DELETE_SEEK_POSITION:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent intent = new Intent("seven.emomusic.music.sh.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("seven.emomusic.music.sh.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                ret = super.onContextItemSelected(item);
                break;
            }

        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState A Bundle containing the activity's previous state,
     * if there was one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must precede every findViewById below.
        super.onCreate(savedInstanceState);

        /* Set the content view */
        setContentView(R.layout.audio_list);

        /* Inflate player layout (if stub) */
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) view.findViewById(R.id.track_title);
                if (textView != null) {
                    /* Set text colour after it has been inflated */
                    try {
                        /* Handle 3 digit color values */
                        String color = "#fff700";
                        // Shorthand colours are expanded by doubling each digit: "#fff" becomes
                        // "#ffffff" and "#ffff" becomes "#ffffffff". Color.parseColor accepts only
                        // six or eight hex digits.
                        if (color.charAt(0) == '#') {
                            switch (color.length()) {
                            case 4:
                            case 5:
                                /* Expand out to 6 digit (for example: #fff to #ffffff */
                                String newColor = "#";
                                for (int i = 1; i < color.length(); i++) {
                                    char c = color.charAt(i);
                                    newColor += c;
                                    newColor += c;
                                }
                                color = newColor;
                            }
                        }
                        // An unparsable colour throws IllegalArgumentException, which is caught
                        // below, leaving the layout's own colour.
                        textView.setTextColor(Color.parseColor(color));
                    } catch (IllegalArgumentException e) {
                        /* The specified color is not supported */
                    }
                }
            }
        }
        // Buttons are looked up once and cached in the same fields that updatePlayButtons uses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null) {
            box.setOnClickListener(this);
        }

        /* Set the selected theme */
        if (themeId == -1) {
            // -1 marks a theme id not yet read. An existing value is kept.
            themeId = ActionBarUtils.getThemeId(this);
        }

        /* Get the action bar */
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // sActionBarState is static, so this runs once per process and later instances reuse
            // the stored value.
            if (!sActionBarState.initialized) {
                boolean custom = ActionBarUtils.getUpClass(this) != null;
                sActionBarState.useHomeAsUp = !"none".equals("none") || custom;
                sActionBarState.initialized = true;
            }
            ActionBarUtils.setHomeAsUp(actionBar, sActionBarState.useHomeAsUp);
        }

        /* Set the list view for context menu */
        ListView listView = getListView();
        // Only the list view gets a context menu, which is what lets onCreateContextMenu cast
        // menuInfo.
        registerForContextMenu(listView);

        /* Get the background image */
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            /* Load background image */
            Resources resources = getResources();
            /*
             * First decode with inJustDecodeBounds=true to check dimensions
             * This helps keep the background image at reasonable sizes to avoid OutOfMemory exceptions.
             */
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels. inSampleSize
            // is then chosen for a 1024 x 1024 target; for example, a sample size of 4 decodes
            // a 4000 x 3000 image at 1000 x 750.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, R.drawable.audio44525_background_image, options);
            options.inSampleSize = BitmapSampler.calculateSampleSize(options, 1024, 1024);

            // The second pass decodes the pixels at the reduced size. A null bitmap leaves the
            // view empty.
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.audio44525_background_image, options);
            if (bitmap != null) {
                backgroundImage.setImageBitmap(bitmap);
            }
        }
        /* Set background frosting color */
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB with alpha 0x7F, so the grey layer is about half transparent over the
            // background image.
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean restoreTrackInfo = false;

        /* Restore activity state */
        if (savedInstanceState != null) {
            // These keys are written in onSaveInstanceState and must match it.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info load was in progress. It makes the playlist
            // load below pass a max age of 0.
            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* Refresh the list (and possibly start playback) on first creation only */
        needsListRefresh = (savedInstanceState == null);

        // When the manager already holds a loaded playlist, the flags are recomputed only on first
        // creation; after recreation the saved values are kept. The spinner is shown again while
        // expansion is still running.
        if (Audio44525_PlaylistManager.isLoaded(this)) {
            /* The playlist is already loaded */
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio44525_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day. With a track info dialog showing or pending, 0 is passed instead.
                long maximumAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoreTrackInfo) {
                    maximumAge = 0;
                }
                loadPlaylist(maximumAge);
            } else {
                // A non-expandable playlist is built synchronously and shown at once, without
                // going through the playlist manager.
                playlist = new PlaylistBuilder(this)
                        .setPath("Audio44525/playlist_373814_271569_44525")
                        .setContext(this)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityName(getClass().getName())
                        .build();
                refreshList(listView);
            }
        }

        /* Set stream audio (i.e. music volume button controls music stream volume) */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // created and afterCreate bracket the rest of creation for the tracker.
        LifecycleTracker.created(this);

        LifecycleTracker.afterCreate();
    }

    /**
     * Called when the context menu for this view is being built. It is not called if a context menu is
     * being inherited from the parent.
     * The context menu is empty before this method is called.
     *
     * @param menu The context menu that is being built.
     * @param v The view for which the context menu is being built.
     * @param menuInfo Extra information about the item for which the context menu should be shown.
     */
    @Override
    public void onCreateContextMenu(
            final ContextMenu menu,
            final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view is registered for a context menu, so menuInfo is an
        // AdapterContextMenuInfo. Item ids are list positions, and onContextItemSelected adds
        // itemOffset again. No items are added when there is no playlist or the index is invalid.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int idx = info.position + itemOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(idx)) {
                AudioItem item = playlist.getItem(idx);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    // Track info is offered only for a non-null item. The other actions are
                    // offered for any valid index.
                    menu.add(MENU_GROUP_TRACKINFO, info.position, android.view.Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    menu.add(MENU_GROUP_RINGTONE, info.position, android.view.Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, info.position, android.view.Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM, info.position, android.view.Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(MENU_GROUP_SHARE, info.position, android.view.Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Creates a Dialog with the specified ID.
     *
     * @param id The id of the Dialog.
     *
     * @return The Dialog
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case DIALOG_ABOUT_ID: {
               // Create the about dialog
               String title =
                     getString(R.string.about_dialog_title,
                     getString(R.string.app_name));

               // The dialog and its layout share a themed context, so the AboutDialog style
               // applies to both.
               ContextThemeWrapper ctwAbout =
                                       new ContextThemeWrapper(this, R.style.AboutDialog);
               View aboutLayout =
                              View.inflate(ctwAbout, R.layout.about_dialog, null);

                TextView aboutVersionTextView =
                              (TextView) aboutLayout.findViewById(R.id.app_version);
                 if (aboutVersionTextView != null) {
                    String appVersion = AppInfo.getVersionName(this);
                       String appVersionHtml =
                        getString(R.string.about_dialog_app_version, appVersion);
                        aboutVersionTextView.setText(Html.fromHtml(appVersionHtml));
                       }

                   // Update the app developer text
                   TextView aboutDeveloperTextView =
                                (TextView) aboutLayout.findViewById(R.id.app_developer);
                if (aboutDeveloperTextView != null) {
                   String developerName =
                          "<b>Example Studio</b>";
                            String developerHtml =
                                          getString(R.string.about_dialog_developed_by, developerName);
                                 aboutDeveloperTextView.setText(Html.fromHtml(developerHtml));
                   aboutDeveloperTextView.setVisibility(View.VISIBLE);
                   }

                   // Set the build version
                   TextView buildTextView =
                         (TextView) aboutLayout.findViewById(R.id.build_version);
                   if (buildTextView != null) {
                        String buildVersion = "4.0.11/313";
                        String buildHtml =
                                      getString(R.string.about_dialog_build_version, buildVersion);
                         buildTextView.setText(buildHtml);
                 }

                   // Set the copyright year
                    TextView copyrightTextView =
                           (TextView) aboutLayout.findViewById(R.id.copyright);
                   if (copyrightTextView != null) {
                         String year = "2014";
                       String copyrightNotice = getString(R.string.about_dialog_copyright, year);
                               copyrightTextView.setText(copyrightNotice);
                       }

                        // Show the about separator
                  View separatorView =
                      aboutLayout.findViewById(R.id.about_separator);
                 if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                 }

                // Hide the Andromo block
              View andromoBlockView =
                 aboutLayout.findViewById(R.id.about_andromo);
                     if (andromoBlockView != null) {
                    andromoBlockView.setVisibility(View.GONE);
                 }

                 // Hide the logo
              View andromoLogoView =
                  aboutLayout.findViewById(R.id.andromo_logo);
                     if (andromoLogoView != null) {
                    andromoLogoView.setVisibility(View.GONE);
                 }

             // Hide the banner
          View andromoBannerView =
              aboutLayout.findViewById(R.id.andromo_banner);
                 if (andromoBannerView != null) {
                    andromoBannerView.setVisibility(View.GONE);
                 }

                    // Hide the custom text
            TextView andromoTextView =
                       (TextView) aboutLayout.findViewById(R.id.custom_text);
                 if (andromoTextView != null) {
                   andromoTextView.setVisibility(View.GONE);
              }

                /* Hide analytics notice */
            Analytics.init();
            View analyticsView = aboutLayout.findViewById(R.id.analytics_notice);
          if (analyticsView != null) {
                    analyticsView.setVisibility(View.GONE);
           }
                 Dialog dialog = new AlertDialog.Builder(ctwAbout)
                            .setTitle(title)
                        .setView(aboutLayout)
                                          .setPositiveButton(android.R.string.ok, null)
                                .setIcon(R.drawable.ic_launcher_icon)
                             .create();
            return dialog;
          }
        // trackInfoView is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position. onCreateDialog runs once per id, so this
        // view is reused for every later showing.
        case DIALOG_TRACK_INFO_ID:
            /* Create dialog for track info */
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog dialog =  new AlertDialog.Builder(this)
                              .setTitle(R.string.track_info_dialog_title)
                              .setView(trackInfoView)
                              .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                              .setOnCancelListener(new TrackInfoCancelListener(this))
                              .create();
            return dialog;
        case DIALOG_TRACK_INFO_PROGRESS: {
            /* Create progress dialog for getting track info */
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            return progressDialog;
        }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /* Check if we should show the share menu item */
        if (shareMenuEnabled) {
            /* Set the share intent for the action provider */
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share intent is built once, when the menu is created.
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(buildShareIntent());
            }
        } else {
            /* Hide the share item */
            menu.removeItem(R.id.share);
        }

        /* Add default options menu items */
        inflater.inflate(R.menu.default_options_menu, menu);

        /* Check if we should show refresh button */
        if (needRefreshAction) {
            // The refresh item is kept only when a refresh action is needed; otherwise
            // showProgress finds it null. A spinner requested earlier is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                /* Show the progress spinner */
                showProgress();
            }
        } else {
            /* Remove (hide) the refresh button */
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.destroyed(this);

        super.onDestroy();

        /* Stop the pending task, if not complete */
        if (pendingTask != null) {
            // cancel(true) may interrupt a running task. The field is cleared afterwards.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        this.audioService = null;
        // The drawables are released so the destroyed view no longer holds the decoded bitmap.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * This method will be invoked when an item in the list is selected.
     *
     * @param l The ListView where the click happened
     * @param v The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // itemOffset shifts list positions to playlist indexes. A negative result starts nothing.
        if (itemOffset + position >= 0) {
            playTrack(itemOffset + position);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The item that was selected
     *
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.shuffle_mode_on:
            // Shuffle items leave ret false, so they also fall through to the default handling
            // below and then to super.
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items change the mode only when a playlist exists; otherwise they are left
            // for super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                ret = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                ret = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                ret = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved first, so refreshList can restore it once the expanded
            // playlist arrives.
            savePlaybackPosition();
            expandPlaylist();
            ret = true;
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            ret = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(intent);
            }
            ret = true;
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                if (isPlaybackActive() && audioService.hasTrack()) {
                    getListView().setSelection(playlist.getCurrentIndex() - itemOffset);
                    ret = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            ret = true;
            break;
        default:
            break;
        }

        /* Try the default options item selected */
        if (!ret) {
            switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // With no parent declared, up does nothing and the item stays unhandled.
                if (upIntent == null) {
                    break;
                }
                // A parent that needs a resolved class is rewritten to an ACTION_MAIN intent for
                // the class ActionBarUtils supplies.
                if (ActionBarUtils.needsUpClass(upIntent.getComponent().getClassName())) {
                    Class<?> upClass = ActionBarUtils.getUpClass(this);
                    if (upClass == null) {
                        Log.w("ActionBarUtils", "No valid parent -- getUpClass() returned null.");
                        break;
                    }
                    upIntent = new Intent(Intent.ACTION_MAIN).setClassName(this, upClass.getName());
                }
                // Mark the intent as launched through "up" navigation.
                upIntent.putExtra("HomeAsUp", true);
                // Outside the app's own task, a new task with a synthesized back stack is built.
                // Inside it, CLEAR_TOP returns to the existing parent. The dashboard parent is
                // skipped when ActionBarUtils disallows it, yet the item still counts as handled.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is not part of the application's task, so create a new task
                    // with a synthesized back stack.
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else if ("seven.emomusic.music.sh.Dashboard_000".equals(upIntent.getComponent().getClassName())
                        && !ActionBarUtils.canNavigateToDashboard()) {
                    /* Do not navigate to the dashboard */
                } else {
                    // This activity is part of the application's task, so simply
                    // navigate up to the hierarchical parent activity.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                }
                ret = true;
                break;
            case R.id.about:
                showDialog(DIALOG_ABOUT_ID);
                ret = true;
                break;
            }

            if (!ret) {
                ret = super.onOptionsItemSelected(item);
            }
        }
        return ret;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.pausing();
        LifecycleTracker.paused(this);

        super.onPause();
        // Runs after super, while the list view still exists, so the scroll position can be read.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Called before showing a Dialog.  Used to make changes to the dialog before it is shown.
     *
     * @param id The id of the Dialog
     * @param dialog The dialog
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO_ID:
            // Each optional section (artist, album, year, shoutcast, description), with its
            // heading and divider, is shown only when its saved text is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                /* Update track info view */
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                /* Update artist info */
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                /* Update album info */
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                /* Update year info */
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                /* Update shoutcast info */
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                /* Update description info */
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        /* Post a scroll update to the scroll view */
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new ScrollToTop(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            /*
             * Check whether there is a pending item.
             * This occurs if restoring to retrieve track info.
             */
            AudioItem item = pendingTrackItem;
            // Live streams are queried by URI with TrackInfoLoader. Assets are opened through the
            // AssetManager. Anything else is read by URI with FileTask. The task is kept in
            // pendingTask so onDestroy can cancel it.
            if (item != null) {
                if (item.getPlayerType().isLiveStream()) {
                    LiveStreamCallback listener = new LiveStreamCallback(this, item);
                    TrackInfoLoader loader = new TrackInfoLoader(listener);
                    pendingTask = loader;
                    loader.execute(new String[] { item.getUri() });
                } else {
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTask loader = new AssetTask(listener);
                        pendingTask = loader;
                        try {
                            String filename = item.getUri();
                            String assetFolder = "Audio44525/playlist_373814_271569_44525";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                // Example: asset folder "music" and file "a.mp3" give
                                // "music/a.mp3". A null or empty folder leaves the name unchanged.
                                filename = assetFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            loader.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the pending state is cleared. The
                            // error is posted rather than shown inline, because the progress
                            // dialog is still being prepared.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileTask loader = new FileTask(listener);
                        pendingTask = loader;
                        loader.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                /* No pending item */
                if (uiHandler != null) {
                    // Posted for the same reason: this runs while the dialog is being prepared.
                    uiHandler.post(new ShowNoItemRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked shuffle and repeat items always follow
        // the saved preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                default:
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the activity is starting again (after stopping).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. EXPANDED re-runs the expansion, and SAVED
        // reloads the stored file with a one-day max age. Any other status leaves the playlist as
        // it is.
        if (playlistExpandable) {
            LifecycleTracker.restarted();
            /* Reload the playlist depending on the playlist manager status */
            PlaylistStatus status = Audio44525_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * This method is called after onStart() when the activity is being re-initialized from a previously saved state,
     * given here in savedInstanceState.
     *
     * @param savedInstanceState The data most recently supplied in onSaveInstanceState(Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, where it is applied once and then cleared.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Scroll to saved list position (if valid) */
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleTracker.resumed(this);
    }

    /**
     * Called when the activity is being recreated because of a configuration change.
     *
     * @return The data to retain.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // retainingConfig marks a configuration-change restart; onPause resets it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state
     * can be restored in onCreate(android.os.Bundle) or onRestoreInstanceState(android.os.Bundle)
     * (the Bundle populated by this method will be passed to both).
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /* Save scroll position */
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        /* Save track info state */
        if (pendingTrackItem != null) {
            // Written only while a track info load is pending. onCreate treats its presence as a
            // load to resume.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollViewChild = null;
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null &&
                (scrollViewChild = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollViewChild.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Key names here must match those read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        /* Save the status text */
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.started(this);

        getSupportActionBar();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound and serviceStarting together prevent a second bind while one is in
        // progress. onStop resets both.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("seven.emomusic.music.sh.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("seven.emomusic.music.sh.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. PLAYER_TYPE 0 matches the
            // value the play button sends.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("seven.emomusic.music.sh.AudioCache.action.START", null, this,
                    AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        /* Attach receiver for audio service */
        if (audioServiceReceiver == null) {
            // Each receiver registered here is unregistered in onStop, and the null field guards
            // against registering it twice.
            IntentFilter intentFilter = new IntentFilter("seven.emomusic.music.sh.broadcast.STATE_CHANGED");
            intentFilter.addAction("seven.emomusic.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("seven.emomusic.music.sh.broadcast.POSITION_CHANGED");
            intentFilter.addAction("seven.emomusic.music.sh.broadcast.TRACK_CHANGED");
            intentFilter.addAction("seven.emomusic.music.sh.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        /* Attach receiver for set ringtone service */
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.emomusic.music.sh.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("seven.emomusic.music.sh.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        /* Attach receiver for updating UI from playlist manager */
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        /* Update time/progress and indicators */
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped for playlists that are not expandable, and while the playlist manager
        // is busy.
        if (playlistExpandable && !Audio44525_PlaylistManager.isBusy(this)) {
            /* Save playlist state */
            savePlaylist();
        }

        /* Stop the track info task, if any */
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        /* Unbind from the service */
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            unbindService(audioCacheConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /* Clear track title reference */
        trackTitleView = null;

        /* Clear control references */
        seekBar = null;

        /* Remove progress spinner */
        hideProgress();

        LifecycleTracker.stopped();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
