/*
 * Tests the offline cache service under Robolectric against a local HTTP server started fresh for
 * each test. Requests go in as intents whose action and extra names are built from the package
 * prefix. Results are read back in several ways: the service's status and path getters, the files
 * in its cache directory, and the broadcasts the application recorded. After each start the test
 * pumps the host once, and it waits for later outcomes with pumpUntil, which fails the test after
 * 10000 ms. A request counter and a release latch, both shared with the server handler, let tests
 * count requests and hold a response mid-body.
 */
package seven.emomusic.music.sh;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The offline cache: downloads, deletes, and saving, loading and switching the cache index. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action, extra and broadcast name; for example, intent("DOWNLOAD",
     * "FROM_URI", uri) carries the action "seven.emomusic.music.sh.AudioCache.action.DOWNLOAD".
     */
    private static final String X = "seven.emomusic.music.sh.";

    /**
     * Counted by the handler on each request, so a test can prove that a cached URI was not
     * fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opened once, by a test or by tearDown; until then each /slow response is held after its
     * first half, for at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private TestHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Serves its own path as the body; .html as text/html, anything else as audio/wav;
        // /slow... sends it twice, the second time once released
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(UTF_8);
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // A length of 0 makes HttpServer send a chunked body of unknown length, so a /slow
            // response can stay open between its two writes.
            exchange.sendResponseHeaders(200, slow ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (slow) {
                    out.flush();
                    // The result of await is ignored: after 10 seconds the second half is written
                    // even without a release.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the latch wait cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        host = new TestHost();
        cache = host.service(AudioCacheService.class);
        // Checked at the start, so a machine without a network interface that is up fails here and
        // not as an unexplained download timeout.
        assertTrue("downloads need a network interface that is up", NetworkUtil.isAvailable());
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on a slow response before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an intent aimed at the cache service; the extra key is the prefix plus "extra." plus
     * the given name.
     */
    private Intent intent(String action, String extra, String value) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value);
    }

    private void start(String action, String extra, String value) {
        app.startService(intent(action, extra, value));
        host.pump();
    }

    private void await(BooleanSupplier condition) {
        // Fails if the condition is still false after 10000 ms of pumping.
        assertTrue(host.pumpUntil(condition, 10000));
    }

    private String download(String path) {
        String uri = url(path);
        start("DOWNLOAD", "FROM_URI", uri);
        await(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED);
        return uri;
    }

    /** Whether the app sent the broadcast with an extra that contains the value. */
    private boolean sent(String action, String extra, String value) {
        // Matches on the action and on a substring of the extra. An empty value therefore matches
        // any broadcast that carries that extra.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String v = i.getStringExtra(X + "extra." + extra);
            if ((X + action).equals(i.getAction()) && v != null && v.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    @Test
    public void downloadsIntoCacheOncePerUri() throws IOException {
        // Two URIs with the same last segment get files of their own
        String a = download("/a/tone.wav");
        String b = download("/b/tone.wav");
        assertNotEquals(cache.getPath(a), cache.getPath(b));
        assertEquals(cache.getCacheDirectory(), new File(cache.getPath(a)).getParent());
        assertEquals("/a/tone.wav", read(cache.getPath(a)));
        assertEquals("/b/tone.wav", read(cache.getPath(b)));
        assertTrue(cache.getItem(a).downloaded);
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI", a));

        start("DOWNLOAD", "FROM_URI", a);
        assertTrue(sent("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", a));
        assertEquals(CacheStatus.READY, cache.getStatus(a));
        // Two requests, not three: the repeated download of a was answered from the cache without
        // contacting the server.
        assertEquals(2, hits.get());
    }

    @Test
    public void refusesUnacceptableMimeType() {
        String uri = url("/page.html");
        start("DOWNLOAD", "FROM_URI", uri);
        // Waits for the ERROR status, since a refused type ends the download in that state.
        await(() -> cache.getStatus(uri) == CacheStatus.ERROR);
        // The downloader's message comes back in the cache's ERROR broadcast; nothing is kept
        assertTrue(sent("AudioCache.broadcast.ERROR", "ERROR_MESSAGE", "text/html"));
        assertTrue(sent("AudioCache.broadcast.ERROR", "FILE", uri));
        // An empty cache directory shows that no partial file was left behind.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsDownloadAndKeepsNoFile() {
        // The held-open body keeps the download in DOWNLOADING long enough to cancel it.
        String uri = url("/slow.wav");
        start("DOWNLOAD", "FROM_URI", uri);
        await(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING);
        cache.cancelDownload(uri);
        host.pump();
        // Releases the second half so the download thread can finish reading and notice the
        // cancel.
        release.countDown();
        await(() -> cache.getStatus(uri) == CacheStatus.CANCELLED);
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesFileAndEntryIsReadyAgain() {
        String uri = download("/tone.wav");
        File file = new File(cache.getPath(uri));
        start("DELETE", "FROM_URI", uri);
        await(() -> cache.getStatus(uri) == CacheStatus.READY);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
        assertTrue(sent("AudioCache.broadcast.DELETED", "TO_PATH", file.getPath()));
    }

    @Test
    public void deleteOfMissingFileResetsEntryOrReportsNotFound() {
        // Gone before the delete: the entry is reset at once, with no error
        String uri = download("/gone.wav");
        // Removes the file behind the service's back before the DELETE request.
        assertTrue(new File(cache.getPath(uri)).delete());
        start("DELETE", "FROM_URI", uri);
        // Checked right after the single pump without waiting, so the reset happens while the
        // DELETE intent is handled.
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
        // With an empty value this asserts that no ERROR broadcast carrying a FILE extra was sent
        // at all.
        assertFalse(sent("AudioCache.broadcast.ERROR", "FILE", ""));
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() {
        // b.dat is saved holding the /y entry only; a.dat, saved later, holds both /y and the
        // downloaded /x.
        cache.setPath("http://h/y", "/y");
        start("SAVE_CACHE", "FILENAME", "b.dat");
        await(() -> sent("AudioCache.broadcast.SAVED", "FILENAME", "b.dat"));
        cache.setPath("http://h/x", "/x");
        cache.setStatus("http://h/x", CacheStatus.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "a.dat");
        await(() -> sent("AudioCache.broadcast.SAVED", "FILENAME", "a.dat"));

        // A new service loads the entries back
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // The new service was not started through the application, so its start command is called
        // directly.
        fresh.onStartCommand(intent("LOAD_CACHE", "FILENAME", "a.dat"), 0, 1);
        await(() -> "a.dat".equals(fresh.loadedFileName));
        assertEquals("/x", fresh.getPath("http://h/x"));
        assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus("http://h/x"));

        // Switching saves the current file first, so the seek position is in a.dat
        fresh.setSeekPosition("http://h/x", 1234);
        fresh.requestLoad("b.dat");
        await(() -> "b.dat".equals(fresh.loadedFileName));
        // Loading b.dat replaces the entries: /x, which b.dat never held, is gone.
        assertFalse(fresh.hasItem("http://h/x"));
        assertEquals("/y", fresh.getPath("http://h/y"));
        fresh.requestLoad("a.dat");
        await(() -> "a.dat".equals(fresh.loadedFileName));
        assertEquals(1234, fresh.getItem("http://h/x").seekPosition);
    }

    @Test
    public void ignoresLoaderReplyForAnotherFile() {
        start("SAVE_CACHE", "FILENAME", "a.dat");
        start("SAVE_CACHE", "FILENAME", "b.dat");
        await(() -> sent("AudioCache.broadcast.SAVED", "FILENAME", "b.dat"));
        // The second load supersedes the first, whose reply is stale
        app.startService(intent("LOAD_CACHE", "FILENAME", "a.dat"));
        start("LOAD_CACHE", "FILENAME", "b.dat");
        await(() -> "b.dat".equals(cache.loadedFileName));
        // One more pump gives the stale a.dat reply its chance to arrive before the checks.
        host.pump();
        assertFalse(sent("AudioCache.broadcast.LOADED", "FILENAME", "a.dat"));
        assertEquals("b.dat", cache.loadedFileName);
    }

    @Test
    public void boundActivityRedrawsListOnCacheChange() {
        // Launches the full activity, whose cache service is bound; the assertSame below checks
        // that the activity holds that same instance.
        TestHost launched = TestHost.launch();
        AudioCacheService bound = launched.service(AudioCacheService.class);
        assertSame(bound, launched.activity.audioCacheService);
        app.startService(intent("SAVE_CACHE", "FILENAME", "c.dat"));
        launched.pump();
        assertTrue(launched.pumpUntil(() -> sent("AudioCache.broadcast.SAVED", "FILENAME", "c.dat"), 10000));
        app.startService(intent("LOAD_CACHE", "FILENAME", "c.dat"));
        assertTrue(launched.pumpUntil(() -> "c.dat".equals(bound.loadedFileName), 10000));

        // A one-element array, so the anonymous observer can change the count.
        int[] redraws = {0};
        launched.activity.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        bound.setStatus("http://h/z", CacheStatus.QUEUED);
        // Exactly one redraw for one status change.
        assertEquals(1, redraws[0]);
    }
}
