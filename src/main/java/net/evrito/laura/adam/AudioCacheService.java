/*
 * Keeps a cache of downloaded audio items, keyed by source URI, in an AudioCacheMap and runs the
 * downloads, saves and loads of that map through the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Requests arrive as start intents in
 * onStartCommand or as direct calls through the LocalBinder returned by onBind. Results come back
 * as local broadcasts to four inner receivers registered in onCreate. These receivers update item
 * status, the pendingDownloads set and the activeDownloads count, then rebroadcast AudioCache
 * events to listeners. currentMap and currentFilename name the live cache, savingFilename and
 * loadingFilename block duplicate saves and loads, and lastChangeTime against lastSaveTime decides
 * whether a save is needed.
 */
package net.evrito.laura.adam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

	/**
	 * Keys of downloads this service is tracking. The set is created lazily and set back to null
	 * whenever a removal empties it, so every reader must allow null, as isPending does.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the cache file behind currentMap, empty until switchCache sets it. Download intents
	 * carry it, so completion broadcasts can be matched back to it through isCurrent.
	 */
	String currentFilename = "";

	/**
	 * File to load once the running save ends. The saver receiver starts it and then clears it,
	 * and loadCache clears it when it starts that same file.
	 */
	private String pendingLoad = "";

	/**
	 * Attached to each map the service adopts. It turns a deletion result into a DELETED broadcast
	 * or into an ERROR broadcast with a formatted message.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {

		@Override
		public final void onDeleted(String k, String to, boolean result) {
			if(result) {
				broadcastDeleted(k, to);
			} else {
				broadcastErrorMessage(k, getString(R.string.unable_to_delete_file, to));
			}
		}
	};

	/**
	 * The field initializer runs before onCreate. deleteListener is declared above it, so it is
	 * already set when passed in here. onCreate attaches statusListener to this map.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), deleteListener);

	/**
	 * Assigned in onCreate, and every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Optional extra observer. It gets each status change after the broadcast is sent, and only
	 * when it is non-null.
	 */
	private StatusListener listener;
	/**
	 * Attached to currentMap. Each change stamps lastChangeTime, which makes isChanged true until
	 * a later save is confirmed, and sends STATUS_CHANGE with the enum name of the status and the
	 * item key.
	 */
	private StatusListener statusListener = new StatusListener() {

		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction("net.evrito.laura.adam.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.evrito.laura.adam.extra.STATUS", status.name());
			intent.putExtra("net.evrito.laura.adam.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if(listener != null) {
				listener.onStatusChanged(key, status);
			}
		}

	};

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads holding the service in the foreground. showForeground increments it and terminal
	 * events decrement it. It is clamped at zero, and reaching zero triggers saveIfChanged and
	 * stopForeground(true).
	 */
	private int activeDownloads;
	/**
	 * Millisecond stamps compared by isChanged. For example, a change at 1000 followed by a
	 * confirmed save at 1500 means nothing is pending, and a new change at 2000 makes it pending
	 * again.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles FileDownloader broadcasts. Each branch first needs a non-empty FROM_URI key and
	 * proof that the event belongs here: either its AUDIO_CACHE_FILENAME equals currentFilename,
	 * or currentMap holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String fn = intent.getStringExtra("net.evrito.laura.adam.extra.AUDIO_CACHE_FILENAME");
			// False when the filename extra is missing, so such events can only match by key.
			boolean isCurrent = fn != null && fn.equals(currentFilename);
			if("net.evrito.laura.adam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String k = intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI");
				if(k != null && k.length() > 0) {
					// Marks the item as pending so its later terminal event counts down
					// activeDownloads, then relays the event as AudioCache DOWNLOADING with the
					// same URI and path.
					if(isCurrent || currentMap.contains(k)) {
						final String to = intent.getStringExtra("net.evrito.laura.adam.extra.TO_PATH");
						currentMap.setStatus(k, CacheItem.Status.DOWNLOADING);
						addPendingDownload(k);
						final Intent bi = new Intent();
						bi.setAction("net.evrito.laura.adam.AudioCache.broadcast.DOWNLOADING");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra("net.evrito.laura.adam.extra.FROM_URI", k);
						bi.putExtra("net.evrito.laura.adam.extra.TO_PATH", to);
						broadcastManager.sendBroadcast(bi);
					}
				}
			}
			if("net.evrito.laura.adam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String k = intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI");
				if(k != null && k.length() > 0) {
					boolean isRunning = false;
					if(isCurrent || currentMap.contains(k)) {
						isRunning = true;
						final String to = intent.getStringExtra("net.evrito.laura.adam.extra.TO_PATH");
						// Sets the item flag to true. deleteItem sets it back to false once the
						// file is removed.
						currentMap.setFlag(k, true);
						currentMap.setStatus(k, CacheItem.Status.DOWNLOADED);
						// Sends the PendingIntent the requester supplied. A cancelled
						// PendingIntent is swallowed, so completion handling goes on.
						if(intent.getBooleanExtra("net.evrito.laura.adam.extra.AUTOPLAY", false)) {
							final PendingIntent pi = intent.getParcelableExtra(
									"net.evrito.laura.adam.extra.AUTOPLAY_INTENT");
							if(pi != null) {
								try {
									pi.send();
								} catch(final PendingIntent.CanceledException ex) {
								}
							}
						}
						// The decrement decision must be made before the key is removed below,
						// because isPending(k) turns false once it is gone.
						if(!isCurrent && !isPending(k)) {
							isRunning = false;
						}
						if(pendingDownloads != null) {
							pendingDownloads.remove(k);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(k, to);
						// Only downloads started for the current file or still pending release a
						// foreground slot. A stray completion leaves the count alone.
						if(isRunning) {
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs for any download not started for the current file, even when the block
					// above also handled the key. The updater reports back through
					// AudioCacheUpdaterReceiver.
					if(!isCurrent) {
						// the download belongs to another cache file, let the updater record it there
						final String to = intent.getStringExtra("net.evrito.laura.adam.extra.TO_PATH");
						// The hand-off needs the owning filename, the key and the target path, all
						// non-empty, otherwise it is skipped.
						if(fn != null && fn.length() > 0 && k != null && k.length() > 0 && to != null &&
								to.length() > 0) {
							final Intent ucIntent = new Intent(
									"net.evrito.laura.adam.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								// Copies every extra from the downloader broadcast, such as
								// AUTOPLAY and AUTOPLAY_INTENT. The explicit puts after it
								// overwrite any extras with the same name.
								ucIntent.putExtras(intent.getExtras());
							}
							ucIntent.putExtra("net.evrito.laura.adam.extra.AUDIO_CACHE_FILENAME", fn);
							ucIntent.putExtra("net.evrito.laura.adam.extra.KEY", k);
							ucIntent.putExtra("net.evrito.laura.adam.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this,
									ucIntent);
						}
					}
				}
			} else if("net.evrito.laura.adam.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String k = intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI");
				if(k != null && k.length() > 0) {
					if(isCurrent || currentMap.contains(k)) {
						final long bytesRead = intent.getLongExtra("net.evrito.laura.adam.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("net.evrito.laura.adam.extra.TOTAL_BYTES", 0);
						final String to = intent.getStringExtra("net.evrito.laura.adam.extra.TO_PATH");
						// Shows only the last path segment, after the last '/' or, if there is
						// none, after the last '\'. For example, "/data/cache/a1.mp3" becomes
						// "a1.mp3", and a path with no separator is shown whole.
						String sub = "";
						if(to != null) {
							sub = to;
							int i = sub.lastIndexOf('/');
							if(i < 0) {
								i = sub.lastIndexOf('\\');
							}
							if(i >= 0) {
								sub = sub.substring(i + 1);
							}
						}
						// Both byte counts are cast to int for the notification progress bar. A
						// missing TOTAL_BYTES gives a maximum of 0.
						final Notification n = getNotificationBuilder().setContentText(sub).setProgress(
								(int)totalBytes, (int)bytesRead, false).build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place rather than a second one being added.
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			} else if("net.evrito.laura.adam.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String k = intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI");
				if(k != null && k.length() > 0) {
					boolean isRunning = false;
					if(isCurrent || currentMap.contains(k)) {
						// Unlike DOWNLOADED, the pending check and the removal happen inside one
						// condition, so the decrement decision is already fixed when the key
						// leaves the set.
						currentMap.setStatus(k, CacheItem.Status.CANCELLED);
						if(isCurrent || isPending(k)) {
							isRunning = true;
							if(pendingDownloads != null) {
								pendingDownloads.remove(k);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
						}
						if(isRunning) {
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if("net.evrito.laura.adam.FileDownloader.broadcast.ERROR".equals(action)) {
				final String k = intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI");
				if(k != null && k.length() > 0) {
					if(isCurrent || currentMap.contains(k)) {
						boolean isRunning = false;
						currentMap.setStatus(k, CacheItem.Status.ERROR);
						// A non-empty downloader message is sent in the FILE extra, while
						// broadcastError sends an empty FILE. Either way listeners get the same
						// ERROR action.
						final String errorMessage = intent.getStringExtra("net.evrito.laura.adam.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							final Intent ei = new Intent();
							ei.setAction("net.evrito.laura.adam.AudioCache.broadcast.ERROR");
							ei.addCategory(Intent.CATEGORY_DEFAULT);
							ei.putExtra("net.evrito.laura.adam.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(ei);
						} else {
							broadcastError();
						}
						// Same countdown as for cancellation: only a current or pending download
						// releases its foreground slot.
						if(isCurrent || isPending(k)) {
							isRunning = true;
							if(pendingDownloads != null) {
								pendingDownloads.remove(k);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
						}
						if(isRunning) {
							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Reacts only to results for savingFilename, the file startSaver last started. Results for any
	 * other file are ignored. All three outcomes clear savingFilename so that file can be saved
	 * again, then start any pendingLoad.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("net.evrito.laura.adam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fn = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
				if(fn != null && fn.equals(savingFilename)) {
					final Intent si = new Intent();
					// Stamped when the confirmation arrives, so isChanged compares later changes
					// against this moment.
					lastSaveTime = System.currentTimeMillis();
					si.setAction("net.evrito.laura.adam.AudioCache.broadcast.SAVED");
					si.addCategory(Intent.CATEGORY_DEFAULT);
					si.putExtra("net.evrito.laura.adam.extra.FILENAME", fn);
					broadcastManager.sendBroadcast(si);
					savingFilename = "";
					if(pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if("net.evrito.laura.adam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fn = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
				if(fn != null && fn.equals(savingFilename)) {
					broadcastCancelled(fn);
					savingFilename = "";
					if(pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if("net.evrito.laura.adam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fn = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
				if(fn != null && fn.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file's map into the
	 * live cache. Any other load is accepted only for loadingFilename, the file loadCache last
	 * started.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("net.evrito.laura.adam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					if(intent.getBooleanExtra("net.evrito.laura.adam.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded map into the current one, then drop the loaded file
						boolean shouldBroadcast = false;
						// The merge only applies to a file other than the current one whose map is
						// present in the registry. Otherwise nothing is broadcast.
						if(filename.length() > 0 && !filename.equals(currentFilename)) {
							final AudioCacheMap map = getMap(filename);
							if(map != null) {
								if(map != null) {
									map.deleteCallback = deleteListener;
									map.statusListener = statusListener;
									if(map != currentMap && currentMap != null) {
										// The loaded map merges in the current one and then
										// replaces it, so items from both files live in one map.
										map.merge(currentMap);
									}
									currentMap = map;
									// Registered under the current name, so
									// getMap(currentFilename) now returns the merged map.
									registerMap(currentFilename, currentMap);
								}
								final File fl = getFileStreamPath(filename);
								final String path = fl.getAbsolutePath();
								if(fl.exists()) {
									// The result of the background deletion is ignored. The
									// preference mark and the registry removal below happen right
									// away.
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public final void onResult(final boolean result) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if(filename.length() > 0) {
									if(cacheMaps != null) {
										// Drops the merged-away file from the registry so a later
										// getMap on that name finds nothing.
										cacheMaps.remove(filename);
									}
								}
								shouldBroadcast = true;
							}
						}
						if(shouldBroadcast) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if(filename.equals(loadingFilename)) {
						// Adopts the map the loader registered and merges the previous current map
						// into it. loadingFilename is cleared only after this, so if no map was
						// registered, switchCache's own loadCache call sees the same name and
						// starts no second load.
						switchCache(filename, true);
						if(filename.equals(pendingLoad)) {
							pendingLoad = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if("net.evrito.laura.adam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fn = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
				if(fn != null && fn.equals(loadingFilename)) {
					broadcastCancelled(fn);
					loadingFilename = "";
				}
			} else if("net.evrito.laura.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fn = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
				// A missing file in a merge is only recorded in preferences. For a normal load it
				// becomes an ERROR broadcast.
				if(intent.getBooleanExtra("net.evrito.laura.adam.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fn);
				} else if(fn != null && fn.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if("net.evrito.laura.adam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fn = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
				// Errors from merge loads are ignored, and only the load being waited for reports
				// an error.
				if(!intent.getBooleanExtra("net.evrito.laura.adam.extra.MERGE_AND_DELETE", false)) {
					if(fn != null && fn.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles results of AudioCacheUpdater, which records downloads that belonged to another cache
	 * file. Pending keys release their foreground slot here, and SAVED always ends in a DOWNLOADED
	 * broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("net.evrito.laura.adam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String k = intent.getStringExtra("net.evrito.laura.adam.extra.KEY");
				if(k != null && k.length() > 0) {
					final String to = intent.getStringExtra("net.evrito.laura.adam.extra.PATH");
					if(intent.getBooleanExtra("net.evrito.laura.adam.extra.AUTOPLAY", false)) {
						final PendingIntent pi = intent.getParcelableExtra(
								"net.evrito.laura.adam.extra.AUTOPLAY_INTENT");
						if(pi != null) {
							try {
								pi.send();
							} catch(final PendingIntent.CanceledException ex) {
							}
						}
					}
					// If the downloader receiver already removed this key, only the DOWNLOADED
					// broadcast below is sent, so the count is not decremented twice for one key.
					if(isPending(k)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(k);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(k, to);
						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(k, to);
					}
				}
			} else if("net.evrito.laura.adam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String k = intent.getStringExtra("net.evrito.laura.adam.extra.KEY");
				if(k != null && k.length() > 0) {
					if(isPending(k)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(k);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("net.evrito.laura.adam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String k = intent.getStringExtra("net.evrito.laura.adam.extra.KEY");
				if(k != null && k.length() > 0) {
					if(isPending(k)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(k);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Wraps this service so in-process clients can call the AudioCacheControl methods
		// directly.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// On API 26 and above, the "audio_cache" channel must exist before
		// getNotificationBuilder's notifications are posted. It is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the shared AudioCacheMap.defaultMap so the listeners set below are not attached
		// to that shared instance.
		if(currentMap == null || currentMap == AudioCacheMap.defaultMap) {
			currentMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), deleteListener);
		}
		currentMap.statusListener = statusListener;

		// Each receiver is registered once, guarded by its null check. The saver and loader guards
		// are reset to empty so no stale name blocks the first save or load.
		if(downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.evrito.laura.adam.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.evrito.laura.adam.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.evrito.laura.adam.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.evrito.laura.adam.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.evrito.laura.adam.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.evrito.laura.adam.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.evrito.laura.adam.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.evrito.laura.adam.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if(loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.evrito.laura.adam.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.evrito.laura.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.evrito.laura.adam.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.evrito.laura.adam.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if(updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.evrito.laura.adam.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.evrito.laura.adam.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.evrito.laura.adam.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Unregisters all receivers, then saves pending changes. savingFilename is cleared first, so
	 * the guard in startSaver cannot block this final save. Clearing the listeners stops a map
	 * still held in cacheMaps from calling back into the destroyed service.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if(currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteCallback = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent i) {
		super.onTaskRemoved(i);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Dispatches on the action. START only brings the service up. SAVE_CACHE and LOAD_CACHE
		// fall back to currentFilename when FILENAME is empty, and ONLY_IF_CHANGED skips the save
		// when isChanged is false.
		final String action = intent.getAction();
		if(action.equals("net.evrito.laura.adam.AudioCache.action.START")) {
		} else if(action.equals("net.evrito.laura.adam.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null &&
					currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("net.evrito.laura.adam.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || isChanged()) {
				saveCache(filename);
			}
		} else if(action.equals("net.evrito.laura.adam.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("net.evrito.laura.adam.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null &&
					currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if(action.equals("net.evrito.laura.adam.AudioCache.action.SET_ITEM")) {
			// STATUS must be the exact name of a CacheItem.Status constant. Enum.valueOf throws
			// for any other value or for null.
			setItemStatus(intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI"),
					CacheItem.Status.valueOf(intent.getStringExtra("net.evrito.laura.adam.extra.STATUS")));
		} else if(action.equals("net.evrito.laura.adam.AudioCache.action.DOWNLOAD")) {
			final String k = intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("net.evrito.laura.adam.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("net.evrito.laura.adam.extra.AUTOPLAY", false);
			final PendingIntent pi = intent.getParcelableExtra("net.evrito.laura.adam.extra.AUTOPLAY_INTENT");
			download(k, overwrite, autoplay, pi);
		} else if(action.equals("net.evrito.laura.adam.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("net.evrito.laura.adam.extra.FROM_URI"));
		}
		// START_NOT_STICKY: after being killed, the service is not recreated just to redeliver
		// this command.
		return START_NOT_STICKY;
	}

	static int getDefaultSize() {
		// Capacity given to every new AudioCacheMap the service creates.
		return 1024;
	}

	/**
	 * Static registry from filename to map, shared by every service instance in the process. It is
	 * created lazily in registerMap, and a ConcurrentHashMap allows access from other threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * An empty or null name is ignored, and a null map removes the entry for that name.
	 */
	public static void registerMap(final String fn, final AudioCacheMap map) {
		if(fn != null && fn.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheMaps != null) {
				if(map != null) {
					cacheMaps.put(fn, map);
				} else {
					cacheMaps.remove(fn);
				}
			}
		}
	}

	private String savingFilename;
	private String loadingFilename;

	/**
	 * Writes true under "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences. For example, "cache2" is stored under "notfound_cache2". apply() persists the
	 * write asynchronously.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if(filename != null && filename.length() > 0) {
			final SharedPreferences sp = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if(sp != null) {
				final SharedPreferences.Editor editor = sp.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips a file already being saved. Otherwise it registers the map under the filename, records
	 * savingFilename before starting the service so repeated calls are skipped, and passes only
	 * the filename to AudioCacheSaver.
	 */
	private void startSaver(final String filename, final AudioCacheMap map) {
		if(filename != null && filename.length() > 0) {
			if(map != null) {
				if(!filename.equals(savingFilename)) {
					final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
					AudioCacheService.registerMap(filename, map);
					saverIntent.putExtra("net.evrito.laura.adam.extra.FILENAME", filename);
					savingFilename = filename;
					ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map is registered, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getMap(final String fn) {
		if(fn != null && fn.length() > 0) {
			if(cacheMaps != null) {
				return cacheMaps.get(fn);
			}
		}
		return null;
	}

	/**
	 * Saves currentMap to currentFilename only after unsaved changes. startSaver ignores an empty
	 * name, so nothing happens before a cache file is switched in.
	 */
	private void saveIfChanged() {
		if(isChanged()) {
			startSaver(currentFilename, currentMap);
		}
	}

	private void broadcastAlreadyCached(final String k, final String to) {
		final Intent bi = new Intent();
		bi.setAction("net.evrito.laura.adam.AudioCache.broadcast.ALREADY_IN_CACHE");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("net.evrito.laura.adam.extra.FROM_URI", k);
		bi.putExtra("net.evrito.laura.adam.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(bi);
	}

	private boolean isChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. The download and progress code change the content text and progress
	 * on this same builder. The channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showForeground(final Notification n) {
		// Each download started counts one active download and puts the service in the
		// foreground. The receivers decrement on DOWNLOADED, CANCELLED or ERROR and
		// leave the foreground once the count reaches zero.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * Created lazily because removals set the set back to null when it empties. Being a set, it
	 * holds a key only once however often it is added.
	 */
	private void addPendingDownload(final String k) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(k);
	}

	/**
	 * Saves whether or not anything changed. A name other than currentFilename also registers
	 * currentMap under that name.
	 */
	final void saveCache(final String filename) {
		startSaver(filename, currentMap);
	}

	/**
	 * These setters delegate to currentMap and do nothing once onDestroy has cleared it.
	 */
	public final void setProgress(final String k, final int progress) {
		if(currentMap != null) {
			currentMap.setProgress(k, progress);
		}
	}

	public final void setProgressStatus(final String k, final int progress, final CacheItem.Status status) {
		if(currentMap != null) {
			currentMap.setProgressWithStatus(k, progress, status);
		}
	}

	final void broadcastDownloaded(final String k, final String to) {
		final Intent bi = new Intent();
		bi.setAction("net.evrito.laura.adam.AudioCache.broadcast.DOWNLOADED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("net.evrito.laura.adam.extra.FROM_URI", k);
		bi.putExtra("net.evrito.laura.adam.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(bi);
	}

	public final void setItemStatus(final String k, final CacheItem.Status status) {
		if(currentMap != null) {
			currentMap.setStatus(k, status);
		}
	}

	/**
	 * With no registered map, it starts a fresh empty map, registers it and asks the loader to
	 * fill it, and doMerge is ignored. With a registered map, it attaches listeners and, if asked,
	 * merges the old map into it. currentFilename is updated last in both cases.
	 */
	final void switchCache(final String filename, final boolean doMerge) {
		AudioCacheMap map = getMap(filename);
		if(map == null) {
			currentMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), deleteListener);
			currentMap.statusListener = statusListener;
			AudioCacheService.registerMap(filename, currentMap);
			loadCache(filename);
		} else {
			map.deleteCallback = deleteListener;
			map.statusListener = statusListener;
			if(doMerge) {
				if(currentMap != null && map != currentMap) {
					map.merge(currentMap);
				}
			}
			currentMap = map;
		}
		currentFilename = filename;
	}

	/**
	 * Returns true when the key is already pending, already on disk, or a download was started. It
	 * returns false for an empty key, no map, or no connection. overwrite only skips the
	 * already-cached check, and a cached entry whose file is missing is downloaded again.
	 */
	@Override
	public final boolean download(final String k, boolean overwrite,
			boolean autoplay, PendingIntent autoplayIntent) {
		if(isPending(k)) {
			return true;
		}
		if(currentMap != null) {
			if(k != null && k.length() > 0) {
				if(overwrite || !currentMap.isCached(k)) {
				} else {
					final String to = currentMap.getPath(k);
					final File fl = new File(to);
					// The file is checked on disk. Only a file that exists counts as cached,
					// marking the item READY and sending ALREADY_IN_CACHE.
					if(fl.exists()) {
						currentMap.setStatus(k, CacheItem.Status.READY);
						broadcastAlreadyCached(k, to);
						return true;
					}
				}
				// When ConnectivityChecker.isAvailable() returns false, nothing is queued and the
				// method falls through to return false.
				if(ConnectivityChecker.isAvailable()) {
					currentMap.setStatus(k, CacheItem.Status.QUEUED);
					final File f = new File(currentMap.getDirectory());
					f.mkdirs();
					final String fn = currentMap.generateFilename(k);
					currentMap.setFilename(k, fn);
					final Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("net.evrito.laura.adam.extra.FROM_URI", k);
					downloadIntent.putExtra("net.evrito.laura.adam.extra.TO_PATH", currentMap.getPath(k));
					downloadIntent.putExtra("net.evrito.laura.adam.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("net.evrito.laura.adam.extra.AUTOPLAY", autoplay);
					// The downloader echoes this back in its broadcasts, so FileDownloaderReceiver
					// can decide isCurrent.
					downloadIntent.putExtra("net.evrito.laura.adam.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloadIntent.putExtra("net.evrito.laura.adam.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoplayIntent != null) {
						downloadIntent.putExtra("net.evrito.laura.adam.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					downloadIntent.putExtra("net.evrito.laura.adam.extra.OVERWRITE", false);
					final ArrayList<String> bad = new ArrayList<String>();
					bad.add("text/html");
					downloadIntent.putStringArrayListExtra("net.evrito.laura.adam.extra.UNACCEPTABLE_MIME_TYPES", bad);
					final NotificationCompat.Builder b = getNotificationBuilder();
					// The service goes foreground before the downloader starts, and the key is
					// marked pending only after that.
					showForeground(b.setContentText("").build());
					startService(downloadIntent);
					addPendingDownload(k);
					return true;
				}
			}
		}
		return false;
	}

	public final String getCacheDirectory() {
		return currentMap != null ? currentMap.getDirectory() : "";
	}

	/**
	 * Skips a file already being loaded. Its loader receiver clears loadingFilename on any
	 * outcome. The loader is started with plain startService, not as a foreground service.
	 */
	final void loadCache(final String filename) {
		if(filename != null && filename.length() > 0) {
			if(!filename.equals(loadingFilename)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.evrito.laura.adam.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if(filename.equals(pendingLoad)) {
					pendingLoad = "";
				}
			}
		}
	}

	final void broadcastDeleted(final String k, final String to) {
		final Intent bi = new Intent();
		bi.setAction("net.evrito.laura.adam.AudioCache.broadcast.DELETED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("net.evrito.laura.adam.extra.FROM_URI", k);
		bi.putExtra("net.evrito.laura.adam.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(bi);
	}

	public final void setItemFlag(final String k, final boolean flag) {
		if(currentMap != null) {
			currentMap.setFlag(k, flag);
		}
	}

	/**
	 * FILE is empty here, while broadcastErrorMessage puts the item key in FILE and the text in
	 * ERROR_MESSAGE.
	 */
	final void broadcastError() {
		final Intent e = new Intent();
		e.setAction("net.evrito.laura.adam.AudioCache.broadcast.ERROR");
		e.addCategory(Intent.CATEGORY_DEFAULT);
		e.putExtra("net.evrito.laura.adam.extra.FILE", "");
		broadcastManager.sendBroadcast(e);
	}

	final void broadcastErrorMessage(final String k, final String message) {
		final Intent e = new Intent();
		e.setAction("net.evrito.laura.adam.AudioCache.broadcast.ERROR");
		e.addCategory(Intent.CATEGORY_DEFAULT);
		e.putExtra("net.evrito.laura.adam.extra.ERROR_MESSAGE", message);
		e.putExtra("net.evrito.laura.adam.extra.FILE", k);
		broadcastManager.sendBroadcast(e);
	}

	/**
	 * False for a null key or when nothing is pending.
	 */
	final boolean isPending(final String k) {
		return pendingDownloads != null && k != null && pendingDownloads.contains(k);
	}

	/**
	 * Same as download without overwrite, autoplay or an autoplay intent.
	 */
	public final boolean requestDownload(final String k) {
		return download(k, false, false, null);
	}

	/**
	 * Returns false unless there is a map, a non-empty cached key and a connection reported by
	 * ConnectivityChecker. It returns true for any cached key, even when the path is empty. An
	 * existing file is deleted asynchronously, and the callback resets the item and broadcasts the
	 * outcome. A missing file resets the item at once, with no broadcast.
	 */
	public final boolean deleteItem(final String k) {
		if(currentMap != null) {
			if(k != null && k.length() > 0) {
				if(ConnectivityChecker.isAvailable()) {
					if(currentMap.isCached(k)) {
						final String p = currentMap.getPath(k);
						if(p != null && p.length() > 0) {
							final File f = new File(p);
							if(f.exists()) {
								// This local listener shadows the field of the same name and
								// handles only this one deletion.
								final FileDeleteTask.DeleteResultListener deleteListener = new FileDeleteTask.DeleteResultListener() {

									@Override
									public final void onResult(final boolean result) {
										if(result) {
											currentMap.setFlag(k, false);
											currentMap.setStatus(k, CacheItem.Status.READY);
											broadcastDeleted(k, p);
										} else {
											broadcastErrorMessage(k, getString(R.string.unable_to_delete_file, p));
										}
									}

								};
								new FileDeleteTask(deleteListener).execute(p);
							} else {
								currentMap.setFlag(k, false);
								currentMap.setStatus(k, CacheItem.Status.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * These getters answer from currentMap. Without a map they return CacheItem.empty(), false or
	 * an empty string.
	 */
	public final CacheItem getItem(final String k) {
		return currentMap != null ? currentMap.getItem(k) : CacheItem.empty();
	}

	public final boolean containsItem(final String k) {
		return currentMap != null ? currentMap.contains(k) : false;
	}

	public final boolean isItemCached(final String k) {
		return currentMap != null ? currentMap.isCached(k) : false;
	}

	public final String getItemPath(final String k) {
		return currentMap != null ? currentMap.getPath(k) : "";
	}

	public final String getItemFilename(final String k) {
		return currentMap != null ? currentMap.getFilename(k) : "";
	}

	final void broadcastLoaded(final String filename) {
		final Intent ib = new Intent();
		ib.setAction("net.evrito.laura.adam.AudioCache.broadcast.LOADED");
		ib.addCategory(Intent.CATEGORY_DEFAULT);
		ib.putExtra("net.evrito.laura.adam.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(ib);
	}

	/**
	 * Shared by cancelled saves and cancelled loads. The FILENAME extra tells which file it was.
	 */
	final void broadcastCancelled(final String filename) {
		final Intent ib = new Intent();
		ib.setAction("net.evrito.laura.adam.AudioCache.broadcast.CANCELLED");
		ib.addCategory(Intent.CATEGORY_DEFAULT);
		ib.putExtra("net.evrito.laura.adam.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(ib);
	}

}
