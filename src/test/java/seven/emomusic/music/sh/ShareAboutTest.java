/*
 * Checks the activity's share and about options and its go-to-current-track option, on hosts
 * launched through TrackInfoTest.launch. option wraps any id in a one-item menu so
 * onOptionsItemSelected can be called with it. sharedText takes the next started activity, asserts
 * it is an ACTION_SEND and returns its text. Tests that need playback to keep going set 60-second
 * tracks through the ShadowMediaPlayer provider.
 */
package seven.emomusic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The options menu's share, about and go to current track, and the row's share. */
@RunWith(RobolectricTestRunner.class)
public class ShareAboutTest {

    /** Chooses the options menu item. */
    private static boolean option(Audio44525 activity, int id) {
        // The item's title and order play no part; the handler sees only the id.
        return activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, id, 0, "item"));
    }

    /** The text of the share intent the activity started. */
    private static String sharedText(Audio44525 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheTrackPlayingOrChosen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestHost host = TrackInfoTest.launch();
        Audio44525 activity = host.activity;
        // The first launch plays track 0.
        assertTrue(host.pumpUntil(() -> activity.audioService != null && activity.audioService.isPlaying(), 5000));
        // With track 0 playing, share fills listening_to with that track's title.
        assertTrue(option(activity, R.id.share));
        assertEquals(activity.getString(R.string.listening_to, activity.playlist.getItem(0).getTitle()),
                sharedText(activity));

        RoboMenuItem row = new RoboMenuItem(1);
        // A context item with group 4 and id 1; the expected text shows it shares row 1 although
        // track 0 is playing.
        row.setGroupId(4);
        activity.onContextItemSelected(row);
        assertEquals(activity.getString(R.string.listening_to, activity.playlist.getItem(1).getTitle()),
                sharedText(activity));
    }

    @Test
    public void aboutShowsTheVersion() {
        Audio44525 activity = TrackInfoTest.launch().activity;
        assertTrue(option(activity, R.id.about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String version = ((TextView) about.findViewById(R.id.app_version)).getText().toString();
        // If the check fails, its message shows the actual version text.
        assertTrue(version, version.contains("4.0.11"));
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRowOrToastsWhenStopped() throws Exception {
        /* A saved playlist of 30 rows */
        Playlist saved = new Playlist("Audio44525/playlist_373814_271569_44525", Audio44525.class.getName(),
                PlaylistSource.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
        for (int i = 0; i < 30; i++) {
            // The rows reuse tone_a, tone_b and tone_c in turn, titled Tone 0 to Tone 29.
            saved.addItem(new AudioItem("tone_" + "abc".charAt(i % 3) + ".wav", "Tone " + i, "", PlayerType.STREAM));
        }
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio44525_playlist.json")
                .toPath(), saved.toJson().toString().getBytes("UTF-8"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestHost host = TrackInfoTest.launch();
        Audio44525 activity = host.activity;
        ListView list = activity.getListView();
        // Row 26 is far enough down that scrolling to the top hides it.
        shadowOf(list).performItemClick(26);
        assertTrue(host.pumpUntil(() -> activity.audioService.isPlaying()
                && activity.playlist.getCurrentIndex() == 26, 5000));
        list.setSelection(0);
        host.pump();
        // Confirms the starting point: row 26 is off screen before the option runs.
        assertTrue(list.getLastVisiblePosition() < 26);
        int toasts = ShadowToast.shownToastCount();
        assertTrue(option(activity, R.id.goto_current_track));
        host.pump();
        assertTrue(list.getFirstVisiblePosition() <= 26 && 26 <= list.getLastVisiblePosition());
        // No toast is shown while a track is current.
        assertEquals(toasts, ShadowToast.shownToastCount());

        activity.findViewById(R.id.stop).performClick();
        host.pump();
        assertTrue(option(activity, R.id.goto_current_track));
        // After stop the option still returns true but only shows the no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
