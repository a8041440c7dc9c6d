/*
 * An IntentService that loads a playlist from a file, rebuilds its track list from string-array
 * resources, and writes it back, reporting each outcome with a local broadcast. onHandleIntent
 * runs on the worker thread and branches on the action: loading and saving go through a
 * Playlist.PlaylistLoader, and expanding goes through a Playlist.PlaylistBuilder. The static
 * currentPlaylist carries state between requests; load and expand replace it, and expand and save
 * read it. After construction, status changes go through setStatus, which also saves them to
 * shared preferences for the static getStatus helpers. Cancel requests arrive on the main thread
 * and reach the worker through volatile fields.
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

public class Audio535272_PlaylistManager extends IntentService
{
	// Actions
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	// Intent extras
	public static final String EXTRA_PLAYLIST_STATUS = "com.privator.five_lights.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.privator.five_lights.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, so it is volatile.
	 * setStatus also stores it in preferences.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Static, so it outlives each service instance. It is set by setCurrentPlaylist, by a
	 * successful load and by a successful expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A load or a save replaces this. onStartCommand and onDestroy set its state to CANCELLED from
	 * the main thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audio535272_PlaylistManager()
	{
		super("Audio535272_PlaylistManager");

		// Only the field is set here, not preferences, so getStatus keeps returning whatever an
		// earlier instance last stored.
		this.status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast in this class has a
		// broadcaster to use.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel the loader unless the playlist is being saved to file.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Cancel the expander if it has not finished yet
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Possible incoming intents so far:
		//
		// - Intent with action Audio535272_PlaylistManager.ACTION_CANCEL
		//
		if (intent != null)
		{
			String action = intent.getAction();

			// Cancel is handled here, before queueing, so it takes effect while another intent is
			// still inside onHandleIntent. The intent still goes to super, so it is queued too,
			// and onHandleIntent ignores it.
			if (Audio535272_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Stopping the service makes onDestroy run, which applies its own cancel checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Intents processed so far:
	 * 
	 * - ACTION_LOAD: Parses a file containing playlist data and builds an
	 * internal representation.
	 * 
	 * - ACTION_EXPAND: Builds the track list of the current playlist from the
	 * string-array resources given in the intent. Optionally, if the intent
	 * contains the EXTRA_SAVE_AFTER_EXPANDING flag, the expanded playlist is
	 * written to a file.
	 * 
	 * - ACTION_SAVE: Writes the current playlist to a file.
	 * 
	 * ACTION_CANCEL is handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day. createLoadIntent passes 0 instead, which
				// turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				Playlist loadedPlaylist = null;

				// A null or empty filename never reaches the loader. The error broadcast then has
				// no filename extra, because broadcastError skips null values.
				if (filename != null && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// This check runs after loadPlaylist returns. A playlist loaded just before the
				// cancel is dropped here, even though loadPlaylist has already passed it to
				// AudioService.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null)
				{
				    // Broadcast the event.
				    Intent i = new Intent();
				    i.setAction(BROADCAST_PLAYLIST_LOADED);
				    i.addCategory(Intent.CATEGORY_DEFAULT);

				    // The static is replaced only on success. The FRESH status set in loadPlaylist
				    // remains the final status.
				    currentPlaylist = loadedPlaylist;

				    i.putExtra(EXTRA_FILENAME, filename);
				    i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

				    this.broadcaster.sendBroadcast(i);
					return;
				}
				else
				{
				    // Broadcast the event.
				    Intent i = new Intent();
				    // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
				    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    i.addCategory(Intent.CATEGORY_DEFAULT);

				    i.putExtra(EXTRA_PLAYLIST_STATUS,
				    		this.status.name());
				    i.putExtra(EXTRA_FILENAME, filename);

				    this.broadcaster.sendBroadcast(i);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The rest of this branch works on this local snapshot, so it uses one object even
				// if the static changes meanwhile.
				Playlist fromPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (fromPlaylist != null)
				{
					final String fromPlaylistId = fromPlaylist.id;

					// Each id is 0 when its extra is missing. All four must name string-array
					// resources for getStringArray to return.
					final int resFilesId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTitlesId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resDescsId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypesId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null saveFile passes the empty-string test. For example, with no filename
					// and the flag true, this is true, and savePlaylist later rejects the null
					// name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFile)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before reading any resources, so a cancel that came in earlier skips
					// the build entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					}
					else
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks/build run.
							this.expander = new Playlist.PlaylistBuilder(
									fromPlaylist.id, fromPlaylist.name);

							final String[] files = resources
									.getStringArray(resFilesId);
							final String[] titles = resources
									.getStringArray(resTitlesId);
							final String[] descs = resources
									.getStringArray(resDescsId);
							final String[] trackTypes = resources
									.getStringArray(resTrackTypesId);
							// Only the tracks come from resources; the folder and modes are
							// copied from the source playlist.
							this.expander.folder = fromPlaylist.folder;
							this.expander.loadMode = fromPlaylist.loadMode;
							this.expander.shuffleMode = fromPlaylist.shuffleMode;
							this.expander.repeatMode = fromPlaylist.repeatMode;
							
							expandedPlaylist = this.expander.addTracks(
									files, titles, descs, trackTypes)
									.build();
						}
					}

					// Cancellation is checked before the result. A build cancelled part-way
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylistId);
						return;
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the source playlist to AudioService
						AudioService.onPlaylistExpanded(fromPlaylist);

						// Broadcast the event.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// The static is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = expandedPlaylist;

						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						this.broadcaster.sendBroadcast(i);

						// Save the expanded playlist to file, if specified.
						if (saveAfterExpanding)
						{
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
							// final status is no longer EXPANDED. It sends its own broadcast.
							savePlaylist(expandedPlaylist, saveFile);
						}

						return;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fromPlaylistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so the error broadcast
					// has only the status.
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With SAVING set, onDestroy leaves the loader that savePlaylist creates alone.
				setStatus(PlaylistStatus.SAVING);

				Playlist fromPlaylist = currentPlaylist;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// A null current playlist is passed on, and savePlaylist reports it as
				// ERROR_SAVING.
				savePlaylist(fromPlaylist, filename);

				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing.
			}
		}
	}

	/**
	 * Loads a playlist from the given file. Returns null if the file is
	 * missing, older than maxAgeMillisecs (when positive) or cannot be read.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return returns the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		try
		{
			// The time is taken before loading starts, so the time the load takes does not count
			// toward the file's age.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);
			
			// If the loader was cancelled but did not fail, the status stays LOADING and null is
			// returned. The caller then sees loader.isCancelled() and reports CANCELLED_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				final long age = now - loader.timestamp;
	
				// With a limit of 86400000, an age of 3600000 is fresh, and 90000000 is stale. A
				// negative age, meaning a timestamp after now, is also stale. A limit of 0 or less
				// accepts any age.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
	
					// Pass the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist fromPlaylist, String filename)
	{
		if (fromPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saving loader in the field lets ACTION_CANCEL reach it. onDestroy skips
			// it because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(
					fromPlaylist);

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast the event.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				i.putExtra(Audio535272_PlaylistManager.EXTRA_FILENAME,
						filename);

				this.broadcaster.sendBroadcast(i);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The file name must match the one in getStatus. commit writes synchronously, so the value
		// can be read back as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(
				"com.privator.five_lights.Audio535272.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.privator.five_lights.Audio535272.PlaylistManager", MODE_PRIVATE);

		// The stored string is always an enum name written by setStatus, which valueOf turns back
		// into the constant.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status, so they show the last setStatus call by any instance,
	 * not only a running one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//
	// Intent enqueueing logic
	//

	// LOAD
	static Intent createLoadIntent(Context ctx, String filename)
	{
        Intent intent = new Intent(Audio535272_PlaylistManager.ACTION_LOAD,
                null, ctx, Audio535272_PlaylistManager.class);
        intent.putExtra(Audio535272_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 skips the age check, so any file that loads without error counts as
        // FRESH.
        intent.putExtra(Audio535272_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        		0L);

		return intent;
	}

	private void broadcastError(String filename, String playlistId)
	{
	    Intent i = new Intent();
	    i.setAction(BROADCAST_PLAYLIST_ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);

	    // The status name lets receivers tell the reason apart, for example CANCELLED_LOADING
	    // versus ERROR_LOADING. The filename and id extras are added only when they are non-null.
	    i.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());

	    if (filename != null)
	    	i.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

	    this.broadcaster.sendBroadcast(i);
	}

	/**
	 * The static action and broadcast constants are built from this during class initialization,
	 * so it returns a constant and uses no instance state.
	 */
	public static String getActionPrefix()
	{
		return "com.privator.five_lights.Audio535272.PlaylistManager.";
	}
}
