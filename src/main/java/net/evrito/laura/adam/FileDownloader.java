/*
 * Fetches one URL per start intent on the IntentService worker thread, streams the body straight
 * into a file and reports each stage as a local broadcast. Every broadcast is built by event,
 * which copies FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT from the
 * start intent so receivers can match it to their request. A status of 400 or more, a listed MIME
 * type or an IOException ends the run with ERROR instead of DOWNLOADED.
 */
package net.evrito.laura.adam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one start intent at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR, each with the start intent's key, path,
 * cache file name and autoplay extras.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		send(event(intent, "DOWNLOADING"));
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection)new URL(intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("net.evrito.laura.adam.extra.ACCEPT_HEADER");
			if(accept != null) {
				c.setRequestProperty("Accept", accept);
			}
			// Sends the request. Both rejection checks run before the output file is opened, so a
			// rejected download creates no file.
			final int code = c.getResponseCode();
			if(code >= 400) {
				error(intent, "HTTP " + code + " " + c.getResponseMessage());
				return;
			}
			// The type without parameters, so "text/html; charset=utf-8" is "text/html".
			final String type = String.valueOf(c.getContentType()).split(";")[0].trim();
			// The stripped type is matched exactly. With no Content-Type header, String.valueOf
			// turns the null into "null".
			final ArrayList<String> bad = intent.getStringArrayListExtra("net.evrito.laura.adam.extra.UNACCEPTABLE_MIME_TYPES");
			if(bad != null && bad.contains(type)) {
				error(intent, "Unacceptable content type " + type);
				return;
			}
			// This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
			final long total = c.getContentLengthLong();
			long read = 0;
			// Because this starts at 0, the first chunk sends a PROGRESS right away.
			long sent = 0;
			try(InputStream in = c.getInputStream();
					OutputStream out = new FileOutputStream(intent.getStringExtra("net.evrito.laura.adam.extra.TO_PATH"))) {
				final byte[] buffer = new byte[16384];
				for(int n; (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					read += n;
					// At most about four a second, as each one updates the notification.
					if(System.currentTimeMillis() - sent >= 250) {
						sent = System.currentTimeMillis();
						send(event(intent, "PROGRESS").putExtra("net.evrito.laura.adam.extra.PROGRESS_BYTES", read)
								.putExtra("net.evrito.laura.adam.extra.TOTAL_BYTES", total));
					}
				}
			}
			// Sent only after the try-with-resources has closed both streams.
			send(event(intent, "DOWNLOADED"));
		} catch(final IOException ex) {
			error(intent, ex.toString());
		} finally {
			// Also runs after the early returns, so the connection is disconnected on every path.
			if(c != null) {
				c.disconnect();
			}
		}
	}

	private void error(final Intent intent, final String message) {
		send(event(intent, "ERROR").putExtra("net.evrito.laura.adam.extra.ERROR_MESSAGE", message));
	}

	private Intent event(final Intent intent, final String name) {
		final Intent bi = new Intent("net.evrito.laura.adam.FileDownloader.broadcast." + name);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("net.evrito.laura.adam.extra.FROM_URI", intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI"));
		bi.putExtra("net.evrito.laura.adam.extra.TO_PATH", intent.getStringExtra("net.evrito.laura.adam.extra.TO_PATH"));
		bi.putExtra("net.evrito.laura.adam.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("net.evrito.laura.adam.extra.AUDIO_CACHE_FILENAME"));
		bi.putExtra("net.evrito.laura.adam.extra.AUTOPLAY", intent.getBooleanExtra("net.evrito.laura.adam.extra.AUTOPLAY", false));
		bi.putExtra("net.evrito.laura.adam.extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra("net.evrito.laura.adam.extra.AUTOPLAY_INTENT"));
		return bi;
	}

	private void send(final Intent bi) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}
}
