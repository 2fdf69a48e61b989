package seven.emomusic.music.sh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one activity's playlist, with the current track, the playback modes and the
 * shuffled order. Playlists are built by PlaylistBuilder and filled from the asset folder or by
 * Audio44525_PlaylistManager, which also saves and loads them as JSON.
 */
public class Playlist {
    /** Source of shuffled orders */
    private static final Random random = new Random();

    /** The tracks */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /** The shuffled order: order[position] is the index of the track played at that position */
    private int[] order = new int[0];

    /** Index of the current track (-1: none) */
    private int currentIndex = -1;

    /** Asset folder of the tracks with no scheme (e.g. "Audio44525/playlist_373814_271569_44525") */
    private final String assetFolder;

    /** Class name of the activity that shows the playlist */
    private final String activityName;

    /** Where the playlist came from */
    private final PlaylistSource source;

    /** Sequential or shuffled playback */
    private PlaylistMode playlistMode;

    /** What happens at the end of a track or of the list */
    private RepeatMode repeatMode;

    /** State of the player playing this playlist */
    private PlayerState playerState = PlayerState.Stopped;

    /**
     * Creates an empty playlist.
     *
     * @param assetFolder The asset folder
     * @param activityName The activity's class name
     * @param source Where the playlist came from
     * @param playlistMode Sequential or shuffled playback
     * @param repeatMode The repeat mode
     */
    Playlist(String assetFolder, String activityName, PlaylistSource source,
            PlaylistMode playlistMode, RepeatMode repeatMode) {
        this.assetFolder = assetFolder;
        this.activityName = activityName;
        this.source = source;
        this.playlistMode = playlistMode;
        this.repeatMode = repeatMode;
    }

    /**
     * Checks whether the activity has track arrays for the playlist manager to expand.
     *
     * @param context The activity
     * @return true when an array resource "&lt;activity simple name&gt;_track_files" exists
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files",
                "array", context.getPackageName()) != 0;
    }

    /**
     * Starts a new round of comparisons. isSameAs compares the playlists themselves, so no state
     * is kept between rounds and there is nothing to reset.
     */
    public static void prepareComparison() {
    }

    /**
     * @return A playlist with no tracks, of the same activity, asset folder, source and modes
     */
    Playlist emptyCopy() {
        return new Playlist(assetFolder, activityName, source, playlistMode, repeatMode);
    }

