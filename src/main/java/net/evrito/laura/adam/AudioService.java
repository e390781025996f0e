package net.evrito.laura.adam;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;

import player.MediaControls;

/**
 * SKELETON: the playback issue fills this in.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum FocusState { Focused, NoFocusNoDuck, NoFocusCanDuck }

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    FocusState focusState = FocusState.NoFocusNoDuck;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocusHelper audioFocusListener;
    MediaControls mediaControls;

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    abstract AudioFocusRequest buildAudioFocusRequest();
    abstract int getErrorNotificationId();
    abstract int getNotificationId();
    abstract void requestAudioFocus();
    abstract void abandonAudioFocus();

    protected abstract void onPlaybackPaused();
    protected abstract void onPlaybackStopped();
    protected abstract void onPlaybackSkipped();
    protected abstract void onPlaybackRewound();
    protected abstract void onMetadata(String metaData, long widthPx);
    protected abstract void onStatusMessage(String message);

    /** The playlist that the playlist manager handed over. */
    static volatile Playlist playlist;
    /** Set when that playlist was expanded: the player then takes the manager's expanded one. */
    static volatile boolean playlistExpanded;

    /**
     * Hands a freshly loaded playlist to the player.
     */
    static void PlaybackState(final Playlist loaded) {
        playlist = loaded;
        playlistExpanded = false;
    }

    /**
     * Tells the player that the given playlist was expanded, so that, when it holds that one, it
     * plays the expanded one.
     */
    static void onPlaylistExpanded(final Playlist original) {
        if(original != null && original == playlist) {
            playlistExpanded = true;
        }
    }

    AudioAttributes buildAudioAttributes() { throw new UnsupportedOperationException("TODO"); }
    void setPlaybackState(final PlaybackState state) { throw new UnsupportedOperationException("TODO"); }
    void updateNotification(final String text) { throw new UnsupportedOperationException("TODO"); }
    String getTrackTitle() { throw new UnsupportedOperationException("TODO"); }
    void startPlayback() { throw new UnsupportedOperationException("TODO"); }
    void play(final Intent intent) { throw new UnsupportedOperationException("TODO"); }
    void pausePlayback(final boolean fromUser) { throw new UnsupportedOperationException("TODO"); }
    void skip() { throw new UnsupportedOperationException("TODO"); }
    void stop() { throw new UnsupportedOperationException("TODO"); }
    void rewind() { throw new UnsupportedOperationException("TODO"); }
    void playUrl(final Intent intent) { throw new UnsupportedOperationException("TODO"); }
    void pauseIfPlaying() { throw new UnsupportedOperationException("TODO"); }
    void playIfPaused(final Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
