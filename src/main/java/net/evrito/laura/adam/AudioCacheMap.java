package net.evrito.laura.adam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * SKELETON: the audio cache issues fill this in. A map from a key (the URI a file is downloaded
 * from) to its CacheItem, in a directory; it holds at most its capacity.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);

    public StatusListener statusListener;
    public DeleteCallback deleteCallback;
    final int capacity;
    String directory;
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public boolean contains(final String key) { throw new UnsupportedOperationException("TODO"); }
    public boolean isCached(final String key) { throw new UnsupportedOperationException("TODO"); }
    public CacheItem getItem(final String key) { throw new UnsupportedOperationException("TODO"); }
    public String getPath(final String key) { throw new UnsupportedOperationException("TODO"); }
    public String getFilename(final String key) { throw new UnsupportedOperationException("TODO"); }
    public void setFilename(final String key, final String filename) { throw new UnsupportedOperationException("TODO"); }
    public String generateFilename(final String key) { throw new UnsupportedOperationException("TODO"); }
    public String getDirectory() { throw new UnsupportedOperationException("TODO"); }
    public void setStatus(final String key, final CacheItem.Status status) { throw new UnsupportedOperationException("TODO"); }
    public void setFlag(final String key, final boolean cached) { throw new UnsupportedOperationException("TODO"); }
    public void setProgress(final String key, final int progress) { throw new UnsupportedOperationException("TODO"); }
    public void setProgressWithStatus(final String key, final int progress, final CacheItem.Status status) { throw new UnsupportedOperationException("TODO"); }
    public void merge(final AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }

    /** The form that AudioCacheSaver writes (cache-files issue). */
    public JSONObject toJson() throws JSONException { throw new UnsupportedOperationException("TODO"); }
    /** Reads back what toJson wrote (cache-files issue). */
    public static AudioCacheMap fromJson(final JSONObject json, final DeleteCallback deleteCallback) throws JSONException { throw new UnsupportedOperationException("TODO"); }
}
