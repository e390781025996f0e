/*
 * Fake media info is registered for each raw sound and the URL so ShadowMediaPlayer can prepare
 * them. A two-track playlist is handed to AudioService, and the shadow of each MediaPlayer the
 * service creates is captured. Tests then send actions and check playbackState, focusState, the
 * shadow player, the audio focus calls and the notification titles. Playlist state in AudioService
 * and the playlist manager is static, so setUp resets both first.
 */
package net.evrito.laura.adam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Tests the soundboard player through onStartCommand, onBind and the broadcasts it hears.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Track files are RAW plus a raw resource name.
     */
    private static final String RAW = "android.resource://net.evrito.laura.adam/raw/";
    private static final String URL = "http://127.0.0.1/song.mp3";

    private Application app;
    private Playlist playlist;
    private SoundboardService service;
    /**
     * The shadow of the latest MediaPlayer, replaced by the create listener each time the service
     * makes one.
     */
    private ShadowMediaPlayer player;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        // Cleared before the service exists, so it cannot pick up another test's playlist.
        AudioService.onPlaylistLoaded(null);
        Audioplayer_1577355888_35f91c1665_PlaylistManager.setLoadedPlaylist(null);
        app = RuntimeEnvironment.getApplication();
        for(String file : new String[] {RAW + "bell", RAW + "horn", RAW + "gong", URL}) {
            // Duration 1000 ms with no preparation delay, so preparing completes once the looper
            // idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        playlist = playlist("bell", "horn");
        AudioService.onPlaylistLoaded(playlist);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        service = Robolectric.buildService(SoundboardService.class).create().get();
        audio = shadowOf(app.getSystemService(AudioManager.class));
    }

    /**
     * Titles are the upper-cased names, so "bell" shows as "BELL" in notifications.
     */
    private static Playlist playlist(String... names) {
        String[] files = new String[names.length];
        String[] titles = new String[names.length];
        for(int i = 0; i < names.length; i++) {
            files[i] = RAW + names[i];
            titles[i] = names[i].toUpperCase();
        }
        return new Playlist.PlaylistExpander("id", "name").addTracks(files, titles, null, null).build();
    }

    private void send(String action) {
        send(new Intent("com.example.app.soundboard.action." + action));
    }

    private void send(Intent intent) {
        // Start id 0 for every command; idling lets preparation and posted work finish.
        service.onStartCommand(intent, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Title of the notification with the given id, or null if none is posted. Id 1 is the playing
     * notice and id 2 the error notice.
     */
    private String notification(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertTrue(player.isReallyPlaying());
        assertEquals(title + " (Playing)", notification(1));
    }

    @Test
    public void playPreparesAndPlaysWithFocusAndRestartsWhenPlaying() {
        // PLAY starts the first track and requests AUDIOFOCUS_GAIN with the service's own request.
        // A second PLAY while playing seeks back to 0 without a new focus request.
        send("PLAY");
        assertPlaying("BELL");
        assertEquals(Uri.parse(RAW + "bell"), player.getSourceUri());
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        assertSame(service.focusRequest, focus.audioFocusRequest);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.audioFocusRequest.getFocusGain());
        assertEquals(AudioService.FocusState.Focused, service.focusState);

        player.setCurrentPosition(500);
        send("PLAY");
        assertEquals(0, player.getCurrentPositionRaw());
        assertPlaying("BELL");
        assertSame(focus, audio.getLastAudioFocusRequest());
    }

    @Test
    public void pauseAndTheConditionalActions() {
        // On a stopped player both conditional actions do nothing, and no source is even set.
        send("PAUSE_IF_PLAYING");
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(player.getSourceUri());

        send("PLAY");
        // Once playing, PLAY_IF_PAUSED changes nothing, and PAUSE_IF_PLAYING on a paused player
        // stays paused.
        send("PLAY_IF_PAUSED");
        assertPlaying("BELL");
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertFalse(player.isReallyPlaying());
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED");
        assertPlaying("BELL");
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void stopAbandonsFocusOnlyWhileHeld() {
        // With no focus held, STOP abandons nothing. After PLAY it abandons the same request and
        // ends in NoFocusNoDuck.
        send("STOP");
        assertNull(audio.getLastAbandonedAudioFocusRequest());

        send("PLAY");
        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertFalse(player.isReallyPlaying());
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NoFocusNoDuck, service.focusState);
    }

    @Test
    public void skipAndRewindChangeTrack() {
        send("PLAY");
        send("SKIP");
        assertPlaying("HORN");
        send("REWIND");
        assertPlaying("BELL");
        send("REWIND");
        assertPlaying("BELL");
    }

    @Test
    public void urlPlaysTheDataUri() {
        // The data URI is played directly, and its text serves as the title.
        send(new Intent("com.example.app.soundboard.action.URL", Uri.parse(URL)));
        assertPlaying(URL);
        assertEquals(Uri.parse(URL), player.getSourceUri());
    }

    @Test
    public void focusLossPausesAndKeepsFocusUnabandoned() {
        send("PLAY");
        // The listener registered with the focus request is called as the system would call it.
        // After the loss, STOP does not abandon focus.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertFalse(player.isReallyPlaying());
        send("STOP");
        assertNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void becomingNoisyPauses() {
        send("PLAY");
        // A global broadcast, delivered only when the main looper idles.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void bindingHandsOverTheService() {
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void playerErrorPostsErrorNotification() {
        send("PLAY");
        // An error from the player posts "Cannot play" plus the title under id 2 and stops
        // playback.
        player.invokeErrorListener(1, 0);
        assertEquals("Cannot play BELL", notification(2));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void nullIntentIsIgnored() {
        send((Intent) null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void expandedPlaylistIsTakenFromTheManager() {
        // The manager's loaded playlist wins over the one passed to onPlaylistExpanded, so GONG
        // plays, not BELL.
        Audioplayer_1577355888_35f91c1665_PlaylistManager.setLoadedPlaylist(playlist("gong"));
        AudioService.onPlaylistExpanded(playlist);
        send("PLAY");
        assertPlaying("GONG");
    }

    @Test
    public void playlistManagerHandsLoadedAndExpandedPlaylistsToThePlayer() {
        // A save then a load through the manager hands HORN to the player. A later EXPAND from the
        // resource arrays makes "Bell", as the resources spell it, the first track played.
        String p = "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.action.";
        String x = "com.example.audio.PlaylistManager.extra.";
        Audioplayer_1577355888_35f91c1665_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1577355888_35f91c1665_PlaylistManager.class).create().get();
        Audioplayer_1577355888_35f91c1665_PlaylistManager.setLoadedPlaylist(playlist("horn"));
        manager.onHandleIntent(new Intent(p + "SAVE").putExtra(x + "FILENAME", "horn.json"));
        manager.onHandleIntent(Audioplayer_1577355888_35f91c1665_PlaylistManager.createLoadIntent(app, "horn.json"));
        send("PLAY");
        assertPlaying("HORN");
        send("STOP");
        manager.onHandleIntent(new Intent(p + "EXPAND")
                .putExtra(x + "FILES_RES_ID", R.array.soundboard_files)
                .putExtra(x + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types));
        send("PLAY");
        assertPlaying("Bell");
    }
}
