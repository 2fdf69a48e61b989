package seven.emomusic.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcast intents from the cache service.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /** Reference to the activity */
    Audio44525 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts arrive here without changing any activity state.
    }
}
