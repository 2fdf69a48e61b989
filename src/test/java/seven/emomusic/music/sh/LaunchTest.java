/*
 * Launches the main activity under Robolectric, with every media source reported as one second
 * long, and waits up to 5 seconds for a three-row playlist. It then checks the background bitmap,
 * the shuffle and repeat indicators and the seek bar. An options menu is built directly so that
 * each of its seven item ids and the share action provider can be checked. Last, it prints a text
 * picture of the screen before it asserts the row count.
 */
package seven.emomusic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The launch job: the launcher screen with its controls, background, indicators and options menu.
 * Run alone it also prints what the screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherScreenShowsControlsAndMenu() throws Exception {
        /* The device plays every track for one second */
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestHost host = TestHost.launch();
        // The wait's result is not asserted; a short list still gets printed, and then fails the
        // count check at the end.
        host.pumpUntil(() -> host.activity.getListAdapter() != null
                && host.activity.getListAdapter().getCount() == 3, 5000);
        Audio44525 activity = host.activity;

        ImageView background = (ImageView) activity.findViewById(R.id.background_image);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable());
        assertNotNull(activity.findViewById(R.id.seekbar));

        // A menu built by hand lets onCreateOptionsMenu run without an action bar being shown.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        int[] items = { R.id.share, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop,
            R.id.goto_current_track, R.id.refresh, R.id.about };
        for (int id : items) {
            // The message names the missing item by its resource entry name, not by its number.
            assertNotNull("menu item " + activity.getResources().getResourceEntryName(id), menu.findItem(id));
        }
        // Share must be backed by ShareActionProvider, not just be present.
        assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);

        printScreen(activity);
        assertEquals(3, activity.getListAdapter().getCount());
    }

    /** Prints what the screen shows: title, track rows, now-playing text and the buttons' state. */
    private static void printScreen(Audio44525 activity) {
        StringBuilder out = new StringBuilder("=== " + activity.getTitle() + " ===\n");
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            // " > " marks the row at the playlist's current index; three spaces keep the other
            // rows aligned.
            out.append(activity.playlist != null && activity.playlist.isCurrentIndex(i) ? " > " : "   ")
                    .append(item.getTitle()).append(" - ").append(item.getDescription()).append('\n');
        }
        out.append("Now playing: ")
                .append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        out.append("Time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        int[] buttons = { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next };
        out.append("Buttons:");
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // "(hidden)" follows any button that is not VISIBLE, whether INVISIBLE or GONE.
            out.append(' ').append(activity.getResources().getResourceEntryName(id))
                    .append(button.getVisibility() == View.VISIBLE ? "" : "(hidden)");
        }
        System.out.println(out.append('\n'));
    }
}
