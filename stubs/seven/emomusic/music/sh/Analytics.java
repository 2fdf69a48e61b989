package seven.emomusic.music.sh;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this build: nothing is collected, so
 * the about dialog hides its analytics notice.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void init() {
        Log.v("Analytics", "init: analytics are not part of this build");
    }
}
