package com.privator.five_lights;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs load, expand and save intents one at a time on a worker thread. The status is
 * also written to shared preferences so other components can read it through getStatus without
 * binding.
 */
public class Audio535280_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelRequested;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The same playlist is shared by all instances. A load sets it to the loaded playlist, and an
	 * expand reads it as the skeleton and then replaces it with the expanded one.
	 */
	private static Playlist currentPlaylist;

	public Audio535280_PlaylistManager() {
		super("Audio535280_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Called when the service is dying
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the saver, so a save that is in progress is not
		// cancelled here.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() || loader.isPending())) {
			//stop the playlist loader as this service is closing
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			//cancel the expander as this service is closing
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent, which only sees an intent
			// after every earlier queued one has finished.
			if (ACTION_CANCEL.equals(action)) {
				// Set the flag so that no further loading or expanding is done as we stop this service
				cancelRequested = true;

				//stop the playlist loader (if necessary) as we stop this service
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				//cancel the expander (if necessary) as we stop this service
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including cancel, is still queued, and onHandleIntent ignores the cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the maximum age is one day. createLoadIntent passes 0,
            // which turns the age check off.
            final long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null file name is left out of the error broadcast, but an empty one is included.
            if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
	            return;
            }

            //loadPlaylist internally uses the playlist loader
            final Playlist playlist = loadPlaylist(fileName, maxFileAgeMillisecs);

			// If cancelRequested has been turned on after another thread has started,
			// or if the loader has been stopped after another thread has started,
			// or if the playlist expander has been cancelled after another thread has started,
			// then report the loading as cancelled
            if (cancelRequested ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
            	// Cancellation wins even when loading succeeded, so currentPlaylist is not
            	// replaced.
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(fileName, null);
            	return;
            }

	        if (playlist != null) {
	        	//Tell any listeners what the new playlist is
				final Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before sending, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				// Broadcasts the Intent
				localBroadcastManager.sendBroadcast(playlistLoadedIntent);
				return;
		    }

			// There was some kind of error, so let anyone listening know we didn't get a new playlist
			final Intent playlistNotLoadedIntent = new Intent();
			playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
			playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// This carries the status loadPlaylist left, for example STALE, NOT_FOUND or
			// ERROR_LOADING.
			playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

			// Broadcasts the Intent
			localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);

        } else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

	        // Expanding needs a playlist already loaded; it reads whatever currentPlaylist holds
	        // at this moment.
	        final Playlist playlistSkeleton = currentPlaylist;
	        if (playlistSkeleton == null) {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);
		        return;
	        }
	        final String playlistId = playlistSkeleton.id; //used for Playlist Expander

            // The four extras must name string arrays that line up by index. A missing extra
            // defaults to 0, which Resources cannot resolve.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean savePlaylistAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            //expand the playlist with the playlist expander, unless cancelled
	        final Playlist newPlaylist;
	        // A cancel that arrived before expansion started means no builder is created.
	        if (cancelRequested) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistSkeleton.id);
	        	return;
	        } else {//expand the playlist
		        Resources res = getResources();
		        if (res != null) {
			        //create the new playlist
			        expander = new Playlist.PlaylistBuilder(playlistSkeleton.id, playlistSkeleton.name);

			        final String[] filePaths = res.getStringArray(filesResId);
			        final String[] titles = res.getStringArray(titlesResId);
			        final String[] descriptions = res.getStringArray(descriptionsResId);
			        final String[] trackTypes = res.getStringArray(trackTypesResId);

			        // The expanded playlist keeps the skeleton's folder and modes; only the
			        // tracks come from the resource arrays.
			        expander.folder = playlistSkeleton.folder;
			        expander.loadMode = playlistSkeleton.loadMode;
			        expander.shuffleMode = playlistSkeleton.shuffleMode;
			        expander.repeatMode = playlistSkeleton.repeatMode;
			        newPlaylist = expander
					        .addTracks(filePaths, titles, descriptions, trackTypes)
					        .build();

		        } else {
			        newPlaylist = null;
		        }
	        }

			// Check whether the expander was cancelled while expanding
			if (expander != null && expander.isCancelled()) {
            	// This is checked before newPlaylist, so a result built after a cancel is never
            	// published.
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            } else if (newPlaylist != null) {//the playlist was fully loaded and expanded
				setStatus(PlaylistStatus.EXPANDED);

				//Store the expanded tracks info
				AudioService.onPlaylistExpanded(playlistSkeleton);

            	//Tell any listeners what the new playlist is
				final Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the skeleton, so a later expand would start
				// from it.
				currentPlaylist = newPlaylist;
				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

				// Broadcasts the Intent
				localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                
                // Saving runs on this same worker thread after the EXPANDED broadcast, so the
                // final status is SAVED or ERROR_SAVING.
                if (savePlaylistAfterExpanding) {
	                savePlaylist(newPlaylist, fileName);
                }
            } else {//there was an error expanding the playlist
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
			
        } else if (ACTION_SAVE.equals(action)) {
	        setStatus(PlaylistStatus.SAVING);

	        // This saves whatever currentPlaylist holds. A null playlist or name ends in
	        // ERROR_SAVING.
	        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if(ACTION_CANCEL.equals(action)) {
	        //do nothing, as this does its thing in onStartCommand()
        }
    }

	/**
	 * Returns null unless the file loaded, was not cancelled or failed, and is fresh. The loader
	 * is kept in a field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAgeMillisecs) {

		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		try {
			// The time is read before loading, so load time does not count toward the age.
			// With a maximum of 86,400,000 ms and a file timestamp 25 h old, the age is
			// 90,000,000 ms, which is STALE. A timestamp in the future gives a negative age
			// and is also STALE.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = currentTimeMillis - loader.timestamp;
				if (maxFileAgeMillisecs > 0 &&
						(age < 0 || age > maxFileAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					newPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					//Store the playlist skeleton
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			// This must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	/**
	 * The loader field is reused for writing, which is why onDestroy checks for SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// notify any listeners that the playlist has been saved
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);

				// Broadcasts the Intent
				localBroadcastManager.sendBroadcast(playlistSavedIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// There was some kind of error, so let anyone listening know we didn't save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		// This is reached for a null playlist, a null or empty name, or an IOException.
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns. The
	 * stored value outlives the service.
	 */
	private void setStatus(final PlaylistStatus status) {
    	this.status = status;

		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID,
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws for any name that is not a
	 * PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences(
				SHARED_PREF_ID, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(STATUS_KEY)) {
				String statusString = sharedPref.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Static helper methods
	 */

	static Intent createLoadIntent(final Context context, final String fileName) {
		// A maximum age of 0 skips the staleness check, so any timestamp counts as fresh.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio535280_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This reports the status field as it is at call time, so callers set the status first.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Actions and extras use different prefixes, and receivers must match the full strings.
	 */
	private static final String ACTION_PREFIX = "com.privator.five_lights.Audio535280.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.privator.five_lights.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * The action to trigger loading of the playlist file.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * The action to trigger saving of the playlist file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * The action to trigger expansion of the currently loaded playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Used to trigger that a previously started action should be stopped.
	 * Examples include cancelling file loading or cancelling playlist expansion.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Used for loading or saving the playlist file.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Used for loading the playlist file.
	 * Used when checking how old the playlist file is.
	 * If the playlist file is older than this time (in milliseconds),
	 * then it is reported as stale.
	 * A value of <= 0 means that the file's age will not be checked at all.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Used when expanding a playlist. The value is the resource id
	 * of a string array of file names.
	 * <p/>
	 * The file names correspond to the titles.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * Used when expanding a playlist. The value is the resource id
	 * of a string array of titles.
	 * <p/>
	 * The titles correspond to the file names.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * Used when expanding a playlist. The value is the resource id
	 * of a string array of descriptions.
	 * <p/>
	 * The descriptions correspond to the file name.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Used when expanding a playlist. The value is the resource id
	 * of a string array of TrackTypes.
	 * <p/>
	 * The TrackTypes correspond to the file names.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Used when expanding a playlist. Can be true or false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used when broadcasting errors or a playlist that was not loaded.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * setStatus and getStatus must use the same file and key.
	 */
	private static final String SHARED_PREF_ID = "com.privator.five_lights.Audio535280.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * <p/>
	 * Used when broadcasting that a playlist file was loaded.
	 * <p/>
	 * For the extra data, used EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	 */
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

}
