/*
 * Checks Playlist's next and previous rules on an in-memory list built by playlist(size), with no
 * activity or service. Each track is t<i>.wav titled T<i>, all STREAM, in SEQUENTIAL mode with
 * repeat OFF, and tests change the modes on the object directly.
 */
package seven.emomusic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The playing order rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size) {
        Playlist p = new Playlist("folder", "Activity", PlaylistSource.AUTOMATIC,
                PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
        for (int i = 0; i < size; i++) {
            p.addItem(new AudioItem("t" + i + ".wav", "T" + i, "", PlayerType.STREAM));
        }
        return p;
    }

    @Test
    public void previousAtTheFirstTrackStopsOrWrapsAndManualNextLeavesARepeatedTrack() {
        Playlist p = playlist(3);
        p.setCurrentIndex(0);
        // At index 0 with repeat OFF there is no previous track.
        assertNull(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertSame(p.getItem(2), p.previous());
        /* ONE_TRACK repeats a finished track only */
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        // At index 2, a finished track under ONE_TRACK gives back the same item, but a manual next
        // at the last index gives null.
        assertSame(p.getItem(2), p.next(TrackChangeReason.TRACK_FINISHED));
        assertNull(p.next(TrackChangeReason.MANUAL));
    }

    @Test
    public void shuffleOrderStartsAtCurrentAndVisitsEachTrackOnce() {
        Playlist p = playlist(6);
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        p.setCurrentIndex(4);
        // shuffle runs after setCurrentIndex(4), so the shuffled order begins with track 4.
        p.shuffle();
        int[] played = new int[6];
        played[0] = 4;
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(4);
        for (int i = 1; i < 6; i++) {
            p.next(TrackChangeReason.MANUAL);
            played[i] = p.getCurrentIndex();
            seen.add(played[i]);
        }
        assertEquals(6, seen.size());
        // After the sixth track, repeat OFF leaves nothing for a manual next.
        assertNull(p.next(TrackChangeReason.MANUAL));
        /* previous walks the same order back, and ALL_TRACKS wraps to its start */
        assertSame(p.getItem(played[4]), p.previous());
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(played[5]);
        // Under ALL_TRACKS, next from the order's last track wraps to its first, track 4, and
        // previous goes back to that last track.
        assertSame(p.getItem(4), p.next(TrackChangeReason.MANUAL));
        assertSame(p.getItem(played[5]), p.previous());
    }
}
