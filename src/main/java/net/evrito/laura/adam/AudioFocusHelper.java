/*
 * Wraps the AudioManager focus calls for AudioService and passes each focus change it receives to
 * the service's onAudioFocusChange. Each request or abandon call returns true only when
 * AudioManager answers AUDIOFOCUS_REQUEST_GRANTED.
 */
package net.evrito.laura.adam;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus through the AudioManager and hands focus changes to the
 * player service.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(final AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The listener is whatever the request was built with; this object is not registered by this
     * call.
     */
    public boolean requestFocus(final AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Registers this object as the listener and asks for full, lasting focus on the given stream.
     */
    public boolean requestFocus(final int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(final AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        // Releases focus obtained through the stream-type request; the focus is identified by this
        // listener object.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
