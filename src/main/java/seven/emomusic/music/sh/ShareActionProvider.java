package seven.emomusic.music.sh;

import android.content.Context;
import android.content.Intent;

/**
 * The share action of the options menu (named in audio_list_options_menu.xml).
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    public ShareActionProvider(Context context) {
        super(context);
    }

    /**
     * Sets the file name of the share history.
     *
     * @param shareHistoryFile The history file name
     */
    public void a(String shareHistoryFile) {
        setShareHistoryFileName(shareHistoryFile);
    }

    /**
     * Sets the intent that a share sends.
     *
     * @param shareIntent The share intent
     */
    public void a(Intent shareIntent) {
        setShareIntent(shareIntent);
    }
}
