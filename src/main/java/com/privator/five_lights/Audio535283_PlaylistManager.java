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
 * A service to load, expand and save playlists in the background.  Upon completing these actions
 * a local intent is broadcast of type {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED},
 * {@link #BROADCAST_PLAYLIST_EXPANDED}, {@link #BROADCAST_PLAYLIST_SAVED}, or {@link #BROADCAST_ERROR}.
 */
public class Audio535283_PlaylistManager extends IntentService {

    /**
     * An intent action to load a playlist stored in a file.
     */
    private static final String ACTION_LOAD = "com.privator.five_lights.Audio535283.PlaylistManager.action.LOAD";
    /**
     * An intent action to expand the current playlist, using the resource
     * IDs specified in the below extras.
     */
    private static final String ACTION_EXPAND = "com.privator.five_lights.Audio535283.PlaylistManager.action.EXPAND";
    /**
     * An intent action to save the current playlist to the specified file.
     */
    private static final String ACTION_SAVE = "com.privator.five_lights.Audio535283.PlaylistManager.action.SAVE";
    /**
     * An intent action to cancel loading/expanding.
     */
    private static final String ACTION_CANCEL = "com.privator.five_lights.Audio535283.PlaylistManager.action.CANCEL";

    /**
     * An intent extra with the number of milliseconds after which a playlist is considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An intent extra with resID of an array resource containing media file names.
     */
    private static final String EXTRA_FILES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An intent extra with resID of an array resource containing media titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An intent extra with resID of an array resource containing media descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An intent extra with resID of an array resource containing track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An intent extra indicating whether the playlist is to be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An intent extra with the name of the file from which to load or
     * to which to save a playlist.
     */
    private static final String EXTRA_FILENAME = "com.privator.five_lights.PlaylistManager.extra.FILENAME";

    /**
     * An intent extra with the current playlist's ID.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An intent extra with the service's status.
     */
    private static final String EXTRA_STATUS = "com.privator.five_lights.PlaylistManager.extra.STATUS";

    /**
     * An intent broadcast action indicating that a playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * An intent broadcast action indicating that a playlist has not been loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An intent broadcast action indicating that a playlist has been expanded
     * with the resource IDs from the above extras.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * An intent broadcast action indicating that a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An intent broadcast action indicating an error was encountered.
     * Details are indicated in the extras.
     */
    private static final String BROADCAST_ERROR = "com.privator.five_lights.Audio535283.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the shared preferences holding the last status.
     */
    private static final String PREFERENCES_NAME = "com.privator.five_lights.Audio535283.PlaylistManager";

    /**
     * Sends the local broadcasts reporting the results of this service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A volatile flag for whether the intent should be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * An object to manage loading and saving of the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy call cancel() on the main thread while the
     * worker thread builds the playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * An object to hold the current playlist in memory.
     */
    private static Playlist currentPlaylist;

    /**
     * This is static so that the playlist outlives each service instance, which stops itself once
     * its queue is empty. Other components in the process can read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The status for the most current use of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio535283_PlaylistManager() {
        super("Audio535283_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The service is being torn down, so running work is cancelled. The file write in savePlaylist
     * is left to finish, because it sets SAVING first.
     */
    @Override
    public void onDestroy() {
        // Cancel unfinished work, unless a save is in progress.
        if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread as soon as the intent arrives, while onHandleIntent works
     * through queued intents one at a time on the worker thread. Handling cancel here lets it
     * reach a load or expand that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, so it later reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            Intent broadcastIntent = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename is reported as an error without creating a loader.
                if(filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading so that a cancel arriving mid-read
                // suppresses the loaded and not-loaded broadcasts. The current playlist is then
                // left untouched.
                if(cancelled ||
                        (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if(playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only after a successful, uncancelled load.
                    Audio535283_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // The playlist is null when the file was stale, missing, or unreadable. The
                    // status extra tells receivers which case occurred.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = Audio535283_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    // The id is captured here because playlist is reassigned or set to null
                    // further down, and it is still needed for the error broadcasts.
                    String playlistId = playlist.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this check, so save can be true with no file.
                    // savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            // Each resource ID defaults to 0 when its extra is absent.
                            // getStringArray throws Resources.NotFoundException for an ID that
                            // does not exist, so all four extras must be supplied.
                            final String[] paths = res.getStringArray(filesResID);

                            final String[] titles = res.getStringArray(titlesResID);

                            final String[] descriptions = res.getStringArray(descriptionsResID);

                            final String[] trackTypes = res.getStringArray(trackTypesResID);

                            // The builder starts from only the id and name, so the folder
                            // and modes are copied across to keep them in the expanded
                            // playlist.
                            expander.folder = playlist.folder;
                            expander.loadMode = playlist.loadMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            playlist = expander
                                    .addTracks(paths, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    }
                    // This check comes before the null check because a builder cancelled from
                    // onStartCommand or onDestroy must be reported as a cancellation rather than
                    // as a successful expansion.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(Audio535283_PlaylistManager.getCurrentPlaylist());
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio535283_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if(save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // An expand with no current playlist fails, so a load must complete first.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = Audio535283_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Do nothing - onStartCommand will have handled this already
            }
        }
    }

    /**
     * Load the playlist from the specified file.
     *
     * @param filename the file containing the playlist
     * @param maxAgeMillis the maximum age (in milliseconds) that a playlist can be
     *                     considered fresh (i.e., not stale)
     * @return an instance of Playlist, or null if it is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Check for staleness.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if(! loader.isCancelled() && ! loader.hasFailed()) {
                long age = currentTimeMillis - loader.timestamp;
                // A max age of zero or less turns the staleness check off; createLoadIntent
                // relies on this. A timestamp in the future (negative age) also counts as
                // stale. With the one-day default of 86400000, an age of 90000000 is stale and
                // one of 3600000 is fresh.
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch(FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save the playlist to the given file.
     * @param playlist the playlist to be saved
     * @param filename where the file is to be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, which is the case when nothing has been loaded yet, is reported as a
        // save error rather than writing an empty file.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing. onDestroy therefore sees it, but skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status is persisted as well as held in the field, so the static getters can read it from
     * any context. commit() writes synchronously, so a reader sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * valueOf throws if the stored name is no longer a PlaylistStatus constant, so renaming a
     * constant breaks statuses already saved under the old name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These getters read the persisted status rather than the field, so they work without a
     * reference to a running service instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Create an intent to load a playlist regardless of its age.
     * @param context the context for the activity
     * @param filename the filename of the playlist
     *
     * @return the appropriate intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check in loadPlaylist.
        Intent intent = new Intent(Audio535283_PlaylistManager.ACTION_LOAD, null, context, Audio535283_PlaylistManager.class);
        intent.putExtra(Audio535283_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio535283_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Filename and playlist ID are added only when non-null, so receivers must tolerate their
     * absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * This matches the prefix of the action and broadcast names only. The extra keys use a prefix
     * without the Audio535283 segment.
     */
    public static String getActionPrefix() { return "com.privator.five_lights.Audio535283.PlaylistManager."; }
}
