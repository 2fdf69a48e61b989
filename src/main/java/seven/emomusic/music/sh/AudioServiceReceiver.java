/*
 * Turns playback-service broadcasts into UI updates on the activity: the track title, seek bar,
 * current-time text, play/pause buttons and the controls auto-hide timer. It reads and writes the
 * activity's package-visible fields (seekBar, timeCurrentView, statusText, controlsHider)
 * directly. The activity registers it in onStart and unregisters it in onStop, so it only acts
 * while the activity is started.
 */
package seven.emomusic.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receiver for updating UI based on broadcast intents
 * from playback service.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    /** Reference to the activity */
    final Audio44525 activity;

    /**
     * Constructor.
     *
     * @param activity The activity
     */
    public AudioServiceReceiver(Audio44525 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlaybackActive is false when the service or playlist is null, or when the service
        // holds a different playlist. In that case every action is dropped, errors included.
        if (activity.isPlaybackActive()) {
            if ("seven.emomusic.music.sh.broadcast.STATE_CHANGED".equals(action)) {
                String lastState = intent.getStringExtra("seven.emomusic.music.sh.extra.STATE");
                // valueOf throws if the STATE extra is missing or names no PlayerState, and
                // nothing here catches it.
                PlayerState state = PlayerState.valueOf(lastState);
                switch (state) {
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    /* Update the play/pause buttons */
                    activity.updatePlayButtons(true);

                    /* Show the controls while preparing */
                    if (activity.controlsHider != null && activity.timeCurrentView != null) {
                        // Cancels any pending hide and clears the flag, so that a later Paused can
                        // post a fresh countdown.
                        activity.controlsHider.handler.removeCallbacks(activity.controlsHider.hideRunnable);
                        activity.controlsHider.scheduled = false;
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    /* Reset the progress bar while preparing */
                    if (activity.seekBar != null) {
                        // The seek bar may be null here, for example after onStop clears it, so
                        // only the time text is reset in that case.
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                   break;
                case Playing:
                    /* Update the timer and file name text views */
                    activity.updateSeekBar();

                    // true is ANDed with isPlaybackActive inside updatePlayButtons, so this hides
                    // Play and shows Pause.
                    activity.updatePlayButtons(true);

                    /* Show the controls when playback starts */
                    if (activity.controlsHider != null && activity.timeCurrentView != null) {
                        activity.controlsHider.handler.removeCallbacks(activity.controlsHider.hideRunnable);
                        activity.controlsHider.scheduled = false;
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    activity.updatePlayButtons(false);

                    /* Allow controls hider handler to start counting down */
                    if (activity.controlsHider != null && !activity.controlsHider.scheduled) {
                        // The scheduled flag keeps at most one hide callback pending: repeated
                        // Paused broadcasts post only once until Preparing, Playing or Stopped
                        // clears it.
                        activity.controlsHider.handler.postDelayed(activity.controlsHider.hideRunnable,
                                activity.controlsHider.delayMillis);
                        activity.controlsHider.scheduled = true;
                    }
                    break;
                case Stopped:
                    /* Reset the progress bar */
                    if (activity.seekBar == null) {
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");

                    activity.updatePlayButtons(false);

                    /* Show controls when playback stops */
                    if (activity.controlsHider != null && activity.timeCurrentView != null) {
                        activity.controlsHider.handler.removeCallbacks(activity.controlsHider.hideRunnable);
                        activity.controlsHider.scheduled = false;
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // Blanks the title unless it already shows the no_track text. setTrackTitle
                    // also stores the new text in statusText.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                /* The currently displayed item may have changed (playing/paused, skip, etc.) */
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                // Redraws every row, because the state of the current item drives how its row is
                // shown.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("seven.emomusic.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing extra gives 0. The value uses the same units as the seek bar
                    // maximum taken from getDuration, and TimeFormat turns it into the time text.
                    int seekPosition = intent.getIntExtra("seven.emomusic.music.sh.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("seven.emomusic.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("seven.emomusic.music.sh.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While the service is stopped, non-empty text is replaced by "" unless the
                    // title already shows no_track. For example, a title of "Song A" gets blanked,
                    // while a no_track title is replaced by the incoming text.
                    if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                        /* Clear now playing text while stopped */
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    // A null or empty extra shows the no_track string instead.
                    text = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(text);
            } else if ("seven.emomusic.music.sh.broadcast.TRACK_CHANGED".equals(action)) {
                /* Nothing to do */
            } else if ("seven.emomusic.music.sh.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("seven.emomusic.music.sh.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
