package net.evrito.laura.adam;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: the audio cache issues fill this in.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
