package net.evrito.laura.adam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import player.MediaControls;

/**
 * A service that plays the tracks of the handed-over playlist, or an address, with a MediaPlayer,
 * keeps audio focus while it plays and shows what it plays in a notification.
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
    static void onPlaylistLoaded(final Playlist loaded) {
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

    private static final String CHANNEL_ID = "audio_playback";

    private MediaPlayer player;
    private NotificationManager notificationManager;
    /** The playlist whose track the index names. */
    private Playlist trackPlaylist;
    private int track;
    /** The address that URL plays; null while the playlist plays. */
    private Uri url;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                fail();
                return true;
            }
        });
        mediaControls = new MediaControls(player);
        audioFocusListener = new AudioFocusHelper(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        abandonAudioFocus();
        player.release();
        super.onDestroy();
    }

    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void setPlaybackState(final PlaybackState state) {
        playbackState = state;
    }

    void updateNotification(final String text) {
        notificationManager.notify(getNotificationId(), notification(text, android.R.drawable.ic_media_play));
    }

    String getTrackTitle() {
        return url != null ? url.toString() : trackPlaylist.tracks.get(track).title;
    }

    /**
     * Starts the prepared (or paused) player.
     */
    void startPlayback() {
        player.start();
        onMetadata(getTrackTitle(), player.getVideoWidth());
    }

    /**
     * Plays the current track when stopped, and goes on when paused or playing (a track that has
     * played to its end starts again).
     */
    void play(final Intent intent) {
        requestAudioFocus();
        if(playbackState == PlaybackState.Stopped) {
            prepareTrack();
        }
        else if(playbackState != PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Playing);
            startPlayback();
        }
    }

    /**
     * @param fromUser true when the user pauses, false when audio focus is lost; both pause alike.
     */
    void pausePlayback(final boolean fromUser) {
        if(playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    /**
     * Moves to the next track, after the last to the first; unless stopped, plays it.
     */
    void skip() {
        final int count = trackCount();
        if(count > 0) {
            track = (track + 1) % count;
        }
        if(playbackState != PlaybackState.Stopped) {
            prepareTrack();
        }
        onPlaybackSkipped();
    }

    void stop() {
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        notificationManager.cancel(getNotificationId());
        onPlaybackStopped();
    }

    /**
     * Moves to the previous track, or on the first to its start; unless stopped, plays it.
     */
    void rewind() {
        trackCount(); // takes a newly handed-over playlist first
        track = Math.max(track - 1, 0);
        if(playbackState != PlaybackState.Stopped) {
            prepareTrack();
        }
        onPlaybackRewound();
    }

    void playUrl(final Intent intent) {
        requestAudioFocus();
        url = intent.getData();
        prepare(url);
    }

    void pauseIfPlaying() {
        if(playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    void playIfPaused(final Intent intent) {
        if(playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * A gain of focus is noted; any loss pauses.
     */
    void onAudioFocusChange(final int focusChange) {
        if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
        }
        else {
            focusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
            pausePlayback(false);
        }
    }

    /**
     * The number of tracks of the handed-over playlist, taking the playlist manager's expanded one
     * when it was expanded; a new playlist starts at its first track.
     */
    private int trackCount() {
        if(playlistExpanded) {
            playlistExpanded = false;
            playlist = Audioplayer_1577355888_35f91c1665_PlaylistManager.getLoadedPlaylist();
        }
        if(playlist != trackPlaylist) {
            trackPlaylist = playlist;
            track = 0;
        }
        return trackPlaylist == null ? 0 : trackPlaylist.tracks.size();
    }

    private void prepareTrack() {
        url = null;
        if(track < trackCount()) {
            prepare(Uri.parse(trackPlaylist.tracks.get(track).file));
        }
    }

    private void prepare(final Uri uri) {
        player.reset();
        try {
            player.setDataSource(this, uri);
        }
        catch(IOException e) {
            fail();
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * Stops, shows an error notification naming the track and reports it as a status message.
     */
    private void fail() {
        final String message = getString(R.string.audio_notification_error, getTrackTitle());
        stop();
        notificationManager.notify(getErrorNotificationId(), notification(message, android.R.drawable.stat_notify_error));
        onStatusMessage(message);
    }

    private Notification notification(final String text, final int icon) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(text)
                .build();
    }
}
