/*
 * Each test sends actions to the service through onStartCommand. fetch() then runs the
 * FileDownloader the service started, against an in-process HTTP server. A local receiver collects
 * every broadcast, and last() picks the newest of a given kind. AsyncTasks run inline and the main
 * looper is idled after each step, so assertions see the settled state. Downloaded files are
 * tracked and deleted after each test.
 */
package net.evrito.laura.adam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService's download side, with FileDownloader fetching from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * A prefixes the service's actions and broadcasts, and X prefixes extra keys.
	 */
	private static final String A = "net.evrito.laura.adam.AudioCache.", X = "net.evrito.laura.adam.extra.";
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Paths of downloaded files, removed in tearDown.
	 */
	private final List<String> files = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			got.add(i);
		}
	};
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService svc;
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, so it is volatile for
	 * visibility.
	 */
	private volatile String accept;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Serves its path as the body: "text/html" for *html, 404 for *404, audio otherwise.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The body is the request path itself, so "/a.mp3" gives a 6-byte response, which the
		// first test checks as TOTAL_BYTES.
		server.createContext("/", x -> {
			accept = x.getRequestHeaders().getFirst("Accept");
			String p = x.getRequestURI().getPath();
			x.getResponseHeaders().set("Content-Type", p.endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length is p.length(), which matches the byte count only because the
			// paths used are ASCII.
			x.sendResponseHeaders(p.endsWith("404") ? 404 : 200, p.length());
			x.getResponseBody().write(p.getBytes());
			x.close();
		});
		server.start();
		// Port 0 lets the system pick a free port; the URL is built from the port actually bound.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		IntentFilter f = new IntentFilter("net.evrito.laura.adam.FileDownloader.broadcast.PROGRESS");
		for(String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE"}) {
			f.addAction(A + "broadcast." + a);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		svc = controller.get();
		// AsyncTasks now run on the calling thread instead of a background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
		for(String p : files) {
			new File(p).delete();
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts an action for one cache key, passed as FROM_URI.
	 */
	private void start(String action, String k) {
		start(new Intent(A + "action." + action).putExtra(X + "FROM_URI", k));
	}

	private void start(Intent i) {
		// Start id 1 for every command; idling delivers whatever the service posted to the main
		// looper.
		svc.onStartCommand(i, 0, 1);
		idle();
	}

	/** Runs the FileDownloader that the service started, as Android would. */
	private Intent fetch() {
		// Fails if the next started service is not a downloader, for example when the service
		// started a saver first.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), i.getComponent().getClassName());
		Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
		// TO_PATH is recorded before the download runs, so even failed downloads get cleaned up.
		files.add(i.getStringExtra(X + "TO_PATH"));
		idle();
		return i;
	}

	/**
	 * Scans every broadcast and keeps the latest one whose action ends in "." + event. It returns
	 * null if none matched.
	 */
	private Intent last(String event) {
		Intent r = null;
		for(Intent i : got) {
			if(i.getAction().endsWith("." + event)) {
				r = i;
			}
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		return ((LocalBinder<AudioCacheService>)svc.onBind(new Intent())).getService();
	}

	@Test
	public void downloadCachesAndAutoplays_thenAlreadyInCache() throws Exception {
		String k = url + "a.mp3";
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		start(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", k).putExtra(X + "AUTOPLAY", true)
				.putExtra(X + "AUTOPLAY_INTENT", pi));
		fetch();
		assertEquals("audio/*", accept);
		assertEquals(6, last("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
		String path = last("DOWNLOADED").getStringExtra(X + "TO_PATH");
		assertEquals(svc.getItemPath(k), path);
		assertEquals("/a.mp3", new String(Files.readAllBytes(new File(path).toPath())));
		assertTrue(svc.isItemCached(k));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

		start("DOWNLOAD", k);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void deleteGivesDeleted_orErrorWhenTheFileStays() throws Exception {
		String k = url + "d.mp3";
		start("DOWNLOAD", k);
		File f = new File(fetch().getStringExtra(X + "TO_PATH"));
		start("DELETE", k);
		assertEquals(f.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(f.exists() || svc.isItemCached(k));

		start("DOWNLOAD", k);
		fetch();
		// A non-empty folder in place of the file cannot be deleted.
		File child = new File(f, "x");
		// Swaps the file for a folder that holds a child, so the second DELETE fails and reports
		// the unable_to_delete_file message.
		assertTrue(f.delete() && f.mkdir() && child.createNewFile());
		start("DELETE", k);
		assertEquals(app.getString(R.string.unable_to_delete_file, f.getPath()),
				last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		// Cleared by hand, since File.delete in tearDown cannot remove a non-empty folder.
		assertTrue(child.delete() && f.delete());
	}

	@Test
	public void setItemBroadcastsStatusChange() {
		String k = url + "s";
		// STATUS is passed as the enum's name. The STATUS_CHANGE broadcast carries the key in FILE
		// and the status name in STATUS.
		start(new Intent(A + "action.SET_ITEM").putExtra(X + "FROM_URI", k).putExtra(X + "STATUS", "QUEUED"));
		assertEquals(k, last("STATUS_CHANGE").getStringExtra(X + "FILE"));
		assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
		assertEquals(CacheItem.Status.QUEUED, svc.getItem(k).status);
	}

	@Test
	public void boundClientReadsAndSetsItems() {
		AudioCacheService s = bind();
		String k = url + "b";
		// Progress and status set through the binder are broadcast like SET_ITEM, and the item
		// keeps progress 40.
		s.setProgressStatus(k, 40, CacheItem.Status.DOWNLOADING);
		s.setItemFlag(k, true);
		idle();
		assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
		assertEquals(40, s.getItem(k).progress);
		assertTrue(s.containsItem(k) && s.isItemCached(k));
		// requestDownload answers true and starts a downloader whose target lies in the cache
		// directory.
		assertTrue(s.requestDownload(url + "c"));
		assertEquals(s.getCacheDirectory(), new File(fetch().getStringExtra(X + "TO_PATH")).getParent());
	}

	@Test
	public void pendingKeyOnce_lastDownloadEndingSavesAndLeavesForeground() {
		// The registered map becomes current, so the final save names "rules".
		AudioCacheService.registerMap("rules", new AudioCacheMap(8, null));
		bind().switchCache("rules", false);
		// Key 1 is requested twice, but only two downloads start: the second fetch is already key
		// 2. The service stays in foreground between them. After the last one ends, a saver for
		// the current cache starts and foreground stops.
		start("DOWNLOAD", url + "1");
		start("DOWNLOAD", url + "1");
		start("DOWNLOAD", url + "2");
		fetch();
		assertFalse(shadowOf(svc).isForegroundStopped());
		assertEquals(url + "2", fetch().getStringExtra(X + "FROM_URI"));
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("rules", save.getStringExtra(X + "FILENAME"));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void evictionPastCapacityDeletesTheEldestFile() {
		AudioCacheService s = bind();
		// The map is built with 1 here, and queuing a second key after the first download evicts
		// the first. That gives DELETED with its path, removes the file and drops the key.
		AudioCacheService.registerMap("evict", new AudioCacheMap(1, null));
		s.switchCache("evict", false);
		String k = url + "e";
		start("DOWNLOAD", k);
		String path = fetch().getStringExtra(X + "TO_PATH");
		s.setItemStatus(url + "f", CacheItem.Status.QUEUED);
		idle();
		assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists() || s.containsItem(k));
	}

	@Test
	public void unacceptableTypeOrHttpErrorGivesError() {
		// A text/html reply and an HTTP 404 each end in ERROR, with the downloader's message in
		// FILE. The item gets status ERROR and is not cached. Once both are done, foreground has
		// stopped.
		for(String p : new String[] {"page.html", "gone404"}) {
			String k = url + p;
			start("DOWNLOAD", k);
			fetch();
			// The service puts a downloader's message in FILE.
			assertTrue(last("ERROR").getStringExtra(X + "FILE").contains(p.endsWith("html") ? "text/html" : "HTTP 404"));
			assertEquals(CacheItem.Status.ERROR, svc.getItem(k).status);
			assertFalse(svc.isItemCached(k));
		}
		assertTrue(shadowOf(svc).isForegroundStopped());
	}
}
