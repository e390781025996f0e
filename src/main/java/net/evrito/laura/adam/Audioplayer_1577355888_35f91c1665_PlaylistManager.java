/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Every step goes through
 * setStatus, which keeps the status both in a field and in SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any ContextWrapper without reaching
 * the service. The playlist that was loaded or expanded last lives in a static field. Later expand
 * and save requests read that field, so an expand or save only works after a load (or
 * setLoadedPlaylist) has filled it. Cancel intents are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
 */
package net.evrito.laura.adam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1577355888_35f91c1665_PlaylistManager
        extends IntentService
{
    // ===========================================================
    // Constants
    // ===========================================================
    private final static String ACTION_LOAD_PLAYLIST =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.action.LOAD";
    /**
     * Broadcast actions the service sends back. Every outgoing intent also gets CATEGORY_DEFAULT,
     * so receivers must accept that category.
     */
    private final static String ACTION_PLAYLIST_LOADED =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_EXPAND_PLAYLIST =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.action.EXPAND";
    private final static String ACTION_PLAYLIST_EXPANDED =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_SAVE_PLAYLIST =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.action.SAVE";
    private final static String ACTION_PLAYLIST_SAVED =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_CANCEL =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.action.CANCEL";
    private final static String ACTION_BROADCAST_ERROR =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for request and broadcast intents. Unlike the actions, these do not start with
     * ACTION_PREFIX.
     */
    private final static String EXTRA_MAX_PLAYLIST_AGE_MILLISECS =
            "com.example.audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID =
            "com.example.audio.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.example.audio.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_FILENAME =
            "com.example.audio.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID =
            "com.example.audio.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS =
            "com.example.audio.PlaylistManager.extra.STATUS";

	/**
	 * Key of the persisted status inside the preferences file named by SHARED_PREFERENCES_KEY.
	 */
	private final static String STATUS_KEY = "STATUS";
    /**
     * Every ACTION_ constant above starts with this prefix, so receivers can match all of this
     * service's actions by it.
     */
    private static final String ACTION_PREFIX =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager.";
    private final static String SHARED_PREFERENCES_KEY =
            "com.example.audio.Audioplayer_1577355888_35f91c1665.PlaylistManager";

    // ===========================================================
    // Fields
    // ===========================================================
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    // this is where the loaded or expanded playlist is, for loading and saving there are internal
    // instances of the PlaylistLoader:
    private static Playlist loadedPlaylist;
    /**
     * Replaced by each load, save or expand request, and cancelled from onStartCommand or
     * onDestroy on another thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to SharedPreferences. broadcastError and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;

    // ===========================================================
    // Constructors
    // ===========================================================
    public Audioplayer_1577355888_35f91c1665_PlaylistManager()
    {
        // Name of the worker thread that IntentService creates.
        super("Audioplayer_1577355888_35f91c1665_PlaylistManager");
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
    static Intent createLoadIntent(
            final Context context,
            final String filename
    ) {
        // Explicit intent, so it can only start this service.
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                context,
                Audioplayer_1577355888_35f91c1665_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis > 0. The 24-hour default in onHandleIntent applies only when this extra is
        // missing.
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or error and the data is
     * fresh enough. Every other outcome returns null and records the reason (STALE, NOT_FOUND or
     * ERROR_LOADING) through setStatus.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMillis
    ) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Time is taken before loading, so streamTime is the data's age at request time.
                // For example, maxAge 86,400,000 with a timestamp 90,000,000 ms before now gives
                // STALE. A timestamp in the future (negative age) is also treated as stale.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader without an error matches neither branch, so the status stays
                // LOADING. onHandleIntent then reports it as CANCELLED_LOADING.
                if(!loader.isCancelled() && loader.status != Playlist.PlaylistLoader.LoaderStatus.ERROR)
                {
                    final long streamTime = now - loader.timestamp;
                    if(
                            maxAgeMillis > 0 &&
                                    (streamTime < 0 || streamTime > maxAgeMillis)
                            ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
					{
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the loaded broadcast goes
						// out from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
                }
                else if(loader.status == Playlist.PlaylistLoader.LoaderStatus.ERROR)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fileNotFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers need only a context, not the running service. It
     * returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus
    readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        SHARED_PREFERENCES_KEY,
                        Context.MODE_PRIVATE
                );
        if(sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
        {
			status =
					PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Tells receivers which file was written. It is sent only after loader.save returns without an
     * exception.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * All failures share one action and differ only by the status name in EXTRA_STATUS. Null
     * filename or playlistId extras are left off, not sent as null.
     */
    private void broadcastError(
            final String filename,
            final String playlistId
    ) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
			intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE
        );
        if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(
                        key,
                        newStatus.name()
                );
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that the expand and save requests read.
     */
    static
    void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audioplayer_1577355888_35f91c1665_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }


    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader and written. Success sets SAVED and broadcasts the
     * filename. An IOException sets ERROR_SAVING and broadcasts an error instead.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename
    ) {
        if(playlist == null || filename == null || "".equals(filename))
        {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Only IOException is caught, so an unchecked exception from save skips both the SAVED and
        // ERROR_SAVING paths.
        boolean errorSaving = false;
		setStatus(PlaylistStatus.SAVING);
        loader =
                new Playlist.PlaylistLoader(playlist);
        if(loader == null)
        {
            return;
        }
        try {
            loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException ioException) {
            errorSaving = true;
            ioException.printStackTrace();
        }
        if(errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(STATUS_KEY, playlistStatus);
    }

    static
    Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static
    boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers waiting for a load also wait out an expansion.
     */
    static
    boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus ==
                PlaylistStatus.LOADING ||
                currentStatus ==
                        PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request can end by calling savePlaylist.
     */
    static
    boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
	    return currentStatus ==
                PlaylistStatus.SAVING ||
                currentStatus ==
                        PlaylistStatus.EXPANDING;
    }


    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onCreate() {
        // The broadcast helpers rely on this being set. onCreate runs before any onHandleIntent
        // call.
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
		// A running load is marked cancelled when the service is destroyed. A save in progress is
		// left alone, because savePlaylist also uses the loader field. A pending or running
		// expander is cancelled too.
		if(status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.status ==
                        Playlist.PlaylistLoader.LoaderStatus.PENDING ||
                loader.status ==
                        Playlist.PlaylistLoader.LoaderStatus.RUNNING)
        )
        {
            loader.status =
                    Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
        if(expander != null &&
                (expander.status ==
                        Playlist.PlaylistExpander.ExpanderStatus.PENDING ||
                        expander.status ==
                                Playlist.PlaylistExpander.ExpanderStatus.RUNNING
                )
        )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent runs to completion before the next queued one starts. CANCEL intents reach
        // here too, but their work was already done in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Loading
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 24 h = 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                final long maxAgeMillis =
                        intent.getLongExtra(
                                EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                                24L * 60L * 60L * 1000L
                        );
                // The filename check runs after LOADING is stored, so a bad request briefly shows
                // as loading before ERROR_LOADING.
                if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins even when a playlist was loaded. An expander left over from an
                // earlier expand request on this instance also counts if it was cancelled.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // Carries the reason that loadPlaylist stored, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding
				setStatus(PlaylistStatus.EXPANDING);
                // Resource ids stay 0 unless the intent supplies them.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                // Snapshot of the static playlist, so a concurrent setLoadedPlaylist cannot change
                // the source halfway through.
                final Playlist originalPlaylist = loadedPlaylist;
                if(originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0
                    );
                    titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0
                    );
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0
                    );
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0
                    );
                    final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be set. A null filename passes the empty check, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save =
                            !"".equals(savedFilename) &&
                                    intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false
                            );

                    final Playlist playlist;
                    // A cancel that arrived before expansion is reported here, and the later
                    // branches then stay silent, since !cancelled blocks the generic error.
                    if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        playlist = null;
                    } else if(originalPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.name
                            );
                            if(expander != null) {
                                // The four arrays are read by the ids from the intent and handed
                                // to addTracks together.
                                final String[] files =
                                        resources.getStringArray(
                                                filesResId
                                        );
                                final String[] titles =
                                        resources.getStringArray(
                                                titlesResId
                                        );
                                final String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId
                                        );
                                final String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesResId
                                        );

                                // The expanded playlist keeps the original's id, name and
                                // metadata. Only the tracks come from resources.
                                expander.description =
                                        originalPlaylist.description;
                                expander.category =
                                        originalPlaylist.category;
                                expander.author =
                                        originalPlaylist.author;
                                expander.artwork =
                                        originalPlaylist.artwork;
                                playlist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                    // A cancel seen by the expander overrides any result it built.
                    if (expander != null &&
                            expander.isCancelled()
                    ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                originalPlaylistId);
                    }
                    else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the original playlist. The broadcast carries the
                        // expanded one, which also replaces the static loadedPlaylist.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        broadcastPlaylistExpanded(playlist);
						if(save)
						{
							// The save runs after the expanded broadcast, so receivers get a
							// separate saved or error broadcast later.
							savePlaylist(playlist, savedFilename);
						}
                    }
                    else if(!cancelled)
                    {
						// Reached when no playlist was built and no cancel flag was set.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
				{
					// Expansion needs a playlist from an earlier load or from setLoadedPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saving
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. savePlaylist sets SAVING again and
                // handles a null playlist.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Canceled
				// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Also stores the playlist in the static field, which expand and save requests read later. It
     * reads loadedPlaylist.id, so the caller must pass a non-null playlist, as onHandleIntent
     * does.
     */
    private void broadcastPlaylistLoaded(
            final String filename, final Playlist loadedPlaylist
    ) {
        Intent playlistLoadedIntent = new Intent();
        // broadcast response:
        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1577355888_35f91c1665_PlaylistManager.loadedPlaylist = loadedPlaylist;
        playlistLoadedIntent.putExtra(
                EXTRA_FILENAME,
                filename
        );
        playlistLoadedIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                loadedPlaylist.id
        );

        broadcastManager.sendBroadcast(playlistLoadedIntent);
    }

    /**
     * A null playlist sends nothing. Otherwise the expanded playlist replaces the static one
     * before receivers are told its id.
     */
    private void broadcastPlaylistExpanded(
            final Playlist playlist
    ) {
        if(playlist != null)
        {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            expandedIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlist.id
            );
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }


    /**
     * Runs on the main thread when each intent arrives, before it waits in the worker queue. This
     * lets a cancel reach a loader or expander that is running at that moment. The intent is still
     * passed to super, so it is also queued for onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                {
                    loader.status =
                            Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
