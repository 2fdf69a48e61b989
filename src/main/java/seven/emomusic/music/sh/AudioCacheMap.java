package seven.emomusic.music.sh;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CacheBackend kept in memory, keyed by the remote URI. It travels in intents as a Parcelable and
 * is saved as JSON by AudioCacheSaver. The listener is not parcelled or saved: a map that arrives
 * has none until setListener is called.
 */
public class AudioCacheMap implements CacheBackend, Parcelable {
	/**
	 * A map that stands for no cache; AudioCacheService replaces it with a new one in onCreate.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Entries by URI, in the order they were added */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	/** Listener told of every change, or null */
	private CacheListener listener;

	/**
	 * Returns the entry for the URI, creating it when there is none.
	 */
	private CacheItem obtain(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public boolean contains(final String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public CacheStatus getStatus(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheStatus.NONE;
	}

	@Override
	public void setPath(final String fromUri, final String toPath) {
		obtain(fromUri).path = toPath;
		if (listener != null) {
			listener.onSetItem(fromUri);
		}
	}

	@Override
	public void setDownloaded(final String fromUri, final boolean downloaded) {
		obtain(fromUri).downloaded = downloaded;
		if (listener != null) {
			listener.onDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public void setStatus(final String fromUri, final CacheStatus status) {
		obtain(fromUri).status = status;
		if (listener != null) {
			listener.onStatusChange(fromUri, status);
		}
	}

	@Override
	public String getPath(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}

	@Override
	public String getName(final String fromUri) {
		final String path = getPath(fromUri);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/**
	 * The app's cache folder on external storage, read when asked since the storage can change.
	 */
	@Override
	public String getCacheDirectory() {
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/seven.emomusic.music.sh/cache/audio";
	}

	@Override
	public CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The file name is the MD5 of the whole URI, which keeps it unique, then the URI's last path
	 * segment with any character unsafe in a file name replaced by '_'.
	 */
	@Override
	public String createPath(final String fromUri) {
		final StringBuilder name = new StringBuilder();
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(
					fromUri.getBytes(StandardCharsets.UTF_8));
			for (byte b : digest) {
				name.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		final String segment = Uri.parse(fromUri).getLastPathSegment();
		if (segment != null && segment.length() > 0) {
			name.append('_').append(segment.replaceAll("[^A-Za-z0-9._-]", "_"));
		}
		return getCacheDirectory() + "/" + name;
	}

	@Override
	public void setProgress(final String fromUri, final int progress) {
		obtain(fromUri).progress = progress;
		if (listener != null) {
			listener.onProgressChange(fromUri, progress);
		}
	}

	@Override
	public void setProgressStatus(final String fromUri, final int progress,
			final CacheStatus status) {
		final CacheItem item = obtain(fromUri);
		item.progress = progress;
		item.status = status;
		if (listener != null) {
			listener.onProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	public boolean hasItem(final String fromUri) {
		return items.get(fromUri) != null;
	}

	@Override
	public void setListener(final CacheListener cacheListener) {
		listener = cacheListener;
	}

	/**
	 * @return the entries as a JSON object keyed by URI, as AudioCacheSaver writes them
	 * @throws JSONException never for the values stored here
	 */
	JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			final CacheItem item = e.getValue();
			final JSONObject o = new JSONObject();
			o.put("path", item.path);
			o.put("status", item.status.name());
			o.put("progress", item.progress);
			o.put("downloaded", item.downloaded);
			o.put("seekPosition", item.seekPosition);
			json.put(e.getKey(), o);
		}
		return json;
	}

	/**
	 * @param json entries as written by toJson
	 * @return a new map holding them
	 * @throws JSONException when a value is missing or of the wrong type
	 */
	static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap();
		final Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			final JSONObject o = json.getJSONObject(key);
			final CacheItem item = CacheItem.empty();
			item.path = o.getString("path");
			item.status = CacheStatus.valueOf(o.getString("status"));
			item.progress = o.getInt("progress");
			item.downloaded = o.getBoolean("downloaded");
			item.seekPosition = o.getInt("seekPosition");
			map.items.put(key, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			final CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.seekPosition);
		}
	}

	/** Rebuilds a map written by writeToParcel, without a listener */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			final int size = source.readInt();
			for (int i = 0; i < size; i++) {
				final String key = source.readString();
				final CacheItem item = CacheItem.empty();
				item.path = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.downloaded = source.readInt() != 0;
				item.seekPosition = source.readInt();
				map.items.put(key, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
