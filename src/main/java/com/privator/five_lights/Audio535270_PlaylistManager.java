/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and keeps one
 * playlist shared across the process as the current one. onHandleIntent dispatches LOAD, EXPAND
 * and SAVE actions. Loading and saving go through Playlist.PlaylistLoader, and expansion rebuilds
 * the current playlist with Playlist.PlaylistBuilder from four resource string arrays. Each step
 * records a PlaylistStatus both in a field and in shared preferences, and reports its outcome as a
 * local broadcast. CANCEL is acted on in onStartCommand on the main thread, where it sets a
 * volatile flag and marks the active loader or builder cancelled; the worker checks these after
 * its work finishes.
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

public class Audio535270_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance. LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the loader of the most recent load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Holds the builder of the most recent EXPAND, kept so cancellation from the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Once set it is never cleared in this instance, so every later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio535270_PlaylistManager() {
        super("Audio535270_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING.
        // savePlaylist reuses the loader field, so an ongoing save is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The double negation reduces to this: the intent is non-null and its action is CANCEL.
        if (!(intent == null || !"com.privator.five_lights.Audio535270.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() is called without a start id, which asks the service to stop now rather
            // than after the queued starts; stopping leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String playlistId;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.privator.five_lights.Audio535270.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME");
                if (fileName != null && !"".equals(fileName)) {
                    // When the extra is absent, the maximum age is 86400000 ms (24 hours).
                    // createLoadIntent passes 0, which turns the age check off.
                    Playlist loaded = loadPlaylist(fileName, intent.getLongExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000));
                    // Cancellation is checked before the result. A builder left over from an
                    // earlier cancelled EXPAND also counts here, because the expander field is not
                    // cleared between intents.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The current playlist is set before the broadcast, so receivers can fetch
                        // it with getCurrentPlaylist.
                        setCurrentPlaylist(loaded);
                        loadedIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // The STATUS extra says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING, and no load is
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.privator.five_lights.Audio535270.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    playlistId = current.id;
                    // Every resource id defaults to 0 when the extra is missing. getStringArray
                    // throws Resources.NotFoundException for an id that names no array, so all
                    // four ids must be supplied.
                    int filesResId = intent.getIntExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off here. A null name still passes this test, but
                    // savePlaylist then rejects it and sets ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This returns before any builder is made, so the expander field keeps
                    // whatever it held before.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder copies the id, name, folder and load, shuffle and repeat
                            // modes from the current playlist. It then adds tracks from four
                            // parallel arrays of files, titles, descriptions and track types.
                            this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            this.expander.folder = current.folder;
                            this.expander.loadMode = current.loadMode;
                            this.expander.shuffleMode = current.shuffleMode;
                            this.expander.repeatMode = current.repeatMode;
                            playlist = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // If the builder was cancelled while it was building, the result is reported
                    // as CANCELLED_EXPANDING even when build() returned a playlist.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the old playlist before the expanded one
                            // replaces it. The EXPANDED broadcast goes out before any save, so the
                            // status then moves on to SAVING, then SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(current);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND without a loaded playlist is reported as an error carrying neither a
                    // file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.privator.five_lights.Audio535270.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist may replace this SAVING with ERROR_SAVING right away if the
                // playlist or the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME"));
            } else if ("com.privator.five_lights.Audio535270.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH, otherwise null. A cancelled load
     * returns null and leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so age is measured from when the request began.
            // For example, a timestamp of 1000 with a start time of 5000 gives age 4000, which is
            // FRESH under the default limit. A timestamp later than the start time gives a
            // negative age, which is STALE.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (this.loader.hasFailed()) {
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
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the playlist through a new loader and broadcasts
     * PLAYLIST_SAVED when the write succeeds.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader field lets onDestroy, seeing SAVING, leave this write alone.
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // commit() writes synchronously, so once this returns, getStatus called from another
        // component already sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.privator.five_lights.Audio535270.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored value outlives the service, so
     * after the service stops this still reports the last status written. valueOf is given only
     * names that setStatus stored from the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.privator.five_lights.Audio535270.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These helpers read the persisted status, so they work from any context that is not running
     * inside the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.privator.five_lights.Audio535270.PlaylistManager.action.LOAD", null, context, Audio535270_PlaylistManager.class);
        intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * STATUS is always attached, taken from the current status field. The file name and the
     * playlist id are added only when they are non-null, so receivers must allow for either one
     * being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.privator.five_lights.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action and broadcast names start with this prefix. Extra keys use a different one,
     * "com.privator.five_lights.PlaylistManager.".
     */
    public static String getActionPrefix() {
        return "com.privator.five_lights.Audio535270.PlaylistManager.";
    }
}
