package seven.emomusic.music.sh;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog's scroll view to the activity's saved position: the top for new
 * info, the former position after a rotation. Posted so it runs after the text is laid out.
 */
public class ScrollToTop implements Runnable {

    /** The activity holding the saved position */
    private final Audio44525 activity;

    /** The scroll view of the track info dialog */
    private final ScrollView scrollView;

    /**
     * Constructor.
     *
     * @param activity The activity holding the saved position
     * @param scrollView The scroll view of the track info dialog
     */
    public ScrollToTop(final Audio44525 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
