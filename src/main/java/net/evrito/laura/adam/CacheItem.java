package net.evrito.laura.adam;

/**
 * One entry of an AudioCacheMap: the file it is stored under, whether that file is downloaded,
 * the download progress and the status.
 */
public class CacheItem {
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String filename = "";
	public boolean cached;
	public int progress;
	public Status status = Status.READY;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
