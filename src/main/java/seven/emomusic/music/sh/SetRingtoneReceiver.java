package seven.emomusic.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcast intents from the set ringtone service.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
    /** Reference to the activity */
    final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity
     */
    public SetRingtoneReceiver(Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        // Both ringtone service outcomes are matched here and neither changes activity state. Any
        // other action is ignored.
        if ("seven.emomusic.music.sh.SetRingtoneService.RINGTONE_SET".equals(action)) {
            /* Ringtone was set; nothing to update */
        } else if ("seven.emomusic.music.sh.SetRingtoneService.ERROR".equals(action)) {
            /* Ringtone could not be set; nothing to update */
        }
    }
}
