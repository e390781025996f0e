/*
 * Runs the app's services under Robolectric, which stands in for Android, and prints what they
 * broadcast and the notifications they show. A local receiver is registered first so that the
 * playlist and cache broadcasts are seen. A playlist file is then written and loaded, and it is
 * expanded from resource arrays. Next the soundboard player starts, with a known sound length.
 * Last, a download is served from a loopback HTTP server. Each service goes through the start
 * helper, which creates it, delivers the intent, and then pumps the main looper so that queued
 * work and broadcasts run before the next step.
 */
package net.evrito.laura.adam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in its host: Robolectric plays Android, starting the services from intents as
 * the manifest declares them, and this prints what they broadcast and the notifications they show.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Prefix for the playlist manager's names: actions are built as P + "action.NAME" and
     * broadcasts as P + "broadcast.NAME".
     */
    private static final String P = "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.";
    /**
     * Prefix for the playlist manager's extra keys, a different namespace from P.
     */
    private static final String X = "com.example.audio.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // A single filter collects all ten action names, five for the playlist and five for the
        // cache, so that one receiver prints all of them.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("net.evrito.laura.adam.AudioCache.broadcast." + b);
        }
        // Broadcasts that carry CATEGORY_DEFAULT would otherwise fail the category match, because
        // every category on an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only broadcasts sent through LocalBroadcastManager reach this receiver. Asynchronous
        // sends are delivered on the main looper, so they print during the idle loop in start.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        }, filter);

        // The device's data: a playlist file in the app's files.
        try (OutputStream out = app.openFileOutput("board.json", 0)) {
            // The playlist has no tracks and the current time as its timestamp. Mode 0
            // (MODE_PRIVATE) replaces any earlier file.
            out.write(("{\"id\":\"board\",\"name\":\"Board\",\"tracks\":[],\"timestamp\":" + System.currentTimeMillis() + "}").getBytes("UTF-8"));
        }
        // LOAD reads back the file that was just written.
        start(Audioplayer_1577355888_35f91c1665_PlaylistManager.class, new Intent(P + "action.LOAD").putExtra(X + "FILENAME", "board.json"));
        // EXPAND passes the ids of four parallel resource arrays and asks for the result to be
        // saved into the same file.
        start(Audioplayer_1577355888_35f91c1665_PlaylistManager.class, new Intent(P + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.soundboard_files).putExtra(X + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "board.json"));

        // The device's media player learns the sound's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://net.evrito.laura.adam/raw/bell")),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // The player is meant to find the bell resource registered just above, with a duration of
        // 300 and a preparation delay of 0.
        start(SoundboardService.class, new Intent("com.example.app.soundboard.action.PLAY"));
        // Expects the service to have posted its notification under id 1 with no tag.
        Notification playing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("notification " + playing.extras.getString(Notification.EXTRA_TITLE));

        // The network: a sound served on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same reply. The length of 4 given to sendResponseHeaders must match
        // the four bytes of "RIFF" written next, and close ends the exchange.
        server.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("RIFF".getBytes());
            x.close();
        });
        // The server was bound to port 0, so the OS picks a free port, and the download URL reads
        // it back through getAddress().getPort().
        server.start();
        Service cache = start(AudioCacheService.class, new Intent("net.evrito.laura.adam.AudioCache.action.DOWNLOAD")
                .putExtra("net.evrito.laura.adam.extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav"));
        // Reads the notification that the cache service passed to startForeground.
        System.out.println("notification " + shadowOf(cache).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Robolectric records services that are started but does not run them. This takes the
        // intent that the cache service sent and runs it as FileDownloader.
        start(FileDownloader.class, shadowOf(app).getNextStartedService());
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    /** Starts the service with the intent, as Android does, and lets it work. */
    private Service start(Class<? extends Service> service, Intent intent) throws InterruptedException {
        System.out.println("start " + service.getSimpleName() + " " + intent.getAction());
        // The service gets onCreate and then onStartCommand with flags 0 and startId 1, as a first
        // start would.
        Service started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        // Twenty rounds of 25 ms give about half a second. Sleeping lets background threads move
        // forward, and idle runs whatever they posted to the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }
}
