/*
 * An IntentService that loads, saves and expands a Playlist on its worker thread, reports each
 * outcome as a local broadcast, and stores a PlaylistStatus in SharedPreferences so other
 * components can poll it through the static getters. onHandleIntent dispatches LOAD, EXPAND and
 * SAVE. CANCEL is handled earlier, on the main thread, in onStartCommand, which marks the current
 * loader or expander as cancelled. The static lastPlaylist holds the most recently loaded or
 * expanded playlist, and EXPAND and SAVE read it, so a successful load or setLastPlaylist must
 * come before them. setStatus must run before broadcastError, because the error broadcast carries
 * the current status name.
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

public class Audio535277_PlaylistManager extends IntentService {
    
    // Prefix shared by the actions and broadcasts of this service
    private static final String ACTION_PREFIX = "com.privator.five_lights.Audio535277.PlaylistManager.";
    // Prefix of the broadcasts sent by this service
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.privator.five_lights.PlaylistManager.extra.";
    
    // Action to cancel any tasks currently in progress
    private static final String  ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Action to load a playlist
    private static final String  ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Action to save a playlist
    private static final String  ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Action to expand a playlist
    private static final String  ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    // Broadcast sent when a playlist is successfully loaded
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
    		+ "PLAYLIST_LOADED";
    // Broadcast sent when a playlist could not be loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
    		+ "PLAYLIST_NOT_LOADED";
    // Broadcast sent when a playlist is successfully saved
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
    		+ "PLAYLIST_SAVED";
    // Broadcast sent when a playlist is successfully expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
    		+ "PLAYLIST_EXPANDED";
    // Broadcast sent if there's an error loading, saving or expanding
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
    		+ "ERROR";
    
    /**
     * Keys for the extras carried both by request intents and by the broadcasts this service sends
     * back.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * SharedPreferences file that persists the status, so the static getters can read it after
     * this service has stopped.
     */
    private static final String PREFS_NAME = "com.privator.five_lights.Audio535277.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and by each save, so during a save it holds a saving loader, not a
     * reading one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared with callers of the accessors
     * below.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
   
    public Audio535277_PlaylistManager() {
        super("Audio535277_PlaylistManager");
        // Sets only the in-memory field; the stored status keeps whatever an earlier setStatus
        // wrote.
        status = PlaylistStatus.UNKNOWN;
    }
    
    static void setLastPlaylist(Playlist newPlaylist) {
    	lastPlaylist = newPlaylist;
    }
    
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save also runs through playlistLoader, so the SAVING check keeps destruction from
    	// marking an in-progress save as cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
    			(playlistLoader.isPending() || playlistLoader.isRunning()))
    	{
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((playlistExpander != null) &&
    			(playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    		
    	if (intent != null) {
    		String action = intent.getAction();
    		
    		// This runs on the main thread before the intent is queued, so a CANCEL reaches a load
    		// or expansion already running on the worker thread instead of waiting behind it.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
                stopSelf();
    		}
    	}
        // The CANCEL intent is still queued here, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Any of the three cancellation signals wins, even when a playlist was read,
                	// so that playlist is neither broadcast nor stored in lastPlaylist.
                	if (cancelled || 
                			((playlistLoader != null) && playlistLoader.isCancelled()) ||
                			((playlistExpander != null) && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else {
                		if (playlist != null) { 
                			
                			// broadcast also stores the playlist in lastPlaylist, and the status
                			// stays FRESH as loadPlaylist set it.
                			broadcast(playlist, BROADCAST_PLAYLIST_LOADED, 
                					filename, playlist.id);
                		}
                		else {
                			// Status is whatever loadPlaylist left. That is STALE, NOT_FOUND or
                			// ERROR_LOADING, or still LOADING when the read was cancelled.
                			Intent inf = new Intent();
                			inf.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                			inf.addCategory(Intent.CATEGORY_DEFAULT);
                			inf.putExtra(EXTRA_STATUS, status.name());
                			inf.putExtra(EXTRA_FILENAME, filename);
                			broadcastManager.sendBroadcast(inf);
                		}
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so a setLastPlaylist during expansion cannot mix two
                // playlists.
                Playlist oldPlaylist = lastPlaylist;
                if (oldPlaylist != null) {
                	String playlistId = oldPlaylist.id;
                	int arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// "".equals(null) is false, so a null filename passes this test; savePlaylist
                	// then rejects it and reports ERROR_SAVING.
                	boolean shouldSaveAfter = (!("".equals(filename))) &&
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist playlist = null;
                	
                	// Catches only a cancel that came before building started; a cancel during
                	// addTracks is found through the builder below.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	} 
                	else {
                		Resources r = getResources();
                		if (r != null) {
                			// Stored in the field before tracks are added, so onStartCommand or
                			// onDestroy can cancel it while addTracks runs.
                			playlistExpander = new Playlist.PlaylistBuilder(playlistId, oldPlaylist.name);
                			String[] fileNames = r.getStringArray(arrayResId);
                			String[] titles = r.getStringArray(titlesResId);
                			String[] descriptions = r.getStringArray(descriptionsResId);
                			String[] trackTypes = r.getStringArray(trackTypesResId);
                			
                			// Carries the old playlist's folder and modes over to the
                			// expanded one.
                			playlistExpander.folder = oldPlaylist.folder;
                			playlistExpander.loadMode = oldPlaylist.loadMode;
                			playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                			playlistExpander.repeatMode = oldPlaylist.repeatMode;
                			playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                		}
                	}
                	
                	// If getResources returned null, playlist stays null and the path ends in
                	// ERROR_EXPANDING, unless an older builder in the field is cancelled.
                	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else {
                		if (playlist != null) {
                			setStatus(PlaylistStatus.EXPANDED);
                			// AudioService is given the old playlist before broadcast replaces
                			// lastPlaylist with the expanded one.
                			AudioService.onPlaylistExpanded(oldPlaylist);
                			broadcast(playlist, BROADCAST_PLAYLIST_EXPANDED, null, playlist.id);
                			
                			// Saving runs on the same worker thread after the EXPANDED broadcast,
                			// so the status moves on to SAVING and then SAVED or ERROR_SAVING.
                			if (shouldSaveAfter) {
                				savePlaylist(playlist, filename);
                			}
                		}
                		else {
                			setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, playlistId);
                		}
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set before any checks, so a null lastPlaylist still goes from SAVING to
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = lastPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
	 * Performs the loading/restoring of the active playlist.
	 * @return - the loaded Playlist, if any
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Published in the field before load starts, so a CANCEL on the main thread can mark this
		// loader during the read.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		try {
			// Taken before the read, so age is measured from when the request started.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// On cancel or failure the result stays null; only a failure sets a status.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// Example: with maxAgeMillis 86400000 and a timestamp two hours old, age is
				// 7200000 and the playlist is fresh; a timestamp in the future gives a negative
				// age and is STALE.
				long age = now - playlistLoader.timestamp;
		    	
		    	// A maxAgeMillis of zero or less skips the age test, so any saved playlist counts
		    	// as fresh.
		    	if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
		    		// Not fresh
		    		setStatus(PlaylistStatus.STALE);
		    	}
		    	else {
		    		result = playlistLoader.createPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService hears of the playlist here, before the caller checks for
		    		// cancellation.
		    		AudioService.onPlaylistLoaded(result);
		    	}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename falls through to the error path below.
    	if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
    		setStatus(PlaylistStatus.SAVING);
    		// Wraps the existing playlist in a new loader so the same save path serves SAVE and
    		// save-after-expand.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent inf = new Intent();
		        inf.setAction(BROADCAST_PLAYLIST_SAVED);
		        inf.addCategory(Intent.CATEGORY_DEFAULT);
		        inf.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(inf);
				// Returns early so that a successful save never reaches the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Reached for invalid arguments or after an IOException from save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory field and the persisted copy, so the status broadcasts and the static
     * getters agree.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
	            ed.putString(STATUS_PREF_KEY, status.name());
	            // commit() writes synchronously, so getStatus in other components sees the value
	            // once this returns.
	            ed.commit();
        	}
        }
    }
    
    // Intent builders
    
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 switches off the staleness test in loadPlaylist, so a playlist from an
    	// intent built here is never reported as STALE.
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Audio535277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // Status getters
    
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // contains() keeps UNKNOWN when no status was ever stored; Enum.valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        if ((prefs != null) && prefs.contains(STATUS_PREF_KEY)) {
        	result = Enum.valueOf(PlaylistStatus.class, 
        			prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }  
        return result;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, not only a
     * running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    // Broadcast senders
    
    private void broadcast(Playlist playlist, String action, String filename, String playlistId) {
    	Intent inf = new Intent();
        inf.setAction(action);
        inf.addCategory(Intent.CATEGORY_DEFAULT);
        // Every success broadcast also replaces lastPlaylist, which is how a loaded or expanded
        // playlist becomes the input to later EXPAND and SAVE requests.
        lastPlaylist = playlist;
        if (filename != null) {
        	inf.putExtra(EXTRA_FILENAME, filename);
        }
        // The id is put even when null, unlike the filename.
        inf.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(inf);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent inf = new Intent();
        inf.setAction(BROADCAST_ERROR);
        inf.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers must call setStatus first for the broadcast to
        // describe this failure.
        inf.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	inf.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	inf.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(inf);
    }
    
    /**
     * BROADCAST_PREFIX begins with this prefix, so the action of every broadcast this service
     * sends starts with the returned string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
