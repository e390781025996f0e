package net.evrito.laura.adam;

/**
 * Told of each status change of a cache item.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
