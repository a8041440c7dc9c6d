/*
 * Shows an audio playlist, plays it through a bound AudioService, and keeps the on-screen controls
 * in step with that service. The playlist is either built at once from resource arrays or, when it
 * needs expanding, loaded, expanded and saved by Audio535278_PlaylistManager, whose results come
 * back as local broadcasts that swap in the new list and hand it to the player. onStart binds the
 * player and cache services and registers the broadcast receivers, and onStop undoes all of it, so
 * UI updates from broadcasts arrive only while the screen is started. Row context menus set a
 * track as ringtone, notification or alarm sound through SetRingtoneService after a WRITE_SETTINGS
 * step and a storage permission step, and also share, cache or describe tracks. Shuffle and repeat
 * modes live in their own preferences file and override the modes carried by any playlist that
 * gets loaded.
 */
package com.privator.five_lights;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and, through PlaylistAdapter, as both the row
 * click listener and the row context menu builder; restorePlaylistView passes this activity to the
 * adapter for both roles.
 */
public class Audio535278 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True only between onServiceConnected and onStop or a disconnect; serviceBinding covers the
     * gap after bindService is called but before the connection arrives, so onStart does not bind
     * twice and onStop still unbinds a pending connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so every use must
     * check for null before the first connection completes.
     */
    private AudioService audioService;
    /**
     * Set in the cache connection callback, not when bindService is called, so it stays false
     * until the cache service is actually connected.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceHolder cacheCallback;
    /**
     * Background colour from the toolbar swatch, applied to the bottom controls bar.
     */
    private int controlsColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * it when null and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Used both to lay out the list and to read and restore the scroll position kept in this
     * activity's preferences.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    
    /**
     * True when the track resources must be expanded by the playlist manager; it selects the load,
     * save and refresh path in onCreate, onRestart and onStop, and is kept in the saved instance
     * state so recreation does not recompute it while a load is running.
     */
    private boolean playlistExpandable;
    /**
     * The list on screen. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it with the manager's
     * list, and onServiceConnected replaces it with the service's own instance when the two match,
     * so after that both sides share one object.
     */
    private Playlist playlist;
    private PlayerType playbackMode = PlayerType.STREAM;
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored across recreation and compared against the no_track placeholder to decide whether a
     * title may be overwritten or cleared.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyToolbarColors resolves the tints from the toolbar theme or from the
     * swatch.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    
    /**
     * True while the track info dialog is meant to be visible; saved across recreation and set
     * back to false by the dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track info fields shown by dialog 2; applyTrackInfo fills them and onPrepareDialog copies
     * them into the views, and all are saved and restored so the dialog comes back with the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, captured from the live view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; it is parcelled into the
     * saved state, so after recreation onPrepareDialog for dialog 3 starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    AudioLoadTask pendingTask;
    /**
     * Compared by isNewBadHtml with the URL of a live item; when they are equal the HTML probe is
     * skipped and the dialog opens with empty metadata. Declared volatile so a write from another
     * thread is seen here.
     */
    volatile String lastBadHtml;
    
    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask loadTask;
    
    /**
     * -1 means not yet resolved; onCreate fills it once from AppConfig, and share text falls back
     * to the app name picked by this index.
     */
    int appSelector = -1;
    
    /**
     * Requests to start playback once both the playlist and the service are ready;
     * autoPlayTrackIndex comes from the "AutoPlayTrack" extra with -1 meaning none, and either
     * restorePlaylistView or onServiceConnected consumes it once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    
    /**
     * Null until onCreateOptionsMenu runs and also null when the menu has no refresh action;
     * showRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationRetained;
    
    /**
     * The pending sound request across the asynchronous permission steps: the menu group 1, 2 or 3
     * and the playlist index, with -1 in both meaning nothing pending. Every path that ends or
     * abandons the request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    
    /**
     * Switches for the entries onCreateItemContextMenu adds and onContextItemSelected accepts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    
    private boolean showShareAction = true;
    
    /**
     * Blink phase: true means the next tick shows the current time text and false means it hides
     * it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation at creation time, read from the default display.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535278_activity_title);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio535278_activity_title);
        
        // Inflate the music controls layout so that we can configure controls from the Java code.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent from the layout. Giving NO_ID as the inflated id keeps the id the
        // inflated root declares in its own layout instead of replacing it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // There was a problem inflating the controls layout; hide controls for now.
                stub.setVisibility(View.GONE);
            }
        }
        
        // The button fields may already be set, so the lookup happens only when they are null;
        // each control that exists gets this activity as its listener, and onClick tells them
        // apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The list view is assumed to be present; playTrack, setShuffleMode and the receivers call
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved only once per instance, so the app name index stays fixed for the life of this
        // screen.
        if (appSelector == -1) {
            appSelector = AppConfig.getAppNameIndex(this);
        }
        
        // Becomes true when the saved state still holds an item whose info was being fetched;
        // together with showingTrackInfo it lowers the playlist cache age to 0 below.
        boolean restoredTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service connects and sends fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        // When the manager is already loading or expanding, for example for an earlier instance of
        // this screen, no second request is sent; the result arrives through
        // PlaylistManagerReceiver once onStart registers it. On fresh creation expandability is
        // computed here, and on recreation it comes from the saved state. Only an expansion shows
        // the spinner.
        if (Audio535278_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio535278_track_types, R.array.Audio535278_track_files);
            }
            if (Audio535278_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio535278_track_types, R.array.Audio535278_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // we'll do background expanding
                long cacheTime = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoredTrackInfo) {
                    cacheTime = 0;
                }
                loadPlaylistFromFile(cacheTime);
            } else {
                // A playlist that needs no expanding is built right away from the titles,
                // descriptions, files and types arrays, so the list can be shown without the
                // manager; its modes come from the mode preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio535278/playlist_976081_841869_535278";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio535278_track_files, R.array.Audio535278_track_titles, R.array.Audio535278_track_descriptions, R.array.Audio535278_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                restorePlaylistView();
            }
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }
    
    private void applyToolbarColors(int tint) {
        // -1 means resolve the primary tint from the toolbar theme; any other value is used as
        // given. An opaque white tint (0xFFFFFFFF) equals -1 as an int and so also takes the theme
        // path. When the theme attribute resolves to 0, primaryTint keeps its previous value.
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
            }
        }
        else {
            primaryTint = tint;
        }
        // Secondary starts equal to primary, so without a toolbar theme both tints are the same;
        // with a theme it is derived from the primary.
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarTheme), primaryTint);
        }
        
        // Play, pause, previous, next, title and times take the primary tint; the shuffle and
        // repeat indicators take the secondary tint until updateShuffleIcon and updateRepeatIcon
        // recolour them for the active mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter((primaryTint), PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter((primaryTint), PorterDuff.Mode.SRC_IN);
        
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor((primaryTint));
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor((primaryTint));

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter((primaryTint), PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter((primaryTint), PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter((secondaryTint), PorterDuff.Mode.SRC_IN);
        
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor((primaryTint));
    }
    
    @Override
    protected void onToolbarSwatchReady(int bgColor, int tint) {
        // Controls layout is on the bottom of the screen.
        // Set the background color here.
        if (bgColor != -1) {
            controlsColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(controlsColor);
        }
        applyToolbarColors(tint);
    }
    
    /**
     * Returns "audio_event", built from the activity type text.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        
        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind again, and onStop knows to unbind a connection that is still
            // pending.
            serviceBinding = true;
            Intent startIntent = new Intent("com.privator.five_lights.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has its own connection; cacheBound only becomes true in that
        // connection's callback.
        if (!cacheBound) {
            bindService(new Intent("com.privator.five_lights.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Five player broadcasts feed AudioServiceReceiver; they are sent through
            // LocalBroadcastManager, so only this process delivers them.
            IntentFilter intentFilter = new IntentFilter("com.privator.five_lights.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privator.five_lights.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privator.five_lights.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privator.five_lights.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        
        if (playlistReceiver == null) {
            // All five playlist manager results (loaded, not loaded, saved, expanded, error) go to
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.privator.five_lights.Audio535278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privator.five_lights.Audio535278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privator.five_lights.Audio535278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privator.five_lights.Audio535278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privator.five_lights.Audio535278.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        
        // Refreshes the controls from the service reference already held; until a service is
        // bound, updatePlaybackUi shows the idle state.
        updatePlaybackUi();

    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An already expanded list is expanded
        // again, which also saves it, and a saved list is reloaded with the same 24-hour maximum
        // age as in onCreate; other statuses send nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio535278_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cacheTime = 24 * 60 * 60 * 1000;
                loadPlaylistFromFile(cacheTime);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // The list position and playback cursor are written on every pause so restorePlaylistView
        // can scroll back to them.
        savePlaylistPosition();
        
        // Cleared on each pause; only onRetainCustomNonConfigurationInstance sets it again.
        configurationRetained = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Reloads the ad into the content ad container once the delayed ad load is signalled.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes to the playlist file are
        // never started together from here.
        if (playlistExpandable && !Audio535278_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        
        // Cancelling the cache task stops its per-item loop, which checks isCancelled before each
        // item.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        // Unbinds when the connection is established or still pending, because bindService
        // registers the connection even before onServiceConnected runs.
        if (serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        // Receivers are removed so no broadcast updates views while the screen is stopped.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next setTrackTitle and updatePlaybackUi look the views up again.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a recreated menu does not show the spinner left
        // over from before.
        hideRefreshProgress();
    }
    
    @Override
    protected void onDestroy() {
        // Cancels an info fetch still in flight; its callbacks would otherwise post dialog work to
        // a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The paused-time blink ticks on the main looper; it ends with the screen.
        blinker.stop();
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this destruction is a configuration change.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is parcelled only when a fetch is running; onCreate treats its presence as a
        // running fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoScrollY is refreshed from the live scroll view only here, just before saving,
        // so it reflects where the user left the dialog.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Starts an asynchronous expansion. The manager first receives, through its static setter, an
     * empty playlist carrying the asset folder, the persisted modes and the class name as id; the
     * intent then names the four track resource arrays and the playlist file name. With
     * SAVE_AFTER_EXPANDING set, the expanded list is written to the same
     * "Audio535278_playlist.json" that loadPlaylistFromFile reads, and the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.privator.five_lights.Audio535278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio535278_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same folder string is used in onCreate and as the asset path fallback in
        // onPrepareDialog, so the three must change together.
        builder.folder = "Audio535278/playlist_976081_841869_535278";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio535278_PlaylistManager.setCurrentPlaylist(builder.build());

        // Playlist
        expandIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535278_track_files);
        
        // Track Titles
        expandIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535278_track_titles);

        // Track Descriptions
        expandIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535278_track_descriptions);

        // Track Types
        expandIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535278_track_types);
        
        // Playlist file name
        expandIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535278_playlist.json");
        
        // Save when done
        expandIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The intent was built with the application context, so the expansion is not tied to this
        // activity instance.
        startService(expandIntent);
        
        showRefreshProgress();
    }
    
    /**
     * Returns quietly when the list view is missing.
     */
    private void restorePlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once; later loads and expansions give the same adapter the new
        // playlist instead of replacing it.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535278);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Scrolls back to the first fully visible row stored by savePlaylistPosition, or to row 0
        // when nothing was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore to last saved list position.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        
        // Auto-play runs only when both the playlist and the service are available; otherwise the
        // request stays for onServiceConnected. A track is started when the service is stopped, or
        // paused on another playlist, so a track of this same playlist that is playing or paused
        // is not restarted. Example: index 3 requested while the service plays another playlist:
        // neither stopped nor paused, so nothing plays, and the index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // We have to play the selected track.
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // We have to start playing the first track.
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing more to do.
                return;
            }
            // Reached after either branch, so a pending request is consumed whether or not a track
            // started.
            autoPlayPending = false;
        }
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }
    
    private void playTrack(int i) {
        // The playlist cursor moves even when the item lookup below fails.
        if (playlist != null) playlist.setCurrentIndex(i);
        
        // The item is looked up through the adapter, so nothing plays when no adapter is set or
        // the index is out of its range.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = adapter.getItem(i);
        if (item != null && audioService != null) {
            // The service gets this playlist object itself, and auto-start is turned off before
            // the play intent is sent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", i);
            // Sent with startService, so playback continues after this screen unbinds.
            startService(playIntent);
            
            // Cleared so setTrackTitle finds the title view again.
            titleView = null;
            
            // When not bound, the play intent doubles as the bind intent, and onServiceConnected
            // refreshes the controls once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already bound. Just show the new status.
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * A named preferences file, shared with any other code that opens the same name; it holds only
     * the shuffle and repeat modes, while list position uses this activity's own preferences.
     */
    private SharedPreferences getModePrefs() {
        return getSharedPreferences("com.privator.five_lights.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service first, then to the local playlist and the icon, and persists
     * it with commit, which writes synchronously. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;
        
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
	            prefsEditor.putString("REPEAT_MODE", newMode.name());
	            prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Only a switch to SHUFFLE reorders the list and redraws it; switching to SEQUENTIAL
        // changes the mode field alone and leaves the current order as it is.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        // The service's playlist is shuffled separately unless it already has the same order as
        // the local one, as when both are the same shared object; shuffling it again would make
        // the service and the list disagree.
        Playlist playerPlaylist = null;
        if (audioService != null) playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    if (playerPlaylist.hasSameOrder(playlist)) {
                        // The current player playlist is the same data
                        // as the current playlist. It has already been shuffled.
                        doShuffle = false;
                    }
                }
                if (doShuffle) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
	            prefsEditor.putString("PLAYLIST_MODE", mode.name());
	            prefsEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            // The stored name is parsed with valueOf, which throws IllegalArgumentException for an
            // unknown name. Because the preference lookup has a non-null default, the fallbacks
            // below run only when the preferences file cannot be opened.
            String persistedRepeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(persistedRepeat);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
    
    /**
     * Return the persisted shuffle/playlist mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            // Same rule as getRepeatMode: SEQUENTIAL is the default and the fallbacks are reached
            // only without a preferences file.
            String persistedShuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(persistedShuffle);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
            	result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    // The playback state name and cursor are stored only when a playlist exists;
                    // the list index is always written.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the currently selected menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share item is forced into the toolbar with its own icon; otherwise it is
        // removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // update the refresh action.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked mode always reflects the stored
        // preference. Any shuffle mode other than SEQUENTIAL checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
	            Playlist.ShuffleMode mode = getShuffleMode();
	            int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	            MenuItem modeItem = submenu.findItem(modeId);
	            if (modeItem != null) {
                    modeItem.setChecked(true);
	            }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Anything other than ONE_TRACK or ALL_TRACKS checks "off".
                int modeId = R.id.repeat_mode_off;
                switch(mode) {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // what stays null for the mode entries, so they change mode without a toast.
        String what = null;
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The shuffle entries leave handled false, so the item is also passed to the superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, what);   // no toast
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, what);  // no toast
            break;
        case R.id.repeat_mode_off:
            // The repeat entries act only when a playlist exists; otherwise the item goes to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, what);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, what);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, what);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.share:
            // The share text is built in order: the service's now-playing text when the service
            // has a track, plus the track URL when the item allows it; otherwise the text for the
            // playlist's current item; and the app name when both give nothing. Example:
            // now-playing "Song" with a URL allowed gives the listening_to text for "Song", then a
            // space and the URL.
            what = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a track name.
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    what = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showUrl()) {
                    if (what.length() > 0) {
                        what = what + " ";
                    }
                    what = what + currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                what = buildShareText(playlist.getCurrentItem());
            }
            
            if (what.length() == 0) {
                CharSequence name = AppConfig.getAppName(this, appSelector);
                what = getString(R.string.listening_to, name);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, what);
            startActivity(intent);
            handled = true;
            break;

        default:
            break;
        }

        // Items not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
        
    }
    
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist matching this one, whether or not audio is
        // actually playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the playlist index;
        // onContextItemSelected decodes both. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no playlist index, so it goes straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        // The three sound entries first need permission to write system settings: when it is
        // already held, they go straight to the storage permission step; otherwise the settings
        // flow runs first and resumes in onActivityResult.
        case 1: // ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
            }
            break;
        case 2: // notification
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
            }
            break;
        case 3: // alarm
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
            }
            break;
        case 4: // share
            if (shareEnabled) {
                // An empty share text falls back to the app name; a missing item or playlist shows
                // an error instead of sharing.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String shareText = buildShareText(audioItem);
                        if (shareText.length() == 0) {
                            CharSequence name = AppConfig.getAppName(this, appSelector);
                            shareText = getString(R.string.listening_to, name);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6: // Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                    // pendingItem.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Caches a non-live, cacheable track and has the cache service start playback afterwards.
        // The PLAY intent carries the index, player type 0, playlist id, the manager's action
        // prefix, the title and a nested PendingIntent that reloads the playlist file first.
        case 11:    // cache, then play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    // Each PendingIntent gets a fresh request code, because PendingIntents whose
                    // intents differ only in extras are otherwise treated as the same, so a second
                    // download would reuse the first one's callback.
                    int pendingIntentId = IdGenerator.nextId();
                    
                    Playlist pendingPlaylist = playlist;
                    String audioItemTitle = audioItem.title;
                    
                    Intent playIntent = new Intent("com.privator.five_lights.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
                    if (pendingPlaylist != null) {
                        playIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_ID", pendingPlaylist.id);
                    }
                    playIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_MANAGER_PREFIX", Audio535278_PlaylistManager.getActionPrefix());
                    if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                        playIntent.putExtra("com.privator.five_lights.extra.TITLE", audioItemTitle);
                    }
                    
                    Intent playlistIntent = Audio535278_PlaylistManager.createLoadIntent(this, "Audio535278_playlist.json");
                    playIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
                    PendingIntent audioCacheCallback = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                    if (audioCacheCallback == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    } else {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY set carries the same callback.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, audioCacheCallback);
                        } else {
                            Intent serviceIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT", audioCacheCallback);
                            startService(serviceIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
        // Downloads without starting playback, again directly when bound or through a DOWNLOAD
        // intent.
        case 12:    // cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url);
                    }
                    else {
                        Intent serviceIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                        serviceIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        case 13:    // cancel caching
            // Cancelling needs the bound cache service; nothing happens without it.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            break;
        case 14: // play
            playTrack(id);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case 15: // play
            playTrack(id);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        // Pause is sent only when this row is the current track of the playlist the service holds;
        // pausing any other row does nothing.
        case 16: // pause
            // if it's the current track, we have to get the player instance and pause it
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                boolean isCurrentTrack = false;
                if (isCurrent) {
                    isCurrentTrack = playlist.isCurrentIndex(id);
                }
                if (isCurrent && isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        // Stop follows the same rule as pause: only for the current track of the service's
        // playlist.
        case 17: // stop
            // if it's the current track, we have to get the player instance and stop it
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                boolean isCurrentTrack = false;
                if (isCurrent) {
                    isCurrentTrack = playlist.isCurrentIndex(id);
                }
                if (isCurrent && isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        // For the current track the player seeks to 0 and the cached progress is zeroed; for any
        // other track only the cached progress is zeroed, and that needs the cache service. The
        // list is redrawn only when something was changed.
        case 18: // reset
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                boolean isCurrentTrack = false;
                boolean updatedList = false;
                if (isCurrent) {
                    isCurrentTrack = playlist.isCurrentIndex(id);
                }
                if (isCurrent && isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    updatedList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(id), 0);
                    updatedList = true;
                }
                if (updatedList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file, directly or through a DELETE intent when the cache service is
        // not bound.
        case 19: // remove from cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.url);
                    } else {
                        Intent serviceIntent = new Intent("com.privator.five_lights.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        
        // Every handled group consumes the item, even when its checks stopped it from doing
        // anything.
        return true;
    }
    
    private void requestStoragePermission(int soundType, int id) {
        // Stored so the asynchronous permission callbacks know which sound and which track to
        // apply.
        permissionRequestCode = soundType;
        permissionTrackIndex = id;

        // Writing the sound file needs external storage access.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A shown rationale re-requests with permissionRequestCode as the request code, so
        // onRequestPermissionsResult sees the same 1, 2 or 3; declining or cancelling clears the
        // pending request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showing rationale
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Re-run the permission request.
                                    ActivityCompat.requestPermissions(Audio535278.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // no rationale needed.
                ActivityCompat.requestPermissions(Audio535278.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Menu group 3 (alarm) maps to sound type 4, while groups 1 and 2 keep their numbers;
            // the same mapping is repeated in onRequestPermissionsResult.
            switch(soundType) {
            case 1:
                setAsSound(id, 1);
                break;
            case 2:
                setAsSound(id, 2);
                break;
            case 3:
                setAsSound(id, 4);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // cancelling with back goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as denied. Example:
        // request code 3 granted calls setAsSound with type 4 for the stored track.
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, 1);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, 2);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, 4);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including codes handed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int soundType, int id) {
        // Stored before the explanation dialog, because the system settings screen returns through
        // onActivityResult with only the request code.
        permissionRequestCode = soundType;
        permissionTrackIndex = id;
        
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // open the system screen for granting the write settings permission
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this application id, so
                            // it must match the id the app is installed under.
                            intent.setData(Uri.parse("package:com.privator.five_lights"));
                            // Request code 50 is matched in onActivityResult to resume the
                            // request.
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }
    
    private boolean canWriteSettings() {
        boolean allowed = true;

        // Before Android 6.0 (API 23) this permission is granted at install time, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        
        return allowed;
    }
    
    void showTrackInfoMetadata(final AudioItem item, final ShoutcastMetadata metadata) {
        // Called by the info load listeners, possibly off the UI thread. The pending state is
        // cleared at once, while the dialog work is posted to the main-thread handler: close the
        // progress dialog, fill the fields, reset the scroll and show dialog 2.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                applyTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.url);
            }
        });
    }
    
    /**
     * Returns true when the given content differs from the last known bad html.
     */
    private boolean isNewBadHtml(String html) {
        // A null URL also returns false, so a live item without a URL skips the probe and opens
        // with empty metadata. Example: lastBadHtml "x" and URL "x" give false.
        return html != null && !html.equals(lastBadHtml);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        // Managed dialogs: 2 shows track info and 3 shows progress while the info is fetched.
        switch (id) {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
            // reads its scroll position.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on both OK and cancel stops a recreated screen
                            // from restoring a dialog the user closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case 3:
            ProgressDialog d = new ProgressDialog(this);
            result = d;
            d.setMessage(getString(R.string.getting_track_info));
            d.setIndeterminate(true);
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog, so the next request
                    // builds a fresh one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }});
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
            
        return result;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Text is copied in only while the flag is set. Each optional section hides its
            // heading, divider and text when its value is null or empty, and shows all three
            // otherwise; an empty title shows the track_has_no_title text instead.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            ((TextView) textView).setText(trackInfoTitle);
                        } else {
                            ((TextView) textView).setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the dialog is not laid out yet when
                            // this runs; the saved offset is reapplied only when there is a
                            // description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case 3:
            // Runs every time dialog 3 is shown, including when it is restored after recreation,
            // which is how a fetch interrupted by rotation starts again.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
        
                // Live items are probed as HTML unless their URL matches lastBadHtml; on a match
                // the dialog opens at once with empty metadata.
                if (item.source.isLive()) {
                    // a link already known to be bad is not probed again
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        HtmlInfoTask htmlTask = new HtmlInfoTask(new Audio535278_TrackInfoLoadListener(this, item));
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfoMetadata(item, ShoutcastMetadata.empty());
                    }
                    break;
                }
                pendingItem = item;
                InfoListener callback = new Audio535278_TrackInfoListener(this, item);
                // Asset tracks are read through an AssetFileDescriptor; an IOException, such as a
                // missing file, still opens the dialog, only without metadata.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        // Asset tracks are opened relative to the playlist folder.
                        String path = item.url;
                        // Asset paths are relative to the playlist folder; folder "A" and uri
                        // "b.mp3" open "A/b.mp3".
                        // Before the playlist is back after a restart, the folder it is built with is used.
                        String folder = playlist != null ? playlist.folder : "Audio535278/playlist_976081_841869_535278";
                        // An empty or null folder leaves the asset path as given.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                applyTrackInfo(item, null);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }});
                    }
                    break;
                }
                // Any other track has its stream metadata read from the URL.
                StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                pendingTask = streamTask;
                streamTask.execute(new String[]{item.url});
            }
            else {
                // With no pending item, the progress dialog is closed and nothing is shown.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showingTrackInfo = false;
                    }
                });
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
        case 50:
            // The settings screen's result code is ignored; the permission is checked again
            // instead. When granted and a request is still pending, the flow continues with the
            // storage permission step; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // this is a tablet-like device. Setting a ringtone won't work.
            result = false;
        }
        return result;
    }
    
    private void setAsSound(int id, int soundType) {
        // first verify that external storage is present. Otherwise, it can't be a ringtone
        String state = Environment.getExternalStorageState();
        // soundType is 1, 2 or 4 here, as getSoundTypeName expects. The request is refused with a
        // toast when external storage is not mounted, the playlist or item is missing, the track
        // is a live stream, or a ringtone is asked for on a device without telephony.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String audioFolder = null;
            AudioItem audioItem = null;
            
            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    audioItem = playlist.getItem(id);
                }
                if (audioItem != null) {
                    audioFolder = playlist.folder;
                    if (audioItem.source.isLive()) {
                        // a live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        // this is a tablet-like device. Setting a ringtone won't work.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its asset folder and the sound type go to SetRingtoneService,
                        // which reports back with RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                        intent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", soundType);
                        
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getSoundTypeName(int soundType) {
        // Expects sound types 1, 2 and 4; the menu code 3 for alarm is not valid here and throws
        // like any other value.
        switch(soundType) {
        case 1:
            return getString(R.string.ringtone);
        case 2:
            return getString(R.string.notification_sound);
        case 4:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }
    
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        
        // Without a title the URL alone is used, and with neither the text is empty. With a title,
        // the details in brackets list artist, album and year, each only when non-empty. Example:
        // title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and a URL
        // allowed by showUrl adds a space and the URL.
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() == 0) {
                String trackPath = audioItem.url;
                if (trackPath != null && trackPath.length() > 0) {
                    shareText = audioItem.url;
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasDate = false;
                if (date != null && date.length() > 0) {
                    hasDate = true;
                }
                
                String audioDetails = trackTitle;
                if (hasArtist || hasAlbum || hasDate) {
                    audioDetails += " (";
                    if (hasArtist) {
                        audioDetails += artist;
                        if (hasAlbum) {
                            audioDetails += ", " + album;
                        }
                        if (hasDate) {
                            audioDetails += ", " + date;
                        }
                    }
                    else if (hasAlbum) {
                        audioDetails += album;
                        if (hasDate) {
                            audioDetails += ", " + date;
                        }
                    }
                    else if (hasDate) {
                        audioDetails += date;
                    }
                    audioDetails += ")";
                }
                
                String trackPath = "";
                if (audioItem.showUrl()) {
                    // add the separator if we have additional info
                    if (audioDetails.length() > 0) {
                        audioDetails += " ";
                    }
                    trackPath = audioItem.url;
                }
                
                shareText = audioDetails + trackPath;
            }
        }
        
        // Always wrapped in the listening_to text, so even an empty result comes back formatted.
        return getString(R.string.listening_to, shareText);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play sends the playlist's current index, or 0 without a playlist, and relies on
                // the service already being bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the list is redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
                // its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    private void showRefreshProgress() {
        // Expands the refresh item into its action view to show progress; before the menu exists
        // the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // the action isn't ready yet.
            // Wait for onCreateOptionsMenu to be called.
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    private void updatePlaybackUi() {
        // Looked up afresh on each call because onStop clears the field; without a seek bar
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values are shown only when the service holds this playlist; otherwise the
            // controls go to the idle state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is unset or showing nothing or the
                    // placeholder, so a title already set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    // -1 means the position is unknown and is shown as 0:00, and the same applies
                    // to the duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    
                    // Starts the once-a-second refresh, which keeps reposting itself while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        // enqueue a new progress update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist's playback; the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // the player isn't prepared yet.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void loadPlaylistFromFile(long maxCacheAgeMs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expansion.
        Intent loadIntent = new Intent("com.privator.five_lights.Audio535278.PlaylistManager.action.LOAD", null, this, Audio535278_PlaylistManager.class);
        loadIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535278_playlist.json");
        loadIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMs);
        startService(loadIntent);
    }
    
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.privator.five_lights.Audio535278.PlaylistManager.action.SAVE", null, this, Audio535278_PlaylistManager.class);
        saveIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535278_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent.
        Audio535278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only while playing this screen's
        // playlist.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and only switches to the primary tint; every
            // other mode restores the shuffle drawable with the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the primary
            // tint, OFF and anything else the secondary tint.
            switch(mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    private void showToast(String message) {
        // only show the toast if we have a message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void setTotalTimeText(String text) {
        // The time views are found once and then cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(String text) {
        // Stored before the view lookup, so saved state and title checks still see the text when
        // the view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    private void stopBlinking() {
        // Leaves the time text visible; without a time view the blinker is left running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // existence of the cache service's path for the name decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Metadata is compared by reference with ShoutcastMetadata.empty(). A song title is appended
     * after two line separators, for example "Station", blank line, "Song". A non-zero
     * online value reads as online. Artist, album and year are always cleared here.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            // The status text has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString(metadata.online != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, with or without metadata.
        trackInfoDescription = item.description;
    }
    
    private void resetSeekBar() {
        // Zeroes both the bar and the time text even when the bar cannot be found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * Hands the given playlist to the player service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service has no playlist, the
        // new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the new list to playlist first, so this compares the
                // service's list with the new one. A service list that differs and does not match
                // the new list is left alone and nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is trusted only when it points at the item actually
                    // playing; otherwise the playing item is located in the new list by item, then
                    // by URL. Example: cursor 5 while the playing item sits at index 3 of the new
                    // list, so the new list's cursor becomes 3; when it is not found the index is
                    // -1 and the cursor is left unchanged.
                    int activeTrackIndex = servicePlaylist.getCurrentIndex();
                    if (activeTrackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playerTrackItem = audioService.getCurrentItem();
                        if (playerTrackItem != null) {
                            activeTrackIndex = newPlaylist.indexOf(playerTrackItem);
                            if (activeTrackIndex == -1) {
                                activeTrackIndex = newPlaylist.indexOfUrl(playerTrackItem.url);
                            }
                        } else {
                            activeTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeTrackIndex)) {
                        newPlaylist.setCurrentIndex(activeTrackIndex);
                    }
                }
                // The new list takes over the service's playback state, so the list shows the same
                // state as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    private void updateModeIcons() {
        // Refreshes both indicators from the stored modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    // Fixed feature flags; their call sites have no other effect.
    private static boolean isPlaybackUiEnabled() {
        return true;
    }
    
    private static boolean isDebugEnabled() {
        return false;
    }
    
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }
    
    private static boolean isCachingEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    // connection to the player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // When the service already has a non-empty playlist matching this one, its instance
        // replaces the local one, so both share the cursor and state; otherwise the local playlist
        // is given to the service. A pending auto-play then starts without the stopped or paused
        // check that restorePlaylistView applies.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference, which may return null, so each use
            // below checks it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            
            updatePlaybackUi();
            isDebugEnabled();

            // A paused track of this playlist resumes the blinking time display.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the player hasn't initialized the tracks yet. Fill it manually from what we have.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();
                
                if (autoPlayTrackIndex >= 0) {
                    // We have to play the selected track.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // We have to start playing the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference is kept.
            serviceBound = false;
        }
    };
    
    /**
     * On connect the cache service loads "audio_cache.dat", selects "Audio535278_cache.dat" and
     * then CacheSyncTask reconciles the playlist against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.selectFile("Audio535278_cache.dat");
            loadTask = new CacheSyncTask();
            loadTask.activity = Audio535278.this;
            loadTask.execute();
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
            isCachingEnabled();
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        
        // Each tick flips the time text between visible and invisible; BlinkTimer decides how
        // often it fires.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Runs on a worker thread and reads the activity's playlist and services directly. For each
     * track it brings the cache entry in line with the file on disk and with the player's state,
     * and returns whether anything changed so onPostExecute can redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio535278 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needsUpdate = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current track is
                    // AudioItem.empty(), which the current-track checks below compare against.
                    AudioItem currentTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancelling in onStop stops
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned entry whose file is gone, or whose caching is disabled,
                                // is unpinned; a downloaded entry with its file present is pinned,
                                // and without it returns to NONE.
                                if (cacheItem.pinned) {
                                    // it's not there anymore. Remove it.
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                
                                CacheItem.CacheState priorState = cacheItem.state;
                                // With auto-download on, a queued, cacheable, non-live track is
                                // downloaded; a track marked playing or streaming that is no
                                // longer the player's current track becomes STOPPED.
                                if (autoQueue && priorState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((priorState == CacheItem.CacheState.PLAYING || priorState == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            
                            // The player's current track is marked STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service is active.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(needsUpdate);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when the task was not cancelled and
            // some entry changed.
            Boolean needsUpdate = (Boolean) result;
            
            if (!isCancelled() && needsUpdate.booleanValue() && activity.recyclerView != null) {
                // one or more states changed. Update the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }

    // updates the current time and the seek bar while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service plays; the chain ends once playback stops
        // or pauses, or once onStop clears the seek bar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist.
            if (!isCurrentPlaylistPlaying()) {
                // notifications for other playlists are ignored
                return;
            }
            if ("com.privator.five_lights.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.privator.five_lights.extra.STATE");
                intent.getIntExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
                
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                // Preparing shows the pause button as if playing and resets the position while the
                // track loads.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped clears the title unless it already shows the placeholder.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing runs the full refresh, which also restarts the position updates.
                case Playing:
                    isPlaybackUiEnabled();
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // After any state change the list is redrawn so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.privator.five_lights.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.privator.five_lights.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    isDebugEnabled();
                }
            }
            else if ("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; with the player stopped and a real title on
                // screen, the title is cleared instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // the player is stopped, so the title is cleared
                    title = "";
                }
                setTrackTitle(title);
            }
            else if (!"com.privator.five_lights.broadcast.TRACK_CHANGED".equals(action)
                    && "com.privator.five_lights.broadcast.ERROR".equals(action)) {
                // the media player has encountered a problem
                String error = intent.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
                // The error message replaces the title when there is one.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.privator.five_lights.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privator.five_lights.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is worked out against the old playlist, before it is replaced. Since
            // && binds tighter than ||, it is false when there is no service, or when the service
            // holds a playlist that does not match the old one; a service with no playlist gets
            // the new one. Then the persisted modes are applied, the list is synced, shown (which
            // may auto-play), saved again and handed to the service.
            if ("com.privator.five_lights.Audio535278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();  // keep the persisted modes, not those of the loaded playlist
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist loadedList = Audio535278_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    restorePlaylistView();
                    updateModeIcons();
                    savePlaylistToFile();
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    isPlaybackUiEnabled();
                    updatePlaybackUi();
                    isDebugEnabled();
                    
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.privator.five_lights.Audio535278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resources instead.
                expandPlaylist();
            }
            else if ("com.privator.five_lights.Audio535278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save, since the expansion was asked to
                // save itself; the spinner is hidden even when no list came back.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();  // keep the persisted modes, not those of the expanded playlist
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist expandedList = Audio535278_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    restorePlaylistView();
                    updateModeIcons();
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCachingEnabled();
                }
                
                hideRefreshProgress();
            }
            else if (!"com.privator.five_lights.Audio535278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privator.five_lights.Audio535278.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs the spinner hidden; other error statuses return and a
                // missing status does nothing.
                String statusString = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();  // stop the spinner
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
}
