package seven.emomusic.music.sh;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Started service that loads, expands and saves the playlist of Audio44525. The playlist itself
 * is handed over through the statics getPlaylist/setPlaylist; the intents carry the file name and
 * resource ids. The file work runs on one worker thread, in the order the requests came, so a
 * LOAD reads what an earlier SAVE wrote. Each outcome is broadcast (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR with a STATUS extra).
 */
public class Audio44525_PlaylistManager extends Service {
    /** Action: load the saved playlist file */
    static final String ACTION_LOAD = "seven.emomusic.music.sh.Audio44525.PlaylistManager.action.LOAD";

    /** Action: fill the playlist from the activity's track arrays */
    static final String ACTION_EXPAND = "seven.emomusic.music.sh.Audio44525.PlaylistManager.action.EXPAND";

    /** Action: save the playlist to its file */
    static final String ACTION_SAVE = "seven.emomusic.music.sh.Audio44525.PlaylistManager.action.SAVE";

    /** Prefix of the broadcasts' actions */
    private static final String BROADCAST = "seven.emomusic.music.sh.Audio44525.PlaylistManager.broadcast.";

    /** Prefix of the extras' names */
    private static final String EXTRA = "seven.emomusic.music.sh.PlaylistManager.extra.";

    /** Timeout for connecting to and reading a remote playlist */
    private static final int TIMEOUT_MILLIS = 15000;

    /** The worker thread running the requests one after another */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PlaylistManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Lock for status and latestRequest */
    private static final Object lock = new Object();

    /** The playlist handed over (to expand or save) or loaded */
    private static volatile Playlist playlist;

    /** State of the latest request */
    private static PlaylistStatus status = PlaylistStatus.NONE;

    /** Number of the latest request; only its outcome sets the final status */
    private static int latestRequest;

    /**
     * @return The playlist loaded or expanded last, or handed over by setPlaylist
     */
    public static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the playlist for the next EXPAND or SAVE.
     *
     * @param newPlaylist The playlist (may be null)
     */
    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Gets the manager's state.
     *
     * @param context A context of the application
     * @return The state of the latest request, or NONE when there was none
     */
    public static PlaylistStatus getStatus(Context context) {
        synchronized (lock) {
            return status;
        }
    }

