package com.privator.five_lights;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.privator.five_lights.Playlist.PlaylistBuilder;
import com.privator.five_lights.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An intent service that loads, expands and saves playlists in the
 * background.  Expanding reads the track data from string array resources
 * whose IDs are passed as intent extras.  Results are reported by local
 * broadcasts, and the latest status is also kept in SharedPreferences.
 */

public class Audio535269_PlaylistManager extends IntentService {
  // Intent actions.
  private final static String ACTION_LOAD =
          getActionPrefix() + "action.LOAD";
  private final static String ACTION_EXPAND =
          getActionPrefix() + "action.EXPAND";
  private final static String ACTION_SAVE =
          getActionPrefix() + "action.SAVE";
  private final static String ACTION_CANCEL =
          getActionPrefix() + "action.CANCEL";
  // Actions for receiving broadcast events.
  public static final String ACTION_PLAYLIST_LOADED =
    getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED =
    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED =
    getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR =
    getActionPrefix() + "broadcast.ERROR";
  public static final String ACTION_PLAYLIST_NOT_LOADED =
    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  // Intent extras.
  private final static String EXTRA_PLAYLIST_ID =
          "com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID";
  private final static String EXTRA_FILENAME =
          "com.privator.five_lights.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_MAX_AGE_MILLISECS =
          "com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_FILES_RES_ID =
          "com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID =
          "com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID =
          "com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID =
          "com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING =
          "com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = 
    "com.privator.five_lights.PlaylistManager.extra.STATUS";

  // Shared preferences file and key for keeping track of the status.
  private static final String PREFERENCES_NAME =
    "com.privator.five_lights.Audio535269.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  // Members related to constructing the playlist.
  private volatile PlaylistLoader loader;
  private volatile PlaylistBuilder expander;
  /**
   * Static, so it is shared across service instances and by callers of the static accessors. This
   * service replaces it after a load or an expand that yields a playlist and is not cancelled.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread. It
   * is never reset, so once it is set, later load and expand intents handled by this instance
   * report a cancel.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Default constructor; names the worker thread after this service.
   */
  public Audio535269_PlaylistManager() {
    super("Audio535269_PlaylistManager");
  } // default constructor.

  /**
   * Set the current playlist which is shared by all users of this singleton.
   * @param newValue The playlist to set.
   */
  static void setCurrentPlaylist(final Playlist newValue) {
    currentPlaylist = newValue;
  } // setCurrentPlaylist().

