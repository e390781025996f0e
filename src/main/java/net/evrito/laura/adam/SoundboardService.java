/*
 * A playback service built on AudioService that turns string action intents into play, pause,
 * skip, stop, rewind, URL and conditional play/pause calls, all dispatched by onStartCommand.
 * Audio focus uses a cached AudioFocusRequest on API 26 and later, and a stream-based request
 * below that. The focusState field makes requesting and abandoning act only when focus actually
 * changes. onCreate registers a receiver for the audio-becoming-noisy broadcast, which pauses
 * playback through the same onStartCommand path, and onDestroy unregisters it. When the player
 * reports it is prepared, onPrepared marks the state Playing, updates the notification and starts
 * playback.
 */
package net.evrito.laura.adam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import player.PlayerFeature;

public class SoundboardService extends AudioService
{
    /**
     * Cached so the same request object is used for both requesting and abandoning focus, as the
     * API 26 focus calls expect.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getPlayAction() { return "com.example.app.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction()
    {
        return "com.example.app.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.example.app.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.example.app.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.example.app.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest()
    {
        // Built on first use only; later calls return this instance, so its attributes and
        // listener are fixed from the first build.
        if( focusRequest == null ) {
            // AUDIOFOCUS_GAIN asks for focus of unspecified length. willPauseWhenDucked stops the
            // system from ducking automatically and instead reports the loss to the listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(this.buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener( this.audioFocusListener )
                    .build();

        }

        return focusRequest;
    }


    @Override
    final int getErrorNotificationId()
    {
        return 2;
    }

    @Override
    final int getNotificationId()
    {
        return 1;
    }


    @Override
    final void requestAudioFocus()
    {
        // AudioFocusRequest exists only from API 26, so older versions use the stream-type
        // overload instead.
        if( Build.VERSION.SDK_INT >= 26 ) {
            // focusState becomes Focused only when the request succeeds, so a refused request is
            // retried on the next call.
            if (focusState != AudioService.FocusState.Focused && audioFocusListener != null) {
                AudioFocusRequest focusRequest = buildAudioFocusRequest();

                if( audioFocusListener.requestFocus( focusRequest ) ) {
                    focusState = AudioService.FocusState.Focused;
                }
            }
        }
        else {
            if ((focusState != AudioService.FocusState.Focused) && (audioFocusListener != null)) {
                // request audio focus:
                if (audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                    focusState = AudioService.FocusState.Focused;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus()
    {
        if( Build.VERSION.SDK_INT >= 26 )  {
            if( (focusState == FocusState.Focused) && (audioFocusListener != null) ) {
                // Returns the cached request, so the abandoned request is the same object that was
                // requested.
                AudioFocusRequest focusRequest = buildAudioFocusRequest();

                if ( audioFocusListener.abandonFocus(focusRequest)) {
                    // Resetting the state lets the next requestAudioFocus ask for focus again.
                    focusState = FocusState.NoFocusNoDuck;
                }
            }
        }
        else {
            // Abandon audio focus
            if( (focusState == FocusState.Focused) && (audioFocusListener != null) ) {
                if( audioFocusListener.abandonFocus() ) {
                    focusState = FocusState.NoFocusNoDuck;
                }
            }
        }
    }

    @Override
    final void play( Intent playIfPlayingIntent )
    {
        // When a play request arrives while already playing and seeking is supported, the current
        // sound is moved to position 0 before the superclass play runs.
        if( (playbackState == PlaybackState.Playing) && (this.mediaControls != null) ) {
            if (this.mediaControls.supportsFeature(PlayerFeature.SEEK_TO)) {
                this.mediaControls.seekTo(0);
            }
        }

        super.play( playIfPlayingIntent );

        return;
    }
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Pause playback as the audio is now going to the speaker:
                Intent pauseIntent = new Intent( getPauseAction() , null, context, AudioService.class );
                pauseIntent.putExtra( "com.example.app.extra.IGNORE_PAUSE_IF_STOPPED", true );
                // Calls onStartCommand directly on this instance, so the pause runs straight away
                // through the same action dispatch that external intents use.
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackSkipped()
    {
    }

    @Override
    protected final void onPlaybackRewound()
    {
    }

    @Override
    protected final void onMetadata( String metaData, long widthPx )
    {
    }

    @Override
    protected final void onStatusMessage( String message )
    {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding clients receive a LocalBinder wrapping this service instance.
        return new LocalBinder<SoundboardService>( this );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Listen for becoming noisy noises:
        try {
            // If registration throws, the exception is swallowed and the service runs without
            // pausing when audio becomes noisy.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch( Exception ex ) {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // registration in onCreate failed; catching it keeps onDestroy from failing.
            getApplicationContext().unregisterReceiver( noisyReceiver );
        }
        catch( Exception ex ) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The state is set before the notification and startPlayback, so both see Playing.
        setPlaybackState(PlaybackState.Playing);

        // Notify the user what music is playing:

        updateNotification( this.getTrackTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")" );

        this.startPlayback();
    }

    @Override
    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the branches, does nothing and just returns
        // START_NOT_STICKY.
        if ( intent != null ) {
            String action = intent.getAction();

            if ( getPlayAction().equals(action)) {
                play( intent );
            }
            else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.example.app.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.example.app.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.example.app.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }
}
