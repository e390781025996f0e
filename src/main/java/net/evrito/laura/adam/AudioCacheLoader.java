/*
 * Turns a saved cache file back into an AudioCacheMap on the IntentService worker thread and
 * reports the outcome by local broadcast. onHandleIntent calls read, registers the map with
 * AudioCacheService only when reading and parsing both succeed, and then sends one reply intent.
 * AudioCacheUpdater also calls read directly.
 */
package net.evrito.laura.adam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files and registers its map under that name, then
 * replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE passed through.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
		// Starts as ERROR, so an IOException or JSONException that is caught below and otherwise
		// ignored is reported as ERROR.
		String action = "net.evrito.laura.adam.AudioCacheLoader.broadcast.ERROR";
		try {
			AudioCacheService.registerMap(filename, read(this, filename));
			action = "net.evrito.laura.adam.AudioCacheLoader.broadcast.LOADED";
		} catch(final FileNotFoundException ex) {
			// FileNotFoundException is an IOException, so it has to be caught before the general
			// catch to get its own reply.
			action = "net.evrito.laura.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch(final IOException | JSONException ex) {
		}
		final Intent bi = new Intent(action);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("net.evrito.laura.adam.extra.FILENAME", filename);
		// Defaults to false and is only passed through; nothing here acts on it.
		bi.putExtra("net.evrito.laura.adam.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("net.evrito.laura.adam.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}

	/**
	 * Reads the whole file into memory in 4 KB chunks, decodes it as UTF-8 and parses the shape
	 * that AudioCacheMap.toJson writes. A missing file makes openFileInput throw
	 * FileNotFoundException.
	 */
	static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		try(InputStream in = context.openFileInput(filename)) {
			final byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) > 0; ) {
				data.write(buffer, 0, n);
			}
		}
		return AudioCacheMap.fromJson(new JSONObject(data.toString("UTF-8")));
	}
}
