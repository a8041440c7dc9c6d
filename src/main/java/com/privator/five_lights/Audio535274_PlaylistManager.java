/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names share one prefix. A LOAD
 * reads a file into the class-wide current playlist if the file is recent enough. An EXPAND builds
 * a larger playlist from the current one plus string-array resources, and can then save it. A SAVE
 * writes the current playlist to a file. Every state change goes through setStatus, which also
 * writes the status name to a private preferences file so the static helpers can read it from any
 * context. CANCEL requests are caught in onStartCommand before they are queued, and they set flags
 * that the running loader and expander check.
 */
package com.privator.five_lights;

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
public class Audio535274_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and preference-file names all come from this prefix. The preference file
	 * drops the trailing dot, giving "com.privator.five_lights.Audio535274.PlaylistManager".
	 */
	private static final String ACTION_PREFIX = "com.privator.five_lights.Audio535274.PlaylistManager.";
	/**
	 * Static accessor from which the action, broadcast and preferences names are all derived, so
	 * they stay under one prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
    // the value of the "status" is shared by all instances of this class,
    // and is stored in the SharedPreferences file for that purpose
    private static final String ACTION_LOAD = Audio535274_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = Audio535274_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = Audio535274_PlaylistManager.getActionPrefix() + "action.EXPAND";
    /**
     * CANCEL is matched in onStartCommand, before the intent reaches the queue, so it can
     * interrupt work already running on the worker thread; when onHandleIntent later dequeues it,
     * nothing happens.
     */
    private static final String ACTION_CANCEL = Audio535274_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys are built from their own literal prefix, not from ACTION_PREFIX, so changing
     * ACTION_PREFIX leaves them as they are.
     */
    private static final String EXTRA_FILENAME = "com.privator.five_lights.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource-id extras name string arrays that EXPAND reads; a missing extra reads as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum file age for LOAD: createLoadIntent puts 0, which turns the staleness check off,
     * while an intent lacking the extra gets 86400000 ms, i.e. 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.privator.five_lights.PlaylistManager.extra.STATUS";

    /**
     * Result broadcasts append PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
     * PLAYLIST_SAVED or ERROR to this prefix.
     */
    private static final String BROADCAST_PREFIX = Audio535274_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Static so a playlist loaded or expanded by one service instance is still there for the next;
     * EXPAND and SAVE read it, while LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist = null;
  static Playlist getCurrentPlaylist() { return Audio535274_PlaylistManager.currentPlaylist; }
  static void setCurrentPlaylist(Playlist pl) { Audio535274_PlaylistManager.currentPlaylist = pl; }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
     * loader or expander the worker thread created most recently.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the status; a new instance starts at UNKNOWN here whatever value is stored
     * in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so after it every LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio535274_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio535274_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Using LocalBroadcastManager means results reach only receivers registered inside this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // set flag that will cause playlistLoader & expander to stop any further work
        if (status != PlaylistStatus.SAVING) {
            // a running save is not interrupted
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, which lets a
        // cancel reach work in progress; the intent still goes to super and is queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader!= null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander!= null) playlistExpander.cancel();
            // stopSelf() without a start id stops the service even with intents still queued, and
            // this leads to onDestroy.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an Intent that asks this service to load the given playlist file,
     * whatever its age.
     * @param context the context the Intent is created for
     * @param filename the file to load the playlist from
     * @return the LOAD Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class means only this service receives the intent; no data URI is
        // set.
        Intent it = new Intent(ACTION_LOAD, null, context,
                Audio535274_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, filename);
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check so isLoadingOrExpanding reports true
                // from the very start.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loadPlaylist returns, and it takes priority
                // over any playlist that was loaded; a cancelled load leaves loadPlaylist's status
                // at LOADING until this sets CANCELLED_LOADING.
                if (cancelled
                 || (playlistLoader != null && playlistLoader.isCancelled())
                 || (playlistExpander != null && playlistExpander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (pl != null) {
                    // broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before sending, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = pl;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } else {
                    // playlistLoader found that the file doesn't exist / is stale
                    // broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set in loadPlaylist, e.g. STALE or NOT_FOUND, tells receivers why
                    // nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist, so the later reassignment at the end of this
                // branch doesn't change what is expanded; its id tags any error broadcast.
                final Playlist pl_before_expansion = currentPlaylist;
                final String sourcePlaylistId = (pl_before_expansion != null) ? pl_before_expansion.id : null;
                Playlist pl_after_expansion = null;
                if (pl_before_expansion == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty; a null filename
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (getResources() != null) {

                    // create expander
                    playlistExpander = new Playlist.PlaylistBuilder(pl_before_expansion.id, pl_before_expansion.name);

                    // get file names, titles, descriptions and track types from resources
                    final String[] filenames = getResources().getStringArray(FILES_RES_ID);
                    final String[] names = getResources().getStringArray(TITLES_RES_ID);
                    final String[] descriptions = getResources().getStringArray(DESCRIPTIONS_RES_ID);
                    final String[] trackTypeStrings = getResources().getStringArray(TRACK_TYPES_RES_ID);

                    // copy fields from loaded playlist
                    playlistExpander.folder = pl_before_expansion.folder;
                    playlistExpander.loadMode = pl_before_expansion.loadMode;
                    playlistExpander.shuffleMode = pl_before_expansion.shuffleMode;
                    playlistExpander.repeatMode = pl_before_expansion.repeatMode;

                    // The four arrays go to addTracks side by side, one entry per track.
                    pl_after_expansion
                            = playlistExpander.addTracks(filenames, names, descriptions, trackTypeStrings).build();
                } // eof if getResources() != null

                // if cancelled, don't do anything
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (pl_after_expansion != null) {
                    // not cancelled
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl_before_expansion);
                    // broadcast that the playlist has been expanded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pl_after_expansion;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, pl_after_expansion.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // save?
                    if (saveAfterExpanding) {
                        savePlaylist(pl_after_expansion, filename);
                    }
                } else {
                    // Reached when getResources() returned null or build() returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } // eof else-if EXPAND
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the filename is read, so isSavingOrExpanding reports it
                // at once; savePlaylist sets it again.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist will handle null playlist & filename by broadcasting an error message
                savePlaylist(currentPlaylist, filename);
            } // eof else-if SAVE
            else if (ACTION_CANCEL.equals(action)) {
                // DON'T DO ANYTHING: CANCEL is handled by onStartCommand
            } // eof else-if CANCEL
        } // eof if intent != null
    } // eof onHandleIntent()

    /**
     * Loads filename and returns the playlist, or null when the load is cancelled, failed,
     * missing, stale or unreadable. maxAgeMillis is the maximum age in ms, and 0 or less skips
     * the check. A cancel leaves the status at LOADING, and a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        // A new loader for each load; it replaces the field that onStartCommand and onDestroy
        // cancel.
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before load, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            }
            // The loader's timestamp is only read after load has succeeded and was not cancelled.
            long ageMillis = now - playlistLoader.timestamp;
            // A save time in the future (negative age) also counts as stale. With maxAgeMillis
            // 86400000 and a file saved 25 hours ago, the age is 90000000, which exceeds it,
            // so the result is STALE.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return pl;
            }
            pl = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // and hand the loaded playlist to AudioService
            AudioService.onPlaylistLoaded(pl);
        } // eof try
        catch (FileNotFoundException fnfex) {
            // A missing file returns null with NOT_FOUND, which LOAD reports as
            // PLAYLIST_NOT_LOADED rather than ERROR; this catch must precede the IOException one
            // because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } // eof catch FileNotFoundException
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } // eof catch others
        return pl;
    }
    /**
     * Writes pl through a new PlaylistLoader that wraps it. Only a null playlist or a null or
     * empty filename is refused before writing, with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(pl);
        try {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            // broadcast that the playlist has been saved
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } // eof try
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } // eof catch others
    }

    /**
     * Sends an ERROR broadcast that carries the current status name, so receivers can tell which
     * step failed; the filename and source id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent broadcast = new Intent();
        // broadcast that the requested action failed
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Stores the status both in memory and in a preferences file whose name is the prefix without
     * its trailing dot; commit() writes synchronously on the calling thread, so the value is saved
     * before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPrefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPrefs != null && (editor = sharedPrefs.edit()) != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }
    /**
     * Reads the stored status from the same preferences file, and returns UNKNOWN when no value
     * has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read from preferences, so any component can query them without a reference to
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio535274_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio535274_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio535274_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
} // eof class Audio535274_PlaylistManager
