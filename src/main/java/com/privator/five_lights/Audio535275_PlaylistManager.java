/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued
 * request at a time, and reports each outcome through local broadcasts. onHandleIntent sends a
 * LOAD, EXPAND or SAVE request to loadPlaylist, the expansion code or savePlaylist. Each step
 * records its progress with updateStatus, which also writes it to shared preferences so that other
 * components can poll it through readStatus and the is* helpers. The static currentPlaylist
 * carries a loaded playlist into later EXPAND and SAVE requests. A CANCEL request is acted on in
 * onStartCommand, on the main thread, so it can interrupt work that is already running.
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

public class Audio535275_PlaylistManager extends IntentService
{
    /**
     * Latest step of the current request; volatile because the main thread reads it in onDestroy
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Set only by a CANCEL request and never cleared, so once it is set, every later LOAD and
     * EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader during a LOAD and the saver during a SAVE, so that onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives this service instance and is shared with other classes in the package
     * through the accessors below.
     */
    private static Playlist currentPlaylist;
    
    private static final String PREFS_NAME = "com.privator.five_lights.Audio535275.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    public static String getActionPrefix() { return "com.privator.five_lights.Audio535275.PlaylistManager."; }
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    public static final String EXTRA_FILENAME = "com.privator.five_lights.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.privator.five_lights.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.privator.five_lights.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
	public Audio535275_PlaylistManager()
    {
        super("Audio535275_PlaylistManager");
    }
    
    /**
     * Lets other components set the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * The broadcaster is created here because every result and error broadcast below depends on
     * it.
     */
    @Override
    public void onCreate ()
    {
        super.onCreate();
        
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is left alone while status is SAVING because playlistFile then holds the saver,
     * and marking it cancelled could stop a write in progress.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
        {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
     * onHandleIntent is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                
                // The CANCEL intent still goes to super below and is queued, but onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time; every branch ends with exactly one
     * broadcast describing the outcome, except when a save follows a successful expansion, which
     * adds a second one.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                
                Playlist playlist = null;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms (one day); a value of 0 or less turns off the
                // staleness check in loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)1000 * 60 * 60 * 24); // default to 1 day
                
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // Checked after loading because a CANCEL may arrive while load() runs; an expander
                // left over from an earlier EXPAND request also counts if it was cancelled.
                if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()) )
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
                else
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                
                // Read once into a local variable so that a concurrent setCurrentPlaylist cannot
                // change the playlist partway through expansion.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null)
                {
                    String playlistId = playlistToExpand.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, because "".equals(null) is false, and is
                    // then rejected later by savePlaylist with ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field before it is built so that a CANCEL can reach
                            // the builder while addTracks runs.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the folder, load mode and playback modes so that the expanded
                            // playlist keeps the settings of the original.
                            playlistExpander.folder = playlistToExpand.folder;
                            playlistExpander.loadMode = playlistToExpand.loadMode;

                            playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                            playlistExpander.repeatMode = playlistToExpand.repeatMode;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        
                        if (expandedPlaylist != null)
                        {
                            updateStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the playlist as it was before expansion,
                            // and this happens before the expanded playlist replaces it as
                            // current.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the expanded version.
                            Audio535275_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            localBroadcaster.sendBroadcast(broadcastIntent);
                            
                            if (shouldSaveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                        else
                        {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or file name is handled in savePlaylist, which reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // already handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loaded completely and is fresh enough; every other
     * outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        
        // Stored in the field so that a CANCEL can mark it CANCELLED while load() is running.
        playlistFile = new Playlist.PlaylistLoader();
        try
        {
            // The time is taken before load() so that time spent reading is not counted toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            
            if (playlistFile.isCancelled() || playlistFile.hasFailed())
            {
                // no op when the load was interrupted; a failed read is an error.
                if (playlistFile.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            else
            {
                // Example: now = 10,000, timestamp = 4,000 and max age = 5,000 give an age of
                // 6,000, which exceeds 5,000, so the file is STALE. A negative age, meaning a
                // timestamp in the future, is also treated as stale.
                long lastModifiedAgeMilliseconds = now - playlistFile.timestamp;
                
                if (maxAgeMilliseconds > 0 && (lastModifiedAgeMilliseconds < 0 || lastModifiedAgeMilliseconds > maxAgeMilliseconds))
                {
                    updateStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = playlistFile.createPlaylist(this);

                    updateStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            updateStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
        }
        
        return playlist;
    }
    
    /**
     * Every path ends with either SAVED and a saved broadcast, or ERROR_SAVING and an error
     * broadcast; the early return keeps the success path from reaching the error lines.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader in playlistFile, which is why onDestroy skips cancelling it
            // while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            try
            {
                playlistFile.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                localBroadcaster.sendBroadcast(broadcastIntent);
                
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Writes to memory first, then persists, so broadcasts sent right after this call carry the
     * new status.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                // commit() writes synchronously, so a readStatus call from another component sees
                // the new value as soon as this method returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values always come from
     * status.name(), so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS))
        {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading because expansion also produces a new current playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as saving, because an expansion may finish with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 turns off the staleness check, so a playlist loaded through this intent is
     * accepted however old its file is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio535275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * The current status is always attached so that receivers can tell which step failed; the file
     * name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(broadcastIntent);
    }
}
