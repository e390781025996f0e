package net.evrito.laura.adam;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that cache file in the app's files, in the
 * foreground, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		showForeground(this, R.id.audio_cache_saver_notification);
		final String filename = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getMap(filename);
		boolean saved = false;
		if(map != null) {
			try {
				write(this, filename, map);
				saved = true;
			} catch(final IOException | JSONException ex) {
			}
		}
		final Intent bi = new Intent(saved ? "net.evrito.laura.adam.AudioCacheSaver.broadcast.SAVED"
				: "net.evrito.laura.adam.AudioCacheSaver.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("net.evrito.laura.adam.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
		stopForeground(true);
	}

	/**
	 * The saver and the updater are started with startForegroundService, so they show this while
	 * they work, each under its own notification id.
	 */
	static void showForeground(final Service service, final int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	static void write(final Context context, final String filename, final AudioCacheMap map)
			throws IOException, JSONException {
		final byte[] data = map.toJson().toString().getBytes("UTF-8");
		try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(data);
		}
	}
}
