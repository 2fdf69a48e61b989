package seven.emomusic.music.sh;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

    /** Preference key for the player type */
    private static final String PREFS_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * Gets the player type chosen in the preferences.
     *
     * @param context The context
     * @return The player type ({@link PlayerType#STREAM} unless another was saved)
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
