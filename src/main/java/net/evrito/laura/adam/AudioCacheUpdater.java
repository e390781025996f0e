package net.evrito.laura.adam;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: the audio cache issues fill this in.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
