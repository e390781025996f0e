package net.evrito.laura.adam;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * SKELETON: the playback issue fills this in.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    public boolean requestFocus(final AudioFocusRequest request) { throw new UnsupportedOperationException("TODO"); }
    public boolean requestFocus(final int streamType) { throw new UnsupportedOperationException("TODO"); }
    public boolean abandonFocus(final AudioFocusRequest request) { throw new UnsupportedOperationException("TODO"); }
    public boolean abandonFocus() { throw new UnsupportedOperationException("TODO"); }

    @Override
    public void onAudioFocusChange(final int focusChange) { throw new UnsupportedOperationException("TODO"); }
}