    /**
     * Adds a track at the end (and at the end of the shuffled order).
     *
     * @param item The track
     */
    void addItem(AudioItem item) {
        items.add(item);
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    /**
     * @return The number of tracks
     */
    public int size() {
        return items.size();
    }

    /**
     * @param index A track index
     * @return true when the index names a track
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @param index A track index
     * @return The track, or null when the index is invalid
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @param index A track index
     * @return The key of the track (its URI), or null when the index is invalid
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /**
     * @return The current track, or null when there is none
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return The index of the current track (-1: none)
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * @param index The index of the new current track (-1: none)
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * @param index A track index
     * @return true when it is the current track's index
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Finds a track.
     *
     * @param item The track
     * @return The index of the first track that is the same (AudioItem.isSame), or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds a track by URI.
     *
     * @param uri The URI
     * @return The index of the first track with this URI, or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The asset folder of the tracks with no scheme
     */
    public String getAssetFolder() {
        return assetFolder;
    }

    /**
     * @return The repeat mode
     */
    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * @param repeatMode The repeat mode
     */
    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * @return Sequential or shuffled playback
     */
    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /**
     * Sets the mode; the shuffled order is kept (shuffle() draws a new one).
     *
     * @param playlistMode Sequential or shuffled playback
     */
    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    /**
     * @return The state of the player playing this playlist
     */
    public PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * @param playerState The state of the player playing this playlist
     */
    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * Draws a new shuffled order. The current track comes first, so the rest of the tracks follow
     * it; with no current track the first track (where playback then starts) comes first.
     */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        /* Fisher-Yates */
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = tmp;
        }
        int first = isValidIndex(currentIndex) ? currentIndex : 0;
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == first) {
                newOrder[i] = newOrder[0];
                newOrder[0] = first;
                break;
            }
        }
        order = newOrder;
    }

    /**
     * Gets the track index played at a position of the playing order.
     */
    private int indexAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Gets the position of a track index in the playing order (-1: not there).
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (playlistMode == PlaylistMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    /**
     * Moves to the next track of the playing order (shuffled in SHUFFLE mode). A finished track
     * is played again with repeat ONE_TRACK; a manual next moves on. After the last track the
     * order starts again with ALL_TRACKS; otherwise there is no next track and the current index
     * stays on the last one, where a stopped player stands.
     *
     * @param reason Why the track changes
     * @return The new current track, or null when there is none
     */
    public AudioItem next(TrackChangeReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        if (reason == TrackChangeReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        /* With no current track, the order's first track is next */
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /**
     * Moves to the previous track of the playing order. Before the first track the order wraps
     * to its last track with ALL_TRACKS; otherwise there is none and the index stays.
     *
     * @return The new current track, or null when there is none
     */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        int position = positionOf(currentIndex);
        if (position == -1) {
            /* With no current track, the order's first track is taken */
            position = 0;
        } else if (--position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /**
     * Checks whether the other playlist is the same logical playlist: shown by the same
     * activity from the same asset folder (its tracks may differ, e.g. after a refresh).
     *
     * @param other The other playlist (may be null)
     * @return true when both belong to the same activity and folder
     */
    public boolean matches(Playlist other) {
        return other != null && equal(activityName, other.activityName)
                && equal(assetFolder, other.assetFolder);
    }

    /**
     * Checks whether the other playlist is this very playlist, whose current track and state need
     * no copying. A playlist built anew (e.g. by a refresh) is not the same, even with the same
     * tracks.
     *
     * @param other The other playlist (may be null)
     * @return true when both are the same object
     */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Checks whether the other playlist has the same shuffled order.
     *
     * @param other The other playlist (may be null)
     * @return true when both shuffled orders are equal
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Null-safe string equality.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Writes the playlist as JSON (the playlist manager's file format).
     *
     * @return The JSON object
     * @throws JSONException never in practice (names are strings)
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("assetFolder", assetFolder);
        json.put("activityName", activityName);
        json.put("source", source != null ? source.name() : null);
        json.put("playlistMode", playlistMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.getUri());
            jsonItem.put("title", item.getTitle());
            jsonItem.put("description", item.getDescription());
            jsonItem.put("playerType", item.getPlayerType().name());
            jsonItem.put("album", item.getAlbum());
            jsonItem.put("artist", item.getArtist());
            jsonItem.put("year", item.getYear());
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        JSONArray jsonOrder = new JSONArray();
        for (int index : order) {
            jsonOrder.put(index);
        }
        json.put("order", jsonOrder);
        return json;
    }

    /**
     * Reads a playlist written by toJson.
     *
     * @param json The JSON object
     * @return The playlist
     * @throws JSONException when a member is missing or has a wrong type or name
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        try {
            Playlist playlist = new Playlist(json.optString("assetFolder", null),
                    json.optString("activityName", null),
                    json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source")),
                    PlaylistMode.valueOf(json.getString("playlistMode")),
                    RepeatMode.valueOf(json.getString("repeatMode")));
            playlist.playerState = PlayerState.valueOf(json.getString("playerState"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                playlist.addItem(new AudioItem(jsonItem.getString("uri"),
                        jsonItem.optString("title", null), jsonItem.optString("description", null),
                        PlayerType.valueOf(jsonItem.getString("playerType")),
                        jsonItem.optString("album", null), jsonItem.optString("artist", null),
                        jsonItem.optString("year", null)));
            }
            JSONArray jsonOrder = json.getJSONArray("order");
            if (jsonOrder.length() != playlist.order.length) {
                throw new JSONException("Order has " + jsonOrder.length() + " entries for "
                        + playlist.order.length + " items");
            }
            for (int i = 0; i < jsonOrder.length(); i++) {
                playlist.order[i] = jsonOrder.getInt(i);
            }
            return playlist;
        } catch (IllegalArgumentException e) {
            /* An unknown enum name */
            throw new JSONException(e.getMessage());
        }
    }
}
