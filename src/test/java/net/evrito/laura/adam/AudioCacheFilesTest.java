/*
 * Drives AudioCacheService through onStartCommand and its binder. Each IntentService the service
 * starts is only recorded by Robolectric, so run() builds it and calls its onHandleIntent by hand.
 * A local receiver logs the short name of every broadcast that comes back, so each test checks
 * both the files on disk and the order of replies. Cache files are written as the JSON of an
 * AudioCacheMap and read back through AudioCacheLoader.read.
 */
package net.evrito.laura.adam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// AudioCacheService's cache files, through the saver, loader and updater it starts.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
	/**
	 * P prefixes every action and broadcast name, and X prefixes every extra key.
	 */
	static final String P = "net.evrito.laura.adam.", X = P + "extra.";
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> sc = Robolectric.buildService(AudioCacheService.class).create();
	final AudioCacheService service = sc.get();
	/**
	 * The service as a bound client sees it, through an unchecked cast of its LocalBinder.
	 */
	final AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(null)).getService();
	/**
	 * Short broadcast names: P and the "broadcast." segment are cut off, so P +
	 * "AudioCache.broadcast.SAVED" is logged as "AudioCache.SAVED".
	 */
	final List<String> got = new ArrayList<>();
	/**
	 * The most recent broadcast, kept so tests can read its extras.
	 */
	Intent last;
	final BroadcastReceiver r = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent i) {
			last = i;
			got.add(i.getAction().substring(P.length()).replace("broadcast.", ""));
		}
	};
	{
		// An instance initializer, so each test's fresh instance registers its own receiver for
		// the loader, service and saver replies.
		IntentFilter f = new IntentFilter(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		for (String a : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADED"}) f.addAction(P + "AudioCache.broadcast." + a);
		f.addAction(P + "AudioCacheSaver.broadcast.ERROR");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(r, f);
	}

	/**
	 * LocalBroadcastManager is a per-application singleton, so without unregistering, receivers
	 * from earlier tests would keep logging.
	 */
	@After public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
		sc.destroy();
	}

	/**
	 * Calls onStartCommand directly with start id 1, naming the cache file and whether to save
	 * only when something changed.
	 */
	void command(String action, String file, boolean onlyIfChanged) {
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(X + "FILENAME", file)
				.putExtra(X + "ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
	}

	Intent to(Class<?> c, String file) {
		return new Intent(app, c).putExtra(X + "FILENAME", file);
	}

	/**
	 * With a null intent, takes the next service the app started and asserts it is of class c
	 * before running it. The main looper is idled afterwards so the broadcasts it posted are
	 * delivered to the receiver.
	 */
	void run(Class<?> c, Intent i) throws Exception {
		if (i == null) i = shadowOf(app).getNextStartedService();
		assertEquals(c.getName(), i.getComponent().getClassName());
		c.getDeclaredMethod("onHandleIntent", Intent.class)
				.invoke(Robolectric.buildService(c.asSubclass(android.app.Service.class), i).create().get(), i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a map with just the given key flagged as cached, in the JSON form that the loader
	 * reads.
	 */
	void writeFile(String name, String key) throws Exception {
		AudioCacheMap m = new AudioCacheMap(9, null);
		m.setFlag(key, true);
		try (OutputStream o = app.openFileOutput(name, 0)) { o.write(m.toJson().toString().getBytes()); }
	}

	/**
	 * A flag set on the service reaches the file through the saver, and exactly one SAVED
	 * broadcast follows.
	 */
	@Test public void save() throws Exception {
		service.setItemFlag("k", true);
		command("SAVE_CACHE", "s1", false);
		run(AudioCacheSaver.class, null);
		assertTrue(AudioCacheLoader.read(app, "s1").isCached("k"));
		assertEquals("[AudioCache.SAVED]", got.toString());
	}

	/**
	 * After l1 is loaded, a save with no file name still ends in SAVED. Loading the missing l2
	 * gives the loader's FILE_NOT_FOUND first, then the service's ERROR.
	 */
	@Test public void load() throws Exception {
		writeFile("l1", "k");
		command("LOAD_CACHE", "l1", false);
		run(AudioCacheLoader.class, null);
		assertTrue(service.isItemCached("k"));
		assertEquals("l1", last.getStringExtra(X + "FILENAME"));
		command("SAVE_CACHE", null, false);
		run(AudioCacheSaver.class, null);
		command("LOAD_CACHE", "l2", false);
		run(AudioCacheLoader.class, null);
		assertEquals("[AudioCache.LOADED, AudioCache.SAVED, AudioCacheLoader.FILE_NOT_FOUND, AudioCache.ERROR]", got.toString());
	}

	/**
	 * Makes AsyncTasks run inline, so the merge has finished before the assertions run.
	 */
	@Test public void mergeAndDelete() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		bound.switchCache("c3", false);
		service.setItemFlag("a", true);
		writeFile("m3", "b");
		// Sent straight to the loader: the keys of m3 join the current cache c3, and the file is
		// deleted. The service's preferences record "notfound_m3", and only LOADED is broadcast.
		run(AudioCacheLoader.class, to(AudioCacheLoader.class, "m3").putExtra(X + "MERGE_AND_DELETE", true));
		assertTrue(service.isItemCached("a") && service.isItemCached("b"));
		assertFalse(app.getFileStreamPath("m3").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_m3", false));
		assertEquals("[AudioCache.LOADED]", got.toString());
	}

	/**
	 * A DOWNLOADED from the downloader that names a cache file other than the current one starts
	 * AudioCacheUpdater for that file.
	 */
	@Test public void updateAnotherFile() throws Exception {
		writeFile("u4", "old");
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "AUDIO_CACHE_FILENAME", "u4")
				.putExtra(X + "FROM_URI", "k").putExtra(X + "TO_PATH", "/d/song")
				.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", pi));
		// Delivers the downloader broadcast so the service can start the updater.
		shadowOf(Looper.getMainLooper()).idle();
		run(AudioCacheUpdater.class, null);
		AudioCacheMap m = AudioCacheLoader.read(app, "u4");
		// The updater keeps the old key and adds the new one, storing only the last segment of
		// TO_PATH: "/d/song" becomes "song". The service then rebroadcasts DOWNLOADED and fires
		// the autoplay PendingIntent, seen here as the "play" broadcast.
		assertTrue(m.isCached("old") && m.isCached("k"));
		assertEquals("song", m.getFilename("k"));
		assertEquals("[AudioCache.DOWNLOADED]", got.toString());
		assertEquals("/d/song", last.getStringExtra(X + "TO_PATH"));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	/**
	 * With ONLY_IF_CHANGED, nothing starts while the cache is unchanged. A status change makes one
	 * save start. Once that save has run, the next request again starts nothing.
	 */
	@Test public void onlyIfChanged() throws Exception {
		command("SAVE_CACHE", "o5", true);
		assertNull(shadowOf(app).getNextStartedService());
		service.setItemStatus("k", CacheItem.Status.QUEUED);
		command("SAVE_CACHE", "o5", true);
		run(AudioCacheSaver.class, null);
		command("SAVE_CACHE", "o5", true);
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Saver and loader replies name x6 and x7, while the service waits on r6 and r7. Only the
	 * workers' own ERROR and FILE_NOT_FOUND appear, and the service adds no reply of its own.
	 */
	@Test public void repliesForAnotherFileIgnored() throws Exception {
		command("SAVE_CACHE", "r6", false);
		command("LOAD_CACHE", "r7", false);
		// Drops the two jobs the commands really started, so run() uses the hand-made intents.
		shadowOf(app).clearStartedServices();
		run(AudioCacheSaver.class, to(AudioCacheSaver.class, "x6"));
		run(AudioCacheLoader.class, to(AudioCacheLoader.class, "x7"));
		assertEquals("[AudioCacheSaver.ERROR, AudioCacheLoader.FILE_NOT_FOUND]", got.toString());
	}
}
