// Tests of the playlist manager's jobs (load, expand, save, cancel, status) through its service.
package net.evrito.laura.adam;

import static net.evrito.laura.adam.Audioplayer_1577355888_35f91c1665_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs run by calling onHandleIntent directly on one service instance. The loaded playlist is
 * static, so it is cleared before each test and after each save.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the manager's actions and broadcasts, and X its extras. P without its last dot
     * also names the SharedPreferences file that holds STATUS.
     */
    private static final String P = "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.";
    private static final String X = "com.example.audio.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private Audioplayer_1577355888_35f91c1665_PlaylistManager service;

    @Before
    public void setUp() {
        // Must come before the service is built, so no playlist from an earlier test is visible.
        setLoadedPlaylist(null);
        service = Robolectric.buildService(Audioplayer_1577355888_35f91c1665_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
    }

    private Intent job(String action, String filename) {
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", filename);
    }

    /**
     * Clears the log first, so expect() sees only this job's broadcasts. Idling delivers the ones
     * it posted.
     */
    private void run(Intent intent) {
        got.clear();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one broadcast of the last job: its action and its extra. */
    private void expect(String broadcast, String extra, String value) {
        // Exactly one broadcast per job is required, so an extra ERROR after a success would fail
        // here.
        assertEquals(1, got.size());
        assertEquals(P + "broadcast." + broadcast, got.get(0).getAction());
        assertEquals(value, got.get(0).getStringExtra(X + extra));
    }

    private void write(String filename, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, 0)) { out.write(text.getBytes("UTF-8")); }
    }

    /**
     * Saves a one-track playlist by "Ann", then clears the loaded playlist so a later load has to
     * come from the file.
     */
    private void save(String id, String filename) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(id, "Name");
        e.author = "Ann";
        setLoadedPlaylist(e.addTracks(new String[] {"a.wav"}, new String[] {"A"}, null, null).build());
        run(job("SAVE", filename));
        setLoadedPlaylist(null);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        save("p1", "p.json");
        expect("PLAYLIST_SAVED", "FILENAME", "p.json");
        // The round trip keeps the author and track title, leaves artwork null and marks the
        // status FRESH.
        run(createLoadIntent(app, "p.json"));
        expect("PLAYLIST_LOADED", "PLAYLIST_ID", "p1");
        Playlist p = getLoadedPlaylist();
        assertEquals("Ann", p.author);
        assertNull(p.artwork);
        assertEquals("A", p.tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void expandAddsTheArraysAndSaves() {
        setLoadedPlaylist(new Playlist.PlaylistExpander("p2", "Two").build());
        // The four resource arrays are appended to an empty playlist. With SAVE_AFTER_EXPANDING,
        // EXPANDED comes before SAVED, the result has two tracks (the second is "Horn") and the
        // final status is SAVED.
        run(job("EXPAND", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.soundboard_files)
                .putExtra(X + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types));
        assertEquals(2, got.size());
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals(P + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        Playlist p = getLoadedPlaylist();
        assertEquals("p2", p.id);
        assertEquals(2, p.tracks.size());
        assertEquals("Horn", p.tracks.get(1).title);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void cancelWinsOverLoadAndExpand() {
        save("p3", "c.json");
        // Cancel goes through onStartCommand, not onHandleIntent. It still affects both following
        // jobs: the load leaves no playlist, and both report ERROR with their own CANCELLED_
        // status.
        service.onStartCommand(job("CANCEL", null), 0, 1);
        run(createLoadIntent(app, "c.json"));
        expect("ERROR", "STATUS", "CANCELLED_LOADING");
        assertNull(getLoadedPlaylist());
        setLoadedPlaylist(new Playlist.PlaylistExpander("p3", "Three").build());
        run(job("EXPAND", null));
        expect("ERROR", "STATUS", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        // No status stored yet reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        String[] states = {"LOADING", "SAVING", "EXPANDING", "FRESH"};
        // Each entry is "isLoading isSaving isExpanding" for the state above it. EXPANDING makes
        // all three true, LOADING makes only isLoading true, SAVING only isSaving, and FRESH none.
        String[] expected = {"true false false", "false true false", "true true true", "false false false"};
        for (int i = 0; i < states.length; i++) {
            // commit() writes synchronously, so the next query reads the new value.
            app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", states[i]).commit();
            assertEquals(expected[i], isLoading(app) + " " + isSaving(app) + " " + isExpanding(app));
        }
    }

    @Test
    public void oldPlaylistIsStaleAndNewOneLoads() throws Exception {
        // A timestamp of 1000 ms is far older than a 60000 ms limit, so the load stops with STALE.
        // A playlist saved just now passes the same limit.
        write("old.json", "{\"id\":\"o\",\"tracks\":[],\"timestamp\":1000}");
        run(job("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        expect("PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        save("n", "new.json");
        run(job("LOAD", "new.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        expect("PLAYLIST_LOADED", "PLAYLIST_ID", "n");
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        // Both cases broadcast PLAYLIST_NOT_LOADED: a missing file gives NOT_FOUND, and text that
        // does not parse gives ERROR_LOADING.
        run(createLoadIntent(app, "none.json"));
        expect("PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
        write("bad.json", "not json");
        run(createLoadIntent(app, "bad.json"));
        expect("PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
    }

    @Test
    public void missingInputIsAnError() {
        // An empty file name, and an expand or save with no playlist loaded, each give ERROR with
        // the job's own ERROR_ status.
        run(job("LOAD", ""));
        expect("ERROR", "STATUS", "ERROR_LOADING");
        run(job("EXPAND", null));
        expect("ERROR", "STATUS", "ERROR_EXPANDING");
        run(job("SAVE", "s.json"));
        expect("ERROR", "STATUS", "ERROR_SAVING");
    }
}
