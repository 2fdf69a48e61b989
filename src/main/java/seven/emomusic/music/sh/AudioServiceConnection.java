package seven.emomusic.music.sh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioService. On connect it gives the activity the service, hands the service
 * the activity's playlist and refreshes the list (which, on first creation, starts track 0 when
 * the service is idle) and the seek bar.
 */
public class AudioServiceConnection implements ServiceConnection {
    /** Reference to the activity */
    final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity
     */
    public AudioServiceConnection(Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.serviceStarting = false;

        /* Merge the service's playlist state into the activity's and hand it over */
        activity.syncServicePlaylist(activity.playlist);

        /* Update list (and possibly start playback) */
        activity.refreshList(activity.getListView());

        /* Update the timer and file name text views */
        activity.updateSeekBar();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioService = null;
        activity.serviceBound = false;
        activity.serviceStarting = false;
    }
}
