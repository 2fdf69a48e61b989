/*
 * Checks how Audio44525_PlaylistManager expands, saves, loads and fetches playlists, as seen
 * through the activity's list and the broadcasts the manager sends. Before each test, listen
 * registers a receiver for the five manager actions. The receiver logs each action into got as its
 * suffix, plus ':' and the STATUS extra when present, and tests assert on that ordered log.
 * launched waits for PLAYLIST_EXPANDED, the result of launching without a saved file. Requests go
 * through the activity's options menu or as intents started on the application, which TestHost
 * delivers to the service while pumping.
 */
package seven.emomusic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist jobs run from the launcher activity, and the manager's rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every manager broadcast action; the receiver strips it to keep only the name.
     */
    private static final String B = "seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.";
    /**
     * Prefix of the manager's extra keys: STATUS in its broadcasts, and FILENAME,
     * MAX_AGE_MILLISECS and FILES_RES_ID in requests.
     */
    private static final String X = "seven.emomusic.music.sh.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the manager saves to and loads from; tests read it back or write it with saveFile.
     */
    private final File file = new File(app.getFilesDir(), "Audio44525_playlist.json");
    /** The manager's broadcasts, as "NAME" or "ERROR:STATUS" */
    private final List<String> got = new ArrayList<String>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five actions are registered, so got holds manager results and nothing else.
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(B + name);
        }
        // An intent filter matches only if it has every category the intent carries, so broadcasts
        // sent with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // For example, an ERROR broadcast with status ERROR_EXPANDING is logged as
                // ERROR:ERROR_EXPANDING, and PLAYLIST_SAVED with no status as PLAYLIST_SAVED.
                got.add(intent.getAction().substring(B.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private TestHost launched() {
        TestHost host = TestHost.launch();
        // The expand finishes off the main thread, so the test polls for EXPANDED instead of
        // pumping once.
        assertTrue(host.pumpUntil(() -> got.contains("PLAYLIST_EXPANDED"), 5000));
        return host;
    }

    /** The list's rows as "title|description", "*" before a bold title */
    private static List<String> rows(Audio44525 activity) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, activity.getListView());
            TextView title = (TextView) row.findViewById(R.id.playlist_item_title);
            // A null typeface counts as not bold. A current row comes out as, for example, *Middle
            // Tone|A short tone at 440 Hz.
            rows.add((title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0 ? "*" : "")
                    + title.getText() + "|" + ((TextView) row.findViewById(R.id.playlist_item_description)).getText());
        }
        return rows;
    }

    private static MenuItem refreshItem(Audio44525 activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Returns the menu's own refresh item. The activity sets and clears its action view, and
        // tests poll that view to see when the spinner goes.
        return menu.findItem(R.id.refresh);
    }

    /** Saves a one-track playlist file as the app would */
    private void saveFile() throws Exception {
        // Uses the folder and activity class name of the app's own playlist, with one STREAM item
        // at index 0, so a launch loads it and shows the Saved row.
        Playlist saved = new Playlist("Audio44525/playlist_373814_271569_44525", Audio44525.class.getName(),
                PlaylistSource.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
        saved.addItem(new AudioItem("tone_b.wav", "Saved", "From the file", PlayerType.STREAM));
        saved.setCurrentIndex(0);
        Files.write(file.toPath(), saved.toJson().toString().getBytes("UTF-8"));
    }

    @Test
    public void firstLaunchExpandsTheArraysAndSavesThem() throws Exception {
        TestHost host = launched();
        // With no saved file, the load attempt reports PLAYLIST_NOT_LOADED before any expansion.
        assertEquals("PLAYLIST_NOT_LOADED", got.get(0));
        // Moving the index to 1 before building the rows checks that the adapter bolds whichever
        // index is current.
        host.activity.playlist.setCurrentIndex(1);
        assertEquals(Arrays.asList("Low Tone|A short tone at 220 Hz.", "*Middle Tone|A short tone at 440 Hz.",
                "High Tone|A short tone at 880 Hz."), rows(host.activity));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The saved JSON parses back through Playlist.fromJson to the same three tracks.
        assertEquals(3, Playlist.fromJson(json).size());
    }

    @Test
    public void refreshShowsTheSpinnerWhileExpandingAgainAndAFailureHidesIt() {
        TestHost host = launched();
        MenuItem refresh = refreshItem(host.activity);
        Playlist before = host.activity.playlist;
        host.activity.onOptionsItemSelected(refresh);
        // The spinner shows as soon as refresh is chosen, before any pumping.
        assertNotNull(refresh.getActionView());
        assertTrue(host.pumpUntil(() -> refresh.getActionView() == null, 5000));
        assertEquals("PLAYLIST_EXPANDED", got.get(got.size() - 1));
        // A successful expand puts a new Playlist object on the activity.
        assertNotSame(before, host.activity.playlist);
        assertEquals(3, rows(host.activity).size());

        /* The activity's own EXPAND, with an invalid files array id */
        before = host.activity.playlist;
        host.activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // Taking the activity's EXPAND intent off the queue first means only the altered copy,
        // with FILES_RES_ID 0, reaches the service when TestHost pumps.
        Intent expand = shadowOf(app).getNextStartedService();
        app.startService(expand.putExtra(X + "FILES_RES_ID", 0));
        assertTrue(host.pumpUntil(() -> refresh.getActionView() == null, 5000));
        assertEquals("ERROR:ERROR_EXPANDING", got.get(got.size() - 1));
        // On error the spinner still hides and the activity keeps the old playlist object.
        assertSame(before, host.activity.playlist);
    }

    @Test
    public void refreshWhileStoppedKeepsTheMarkedTrackThatPlayThenStarts() {
        // Tracks last 60 s, so the clicked track cannot finish during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestHost host = launched();
        shadowOf(host.activity.getListView()).performItemClick(1);
        // Stop after choosing row 1 leaves that row current but not playing.
        host.activity.findViewById(R.id.stop).performClick();
        host.pump();
        MenuItem refresh = refreshItem(host.activity);
        host.activity.onOptionsItemSelected(refresh);
        assertTrue(host.pumpUntil(() -> refresh.getActionView() == null, 5000));
        // After the refresh, the stopped current row is still index 1 and shown bold.
        assertEquals("*Middle Tone|A short tone at 440 Hz.", rows(host.activity).get(1));
        host.activity.findViewById(R.id.play).performClick();
        host.pump();
        assertTrue(host.activity.audioService.isPlaying());
        // Play then starts that kept row, not track 0.
        assertEquals("Middle Tone", host.activity.audioService.getNowPlayingText());
    }

    @Test
    public void twoQuickRefreshesListEachTrackOnce() throws Exception {
        TestHost host = launched();
        MenuItem refresh = refreshItem(host.activity);
        got.clear();
        host.activity.onOptionsItemSelected(refresh);
        // The second refresh is chosen before the first has finished; each still ends with its own
        // EXPANDED broadcast.
        host.activity.onOptionsItemSelected(refresh);
        assertTrue(host.pumpUntil(() -> got.size() == 2 && refresh.getActionView() == null, 5000));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED"), got);
        // The list and the saved file hold three rows, not six, so the two expansions did not add
        // to each other.
        assertEquals(3, rows(host.activity).size());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(3, Playlist.fromJson(json).size());
    }

    @Test
    public void stopAndRestartSavesAndReloads() {
        TestHost host = launched();
        shadowOf(host.activity.getListView()).performItemClick(2);
        // ONE_TRACK is set here so the reload can be checked for the repeat mode.
        host.activity.findViewById(R.id.indicator_repeat_box).performClick();
        host.pump();
        Playlist before = host.activity.playlist;
        got.clear();
        // Leaving the activity makes the manager save, and coming back loads the file.
        host.stopAndRestart();
        assertTrue(host.pumpUntil(() -> got.contains("PLAYLIST_LOADED"), 5000));
        // The save is broadcast before the load.
        assertEquals("PLAYLIST_SAVED", got.get(0));
        assertNotSame(before, host.activity.playlist);
        assertEquals(3, rows(host.activity).size());
        /* The current track and the modes come back, and the service plays the reloaded playlist */
        assertEquals(2, host.activity.playlist.getCurrentIndex());
        assertEquals(RepeatMode.ONE_TRACK, host.activity.playlist.getRepeatMode());
        // The service is handed the reloaded object itself, not left with the earlier one.
        assertSame(host.activity.playlist, host.activity.audioService.getPlaylist());
    }

    @Test
    public void loadIgnoresAnOldFileAndLaunchShowsAFreshOne() throws Exception {
        saveFile();
        // Sets the file's modified time two days back (2 × 86400000 ms), older than a one-day
        // limit.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // A TestHost with no activity, used only to deliver the started intents to the manager.
        TestHost services = new TestHost();
        // With a one-day limit the two-day-old file is refused (NOT_LOADED); with 0 it loads, so 0
        // sets no age limit.
        for (long maxAge : new long[] { 86400000L, 0 }) {
            app.startService(new Intent(Audio44525_PlaylistManager.ACTION_LOAD, null, app,
                    Audio44525_PlaylistManager.class).putExtra(X + "FILENAME", file.getName())
                    .putExtra(X + "MAX_AGE_MILLISECS", maxAge));
        }
        assertTrue(services.pumpUntil(() -> got.size() == 2, 5000));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), got);

        // Rewriting the file gives it a fresh modified time, so the launch loads it.
        saveFile();
        TestHost host = TestHost.launch();
        assertTrue(host.pumpUntil(() -> got.size() >= 3, 5000));
        assertEquals("PLAYLIST_LOADED", got.get(2));
        // The loaded one-track playlist takes the place of an expansion, with its current row
        // bold.
        assertEquals(Arrays.asList("*Saved|From the file"), rows(host.activity));
    }

    @Test
    public void remotePlsAndM3uEntriesAreFetchedAndParsed() throws Exception {
        // Port 0 lets the system choose a free port, which the base URL reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The PLS body lists its entries out of order and with a lowercase key: File2 comes before
        // file1.
        serve(server, "/radio.pls", "[playlist]\nFile2=http://h/two\nTitle2=Two\nfile1=http://h/one\n");
        // The M3U body has an EXTINF title, a comment, an empty line and a relative path.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1,First\nhttp://h/a.mp3\n# note\n\nsub/b.mp3\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            /* EXPAND fetches only rows that name a remote playlist */
            assertTrue(Audio44525_PlaylistManager.isRemotePlaylist(base + "/radio.pls?x=1"));
            assertFalse(Audio44525_PlaylistManager.isRemotePlaylist("tone_a.wav"));
            assertFalse(Audio44525_PlaylistManager.isRemotePlaylist(base + "/track.mp3"));
            // PLS entries come out by number whatever their order in the file. An entry without a
            // Title gets the given title Radio, and Title2 gives Two.
            assertEquals("[http://h/one Radio LIVE_STREAM, http://h/two Two LIVE_STREAM]",
                    fetch(base + "/radio.pls", "Radio"));
            // The EXTINF title after the comma names the next entry. sub/b.mp3 resolves against
            // the playlist's URL and, having no EXTINF, takes the given title.
            assertEquals("[http://h/a.mp3 First LIVE_STREAM, " + base + "/sub/b.mp3 List LIVE_STREAM]",
                    fetch(base + "/list.m3u", "List"));
            try {
                // No context serves gone.pls, so the server answers 404 and fetchPlaylist must
                // throw IOException.
                fetch(base + "/gone.pls", "Gone");
                fail("404 accepted");
            } catch (IOException expected) {
                /* The server answered 404 */
            }
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length is known up front, so the whole body goes out with status 200.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static String fetch(String url, String title) throws IOException {
        List<String> parts = new ArrayList<String>();
        // Each item is reduced to its URI, title and player type; the description D is not
        // checked.
        for (AudioItem item : Audio44525_PlaylistManager.fetchPlaylist(url, title, "D", PlayerType.LIVE_STREAM)) {
            parts.add(item.getUri() + " " + item.getTitle() + " " + item.getPlayerType());
        }
        return parts.toString();
    }
}
