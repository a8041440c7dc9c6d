/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus in a volatile field and also in shared
 * preferences, so other components can read progress through getStatus and the is... helpers. A
 * static current playlist is shared across the process: a successful load or expand replaces it,
 * and a save writes it to a file. A cancel request is handled on the main thread in
 * onStartCommand, which flags the active loader or builder so that the worker sees it when the
 * running step returns.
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
 * An IntentService implementing asynchronous loading and expanding of playlists.
 */
public class Audio535279_PlaylistManager extends IntentService {

	/**
	 * The prefix ends in a dot. setStatus and getStatus strip that last character to get the
	 * preferences name, so editing this string moves where status is stored.
	 */
	private static final String ACTION_PREFIX = "com.privator.five_lights.Audio535279.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	public static final String EXTRA_STATUS = "com.privator.five_lights.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.privator.five_lights.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras carry string-array resource ids, not the arrays themselves.
	 */
	public static final String EXTRA_FILE_TITLES = "com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DIR_TITLES = "com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS = "com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES = "com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only with a non-empty EXTRA_FILENAME. If the filename is missing, the save reports
	 * ERROR_SAVING after the expand succeeds.
	 */
	public static final String EXTRA_ALSO_SAVE = "com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";

	public static String getActionPrefix() { return ACTION_PREFIX; }

	public Audio535279_PlaylistManager() {
		super("Audio535279_PlaylistManager");
	}

	/**
	 * These are volatile because onStartCommand, on the main thread, cancels them while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * A static field outlives any one service instance, so callers can still reach the last loaded
	 * or expanded playlist after the service stops.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading or expanding playlist if service has to be stopped
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel takes effect while an
			// earlier load or expand is still running. The cancel intent still reaches
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 1000*60*60*24 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000L*60L*60L*24L);
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success. Failed or stale loads
						// keep the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String oldId = null;
				Playlist newPlaylist = null;
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					oldId = playlist.id;
					// The ids default to 0, which names no resource, so getStringArray below would
					// throw. Callers must supply all four.
					final int titlesResId = intent.getIntExtra(EXTRA_FILE_TITLES, 0);
					final int dirTitlesResId = intent.getIntExtra(EXTRA_DIR_TITLES, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAlso = !"".equals(filename) && intent.getBooleanExtra(EXTRA_ALSO_SAVE, false);
					// A cancel that arrived before this intent was handled stops the expand before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources r = getResources();
						if (r != null) {
							// The expanded playlist keeps the old id and name; the folder and
							// modes are copied across next.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							String[] titles = r.getStringArray(titlesResId);
							String[] dirTitles = r.getStringArray(dirTitlesResId);
							String[] descriptions = r.getStringArray(descrResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.folder = playlist.folder;
							expander.loadMode = playlist.loadMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							newPlaylist = expander.addTracks(titles, dirTitles, descriptions, trackTypes).build();
						}
					}
					// Cancellation during addTracks or build takes priority over the result, as in
					// the load path.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist that was current, before
						// currentPlaylist is swapped for the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						if (saveAlso) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// The save takes whatever playlist is current when this intent is handled. With
				// none, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// no action required here; onStartCommand() already handled it
			}
		}
	}

	/**
	 * Returns a playlist only if the load was not cancelled or failed and the saved copy is young
	 * enough, setting the status for each outcome. A maxAgeMsecs of zero or less turns off the age
	 * check. Example: saved 2 hours ago with the one-day default, the age is 7,200,000 ms, which
	 * is within 86,400,000, so the status is FRESH. A timestamp in the future gives a negative
	 * age, so the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMsecs) {
		Playlist playlist = null;
		// The loader is assigned before load starts so a cancel from onStartCommand can reach it.
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMilliseconds = now - loader.timestamp;
				if (maxAgeMsecs<=0 || (ageMilliseconds>=0 && ageMilliseconds<=maxAgeMsecs)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException eNF) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the save. onDestroy leaves it running while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error reporting below, which runs only after an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the status in memory and in shared preferences. commit writes synchronously, so a
	 * getStatus call in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This gives the preferences name "com.privator.five_lights.Audio535279.PlaylistManager",
		// which must match getStatus.
		final String PREF_GROUP_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
		SharedPreferences prefs = getSharedPreferences(PREF_GROUP_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is not a
	 * constant of PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		final String PREF_GROUP_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
		SharedPreferences prefs = context.getSharedPreferences(PREF_GROUP_NAME, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * All three helpers read the persisted status, so they work from any component without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio535279_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L); // load regardless of when saved
		return intent;
	}

	/**
	 * Sends the status current at the time of the call, and adds the filename and playlist id only
	 * when they are not null. Receivers should therefore treat both extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
