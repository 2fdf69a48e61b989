/*
 * Every hook only writes a verbose log line under the LifecycleTracker tag, naming the activity's
 * simple class where one is passed.
 */
package seven.emomusic.music.sh;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics and ads lifecycle hooks that the activity reports to; those services
 * are not part of this build. It only logs each hook.
 */
public final class LifecycleTracker {

    private static final String TAG = "LifecycleTracker";

    private LifecycleTracker() {
    }

    public static void created(Activity activity) {
        Log.v(TAG, "created " + activity.getClass().getSimpleName());
    }

    public static void afterCreate() {
        Log.v(TAG, "afterCreate");
    }

    public static void started(Activity activity) {
        Log.v(TAG, "started " + activity.getClass().getSimpleName());
    }

    public static void restarted() {
        Log.v(TAG, "restarted");
    }

    public static void resumed(Activity activity) {
        Log.v(TAG, "resumed " + activity.getClass().getSimpleName());
    }

    public static void pausing() {
        Log.v(TAG, "pausing");
    }

    public static void paused(Activity activity) {
        Log.v(TAG, "paused " + activity.getClass().getSimpleName());
    }

    public static void stopped() {
        Log.v(TAG, "stopped");
    }

    public static void destroyed(Activity activity) {
        Log.v(TAG, "destroyed " + activity.getClass().getSimpleName());
    }

    public static void backPressed(Activity activity) {
        Log.v(TAG, "backPressed " + activity.getClass().getSimpleName());
    }
}
