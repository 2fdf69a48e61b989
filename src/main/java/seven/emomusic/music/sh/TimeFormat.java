package seven.emomusic.music.sh;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time as "m:ss", or "h:mm:ss" from one hour on (0 gives "0:00").
     *
     * @param millis The time in milliseconds
     * @return The formatted time
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(':');
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds < 10) {
            text.append('0');
        }
        text.append(seconds);
        return text.toString();
    }
}
