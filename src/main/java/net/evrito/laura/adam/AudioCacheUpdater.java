package net.evrito.laura.adam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks KEY cached in the
 * map of AUDIO_CACHE_FILENAME (the registered one, or the file read), writes the file and replies
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		AudioCacheSaver.showForeground(this, R.id.audio_cache_updater_notification);
		final String filename = intent.getStringExtra("net.evrito.laura.adam.extra.AUDIO_CACHE_FILENAME");
		final String k = intent.getStringExtra("net.evrito.laura.adam.extra.KEY");
		final String path = intent.getStringExtra("net.evrito.laura.adam.extra.PATH");
		final Intent bi = new Intent("net.evrito.laura.adam.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if(map == null) {
				map = AudioCacheLoader.read(this, filename);
			}
			map.setFilename(k, new File(path).getName());
			map.setFlag(k, true);
			map.setStatus(k, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			final PendingIntent pi = intent.getParcelableExtra("net.evrito.laura.adam.extra.AUTOPLAY_INTENT");
			bi.setAction("net.evrito.laura.adam.AudioCacheUpdater.broadcast.SAVED");
			bi.putExtra("net.evrito.laura.adam.extra.PATH", path);
			bi.putExtra("net.evrito.laura.adam.extra.AUTOPLAY",
					intent.getBooleanExtra("net.evrito.laura.adam.extra.AUTOPLAY", false));
			bi.putExtra("net.evrito.laura.adam.extra.AUTOPLAY_INTENT", pi);
		} catch(final IOException | JSONException ex) {
		}
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("net.evrito.laura.adam.extra.KEY", k);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
		stopForeground(true);
	}
}
