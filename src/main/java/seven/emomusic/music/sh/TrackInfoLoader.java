package seven.emomusic.music.sh;

import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the shoutcast (ICY) information of a live stream: an HTTP GET with the header
 * "Icy-MetaData: 1" is answered with icy-* headers (name, genre, bit rate ...), which become the
 * shoutcast text, one "Label: value" line per header present. The stream itself is not read.
 */
public class TrackInfoLoader extends TrackLoadTask<String> {

    /** The icy-* headers shown, in display order */
    private static final String[] HEADERS = {
        "icy-name", "icy-description", "icy-genre", "icy-br", "icy-sr", "icy-url",
        "icy-notice1", "icy-notice2"
    };

    /** The labels of the headers, in the same order */
    private static final String[] LABELS = {
        "Name", "Description", "Genre", "Bit rate (kbps)", "Sample rate (Hz)", "Website",
        "Notice", "Notice"
    };

    /** Time allowed for connecting and for the response headers, in milliseconds */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Constructor.
     *
     * @param listener The listener told of the result
     */
    public TrackInfoLoader(final TrackLoadTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Bundle doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Icy-MetaData", "1");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }

            StringBuilder text = new StringBuilder();
            for (int i = 0; i < HEADERS.length; i++) {
                String value = connection.getHeaderField(HEADERS[i]);
                if (value != null && value.trim().length() > 0) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(LABELS[i]).append(": ").append(value.trim());
                }
            }
            Bundle info = new Bundle();
            info.putString(SHOUTCAST, text.toString());
            return info;
        } catch (IOException | RuntimeException ex) {
            // An unreachable server or a malformed URL; the listener gets null.
            ex.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Closes the endless stream body unread.
                connection.disconnect();
            }
        }
    }
}
