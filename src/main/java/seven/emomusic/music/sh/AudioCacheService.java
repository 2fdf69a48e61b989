/*
 * Runs an Android service that owns the audio cache map and drives background components that
 * download, delete, save and load it. Requests arrive as start intents or as direct calls, and
 * most of them start FileDownloader, AudioCacheSaver or AudioCacheLoader with an intent; the
 * results come back as broadcasts to the three nested receivers registered in onCreate. Those
 * receivers update the shared cache and the saving and loading fields, then rebroadcast the
 * outcome under AudioCache actions for the rest of the app. Switching caches follows a set order:
 * the loaded cache is saved first, and the pending name is loaded once the saver reports back.
 * After onDestroy the cache field is null, and this class's accessors fall back to empty results.
 */
package seven.emomusic.music.sh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheBackend by passing each call on to the cache field, so a bound client can use
 * the service itself as the cache.
 */
public class AudioCacheService extends Service implements CacheBackend {
	/**
	 * Name of the cache file now in memory; empty until the loader reports LOADED, which is why
	 * the first requestLoad loads directly.
	 */
	String loadedFileName;
	/**
	 * Name of the save in flight; saveCache will not start a second save of this name, and the
	 * saver receiver only acts on a reply carrying this name.
	 */
	String savingFileName;
	/**
	 * Name of the load in flight, used the same way by loadCache and the loader receiver to ignore
	 * duplicate requests and stale replies.
	 */
	String loadingFileName;
	/**
	 * Cache name asked for through requestLoad while another cache is loaded; the saver receiver
	 * loads it after the current save reports back.
	 */
	String pendingFileName;
	
	/**
	 * Set when a save or load is started and cleared on its reply or in onDestroy.
	 */
	boolean saving;
	boolean loading;
	
	/**
	 * Replaced as a whole by the loader receiver on LOADED and set to null in onDestroy, which is
	 * why the methods below check it for null.
	 */
	CacheBackend cache;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler;

	/**
	 * Target of the listener installed on each loaded cache; the listener set in onCreate on the
	 * initial cache broadcasts status changes instead.
	 */
	CacheListener listener;

