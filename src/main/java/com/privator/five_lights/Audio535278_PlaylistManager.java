package com.privator.five_lights;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService subclass for handling loading/expanding/saving asynchronous tasks in a
 * service on a separate handler thread.
 *
 * The loading, expanding and saving tasks run on the worker thread.  Status flags are saved in
 * shared preferences so other activities can check whether an operation is in progress.
 *
 * Results are sent to the calling activity as local broadcast messages.
 */
public class Audio535278_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus "action.X" or "broadcast.X", so senders
     * and receivers must match the full joined string.
     */
    protected static final String ACTION_PREFIX = "com.privator.five_lights.Audio535278.PlaylistManager.";

    /**
     * Volatile because the worker thread sets these fields while onStartCommand and onDestroy on
     * the main thread read and change them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance. Activities read it through
     * getCurrentPlaylist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio535278_PlaylistManager() {
        super("Audio535278_PlaylistManager"); // internal name used to identify worker thread
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts from this manager reach only receivers inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) { // don't interrupt a save operation
            // If the load is still working, then tell it to stop and discard everything.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Only the loader is spared during a save; the expander below is cancelled
                    // whatever the status.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // If the expansion is still working, then tell it to abort and discard everything.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Intercept the cancel action and handle it directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio535278_PlaylistManager.ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Nothing in this class clears the flag, so this instance reports any later LOAD
                // or EXPAND as cancelled.
                cancelled = true;

                // If the load is still working, then tell it to stop and discard everything.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // If the expansion is still working, then tell it to abort and discard everything.
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Load, build, or save the playlist as requested.  There is only one worker thread
     * so at most one request can be executing at a time.
     * @param intent the request; if it is null or its action is unrecognized, then nothing is done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((Audio535278_PlaylistManager.ACTION_PREFIX + "action.LOAD").equals(action)) {
                // The status is set first, so even the empty-filename error is reported after
                // LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.privator.five_lights.PlaylistManager.extra.FILENAME");
                // With no extra, the default is 24 h = 86,400,000 ms. createLoadIntent sends 0,
                // which turns the age check off.
                long maxAgeMs = intent.getLongExtra(
                        "com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Checked after the load because a cancel arrives on the main thread during it.
                // Any flag wins over a loaded result, including one left on an expander by an
                // earlier EXPAND.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())
                    ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null){
                    Intent local = new Intent();
                    local.setAction(Audio535278_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(
                            "com.privator.five_lights.PlaylistManager.extra.STATUS",
                            this.status.name());
                    local.putExtra(
                            "com.privator.five_lights.PlaylistManager.extra.FILENAME",
                            filename
                    );
                    broadcastManager.sendBroadcast(local);
                } else {
                    // Store the current playlist in the service and let each activity get it from
                    // the service.
                    Intent local = new Intent();
                    local.setAction(Audio535278_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    local.putExtra(
                            "com.privator.five_lights.PlaylistManager.extra.FILENAME",
                            filename
                    );
                    local.putExtra(
                            "com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(local);
                }

            } else if ((Audio535278_PlaylistManager.ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy, so a setCurrentPlaylist call during the build doesn't change
                // the source.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String id = source.id;
                // All four ids must name string-array resources. 0 is not a valid id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(
                        "com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID",
                        0
                );
                int titlesResId = intent.getIntExtra(
                        "com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID",
                        0
                );
                int descriptionsResId = intent.getIntExtra(
                        "com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0
                );
                int trackTypesResId = intent.getIntExtra(
                        "com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0
                );
                String filename = intent.getStringExtra(
                        "com.privator.five_lights.PlaylistManager.extra.FILENAME"
                );
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean shouldSave = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                        );
                // A cancel that arrived before this point skips the build completely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) { // ready to start
                        expander = new Playlist.PlaylistBuilder(source.id, source.name);
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        // Folder and modes are carried over from the source, while the tracks
                        // come only from the four resource arrays.
                        expander.folder = source.folder;
                        expander.loadMode = source.loadMode;
                        expander.shuffleMode = source.shuffleMode;
                        expander.repeatMode = source.repeatMode;
                        playlist = expander.addTracks(filenames, titles, descriptions, types).build();
                    }
                }

                // If the expander was canceled, then broadcast the error and stop.  If not, then
                // broadcast the results and then do the saving when the expansion is successful.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(source);

                    // Store the current playlist in the service and let each activity get it from
                    // the service.
                    Intent local = new Intent();
                    local.setAction(Audio535278_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    local.putExtra(
                            "com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(local);
                    // If it was successful and saving was requested, then do the save now.
                    if (shouldSave) {
                        // Runs after the EXPANDED broadcast. The status then moves on to SAVING,
                        // and from there to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }

            } else if ((Audio535278_PlaylistManager.ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.privator.five_lights.PlaylistManager.extra.FILENAME"
                );
                // Saves whatever playlist is current when the request runs. If none is current,
                // the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ((Audio535278_PlaylistManager.ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // The cancel is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null unless the file loads cleanly and passes the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The time is taken before loading, so the load's own duration doesn't add to the
            // age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = currentTime - loader.timestamp;
                // maxAgeMs <= 0 skips the check. A future timestamp (negative age) counts as
                // stale. Example: max 86,400,000 and a file saved 25 h ago gives age
                // 90,000,000, so STALE.
                if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
                    setStatus(PlaylistStatus.STALE);
                } else { // fresh enough to use
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, even if onHandleIntent later reports the load
                    // as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The parameter hides the static field of the same name.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else if ((filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // This replaces the field, so a cancel arriving from now on marks this saver. onDestroy
        // spares it only while status is SAVING.
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent local = new Intent();
            local.setAction(Audio535278_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            local.putExtra(
                    "com.privator.five_lights.PlaylistManager.extra.FILENAME",
                    filename
            );
            broadcastManager.sendBroadcast(local);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so getStatus sees the value as soon as
     * this returns. If the process dies mid-operation, the last value (e.g. LOADING) remains
     * stored.
     */
    private void setStatus(PlaylistStatus status) {
        // save the status to shared preferences
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.privator.five_lights.Audio535278.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences("com.privator.five_lights.Audio535278.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")){
            // valueOf throws IllegalArgumentException if the stored name matches no constant, for
            // example after a constant is renamed.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }


    /** Whether the service is busy loading or expanding.
     *
     * @param ctx the context needed to get shared preferences
     * @return true if the service is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus status = getStatus(ctx);
        switch (status) {
            case EXPANDING:
            case LOADING:
                result = true;
                break;
        }

        return result;
    }

    /** Whether the service is busy saving or expanding.
     *
     * @param ctx the context needed to get shared preferences
     * @return true if the service is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus status = getStatus(ctx);
        switch (status) {
            case EXPANDING:
            case SAVING:
                result = true;
                break;
        }

        return result;
    }

    // Helper methods for clients to create intents with the correct preset parameters

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Audio535278_PlaylistManager.ACTION_PREFIX + "action.LOAD",
                null, ctx, Audio535278_PlaylistManager.class);
        intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * STATUS is always present. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent local = new Intent();
        local.setAction(Audio535278_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.privator.five_lights.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            local.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            local.putExtra("com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(local);
    }

    public static String getActionPrefix() {
        return Audio535278_PlaylistManager.ACTION_PREFIX;
    }
}
