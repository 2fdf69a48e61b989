/*
 * Drives the track-info flow of Audio44525 under Robolectric: it chooses the context-menu item,
 * pumps the host until showingTrackInfo turns true, then reads the text views of the resulting
 * AlertDialog. Metadata is planted in the shadow MediaMetadataRetriever under the key the
 * activity's data source maps to, either an asset offset or a URI. A local HTTP server stands in
 * for a live stream and answers with ICY headers. Other tests recreate the activity during or
 * after a load, cancel the progress dialog, or force the error toasts.
 */
package seven.emomusic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from a row's context menu: metadata, live stream headers, cancel and errors. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Launches the activity and waits for its playlist. */
    static TestHost launch() {
        TestHost host = TestHost.launch();
        // The playlist loads asynchronously, so each test waits up to 5000 ms for it; the
        // assertion fails the test here rather than letting later calls on activity.playlist
        // throw.
        assertTrue(host.pumpUntil(() -> host.activity.playlist != null, 5000));
        return host;
    }

    /** Chooses "Track info" (group 6) on the row at the position. */
    private static void trackInfo(Audio44525 activity, int position) {
        // RoboMenuItem(int) stores the row position as the item id, and group 6 is what routes the
        // selection to track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** The text of the dialog's view, or null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Any visibility other than VISIBLE, whether GONE or INVISIBLE, gives null, which is how
        // the tests check that a field with no metadata is hidden; a view that is not a TextView
        // would throw ClassCastException.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The retriever gets the first track's asset descriptor: names it by its offset in the package. */
    private static String firstAssetSource(Audio44525 activity) throws Exception {
        // The transform makes the shadow retriever name a file-descriptor source by its offset, so
        // the key must be built the same way here: a track starting at byte 1024 of the package is
        // keyed "asset@1024".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = activity.getAssets()
                .openFd(activity.playlist.getAssetFolder() + "/" + activity.playlist.getItem(0).getUri())) {
            // Only the offset is needed, and try-with-resources closes the descriptor right after
            // it is read.
            return "asset@" + afd.getStartOffset();
        }
    }

    @Test
    public void assetTrackInfoShowsMetadataAndComesBackAfterRotation() throws Exception {
        TestHost host = launch();
        Audio44525 activity = host.activity;
        String source = firstAssetSource(activity);
        // Only title and artist are planted, so album, year and shoutcast are expected to be
        // hidden below.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");

        trackInfo(activity, 0);
        // Until the background load ends, the latest dialog is the progress dialog; pumping
        // delivers the result, which closes it and shows the info dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(host.pumpUntil(() -> activity.showingTrackInfo, 5000));
        assertFalse(progress.isShowing());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Sine", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The description is not planted in the retriever, so it is expected to come from the
        // playlist item itself.
        assertEquals(activity.playlist.getItem(0).getDescription(), text(info, R.id.description_text));

        // Recreation must show a new dialog instance with the same text, so the loaded info has to
        // survive the configuration change.
        host.recreate();
        AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Sine", text(restored, R.id.artist_text));
        // Clicking OK and pumping must close the dialog and also clear showingTrackInfo on the
        // recreated activity, which host.activity now refers to.
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(restored.isShowing());
        assertFalse(host.activity.showingTrackInfo);
    }

    @Test
    public void rotationWhileAnAssetTrackInfoLoadsShowsTheInfoAfterwards() throws Exception {
        TestHost host = launch();
        String source = firstAssetSource(host.activity);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // Album and year are planted as well here, so all four metadata fields are expected to be
        // visible.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        trackInfo(host.activity, 0);
        // The activity is recreated while the load is still running, and the result must reach the
        // new instance; that is why activity is read from host only after recreate.
        host.recreate();
        Audio44525 activity = host.activity;
        assertTrue(host.pumpUntil(() -> activity.showingTrackInfo, 5000));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Sine", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
    }

    @Test
    public void liveStreamTrackInfoShowsIcyHeaders() throws Exception {
        // Port 0 lets the system pick a free port; the playlist URL reads the chosen port back
        // from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> asked = new AtomicReference<>();
        server.createContext("/radio", exchange -> {
            // The request's Icy-MetaData header is recorded so the test can check that the
            // activity asked for ICY metadata; the reply carries only headers.
            asked.set(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            exchange.getResponseHeaders().add("icy-genre", "Jazz");
            exchange.getResponseHeaders().add("icy-br", "128");
            // A length of 0 means a chunked body of any length, but the exchange is closed without
            // writing any body.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.start();
        try {
            // The playlist manager's file: a bundled track, then the live stream.
            try (OutputStream out = new FileOutputStream(new File(
                    RuntimeEnvironment.getApplication().getFilesDir(), "Audio44525_playlist.json"))) {
                // The file is written before launch, so the playlist manager loads these three
                // items; item 1 points at the local server as a live stream and item 2 at a remote
                // file.
                out.write(("{assetFolder:'Audio44525/playlist_373814_271569_44525', activityName:'"
                        + Audio44525.class.getName() + "', source:'AUTOMATIC', playlistMode:'SEQUENTIAL',"
                        + " repeatMode:'OFF', playerState:'Stopped', currentIndex:0, order:[0,1,2], items:["
                        + "{uri:'tone_a.wav', title:'A', playerType:'STREAM'},"
                        + "{uri:'http://127.0.0.1:" + server.getAddress().getPort() + "/radio',"
                        + " title:'Radio', description:'On air', playerType:'LIVE_STREAM'},"
                        + "{uri:'http://127.0.0.1/song.mp3', title:'Song', playerType:'STREAM'}]}").getBytes("UTF-8"));
            }
            TestHost host = launch();
            Audio44525 activity = host.activity;
            trackInfo(activity, 1);
            assertTrue(host.pumpUntil(() -> activity.showingTrackInfo, 5000));
            AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
            // "1" shows the request asked for ICY metadata; name, genre and bit rate are then
            // expected one per line in the shoutcast field, with no artist shown.
            assertEquals("1", asked.get());
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals("Name: Test Radio\nGenre: Jazz\nBit rate (kbps): 128", text(info, R.id.shoutcast_text));
            assertEquals("On air", text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));

            // A remote file that is not a live stream: its metadata, read from its URI
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // For a remote STREAM item the shadow retriever is keyed by the URI string itself, so
            // no descriptor transform is set.
            ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/song.mp3",
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
            trackInfo(activity, 2);
            assertTrue(host.pumpUntil(() -> activity.showingTrackInfo, 5000));
            assertEquals("Songs", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.album_text));
        } finally {
            // Stopping in finally releases the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        TestHost host = launch();
        Audio44525 activity = host.activity;
        // The load stays in the retriever until the test lets it go (or it is interrupted).
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The transform runs inside the retriever on the load's background thread, so it can hold
        // the load: entered signals that the retriever was reached, and the wait ends on release,
        // on interruption or after 5 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            entered.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                /* cancel(true) */
            }
            return "held";
        });
        trackInfo(activity, 0);
        // The task is captured before cancelling, because cancelling clears pendingTask, as the
        // assertions below check.
        TrackLoadTask<?> task = activity.pendingTask;
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // Pumping runs the dialog's cancel handling on the main looper while the load is still
        // held.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        // Releasing lets the transform return if it was not interrupted, so the task reaches
        // FINISHED either way.
        release.countDown();
        assertTrue(host.pumpUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertNull(activity.pendingTrackItem);
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noItemOrUnopenableAssetClosesProgressWithToast() {
        TestHost host = launch();
        Audio44525 activity = host.activity;
        // No row has been chosen, so pendingTrackItem is unset; showing dialog 3 directly must
        // close it at once with the could-not-get-selected-item toast.
        activity.showDialog(3);
        host.pump();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());

        // An item whose asset file does not exist exercises the other failure: the open fails, the
        // toast names the title, and the pending item is cleared.
        activity.pendingTrackItem = new AudioItem("missing.wav", "Lost", "", PlayerType.STREAM);
        activity.showDialog(3);
        host.pump();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.error_getting_track_info, "Lost"),
                ShadowToast.getTextOfLatestToast());
        assertNull(activity.pendingTrackItem);
        assertFalse(activity.showingTrackInfo);
    }
}