    /**
     * Checks whether the manager holds the playlist while a LOAD or EXPAND is under way: its
     * coming broadcast hands the playlist to the activity, so no new load is needed.
     *
     * @param context A context of the application
     * @return true while loading or expanding
     */
    public static boolean isLoaded(Context context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context A context of the application
     * @return true while an EXPAND is under way
     */
    public static boolean isExpanding(Context context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a new playlist is on its way (so saving the current one is pointless).
     *
     * @param context A context of the application
     * @return true while loading or expanding
     */
    public static boolean isBusy(Context context) {
        return isLoaded(context);
    }

    /**
     * Records a new request and its status.
     *
     * @return The request's number
     */
    private int begin(PlaylistStatus newStatus) {
        synchronized (lock) {
            status = newStatus;
            return ++latestRequest;
        }
    }

    /**
     * Ends a request: sets the final status (unless a later request came since), sends the
     * broadcast and lets the service stop when it was the last request.
     *
     * @param request The request's number
     * @param startId The start id of the request
     * @param newStatus The final status
     * @param broadcast The broadcast's last name part (e.g. "PLAYLIST_LOADED")
     * @param errorStatus The STATUS extra of an ERROR broadcast, or null
     */
    private void finish(int request, int startId, PlaylistStatus newStatus, String broadcast,
            PlaylistStatus errorStatus) {
        synchronized (lock) {
            if (request == latestRequest) {
                status = newStatus;
            }
        }
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (errorStatus != null) {
            intent.putExtra(EXTRA + "STATUS", errorStatus.name());
        }
        sendBroadcast(intent);
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent != null ? intent.getAction() : null;
        String filename = intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null;
        final File file = filename != null ? new File(getFilesDir(), filename) : null;
        if (ACTION_LOAD.equals(action)) {
            final long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0);
            final int request = begin(PlaylistStatus.LOADING);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    load(request, startId, file, maxAge);
                }
            });
        } else if (ACTION_EXPAND.equals(action)) {
            final Playlist target = playlist;
            final int[] resIds = new int[] {
                    intent.getIntExtra(EXTRA + "FILES_RES_ID", 0),
                    intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0),
                    intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0),
                    intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0) };
            final File saveFile = intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false) ? file : null;
            final int request = begin(PlaylistStatus.EXPANDING);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    expand(request, startId, target, resIds, saveFile);
                }
            });
        } else if (ACTION_SAVE.equals(action)) {
            /* Written out here, so later changes on the main thread do not race the worker */
            String json = null;
            try {
                json = playlist != null ? playlist.toJson().toString() : null;
            } catch (JSONException e) {
                json = null;
            }
            final String text = json;
            final int request = begin(PlaylistStatus.SAVED);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    boolean saved = text != null && file != null && write(file, text);
                    if (saved) {
                        finish(request, startId, PlaylistStatus.SAVED, "PLAYLIST_SAVED", null);
                    } else {
                        finish(request, startId, PlaylistStatus.ERROR_SAVING, "ERROR",
                                PlaylistStatus.ERROR_SAVING);
                    }
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Reads the saved playlist (worker thread). A missing, unreadable or too old file gives
     * PLAYLIST_NOT_LOADED.
     *
     * @param maxAge The maximum age of the file in milliseconds (0: any age)
     */
    private void load(int request, int startId, File file, long maxAge) {
        Playlist loaded = null;
        if (file != null && file.exists()
                && (maxAge <= 0 || System.currentTimeMillis() - file.lastModified() <= maxAge)) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    loaded = Playlist.fromJson(new JSONObject(readText(in)));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                loaded = null;
            } catch (JSONException e) {
                loaded = null;
            }
        }
        if (loaded != null) {
            playlist = loaded;
            finish(request, startId, PlaylistStatus.LOADED, "PLAYLIST_LOADED", null);
        } else {
            finish(request, startId, PlaylistStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED", null);
        }
    }

    /**
     * Fills an empty copy of the handed-over playlist from the track arrays (worker thread): one
     * track a row, or the tracks of a remote .pls or .m3u playlist named by the row, so every
     * EXPAND lists each track once. Saves it when a file is given.
     *
     * @param target The playlist handed over with setPlaylist
     * @param resIds The ids of the files, titles, descriptions and track types arrays
     * @param saveFile The file to save to, or null
     */
    private void expand(int request, int startId, Playlist target, int[] resIds, File saveFile) {
        try {
            target = target.emptyCopy();
            Resources resources = getResources();
            String[] files = resources.getStringArray(resIds[0]);
            String[] titles = resources.getStringArray(resIds[1]);
            String[] descriptions = resources.getStringArray(resIds[2]);
            String[] types = resources.getStringArray(resIds[3]);
            for (int i = 0; i < files.length; i++) {
                PlayerType type = PlayerType.valueOf(types[i]);
                if (isRemotePlaylist(files[i])) {
                    for (AudioItem item : fetchPlaylist(files[i], titles[i], descriptions[i], type)) {
                        target.addItem(item);
                    }
                } else {
                    target.addItem(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (target.getPlaylistMode() == PlaylistMode.SHUFFLE) {
                target.shuffle();
            }
        } catch (Exception e) {
            /* No playlist handed over, a missing array or row, an unknown type, or a failed fetch */
            finish(request, startId, PlaylistStatus.ERROR_EXPANDING, "ERROR",
                    PlaylistStatus.ERROR_EXPANDING);
            return;
        }
        boolean saved = false;
        if (saveFile != null) {
            try {
                saved = write(saveFile, target.toJson().toString());
            } catch (JSONException e) {
                saved = false;
            }
        }
        playlist = target;
        finish(request, startId, saved ? PlaylistStatus.SAVED : PlaylistStatus.EXPANDED,
                "PLAYLIST_EXPANDED", null);
    }

    /**
     * Checks whether a track file names a remote playlist to expand.
     *
     * @param file The file name or URL
     * @return true for an http(s) URL whose path ends in .pls or .m3u
     */
    static boolean isRemotePlaylist(String file) {
        return file.toLowerCase(Locale.ROOT).matches("https?://[^?#]*\\.(pls|m3u)([?#].*)?");
    }

    /**
     * Fetches a remote playlist over HTTP and parses it into its tracks. A .pls gives its FileN
     * entries in N order, titled by TitleN; an .m3u gives its non-comment lines (resolved against
     * its URL), titled by the #EXTINF line before them. Tracks with no title of their own get
     * the row's title; all get the row's description and player type.
     *
     * @param url The playlist's URL (ending in .pls, else read as .m3u)
     * @param title The row's title
     * @param description The row's description
     * @param playerType The row's player type
     * @return The tracks
     * @throws IOException when the playlist can not be fetched (or the server answers other than 200)
     */
    static List<AudioItem> fetchPlaylist(String url, String title, String description,
            PlayerType playerType) throws IOException {
        URL base = new URL(url);
        String text;
        HttpURLConnection connection = (HttpURLConnection) base.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                text = readText(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        List<AudioItem> items = new ArrayList<AudioItem>();
        if (base.getPath().toLowerCase(Locale.ROOT).endsWith(".pls")) {
            /* [playlist] with File1=..., Title1=... (keys in any case) */
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                if (equals == -1) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(equals + 1).trim();
                for (String name : new String[] { "file", "title" }) {
                    if (key.startsWith(name) && key.length() > name.length()
                            && key.substring(name.length()).matches("\\d+")) {
                        Integer number = Integer.valueOf(key.substring(name.length()));
                        (name.equals("file") ? files : titles).put(number, value);
                    }
                }
            }
            for (Map.Entry<Integer, String> entry : files.entrySet()) {
                String entryTitle = titles.get(entry.getKey());
                items.add(new AudioItem(entry.getValue(),
                        entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                        description, playerType));
            }
        } else {
            /* One URL a line; "#EXTINF:length,Title" titles the next one */
            String entryTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    entryTitle = comma != -1 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(base, line).toString(),
                            entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                            description, playerType));
                    entryTitle = null;
                }
            }
        }
        return items;
    }

    /**
     * Reads a stream as UTF-8 text.
     */
    private static String readText(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, count);
        }
        return builder.toString();
    }

    /**
     * Writes text to a file through a temporary file, so a reader never sees half a playlist.
     *
     * @return true when written
     */
    private static boolean write(File file, String text) {
        File temp = new File(file.getPath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(text.getBytes(Charset.forName("UTF-8")));
            } finally {
                out.close();
            }
            return temp.renameTo(file);
        } catch (IOException e) {
            return false;
        }
    }
}