	public AudioCacheService() {
		loadedFileName = "";
		pendingFileName = "";
		
		cache = new AudioCacheMap();
		handler = new Handler();
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it gets no broadcasts
	 * from other apps; older versions have no such flag.
	 */
	private void registerLocalReceiver(final BroadcastReceiver receiver,
			final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Hands the whole cache map to AudioCacheSaver in an intent; the reply is matched by filename
	 * in AudioCacheSaverReceiver.
	 */
	private void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(savingFileName)) {
			final Intent i = new Intent(this,
					AudioCacheSaver.class);
			// The cast requires the cache to be an AudioCacheMap; it is put into the intent as a
			// Parcelable.
			i.putExtra("seven.emomusic.music.sh.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			i.putExtra("seven.emomusic.music.sh.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(i);
		}
	}

	/**
	 * These accessors only pass the call on to the cache, returning false, NONE, an empty string
	 * or an empty item once onDestroy has cleared it.
	 */
	@Override
	public final boolean contains(final String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}

	@Override
	public final CacheStatus getStatus(final String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
	}

	/**
	 * Starts an asynchronous delete of the entry's file and returns at once; the entry's status
	 * and flag are updated later in the callback.
	 */
	public final boolean deleteItem(final String fromUri) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0
				&& NetworkUtil.isAvailable() && cache.contains(fromUri)) {
			final String filePath = cache.getPath(fromUri);
			if (filePath != null && filePath.length() > 0) {
				final File f = new File(filePath);
				if (f.exists()) {
					// Both outcomes clear the downloaded flag: success returns the entry to READY
					// and broadcasts DELETED, and either failure marks it ERROR and broadcasts the path.
					new DeleteTask(new DeleteTask.DeleteCallback() {
						public void onFinished(int status) {
							// After onDestroy the cache is gone and has already been saved.
							if (cache == null) {
								return;
							}
							switch (status) {
							case DeleteTask.STATUS_DELETED:
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri,
										CacheStatus.READY);
								broadcastDeleted(fromUri, filePath);
								break;
							case DeleteTask.STATUS_ERROR:
				                broadcastErrorMessage(fromUri,
				                		"Deleting file: "+ filePath);
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri,
										CacheStatus.ERROR);
								break;
							case DeleteTask.STATUS_NOT_FOUND:
				                broadcastErrorMessage(fromUri,
				                		"File not found: "+ filePath);
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheStatus.ERROR);
								break;
							default:
								break;
							}
						}
					}).execute(filePath);
				} else {
					// The file is already gone, so the entry is reset to READY at once, with no
					// DeleteTask and no DELETED broadcast.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheStatus.READY);
				}
			}
			// True means the request was accepted, even when the path was empty or the delete has
			// not finished yet.
			result = true;
		}
		return result;
	}

	/**
	 * Returns true if the file was already cached or a download was started, and false for a null
	 * or empty URI, a missing cache or no network.
	 */
	public final boolean startDownload(final String fromUri,
			final boolean overwrite, final boolean autoPlay) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// With overwrite set, the existing-file check is skipped and a fresh download is
			// always attempted.
			if (!overwrite) {
				if (cache.contains(fromUri)) {
					final String filePath = cache.getPath(fromUri);
					final File f = new File(filePath);
					// Example: an entry whose file exists is marked READY and announced as
					// ALREADY_IN_CACHE, with no network needed; an entry whose file was removed
					// falls through to a new download.
					if (f.exists()) {
						cache.setStatus(fromUri, CacheStatus.READY);
						final Intent i = new Intent();
						i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("seven.emomusic.music.sh.extra.FROM_URI", fromUri);
						i.putExtra("seven.emomusic.music.sh.extra.TO_PATH", filePath);
						i.putExtra("seven.emomusic.music.sh.extra.AUTOPLAY", autoPlay);
						sendBroadcast(i);
						return true;
					}
				}
			}

			// QUEUED is the state until the downloader's DOWNLOADING broadcast moves it on through
			// FileDownloaderReceiver.
			if (NetworkUtil.isAvailable()) {
				cache.setStatus(fromUri, CacheStatus.QUEUED);

				// The cache directory is created before the path is handed out, so the downloader
				// can write into it.
				File f = new File(cache.getCacheDirectory());
				f.mkdirs();

				// A new path is generated and stored on the entry, then read back for the intent,
				// so the entry and the downloader use the same target.
				final String tempPath = cache.createPath(fromUri);
				cache.setPath(fromUri, tempPath);
				final Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("seven.emomusic.music.sh.extra.FROM_URI", fromUri);
				i.putExtra("seven.emomusic.music.sh.extra.TO_PATH", cache.getPath(fromUri));
				i.putExtra("seven.emomusic.music.sh.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("seven.emomusic.music.sh.extra.AUTOPLAY", autoPlay);
				// The downloader is always told not to overwrite, whatever the overwrite argument
				// was.
				i.putExtra("seven.emomusic.music.sh.extra.OVERWRITE", false);
				// Responses typed text/html are listed as unacceptable.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				i.putStringArrayListExtra(
						"seven.emomusic.music.sh.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a CANCEL action to FileDownloader; the status becomes CANCELLED only when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheStatus status = cache.getStatus(fromUri);
			// Only an entry already DOWNLOADING gets a cancel request; one still QUEUED is left as
			// it is.
			if (status == CacheStatus.DOWNLOADING) {
				final Intent i = new Intent(
						"seven.emomusic.music.sh.FileDownloader.action.CANCEL", null,
						this, FileDownloader.class);
				i.putExtra("seven.emomusic.music.sh.extra.FROM_URI", fromUri);
				startService(i);
			}
		}
	}

	@Override
	public final void setPath(final String fromUri, final String toPath) {
		if (cache != null) {
			cache.setPath(fromUri, toPath);
		}
	}

	/**
	 * Stores the playback position on the cache entry of the key; a key with no entry gets none.
	 */
	public final void setSeekPosition(final String key, final int position) {
		if (cache != null && cache.hasItem(key)) {
			cache.getItem(key).seekPosition = position;
		}
	}

	@Override
	public final void setDownloaded(final String fromUri,
			final boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final void setStatus(final String fromUri, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final String getPath(final String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getName(final String fromUri) {
		return cache != null ? cache.getName(fromUri) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(final String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String createPath(final String fromUri) {
		return cache != null ? cache.createPath(fromUri) : "";
	}

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressStatus(final String fromUri,
			final int progress, final CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	public final boolean hasItem(final String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	/**
	 * The stored listener is only called through the listener installed on a loaded cache in
	 * AudioCacheLoaderReceiver.
	 */
	@Override
	public final void setListener(final CacheListener cacheListener) {
		listener = cacheListener;
	}

	// A different cache is loaded only after the current one has been saved.
	public final void requestLoad(final String name) {
		// Three cases: nothing loaded loads the name directly; a different name is kept as pending
		// while the loaded cache is saved; the same name clears any pending request. Example: with
		// "a" loaded, requestLoad("b") saves "a", and the saver receiver then calls
		// loadCache("b").
		if (name != null && name.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(name);
			} else if (!name.equals(loadedFileName)) {
				pendingFileName = name;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * The status is sent as the enum constant's name, so receivers must map the string back with
	 * valueOf.
	 */
	final void broadcastStatusChange(final String fromUri,
			final CacheStatus status) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.STATUS", status.name());
		i.putExtra("seven.emomusic.music.sh.extra.FILE", fromUri);
		sendBroadcast(i);
	}

	final void broadcastDownloading(final String fromUri, final String toPath) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.FROM_URI", fromUri);
		i.putExtra("seven.emomusic.music.sh.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath,
			final boolean autoPlay) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.FROM_URI", fromUri);
		i.putExtra("seven.emomusic.music.sh.extra.TO_PATH", toPath);
		i.putExtra("seven.emomusic.music.sh.extra.AUTOPLAY", autoPlay);
		sendBroadcast(i);
	}

	/**
	 * Sends an ERROR with an empty FILE extra, so receivers cannot tell which item or cache
	 * failed.
	 */
	final void broadcastError() {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.FILE", "");
		sendBroadcast(i);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.FROM_URI", fromUri);
		i.putExtra("seven.emomusic.music.sh.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}

	/**
	 * Same ERROR action as the other two error broadcasts, and the only one that carries an
	 * ERROR_MESSAGE extra.
	 */
	final void broadcastErrorMessage(final String file,
			final String errorMessage) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("seven.emomusic.music.sh.extra.FILE", file);
		sendBroadcast(i);
	}

	final void broadcastFileError(final String file) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.FILE", file);
		sendBroadcast(i);
	}

	/**
	 * Starts AudioCacheLoader for the name; the new cache only replaces the current one when the
	 * loader's LOADED reply arrives.
	 */
	final void loadCache(final String filename) {
		// A name that is already loading is not requested again; a different name is requested
		// even while another load is still running.
		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(loadingFileName)) {
			final Intent i = new Intent(this,
					AudioCacheLoader.class);
			i.putExtra("seven.emomusic.music.sh.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(i);
			// A load started for the pending name settles that request, so it will not be loaded a
			// second time.
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	final void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	final void broadcastLoaded(String filename) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		final Intent i = new Intent();
		i.setAction("seven.emomusic.music.sh.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("seven.emomusic.music.sh.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onCreate() {
		// The shared EMPTY instance is swapped for a new map, so the listener and later writes go
		// to a map owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// On this initial map only status changes are passed on, as STATUS_CHANGE broadcasts; the
		// other events are ignored.
		cache.setListener(new CacheListener() {

			@Override
			public final void onStatusChange(final String fromUri,
					final CacheStatus status) {
				broadcastStatusChange(fromUri, status);
			}

			@Override
			public final void onSetItem(final String fromUri) {
			}

			@Override
			public final void onProgressStatus(final String fromUri,
					final int progress, final CacheStatus status) {
			}

			@Override
			public final void onProgressChange(final String fromUri,
					int progress) {
			}
			
			@Override
	        public final void onDownloaded(final String fromUri,
	                final boolean downloaded) {
	        }
		});
		
		// Each receiver is registered only once; onDestroy sets them back to null so a later
		// onCreate registers them again.
		if (downloaderReceiver == null) {
			final IntentFilter fileDownloaderReceiverFilter = new IntentFilter(
					"seven.emomusic.music.sh.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderReceiverFilter
					.addAction("seven.emomusic.music.sh.FileDownloader.broadcast.DOWNLOADING");
			fileDownloaderReceiverFilter
					.addAction("seven.emomusic.music.sh.FileDownloader.broadcast.CANCELLED");
			fileDownloaderReceiverFilter
					.addAction("seven.emomusic.music.sh.FileDownloader.broadcast.ERROR");
			fileDownloaderReceiverFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, fileDownloaderReceiverFilter);
			}
		}
		
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"seven.emomusic.music.sh.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("seven.emomusic.music.sh.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("seven.emomusic.music.sh.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				// Clears any save or load state left on the instance before replies can arrive.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"seven.emomusic.music.sh.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("seven.emomusic.music.sh.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("seven.emomusic.music.sh.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Unregisters the receivers first, so no reply is handled after teardown, including the reply
	 * to the final save below.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Runs after savingFileName is reset to empty, so the duplicate check cannot skip it, and
		// before cache is set to null, which would make saveCache do nothing.
		saveCache(loadedFileName);
		if (cache != null) {
			// Detaches the listener so the map no longer calls back into this service.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Every start intent is expected to carry an action; a null action would throw here.
		final String action = intent.getAction();
		// START only starts the service; SET_ITEM below also has no handler and does nothing.
		if (action.equals("seven.emomusic.music.sh.AudioCache.action.START")) {
		} else if (action.equals("seven.emomusic.music.sh.AudioCache.action.SAVE_CACHE")) {
			String filename = intent
					.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// A SAVE_CACHE or LOAD_CACHE without a filename uses a fixed default name.
				filename = "seven.emomusic.music.sh_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("seven.emomusic.music.sh.AudioCache.action.LOAD_CACHE")) {
			String filename = intent
					.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "seven.emomusic.music.sh_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("seven.emomusic.music.sh.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("seven.emomusic.music.sh.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent
					.getStringExtra("seven.emomusic.music.sh.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"seven.emomusic.music.sh.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra(
					"seven.emomusic.music.sh.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoPlay);
		} else if (action.equals("seven.emomusic.music.sh.AudioCache.action.DELETE")) {
			final String fromUri = intent
					.getStringExtra("seven.emomusic.music.sh.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// NOT_STICKY: if the process is killed, the service is not restarted for a null intent.
		return START_NOT_STICKY;
	}

    /**
     * Turns FileDownloader broadcasts into cache state changes and AudioCache broadcasts.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // DOWNLOADING is tested in its own if, apart from the else-if chain below, which
            // handles the other three actions.
            if ("seven.emomusic.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("seven.emomusic.music.sh.extra.FROM_URI");
                // Broadcasts for URIs with no cache entry are ignored, e.g. those arriving after
                // an entry was removed.
                if (fromUri != null && fromUri.length() > 0
                        && service.cache.hasItem(fromUri)) {
                    final String toPath = intent
                            .getStringExtra("seven.emomusic.music.sh.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("seven.emomusic.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("seven.emomusic.music.sh.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && service.cache.hasItem(fromUri)) {
                    final String toPath = intent
                            .getStringExtra("seven.emomusic.music.sh.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a listener that reacts to
                    // DOWNLOADED already sees the flag set.
                    service.cache.setDownloaded(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    final boolean autoPlay = intent.getBooleanExtra("seven.emomusic.music.sh.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            } else if ("seven.emomusic.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("seven.emomusic.music.sh.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && service.cache.hasItem(fromUri)) {
                    service.cache.setStatus(fromUri,
                            CacheStatus.CANCELLED);
                }
            } else if ("seven.emomusic.music.sh.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("seven.emomusic.music.sh.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && service.cache.hasItem(fromUri)) {
                    service.cache.setStatus(fromUri,
                            CacheStatus.ERROR);
                    // A non-empty message is passed on with the URI; otherwise the generic ERROR
                    // without a file name is sent.
                    final String errorMessage = intent
                            .getStringExtra("seven.emomusic.music.sh.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                    	service.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                    	service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results, ignoring any reply whose filename is not the load in
     * flight.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("seven.emomusic.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
                // A stale or duplicate reply, e.g. for a name loaded earlier, fails this match and
                // changes nothing.
                if (filename != null && filename.equals(service.loadingFileName)) {
                    service.loadedFileName = filename;
                    // The loaded map replaces the service's cache as a whole; the map held before
                    // is dropped.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("seven.emomusic.music.sh.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }
                    // Unlike the map set up in onCreate, the loaded map forwards all five events
                    // to the service's listener and broadcasts no status changes.
                    service.cache.setListener(new CacheListener() {
                        @Override
                        public final void onProgressChange(final String fromUri,
                                int progress) {
                        	service.listener.onProgressChange(fromUri, progress);
                        }

                        @Override
                        public final void onProgressStatus(String fromUri,
                                int progress, CacheStatus status) {
                        	service.listener.onProgressStatus(fromUri, progress, status);
                        }

                        @Override
                        public final void onStatusChange(String fromUri,
                                CacheStatus status) {
                        	service.listener.onStatusChange(fromUri, status);
                        }

                        @Override
                        public final void onSetItem(String fromUri) {
                        	service.listener.onSetItem(fromUri);
                        }

                        @Override
                        public final void onDownloaded(String fromUri,
                                boolean downloaded) {
                        	service.listener.onDownloaded(fromUri, downloaded);
                        }
                    });
                    // LOADED is broadcast before the loading fields are cleared; loadedFileName
                    // was already set above.
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("seven.emomusic.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName)) {
                	service.broadcastCancelled(filename);
                	service.loading = false;
                	service.loadingFileName = "";
                }
            } else if ("seven.emomusic.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName)) {
                	service.broadcastError();
                	service.loading = false;
                	service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and then loads any cache name that requestLoad left pending.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("seven.emomusic.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
                // Only the reply for the save in flight is handled; others are ignored.
                if (filename != null && filename.equals(service.savingFileName)) {
                	service.broadcastSaved(filename);
                	service.saving = false;
                	service.savingFileName = "";
                	// The pending load starts after the save reply, so the cache being replaced
                	// has been written first.
                	if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                		service.loadCache(service.pendingFileName);
                		service.pendingFileName = "";
                	}
                }
            } else if ("seven.emomusic.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName)) {
                	service.broadcastCancelled(filename);
                	service.saving = false;
                	service.savingFileName = "";
                	// A cancelled save still goes on to load the pending cache.
                	if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                		service.loadCache(service.pendingFileName);
                		service.pendingFileName = "";
                	}
                }
            } else if ("seven.emomusic.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("seven.emomusic.music.sh.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName)) {
                	service.broadcastError();
                	service.saving = false;
                	service.savingFileName = "";
                	// A failed save also goes on to load the pending cache, so the switch goes
                	// ahead even though the old cache was not written.
                	if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                		service.loadCache(service.pendingFileName);
                		service.pendingFileName = "";
                	}
                }
            }
        }
    }
}
