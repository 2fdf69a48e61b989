package seven.emomusic.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its URI is either a file name with no scheme (an asset in the
 * playlist's asset folder) or a URL. It is Parcelable, as it travels in intents and in the
 * saved instance state.
 */
public class AudioItem implements Parcelable {
    /** The track's file name or URL */
    private final String uri;

    /** The title shown in the list */
    private final String title;

    /** The description shown in the list and in the track info dialog */
    private final String description;

    /** How the track is played */
    private final PlayerType playerType;

    /** The album (null when unknown) */
    private final String album;

    /** The artist (null when unknown) */
    private final String artist;

    /** The year (null when unknown) */
    private final String year;

    /**
     * Creates an item with no album, artist or year.
     *
     * @param uri The file name (asset) or URL
     * @param title The title
     * @param description The description
     * @param playerType How the track is played
     */
    public AudioItem(String uri, String title, String description, PlayerType playerType) {
        this(uri, title, description, playerType, null, null, null);
    }

    /**
     * Creates an item.
     *
     * @param uri The file name (asset) or URL
     * @param title The title
     * @param description The description
     * @param playerType How the track is played
     * @param album The album, or null
     * @param artist The artist, or null
     * @param year The year, or null
     */
    AudioItem(String uri, String title, String description, PlayerType playerType,
            String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playerType = playerType;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /**
     * @return The file name (asset) or URL
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return The album, or null
     */
    public String getAlbum() {
        return album;
    }

    /**
     * @return The artist, or null
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @return The year, or null
     */
    public String getYear() {
        return year;
    }

    /**
     * @return How the track is played
     */
    public PlayerType getPlayerType() {
        return playerType;
    }

    /**
     * Checks whether the track is a file in the playlist's asset folder.
     *
     * @return true when the URI has no scheme (e.g. "tone_a.wav")
     */
    public boolean isAsset() {
        // A scheme is letters, digits, '+', '-' or '.' after a first letter, then ':'.
        return uri != null && !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    /**
     * Checks whether the URI can be shared (a web address).
     *
     * @return true for an http or https URI
     */
    public boolean hasShareableUri() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Checks whether the track can be downloaded into the offline cache.
     *
     * @return true for a remote (http/https) track that is not a live stream
     */
    public boolean isCacheable() {
        return hasShareableUri() && !playerType.isLiveStream();
    }

    /**
     * Checks whether two items stand for the same track: same URI, title, description and
     * player type.
     *
     * @param a The first item (may be null)
     * @param b The second item (may be null)
     * @return true when both are null or both describe the same track
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return equal(a.uri, b.uri) && equal(a.title, b.title)
                && equal(a.description, b.description) && a.playerType == b.playerType;
    }

    /**
     * Null-safe string equality.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(playerType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    /** Rebuilds items written by writeToParcel */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayerType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
