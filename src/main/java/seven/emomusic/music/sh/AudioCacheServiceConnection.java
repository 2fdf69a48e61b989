package seven.emomusic.music.sh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Connection of the activity to AudioCacheService. While connected, the activity holds the service
 * in `audioCacheService`. The service's listener redraws the list on cache changes once a cache
 * index has been loaded (LOAD_CACHE swaps in a map whose listener forwards to it); before that the
 * service only broadcasts STATUS_CHANGE.
 */
public class AudioCacheServiceConnection implements ServiceConnection {
	/** The activity that binds */
	final Audio44525 activity;

	/**
	 * Redraws the list; run on the main thread.
	 */
	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * @param activity the activity that binds
	 */
	public AudioCacheServiceConnection(final Audio44525 activity) {
		this.activity = activity;
	}

	/**
	 * Keeps the service in the activity and gives it a listener that redraws the list on each
	 * change of a loaded cache index.
	 */
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		final AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder)
				.getService();
		activity.audioCacheService = service;
		service.setListener(new CacheListener() {
			@Override
			public void onStatusChange(final String fromUri, final CacheStatus status) {
				activity.runOnUiThread(redraw);
			}

			@Override
			public void onSetItem(final String fromUri) {
				activity.runOnUiThread(redraw);
			}

			@Override
			public void onProgressStatus(final String fromUri, final int progress,
					final CacheStatus status) {
				activity.runOnUiThread(redraw);
			}

			@Override
			public void onProgressChange(final String fromUri, final int progress) {
				activity.runOnUiThread(redraw);
			}

			@Override
			public void onDownloaded(final String fromUri, final boolean downloaded) {
				activity.runOnUiThread(redraw);
			}
		});
	}

	/**
	 * The service is gone (its process died): the activity drops it.
	 */
	@Override
	public void onServiceDisconnected(final ComponentName name) {
		activity.audioCacheService = null;
	}
}
