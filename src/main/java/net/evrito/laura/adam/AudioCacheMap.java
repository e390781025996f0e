/*
 * Keeps download state for each key of the audio cache, in insertion order, within a capacity
 * fixed at construction. The setters go through obtain, so writing to an unknown key adds it. The
 * getters hand back a fresh empty CacheItem and add nothing. Adding past the capacity drops the
 * oldest entry and deletes its file when that entry is marked cached. toJson and fromJson convert
 * the whole map, including its directory, for saving and loading.
 */
package net.evrito.laura.adam;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a key (the URI a file is downloaded from) to its CacheItem, whose file lies in the map's
 * directory. It holds at most its capacity: past it the eldest item is dropped, and its file, if
 * downloaded, is deleted and reported through deleteCallback.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean result);
	}

	public static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);

	public StatusListener statusListener;
	public DeleteCallback deleteCallback;
	// Built without a Context: Android points java.io.tmpdir at the app's cache folder.
	private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// Uses plain insertion order, so get does not refresh an entry and the eldest is always
		// the earliest put that is still present.
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. With capacity 2, a third distinct key makes size 3, so the
				// first key is dropped; at most one entry goes per put.
				if(size() <= capacity) {
					return false;
				}
				if(eldest.getValue().cached) {
					// The eldest entry is still in the map at this point, so getPath can still
					// find its filename.
					final String path = getPath(eldest.getKey());
					final boolean result = new File(path).delete();
					if(AudioCacheMap.this.deleteCallback != null) {
						AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, result);
					}
				}
				return true;
			}
		};
	}

	private CacheItem obtain(final String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			// An unknown key is added with filename "", not cached, progress 0 and status READY.
			// This put may evict the eldest entry.
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public boolean contains(final String key) {
		return items.containsKey(key);
	}

	public boolean isCached(final String key) {
		return contains(key) && items.get(key).cached;
	}

	public CacheItem getItem(final String key) {
		// For an unknown key this returns a detached empty item, so writing to it changes nothing
		// in the map; use the setters instead.
		return contains(key) ? items.get(key) : CacheItem.empty();
	}

	public String getPath(final String key) {
		final String filename = getFilename(key);
		// An item without a filename yields "" rather than the directory path.
		return filename.length() > 0 ? new File(directory, filename).getAbsolutePath() : "";
	}

	public String getFilename(final String key) {
		return getItem(key).filename;
	}

	public void setFilename(final String key, final String filename) {
		obtain(key).filename = filename;
	}

	/**
	 * The same key always gives the same name.
	 */
	public String generateFilename(final String key) {
		// A version 3 (MD5-based) UUID of the key's UTF-8 bytes, written as 36 characters with
		// hyphens.
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Tells statusListener when the status changes.
	 */
	public void setStatus(final String key, final CacheItem.Status status) {
		final CacheItem item = obtain(key);
		// Setting the same status again changes nothing and does not notify the listener.
		if(item.status != status) {
			item.status = status;
			if(statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public void setFlag(final String key, final boolean cached) {
		obtain(key).cached = cached;
	}

	public void setProgress(final String key, final int progress) {
		obtain(key).progress = progress;
	}

	public void setProgressWithStatus(final String key, final int progress, final CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Takes in the other map's items whose keys this one lacks.
	 */
	public void merge(final AudioCacheMap other) {
		for(final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if(!contains(entry.getKey())) {
				// The other map's CacheItem objects are shared, not copied. They are appended
				// after this map's own entries, and this map's capacity still applies, so a merge
				// can evict entries.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The form that AudioCacheSaver writes and AudioCacheLoader reads back.
	 */
	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		for(final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("filename", item.filename)
					.put("cached", item.cached)
					.put("progress", item.progress)
					.put("status", item.status.name()));
		}
		// Shape: {"directory": ..., "items": {key: {"filename", "cached", "progress", "status"}}},
		// with status stored as the enum name.
		return new JSONObject().put("directory", directory).put("items", json);
	}

	public static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
		// A fresh map with the default size and no delete callback. The stored directory replaces
		// the tmpdir default before any item is read.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
		map.directory = json.getString("directory");
		final JSONObject items = json.getJSONObject("items");
		for(final Iterator<String> keys = items.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			final JSONObject o = items.getJSONObject(key);
			// Keys are taken in the order items.keys() yields them. Once the capacity is passed,
			// the earliest are evicted during reading, and a cached one has its file deleted.
			final CacheItem item = map.obtain(key);
			item.filename = o.getString("filename");
			item.cached = o.getBoolean("cached");
			item.progress = o.getInt("progress");
			item.status = CacheItem.Status.valueOf(o.getString("status"));
		}
		return map;
	}
}