  /**
   * Get the current playlist which is shared by all users of this singleton.
   * @return The current playlist, or null if not currently defined.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  } // getCurrentPlaylist().

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  } // onCreate().

  @Override
  public void onDestroy() {
    // A loader is not cancelled while the status is SAVING, so a save in progress can finish;
    // expansion is cancelled either way.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      } // loader busy.
    } // not saving.
    if (expander != null) {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }
    super.onDestroy();
  } // onDestroy().

  @Override
  public int onStartCommand(final Intent intent, final int flags,
          final int startId) {
    if (intent != null) {
      final String action  = intent.getAction();
      // Handled here rather than in onHandleIntent, because the worker runs intents one at a time
      // and a queued cancel would only arrive after the current work ends. stopSelf() also ends
      // the service when it is idle.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true; // checked by onHandleIntent().
        if (loader != null)
          loader.state = PlaylistLoader.LoaderState.CANCELLED; // tell loader to stop.
        if (expander != null)
          expander.cancel();
        // If running but not busy, cancel the unneeded service immediately.
        stopSelf();
      }
    } // if we got an intent.
    // The cancel intent is still queued by super; onHandleIntent matches no action for it.
    return super.onStartCommand(intent, flags, startId);
  } // onStartCommand().

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set the status for getStatus() and broadcasts.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        // createLoadIntent passes 0 instead.
        final long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if ((filename != null) && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after the load returns, so a cancel during the load discards even a successful
          // result and leaves the current playlist as it was.
          if (cancelled || ((loader != null) && loader.isCancelled()) ||
                  ((expander != null) && expander.isCancelled())) {
            // We ignore the playlist if we are cancelling.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            // We loaded a playlist.  Besides broadcasting it, we also store
            // it in the current playlist field.
            final Intent messageIntent = new Intent();
            messageIntent.setAction(ACTION_PLAYLIST_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so a receiver that reads getCurrentPlaylist()
            // gets this playlist.
            setCurrentPlaylist(playlist);
            messageIntent.putExtra(EXTRA_FILENAME, filename);
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(messageIntent);
          } else { // if we didn't load the playlist.
             // Signal that we didn't load a fresh playlist.
            final Intent messageIntent = new Intent();
            // Null covers a stale, missing or failed load, and the status extra tells which.
            messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra(EXTRA_STATUS, status.name());
            messageIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(messageIntent);
          }
        } else { // if we didn't get a file name.
          // A null or empty file name is reported as an error, not as PLAYLIST_NOT_LOADED.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Set the status for getStatus() and broadcasts.
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = null;
        // Read once, so every later step works on the same playlist even if the shared field
        // changes meanwhile.
        final Playlist unexpandedCurrentPlaylist = 
          Audio535269_PlaylistManager.currentPlaylist;
        if (unexpandedCurrentPlaylist != null) {
          playlistId = unexpandedCurrentPlaylist.id;
          // Get the resource IDs of the track data from the intent extras.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
          // Needs the flag and a file name that is not empty. A missing name (null) passes this
          // test, but savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            !"".equals(intent.getStringExtra(EXTRA_FILENAME)) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived earlier skips building and ends the request here.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedCurrentPlaylist.id);
            return;
          } else {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistBuilder(unexpandedCurrentPlaylist.id,
                unexpandedCurrentPlaylist.name);
              final String[] fileArray = resources.getStringArray(filesResId);
              final String[] titleArray =
                  resources.getStringArray(titlesResId);
              final String[] descriptionArray =
                  resources.getStringArray(descriptionsResId);
              final String[] trackTypeArray =
                  resources.getStringArray(trackTypesResId);
              // Set up the expander with the folder and modes from the
              // unexpanded playlist.
              expander.folder = unexpandedCurrentPlaylist.folder;
              expander.loadMode = unexpandedCurrentPlaylist.loadMode;
              expander.shuffleMode = unexpandedCurrentPlaylist.shuffleMode;
              expander.repeatMode = unexpandedCurrentPlaylist.repeatMode;
              // Build the playlist; a cancel during building is checked
              // afterwards.
              playlist = expander
                .addTracks(fileArray, titleArray, descriptionArray, trackTypeArray)
                .build();
            } // if we got the application resources.
          } // if we have a current playlist.
          // Tested before the built playlist, so a cancel during building wins over a result.
          // expander can still hold the builder from an earlier intent.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            // We expanded a playlist.
            setStatus(PlaylistStatus.EXPANDED);
            // Tell the audio service which playlist has been expanded.
            AudioService.onPlaylistExpanded(unexpandedCurrentPlaylist);
            // Besides broadcasting the expanded playlist, we also store it in
            // the current playlist field.
            final Intent messageIntent = new Intent();
            messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(messageIntent);
            // Runs after EXPANDED is set and broadcast, so the status then moves on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              // Re-save with the expanded results.
              savePlaylist(playlist,
                intent.getStringExtra(EXTRA_FILENAME));
            } // if the client wants us to save right after expanding.
          } else { // if we didn't get the expanded playlist.
            // Signal that we are done expanding, but unsuccesfully.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } // if an error occured.
        } else { // if there is no playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Also keeps onDestroy from cancelling the save loader.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the shared field holds when this intent runs, which may be a playlist
        // expanded by an earlier intent.
        savePlaylist(Audio535269_PlaylistManager.currentPlaylist, filename);
      } // if performing the SAVE action.
    } // if we got an intent
  } // onHandleIntent().

  /**
   * Load the playlist from the given file name.
   * @param filename The name of the file holding a playlist.  A null value is
   * not allowed.
   * @param maxAgeMillisecs The maximum age in milliseconds for the playlist.  A
   * value < 1 means the playlist is always fresh.
   * @return The Playlist, or null on error or if the playlist is too old.
   */
  private Playlist loadPlaylist(final String filename,
          final long maxAgeMillisecs) {
    loader = new PlaylistLoader();
    Playlist savedPlaylist = null;
    try {
      // Taken before loading, so the age is measured from when the load began.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      // A failure without an exception sets ERROR_LOADING below, and null is returned.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        final long createAge = now - loader.timestamp;
        // A limit of 0 or less accepts any age. A negative age, meaning a creation time after
        // now, counts as stale. Example: created 3,600,000 ms ago with a one-day limit counts as
        // fresh.
        if ((maxAgeMillisecs <= 0) || ((createAge >= 0) &&
                (createAge <= maxAgeMillisecs))) {
          // Set the playlist from what was loaded.
          savedPlaylist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(savedPlaylist);
        } else {
          // The playlist is too old.
          setStatus(PlaylistStatus.STALE);
        }
      } else if (loader.hasFailed()) { // if the load was neither cancelled nor failed.
        setStatus(PlaylistStatus.ERROR_LOADING);
      } // if the load failed without an exception.
    } catch (final FileNotFoundException ex) {
      // A missing file is reported as NOT_FOUND rather than an error. This catch must come
      // before IOException, its superclass.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return savedPlaylist;
  } // loadPlaylist().

