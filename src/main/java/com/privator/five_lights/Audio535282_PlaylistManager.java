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
 * THIS CLASS RUNS WITH ITS OWN THREAD.
 * 
 * An IntentService called by the Activity to load, expand or save a playlist, using a 
 *  {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistBuilder}.
 *  Use {@link #createLoadIntent(Context, String)} to create an Intent
 *   an Activity can use to launch this class.
 * <p>
 *  The current playlist can be obtained by calling 
 *  {@link #getCurrentPlaylist()} after loading or expanding it.
 * <p>
 *  This class sends local broadcasts,
 *   using the prefix returned by {@link #getActionPrefix()}.
 *  Currently available broadcasts are:
 *  <ul>
 *  <li>broadcast.PLAYLIST_LOADED	- after a playlist is loaded from disk</li>
 *  <li>broadcast.PLAYLIST_NOT_LOADED	- if no playlist was loaded; the status extra tells why</li>
 *  <li>broadcast.PLAYLIST_EXPANDED	- after a playlist is expanded from resource arrays</li>
 *  <li>broadcast.PLAYLIST_SAVED	- after a playlist is saved to disk</li>
 *  <li>broadcast.ERROR	- if loading, expanding or saving failed or was cancelled</li>
 *  </ul>
 * <p>
 *  The last status is also kept in shared preferences (see {@link #getStatus(ContextWrapper)}).
 */
public class Audio535282_PlaylistManager extends IntentService {

	/** set when a cancel action arrives */
	private volatile boolean cancelled; 

	/** the current playlist */
	private static Playlist currentPlaylist; 

	/** last status of the manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	/** sends the local broadcasts */
	private LocalBroadcastManager broadcastManager; 

	/** expands the playlist from resource arrays */
	private volatile Playlist.PlaylistBuilder expander; 

	/** loads and saves playlist files */
	private volatile Playlist.PlaylistLoader loader; 

	/** creates the service with the name of its worker thread. */
	public Audio535282_PlaylistManager() {
		// The name passed to IntentService names its worker thread; onHandleIntent runs there one
		// intent at a time, so loads, expands and saves never overlap each other.
		super("Audio535282_PlaylistManager");
	}

	/**
	 * set the current playlist.
	 * 
	 * @param playList 	the new playlist, or null
	 */
	static void setCurrentPlaylist(Playlist playList) {
		// Static, so the playlist outlives any one service instance; it is neither volatile nor
		// synchronized, yet it is read on the worker thread.
		Audio535282_PlaylistManager.currentPlaylist = playList;
	}

	/**
	 * get the current playlist.
	 * 
	 * @return	current {@link Playlist} object, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		// Receivers must register with the same LocalBroadcastManager to get these broadcasts.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING a running loader is left alone; any other loading or saving
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent would queue it behind
		// the running work; the volatile fields carry the flag to the worker.
		if (intent != null && "com.privator.five_lights.Audio535282.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf ends the service, so onDestroy runs and intents still queued are not
			// handled.
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String actionTag = intent.getAction();
			/** LOADING */
			if ("com.privator.five_lights.Audio535282.PlaylistManager.action.LOAD".equals(actionTag)) {
				// Status is stored before the filename check, so getStatus shows LOADING even for
				// a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME");
				// createLoadIntent sets 0 instead, which accepts a file of any age.
				long maxStaleAge = intent.getLongExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					Playlist playList = loadPlaylist(filename, maxStaleAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and never becomes current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); // send error broadcast
					}
					else if (playList != null) {
						// This also makes the playlist current.
						broadcastLoaded(filename, playList);
					} else  /** not found, stale or error */
						broadcastNotLoaded(filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			/** END LOADING */
			/** EXPANDING */
			else if ("com.privator.five_lights.Audio535282.PlaylistManager.action.EXPAND".equals(actionTag)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist supplies the id, name and defaults for the builder; without
				// one nothing is expanded.
				Playlist playList = Audio535282_PlaylistManager.currentPlaylist;
				String openId;
				Playlist newList = null;
				if (playList != null)
				{
					openId = playList.id;
					// An id of 0, the default when an extra is missing, makes getStringArray throw
					// Resources.NotFoundException.
					int filesRes = intent.getIntExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRes = intent.getIntExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesRes = intent.getIntExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !("".equals(saveFilename)) 
					&& intent.getBooleanExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playList.id); // send error broadcast
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(playList.id, playList.name);
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] types = res.getStringArray(typesRes);
							expander.folder = playList.folder;
							expander.loadMode = playList.loadMode;
							expander.shuffleMode = playList.shuffleMode;
							expander.repeatMode = playList.repeatMode;
							newList = expander
							.addTracks(files, titles, descriptions, types).build();
						}
					}
					// A cancel that lands during expand wins over any list it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, openId); // send error broadcast
					}
					else if (newList != null) {
						// Status is stored before the broadcast, so receivers calling getStatus
						// already see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playList);
						broadcastExpanded(newList);
						// Saving runs after the broadcast on the same thread, so receivers may
						// hear of the expanded list before its file exists.
						if (save)
							savePlaylist(newList, saveFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, openId); // send error broadcast
					}
				} else { // no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // send error broadcast
				}
			/** END EXPANDING */
			/** SAVING ALREADY EXPANDED LIST */
			} else if ("com.privator.five_lights.Audio535282.PlaylistManager.action.SAVE".equals(actionTag)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever list is current; a null list or a null or empty filename ends in
				// ERROR_SAVING.
				savePlaylist(Audio535282_PlaylistManager.currentPlaylist, 
						intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME"));
			}
			/** END SAVING */
			else if ("com.privator.five_lights.Audio535282.PlaylistManager.action.CANCEL".equals(actionTag)) {
				/** cancelling is handled in onStartCommand(), above */
			}
		}
	}

	/**
	 * loads a playlist file from local storage.
	 * 
	 * @param filename the local name of the playlist file
	 * @param maxAgeMilisecs maximum age of the file in milliseconds;
	 *  0 or less to accept a file of any age.
	 *
	 * @return	the playlist object, or null if not loaded / error;
	 *  the status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
		Playlist playList = null;
		this.loader = new Playlist.PlaylistLoader();
		try {
			long millis = System.currentTimeMillis();
			loader.load(this, filename);
			/** only check the age if loading was neither cancelled nor failed */
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// The clock is read before load, so load's own duration is not counted.
				// Example: stamp 1,000,000, clock 1,090,000 gives age 90,000; with a maximum
				// of 60,000 the file is STALE. A negative age, a stamp in the future, is also
				// stale.
				long age = millis - loader.timestamp;
				if (maxAgeMilisecs > 0 && (age < 0 || age > maxAgeMilisecs)) {
					/* that file's too old */
					setStatus(PlaylistStatus.STALE);
				}
				else {
					/** it's not too old or we don't care how old it is--get it */
					playList = loader.createPlaylist(this);
					// FRESH also covers files accepted because the age limit is 0 or less.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playList);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Kept apart from ERROR_LOADING so receivers of PLAYLIST_NOT_LOADED can tell a
			// missing file from a read failure.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playList;
	}

	/**
	 * saves the {@link Playlist} to a file in local storage.
	 * 
	 * @param playlist  an in-memory representation of the data
	 * @param filename the local name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes a later cancel reach this save, except from
			// onDestroy while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.privator.five_lights.Audio535282.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * sets the state of the manager and stores it in shared preferences.
	 * 
	 * @param state
	 */
	private void setStatus(PlaylistStatus state) {
		status = state;
		SharedPreferences prefs = getSharedPreferences(
				"com.privator.five_lights.Audio535282.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", state.name());
				// commit writes before returning, so getStatus called right after a broadcast
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Return last known status of PlaylistManager service.
	 * @param c Context
	 * @return one of the {@link PlaylistStatus} values describing current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.privator.five_lights.Audio535282.PlaylistManager", MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
		// constant.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * whether the last known status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Nothing resets the stored status when the service stops, so this reflects the last state
		// written.
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * whether the last known status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || 
		status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * whether the last known status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || 
		status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Create a start intent to launch this service.
	 * 
	 * @param context The context to launch from.
	 * @param filename The name of the playlist file to load.
	 * @return An Intent for launching this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent("com.privator.five_lights.Audio535282.PlaylistManager.action.LOAD",
				null, context, Audio535282_PlaylistManager.class);
		load.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", filename);
		// 0 overrides the one-day default, so a file of any age is loaded.
		load.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load;
	}

	/**
	 * send a broadcast message signalling error
	 * 		
	 * @param filename the playlist filename, if known
	 * @param openId the playlist id, if known
	 */
	private void broadcastError(String filename, String openId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.privator.five_lights.Audio535282.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// status holds whichever step failed or was cancelled, so receivers can tell the cause.
		broadcast.putExtra("com.privator.five_lights.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", filename);
		if (openId != null)
			broadcast.putExtra("com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID", openId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * make the loaded playlist current and send a broadcast message signalling it.
	 * 
	 * @param filename filename of the loaded playlist file
	 * @param playlist the playlist object representing the file
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.privator.five_lights.Audio535282.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast is sent; playlist must not be null.
		currentPlaylist = playlist;
		broadcast.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", filename);
		broadcast.putExtra("com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * send a broadcast message signalling that no playlist was loaded.
	 * 
	 * @param filename filename of the requested playlist file
	 */
	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.privator.five_lights.Audio535282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privator.five_lights.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * make the expanded playlist current and send a broadcast message signalling it.
	 * 
	 * @param playlist the newly-expanded playlist
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.privator.five_lights.Audio535282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded list replaces the current one before the broadcast is sent.
		currentPlaylist = playlist;
		broadcast.putExtra("com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		// Every action and broadcast string here starts with this; the extra keys use a prefix
		// without "Audio535282.".
		return "com.privator.five_lights.Audio535282.PlaylistManager.";
	}
}
