/*
 * Drives the launcher activity Audio44525 and its AudioService under Robolectric. After each user
 * action it checks the player state, the marked list row, the visible controls and the saved
 * modes. Each test calls launch first: it sets a ShadowMediaPlayer info provider so every track
 * lasts LENGTH and prepares after a chosen delay, then starts a TestHost and keeps the activity
 * and the live service instance. Actions go through click, menu or list item clicks, and each is
 * followed by a pump so started-service intents and looper messages run before the assertions.
 * Time moves only through play, which advances the main looper's clock.
 */
package seven.emomusic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The playback jobs run from the launcher activity, and the service's state rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** Every track lasts 3 s */
    private static final int LENGTH = 3000;
    /**
     * Set by launch. JUnit makes a new test instance for each test method, so no host carries over
     * between tests.
     */
    private TestHost host;
    private Audio44525 activity;
    private AudioService service;

    /** Launches with tracks that prepare after the delay (null info: tracks that can't open). */
    private void launch(boolean openable, int preparationDelay) {
        // The provider has to be in place before TestHost.launch so the first prepare already uses
        // it. Returning null info makes every data source fail to open.
        ShadowMediaPlayer.setMediaInfoProvider(
                ds -> openable ? new ShadowMediaPlayer.MediaInfo(LENGTH, preparationDelay) : null);
        host = TestHost.launch();
        activity = host.activity;
        // host.service returns the same instance the bind was wired to, so assertions on service
        // see the service the activity controls.
        service = host.service(AudioService.class);
    }

    /** Launches and waits for track 0 to play, as it does on first launch. */
    private void launchPlaying() {
        launch(true, 0);
        // Preparing runs through the looper, so pumpUntil keeps idling and delivering starts until
        // isPlaying holds. It gives up after 5000 ms of wall-clock time.
        assertTrue(host.pumpUntil(service::isPlaying, 5000));
        assertEquals(0, activity.playlist.getCurrentIndex());
    }

    private void click(int id) {
        // The pump after the click delivers any startService intent the handler sent, so the
        // service has acted before the caller asserts.
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        // A fresh MenuBuilder is filled on each call, so the chosen item comes from
        // onCreateOptionsMenu and not from an earlier menu's state.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        host.pump();
    }

    /** Lets the given time pass on the main looper (playback, completion, auto-hide). */
    private void play(long millis) {
        // idleFor advances the looper clock by millis and runs every message due in that window,
        // such as time updates and completion. pump then delivers the service starts those
        // messages caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the list shows the row's title in bold, the mark of the current track */
    private boolean marked(int row) {
        View view = activity.getListAdapter().getView(row, null, activity.getListView());
        TextView title = (TextView) view.findViewById(R.id.playlist_item_title);
        // A null typeface counts as unmarked. The bit test accepts any style that includes BOLD.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private void assertPlaying(int index) {
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(index, activity.playlist.getCurrentIndex());
        // assertSame requires the service to hold the very item object of the activity's playlist,
        // not just an equal one.
        assertSame(activity.playlist.getItem(index), service.getCurrentItem());
        assertTrue(marked(index));
    }

    @Test
    public void launchPlaysTrackZeroAndATappedRowPlays() {
        launchPlaying();
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals("Low Tone", text(R.id.track_title));
        assertTrue(marked(0));

        // performItemClick calls the list's item-click listener for row 2, as a tap would.
        shadowOf(activity.getListView()).performItemClick(2);
        host.pump();
        assertPlaying(2);
        assertFalse(marked(0));
        assertEquals("High Tone", text(R.id.track_title));
        // The total time shows LENGTH, 3000 ms, as 0:03.
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void pausePlayStopPreviousNext() {
        launchPlaying();
        // One second of playback, so the pause below lands at a position of about 1000.
        play(1000);
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertTrue(visible(R.id.play));
        // While paused the current time is hidden after the controller's delay.
        play(activity.controlsHider.delayMillis);
        assertFalse(visible(R.id.time_current));
        click(R.id.play);
        assertPlaying(0);
        assertTrue(visible(R.id.time_current));
        // Resumed where it paused, not started again.
        assertTrue(service.getPosition() >= 1000);

        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);

        click(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        // Unlike pause, stop leaves the service with no track.
        assertFalse(service.hasTrack());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));
        // Stopped: next only moves the marked row; play then starts it.
        click(R.id.next);
        assertEquals(PlayerState.Stopped, service.getState());
        assertTrue(marked(1));
        click(R.id.play);
        assertPlaying(1);

        // The menu's stop sets the playlist's own player state to Stopped as well as the
        // service's.
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(PlayerState.Stopped, activity.playlist.getPlayerState());
    }

    @Test
    public void seekBarMoveSeeksAndShowsTheTime() {
        launchPlaying();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar's range is the track length in milliseconds, so its progress values are
        // positions.
        assertEquals(LENGTH, seekBar.getMax());
        /* The bar and the time follow playback each second */
        play(1500);
        // After 1500 ms the once-a-second update has run, so the label reads 0:01 rather than
        // 0:00.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
        // fromUser true makes the listener treat the change as a drag and seek the service; the
        // listener is called directly because no touch is simulated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        // The window 2000 to 2499 allows for some playback after the seek but fails if no seek
        // happened.
        assertTrue(service.getPosition() >= 2000 && service.getPosition() < 2500);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void seekWhilePausedStaysPausedAndSeekWhileStoppedIsIgnored() {
        launchPlaying();
        click(R.id.pause);
        // seekTo is called on the service directly, bypassing the seek bar, so only the service's
        // own rule is tested.
        service.seekTo(2500);
        play(1000);
        assertEquals(PlayerState.Paused, service.getState());
        // Exactly 2500: while paused, the second of looper time adds nothing, and the label shows
        // whole seconds, 0:02.
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.stop);
        service.seekTo(1000);
        host.pump();
        // A stopped service reports -1 as its position and ignores the seek; the label falls back
        // to 0:00.
        assertEquals(-1, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleFromBoxesAndMenusAreSavedShownAndHonoured() {
        launchPlaying();
        // The activity stores its modes in this preferences file, so reading it checks that each
        // choice was persisted, not only applied.
        android.content.SharedPreferences prefs = activity.getSharedPreferences(
                "seven.emomusic.music.sh.AudioActivity", Context.MODE_PRIVATE);

        // Each tap on the repeat box steps the mode, here to ONE_TRACK and at the next tap to
        // ALL_TRACKS.
        click(R.id.indicator_repeat_box);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        // getCreatedFromResId tells which drawable resource the indicator image was set from.
        assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(((android.widget.ImageView)
                activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // After a full LENGTH the track completes, and ONE_TRACK starts track 0 again, so the
        // position is back under one second.
        play(LENGTH);
        assertPlaying(0);
        assertTrue(service.getPosition() < 1000);

        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Row 2 is the last of the three tracks, so its completion under ALL_TRACKS wraps to track
        // 0.
        shadowOf(activity.getListView()).performItemClick(2);
        host.pump();
        play(LENGTH);
        assertPlaying(0);

        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu sets the check marks from the current modes, so it must run after
        // the menu is created.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        shadowOf(activity.getListView()).performItemClick(2);
        host.pump();
        // With repeat off, finishing the last row stops playback but keeps row 2 current.
        play(LENGTH);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(2, activity.playlist.getCurrentIndex());

        click(R.id.indicator_shuffle_box);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The shuffle box and the menu's shuffle off write the same PLAYLIST_MODE key.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void shuffleAtLaunchPlaysEveryTrackOnceThenStops() {
        // Storing SHUFFLE before any launch makes the activity start in shuffle mode; commit
        // writes synchronously, so the launch sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("seven.emomusic.music.sh.AudioActivity",
                Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // The file the manager saves to. Each round deletes it so the next launch expands and
        // shuffles again instead of loading a saved order.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio44525_playlist.json");
        /* Each launch expands and shuffles anew: no luck lets a wrong order pass six times */
        for (int launch = 0; launch < 6; launch++) {
            launchPlaying();
            // Track 0 is playing at launch, so it starts the set; two completions must then reach
            // the other two rows.
            Set<Integer> played = new HashSet<Integer>(Arrays.asList(0));
            for (int track = 1; track < 3; track++) {
                // One full LENGTH finishes the current track and starts the next one in the
                // shuffled order.
                play(LENGTH);
                assertEquals(PlayerState.Playing, service.getState());
                played.add(activity.playlist.getCurrentIndex());
            }
            // After the third completion no unplayed track is left, and the service stops.
            play(LENGTH);
            assertEquals(PlayerState.Stopped, service.getState());
            // Three distinct indices mean no track was repeated and none was skipped.
            assertEquals(3, played.size());
            // Ending the activity makes the manager save the playlist. Waiting for SAVED before
            // the delete keeps the write from putting the file back afterwards.
            host.controller.pause().stop().destroy();
            assertTrue(host.pumpUntil(() -> Audio44525_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED, 5000));
            assertTrue(file.delete());
        }
    }

    @Test
    public void trackThatCannotOpenGivesErrorAndNoPlaying() {
        launch(false, 0);
        // The failure shows in the title label, naming the track that could not open.
        assertTrue(host.pumpUntil(() -> "Unable to play Low Tone".equals(text(R.id.track_title)), 5000));
        assertEquals(PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // No broadcast sent during the failed attempt may carry the Playing state, so receivers
        // never see a play that did not happen.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("Playing".equals(sent.getStringExtra("seven.emomusic.music.sh.extra.STATE")));
        }
    }

    @Test
    public void nextAtTheEndWithRepeatOffStops() {
        launchPlaying();
        shadowOf(activity.getListView()).performItemClick(2);
        host.pump();
        // From the last row with repeat off, next stops instead of wrapping.
        click(R.id.next);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(2, activity.playlist.getCurrentIndex());
    }

    @Test
    public void pauseWhilePreparingStaysPausedOncePrepared() {
        // The 500 ms preparation delay keeps the player in Preparing long enough to press pause.
        launch(true, 500);
        assertTrue(host.pumpUntil(() -> service.getState() == PlayerState.Preparing, 5000));
        click(R.id.pause);
        // One second covers the 500 ms preparation; the pause chosen while preparing still holds
        // afterwards, with the position at 0.
        play(1000);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(0, service.getPosition());
        click(R.id.play);
        assertPlaying(0);
    }
}
