package net.evrito.laura.adam;

import android.app.PendingIntent;

/**
 * What the audio cache offers its callers.
 */
public interface AudioCacheControl {
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