  /**
   * Save the given playlist to the file with the given name.
   * @param playlist The playlist to save.
   * @param filename The file name to use.
   */
  private void savePlaylist(final Playlist playlist,
          final String filename) {
    // A null playlist or a null or empty name goes straight to ERROR_SAVING below.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so onDestroy and a cancel act on this save.
      loader = new PlaylistLoader(playlist);
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
        // Skips the error path after a successful save.
        return;
      } catch (final IOException ex) {
        ex.printStackTrace();
        // Fall through.  Set the status and broadcast the error.
      }
    } // if we got the playlist and filename.
    // If we got here, we were not able to save the playlist due to an exception
    // or bad parameters.
    setStatus(PlaylistStatus.ERROR_SAVING);
    // filename may be null here; broadcastError then leaves it out.
    broadcastError(filename, null);
  } // savePlaylist().

  /**
   * Set the status.  It is also stored in SharedPreferences for non-service
   * clients to get from getStatus().
   * @param newStatus The status to be set.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    // The field feeds the broadcast extras, and the stored name feeds the static getters used by
    // other clients.
    status = newStatus;
    final SharedPreferences preferences = getSharedPreferences(
      PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      // Use commit() instead of apply() so that it saves immediately.
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Store the status by its name.
        editor.putString(KEY_STATUS, newStatus.name());
        editor.commit();
      } // if we can edit.
    } // if we got preferences.
  } // setStatus().

  /**
   * Get the most recently stored PlaylistStatus.
   * @param context The context for calling getSharedPreferences().
   * @return The status, or PlaylistStatus.UNKNOWN if never stored.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Determine the status of the PlaylistManager.
    final SharedPreferences preferences = context.getSharedPreferences(
      PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Check if we have stored a status.
    if ((preferences != null) && preferences.contains(KEY_STATUS)) {
      // This throws an exception if the value is not a known status.
      status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
        PlaylistStatus.UNKNOWN.name()));
    } // if we have preferences.
    return status;
  } // getStatus().

  /**
   * Check if the playlist manager is busy.
   * @param context The client context.
   * @return true if the playlist manager is busy expanding a playlist, false
   * if busy loading a playlist or if not busy.
   */
  static boolean isExpanding(final ContextWrapper context) {
    // Check if we have stored a status.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  } // isExpanding().

  /**
   * Check if the playlist manager is busy.
   * @param context The client context.
   * @return true if the playlist manager is busy expanding or loading a
   * playlist, false if not busy.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    // Check if we have stored a status.
    final PlaylistStatus status = getStatus(context);
    // Reads the stored status, so the answer reflects the last value written and survives the
    // service; a process that dies mid-load leaves LOADING behind.
    return (status == PlaylistStatus.LOADING) ||
           (status == PlaylistStatus.EXPANDING);
  } // isLoadingOrExpanding().

  /**
   * Check if the playlist manager is busy.
   * @param context The client context.
   * @return true if the playlist manager is busy expanding or saving a
   * playlist, false if not busy.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    // Check if we have stored a status.
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) ||
           (status == PlaylistStatus.EXPANDING);
  } // isSavingOrExpanding().

  /**
   * Create an intent to load a playlist from the given filename.  You can set
   * the maximum playlist age by calling putExtra() on the returned Intent with
   * key EXTRA_MAX_AGE_MILLISECS and with a long value.
   * @param context The client context.
   * @param filename The name of the file holding a playlist.  A null value is
   * not allowed.
   * @return An Intent that you can pass to startService().
   */
  static Intent createLoadIntent(final Context context,
          final String filename) {
    final Intent intent = new Intent(ACTION_LOAD,
      null, context, Audio535269_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 means any age counts as fresh, which replaces the one-day default used in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  } // createLoadIntent().

  /**
   * Broadcast an intent indicating an error loading, expanding or saving a
   * playlist.
   * @param filename The intent extra for the file name being loaded or saved,
   * or null to not include in the intent.
   * @param playlistId The intent extra for the ID of the playlist, or null to
   * not include in the intent.
   */
  private void broadcastError(final String filename,
          final String playlistId) {
    final Intent messageIntent = new Intent();
    messageIntent.setAction(ACTION_ERROR);
    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Takes the current status field, so setStatus() must be called first for the extra to give
    // the right cause.
    messageIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      messageIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(messageIntent);
  } // broadcastError().

  /**
   * @return The prefix of the actions and broadcasts of this service.
   */
  public static String getActionPrefix() {
    // Returns a constant, so the action strings built from it during static initialization are
    // fixed.
    return "com.privator.five_lights.Audio535269.PlaylistManager.";
  } // getActionPrefix().
} // Audio535269_PlaylistManager class.
