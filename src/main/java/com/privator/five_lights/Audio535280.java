/*
 * Shows one playlist of audio tracks with a control bar, and leaves the actual playback to a bound
 * AudioService. onStart binds the player and cache services and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so the listeners are live only
 * between those two callbacks. The playlist is built straight from resource arrays, or it comes
 * from a playlist manager service that loads, expands and saves it; the manager reports back by
 * broadcast, and PlaylistManagerReceiver installs the result. Service broadcasts about state,
 * position and now-playing text drive the seek bar, times, title and play/pause buttons, and a
 * background task reconciles each track's cache state. Context menu choices go through storage and
 * system-settings permission checks before a track is set as a ringtone, notification or alarm
 * sound.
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
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the control buttons, and PlaylistAdapter calls back
 * into it for row taps and row context menus. Almost every user action ends up as an Intent sent
 * to AudioService, to AudioCacheService or to the playlist manager; the activity itself only
 * mirrors their state.
 */
public class Audio535280 extends AndromoActivity
                                  implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                 PlaylistAdapter.ContextMenuListener
{
    static private boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it about this activity with
     * the fixed key "material".
     */
    static private ParentChecker parentChecker = new ParentChecker();
    /**
     * Background color taken from the toolbar swatch and painted on the music controls panel; it
     * stays 0 until onToolbarSwatchReady receives a colorBackground other than -1.
     */
    private int swatchColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It goes
     * into the saved instance state, and other methods compare it with the no_track string before
     * they overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection. It is null until the connection arrives and is
     * cleared in onDestroy, which is why almost every use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache service connection until onStop or a disconnect; onStart binds the cache
     * service only while it is false, and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The reconciliation task started when the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheTask cacheCheckTask;
    /**
     * Root of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields are filled by fillTrackInfo and written to the instance state, so
     * after a configuration change the info dialog can be rebuilt from them without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), it is what
     * onPrepareDialog case 3 reads, and it is cleared when the result dialog is posted or the
     * progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch (HtmlInfoTask, AssetInfoTask or StreamMetadataTask). It is kept so
     * that cancelling the progress dialog, or onDestroy, can cancel it.
     */
    AudioLoadTask pendingTask;
    /**
     * isDifferentTrack compares a live item's url with this value; on a match the background
     * metadata fetch is skipped and the dialog opens with empty metadata. It is kept across
     * recreation under the saved key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it is kept in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point that has both a playlist and a connected service plays track 0 and
     * clears the flag. autoPlayIndex takes precedence when both are set, and onCreate starts the
     * flag at false.
     */
    private boolean pendingSync;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * recreated for a configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was asked for before the options menu existed.
     * onCreateOptionsMenu expands the refresh item when it finds this set, and the flag is saved
     * across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the options menu keeps the refresh item. It is true only for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel listeners clear it, and
     * onCreate uses it to force a fresh playlist load after a restore.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceHolder cacheHolder;

    /**
     * -1 means not resolved yet; onCreate fills it from AppConfig.getAppNameIndex, and the share
     * texts use it to name the app when there is no track text.
     */
    int sourceId = -1;
    /**
     * The permission flow in progress: pendingRequestCode holds the sound type (1 ringtone, 2
     * notification, 3 alarm) and pendingOption the playlist index. -1 in both means nothing is
     * pending, and every dismissal, denial or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingOption = -1;
    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so repeated mode changes replace the shown text instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces the starting value with the toolbar
     * theme's primary text color or with a swatch foreground. dimColor starts equal and becomes
     * the theme's secondary color, used for shuffle and repeat when they are off.
     */
    private int normalColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * refreshPlaybackUi looks it up again and onStop sets it to null, so a broadcast or ticker
     * arriving after stop finds null and skips the update.
     */
    private SeekBar seekBar;

    /**
     * The time views are looked up lazily by setCurrentTime and setTotalTime and then kept.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and after playTrack starts a track, which makes the next
     * refreshPlaybackUi look the view up again and rewrite the now-playing title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind that has not connected yet is released
     * as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu actions and the toolbar share item. All start true and this
     * class only reads them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility to apply on the next blink tick. It flips on every tick, so the current-time view
     * alternates shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; showTrackInfoDialog and the info-fetch failure
     * paths post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or updateList first has both a playlist and the service uses it, then
     * sets it back to -1 so the track starts only once.
     */
    private int autoPlayIndex = -1;

    /**
     * Runs when the bind from onStart or playTrack completes. It refreshes the controls, restarts
     * the paused blink, hands the playlist to the service or takes over the service's matching
     * copy, plays any pending autoplay track, and finally syncs the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Update the UI if the service is already playing this playlist
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time display at once,
            // without waiting for a STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Hand our playlist over to the service, or adopt the service's copy if it is the same one.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with ours. A matching one
                // replaces ours instead, so the list shows the service's current index and
                // playback state. A different non-empty playlist stays in the service unchanged.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoStart false make the service hold the playlist without
                    // starting playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter must be pointed at the adopted object too, or the rows would
                    // keep drawing the old playlist's current-track state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // autoPlayIndex is checked before pendingSync, and both flags are cleared after
                // one playTrack, so one connection plays at most one track.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingSync = false;
                } else if (pendingSync) {
                    playTrack(0);
                    pendingSync = false;
                }
            }

            // Setup the shuffle and repeat mode buttons
            updateShuffleIcon(getPlaylistMode());
            // Both icons are drawn from the saved preferences rather than from the service, so
            // they show what the user last chose.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects it loads the cache index "audio_cache.dat", selects this
     * activity's own file, and only then starts PlaylistCacheTask. The task needs both the loaded
     * index and audioCacheService, so it cannot start earlier.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.selectFile("Audio535280_cache.dat");
            cacheCheckTask = new PlaylistCacheTask();
            cacheCheckTask.activity = Audio535280.this;
            cacheCheckTask.execute();
        }

        // Only the flags are cleared; onStart binds again on the next start while cacheBound is
        // false.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible while playback is
     * paused. stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time to the service's position, then posts itself again after
     * 1000 ms only while the service is playing. A pause or stop therefore ends the loop without
     * any explicit cancel. A position of -1 means there is none, and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /* ------------------------------------------------------------
     * Basic Activity Implementation
     * ------------------------------------------------------------ */

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared parentChecker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535280_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls, the list and the saved state, then settles where the playlist comes
     * from: a manager that is still busy, a playlist load through the manager, or a static list
     * built in place. Binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio535280_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is filled with music_controls here; if inflation gives nothing, the stub is
        // hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in the music_controls
            // layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the main play/pause buttons
        if (playButton == null) {
            // The buttons may already have been found by updateControls, so the lookup runs only
            // while the field is null.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Find the previous/next/shuffle/repeat buttons
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Find and configure the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Several later methods use recyclerView without a null check, so the layout is expected
        // to contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            // Resolved once; sourceId keeps its value for the rest of the activity's life.
            sourceId = AppConfig.getAppNameIndex(this);
        }

        boolean isRestoring = false;
        if (savedInstanceState != null) {
            // Restore any pending task for getting information.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // True when the info dialog was open or an info fetch was pending at save time. It
            // makes the playlist load below ask for a maximum age of 0 instead of one day.
            isRestoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isRestoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the extras, so rotating the screen does not start the autoplay
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingSync = false;

        // If the manager is still loading or expanding from an earlier instance, no new request is
        // made; its result will arrive as a broadcast once onStart registers playlistReceiver.
        boolean isLoadingOrExpanding = Audio535280_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            // Load an expandable playlist, or else build a static read-only one.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio535280_track_types,
                                                       R.array.Audio535280_track_files);
            // Expandable lists go through the manager: loadPlaylist asks for the saved file, and a
            // PLAYLIST_NOT_LOADED reply makes the receiver expand from resources instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || isRestoring) {
                    maxAge = 0;
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built straight from the resource arrays, with no disk
                // round trip. Its folder and id must match expandPlaylist so matches recognises the
                // list when the service holds it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder string appears in expandPlaylist and as the asset-path fallback
                // in onPrepareDialog.
                builder.folder = "Audio535280/playlist_976081_841869_535280";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                                  R.array.Audio535280_track_files,
                                                  R.array.Audio535280_track_titles,
                                                  R.array.Audio535280_track_descriptions,
                                                  R.array.Audio535280_track_types);
                // Shuffle and repeat come from the saved preferences, and id is the activity class
                // name, the same id expandPlaylist gives its builder.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches an adapter for the new list and applies any autoplay index once the
                // service is connected.
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags here; on a restore the saved
                // PlaylistIsExpandable and NeedRefreshAction values stand.
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio535280_track_types,
                                                           R.array.Audio535280_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio535280_PlaylistManager.isExpanding(this)) {
                // An expansion still in progress shows the refresh indicator, or defers it until
                // the menu exists.
                startRefreshing();
            }
        }

        // This way if the volume buttons are pressed they will be handled by us
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is loaded here and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, so the rotation is read only when a display is
            // given.
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme
        applyThemeColors(-1);
    }

    /**
     * A colorBackground of -1 means the swatch has no background color, so the controls panel
     * keeps its layout background; the foreground still goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBackground, int colorForeground) {
        if (colorBackground != -1) {
            swatchColor = colorBackground;
            LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(colorForeground);
    }

    /**
     * With -1 the base tint is the toolbar theme's primary text color; without a toolbar theme it
     * keeps its previous value. Otherwise the given color is used. For example, a swatch
     * foreground passed in becomes normalColor for play, pause, prev, next, title and both times,
     * while shuffle and repeat get dimColor.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
            }
        } else {
            normalColor = baseColor;
        }
        // dimColor falls back to normalColor when no toolbar theme resolves, so the off-state
        // icons then look the same as active ones.
        dimColor = normalColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarTheme), normalColor);
        }

        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageButton = (ImageView)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    private static String eventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The player service is bound at most once per start because both flags are checked. The
     * PLAYER_TYPE extra is 0 here and on every play Intent this activity builds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.privator.five_lights.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on every start where cacheBound is false. Its connection
            // loads the cache index and starts PlaylistCacheTask.
            bindService(new Intent("com.privator.five_lights.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null. onStop unregisters it and sets
        // the field back to null, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privator.five_lights.broadcast.STATE_CHANGED");
            filter.addAction("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privator.five_lights.broadcast.POSITION_CHANGED");
            filter.addAction("com.privator.five_lights.broadcast.TRACK_CHANGED");
            filter.addAction("com.privator.five_lights.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Run before the service connects, this shows the idle state: controls disabled, times at
        // 0:00 and the no_track title. The connection callback refreshes again later.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists reload on restart. An EXPANDED status re-runs the expansion, and a
     * SAVED status loads the saved file with a one-day maximum age. Any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio535280_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load in the background if the playlist is older than a day
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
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

    /**
     * Saves the scroll position and the playlist's playback state before the activity loses focus;
     * updateList reads them back.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Teardown mirrors onStart. The playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services are unbound and the receivers are
     * removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean isSavingOrExpanding = Audio535280_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !isSavingOrExpanding) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Disconnect from the audio service to prevent a leak
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the broadcast receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next refreshPlaybackUi look them up again and rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * The info fetch is cancelled so that its result does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        // The paused-time blink ticks on the main looper; it ends with the screen.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * This runs only on configuration-change recreation; the flag it sets is cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending info item, the dialog contents and scroll
     * offset, the menu refresh flags, the expandable flag and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Preserve any pending information task
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live only while the dialog is up; otherwise the key is not
        // written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* ------------------------------------------------------------
     * PlaylistManager Management
     * ------------------------------------------------------------ */

    private void expandPlaylist() {
        // Asks the playlist manager to build the playlist from the four resource arrays and to
        // save it to the json file afterwards. The builder set with setCurrentPlaylist carries the
        // folder, load mode, modes and id. It is set before startService, and the refresh
        // indicator starts until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
        Intent playlistIntent = new Intent("com.privator.five_lights.Audio535280.PlaylistManager.action.EXPAND", null,
                                           getApplicationContext(), Audio535280_PlaylistManager.class);

        // Configure the playlist settings on the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must match the folder used for the resource-built list in onCreate.
        builder.folder = "Audio535280/playlist_976081_841869_535280";
        // Modes come from the saved preferences so that the expanded list starts in the user's
        // current shuffle and repeat settings.
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio535280_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio535280_track_files);
        playlistIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio535280_track_titles);
        playlistIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio535280_track_descriptions);
        playlistIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio535280_track_types);
        playlistIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME",
                                "Audio535280_playlist.json");
        // Saving after expansion writes the json file that the next loadPlaylist reads.
        playlistIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshing();
    }

    /**
     * Attaches the playlist to the list and restores the scroll position; with the service
     * connected it also applies any autoplay request. Called after onCreate builds a static list
     * and after each loaded or expanded playlist.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }

        // If we have an adapter hook it up to our playlist, or create a new one.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, with the activity as click and context menu
            // listener. Later calls only swap in the current playlist object.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                                                        R.layout.audio_list_row_audio535280));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Try to restore our saved location in the list
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // getPreferences is the activity's own store, separate from getPrefs; savePosition writes
        // listIndex into it.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The requested track starts only when the service is stopped, or paused on a different
        // playlist. For example, with the service paused on this same list, autoPlayIndex 2 is
        // dropped and the paused track is kept. Either way the request is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(audioPlaylist);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSamePlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingSync = false;
            } else if (pendingSync) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(audioPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Start playing the list at the new position
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks position as current in the local playlist, hands the whole list to the service and
     * sends the play action with TRACK_INDEX. Nothing happens when the adapter has no item at that
     * position or the service is not connected yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Setup the playlist every time we call play, the service works off a copy.
                audioService.setPlaylist(playlist);
                // startIndex 0 and autoStart false keep setPlaylist itself from starting playback;
                // only the play Intent below starts the chosen track.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent startIntent = new Intent(audioService.getPlayAction(),
                                            null, this, audioService.getClass());
                startIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Clearing the cached title view makes refreshPlaybackUi rewrite the title for the
                // new track.
                trackTitleView = null;

                // When the service is not bound, binding with the same Intent lets
                // onServiceConnected refresh the controls once the connection arrives.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /* ------------------------------------------------------------
     * User Preferences
     * ------------------------------------------------------------ */

    private SharedPreferences getPrefs() {
        // Shuffle and repeat preferences live in this named store, not in the activity's
        // getPreferences store.
        return getSharedPreferences("com.privator.five_lights.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, the local playlist, the icon and the preferences, in that
     * order, and message is shown as a toast only when it is not empty. Menu selections pass null,
     * so only the control-bar button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Change the mode and update the button
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so an immediate getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        // Tell the user about it
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list and redraws it. The service's list is
     * reshuffled only when its order differs from the freshly shuffled local one, which is not the
     * case when both are one object; with no local list it is always shuffled. Switching to
     * SEQUENTIAL only changes the mode field and does not reorder either list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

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

        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist(): null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        // Change the mode and update the button
        updateShuffleIcon(mode);

        // Save the mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user about it
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default name; valueOf throws for a stored name that is not
     * an enum constant. The playlist and service fallbacks are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String result = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(result);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default. For example, a stored
     * "SHUFFLE" gives ShuffleMode.SHUFFLE whatever the playlist's own field holds.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String result = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(result);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index. updateList reads only listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Remember the list position
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /* ------------------------------------------------------------
     * Menus
     * ------------------------------------------------------------ */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is always shown as an action when enabled. The refresh item is kept only
        // for expandable lists, and its reference lets startRefreshing expand it as a progress
        // view; a start that was requested earlier runs now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This is the superclass's own three-argument overload, not the framework method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Before each display, checks the submenu entries that match the saved shuffle and repeat
     * modes, so the radio groups follow changes made with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the playlist mode
        MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistMenu != null) {
            SubMenu playlistMode = playlistMenu.getSubMenu();
            if (playlistMode != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                MenuItem item = playlistMode.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                                                              ? R.id.shuffle_mode_off
                                                              : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Show the repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMode = repeatMenu.getSubMenu();
            if (repeatMode != null) {
                // repeat_mode_off is the default, so OFF and any other unmatched mode both check
                // the off entry.
                int item = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatMode.findItem(item);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true, except the shuffle items, which return false so the superclass
     * also sees them. Repeat items need a playlist; without one they fall through to the
     * superclass unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                result = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stops the service whatever playlist it is playing, unlike the context-menu
                    // stop that applies only to this list's current track.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expansion so that updateList can scroll back
                // to it when the expanded list arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                // Text priority: the service's now-playing title (unless it is the no_track
                // string) followed by the track url when showUrl allows; then the local playlist's
                // current item; finally a generic listening line naming the app.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, sourceId));
                }

                // Share it with the user
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                break;
            }

            default: {
                result = false;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /* ------------------------------------------------------------
     * Context Menu
     * ------------------------------------------------------------ */

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds a playlist that matches this activity's; the prev,
        // next, seek and receiver paths branch on it.
        return audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each menu entry's group id selects the action and its item id carries the playlist index,
     * which onContextItemSelected reads back. Track info (group 6) is offered only for a non-null
     * item, and the ringtone entry only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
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
        // The item id is the playlist index put there by onCreateItemContextMenu; -1 goes straight
        // to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Set As Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs both system-settings write access and storage access.
                    // With settings already writable the storage check runs now; otherwise the
                    // settings screen comes first and onActivityResult resumes with the storage
                    // step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                // Set As Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                // Set As Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6: {
                // Show Track Info
                if (playlist != null) {
                    // showDialog(3) shows the progress dialog, and its onPrepareDialog starts the
                    // fetch for pendingItem.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                // Cache and play
                if (playlist != null) {
                    // Only cacheable, non-live items can be downloaded and played. The play Intent
                    // is wrapped in a PendingIntent so the cache service can start playback of
                    // this index once the download is ready.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // A fresh id per request keeps this PendingIntent from being merged with
                        // one made for another track, since PendingIntents with equal Intents and
                        // request codes share one identity.
                        int requestCode = IdGenerator.nextId();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent startIntent = new Intent("com.privator.five_lights.audio.action.PLAY",
                                                        null, this, AudioService.class);
                        startIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            startIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        startIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_MANAGER_PREFIX",
                                             Audio535280_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.privator.five_lights.extra.TITLE", trackTitle);
                        }
                        // The service also gets a PendingIntent that asks the playlist manager to
                        // load the same json file, so the playlist can be rebuilt from disk.
                        Intent loadIntent =
                                Audio535280_PlaylistManager.createLoadIntent(this, "Audio535280_playlist.json");
                        startIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT",
                                             PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                                                                startIntent, 0);
                        if (autoPlayIntent != null) {
                            // Send off the download request
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download goes as a DOWNLOAD Intent with AUTOPLAY set, which
                                // starts the service.
                                audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(),
                                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Download without autoplay: directly when bound, or as an Intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound service; nothing is sent by Intent.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            case 14: {
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause Track
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service plays this playlist and the row is its
                    // current track; a pause on any other row does nothing.
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                        null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                // Stop Track
                if (audioService != null && playlist != null) {
                    // Same guard as pause, so a stop from the menu never interrupts another
                    // playlist's playback.
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                                       null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case 18: {
                // Move to Start
                boolean refreshUi = false;

                // For the current track this rewinds to 0 and resets its cached position to 0. For
                // any other row only the cached position is reset, and only when the cache service
                // is connected.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refreshUi = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refreshUi = true;
                        }
                    }

                    // A redraw is needed because the rows show the cached progress that was just
                    // reset.
                    if (refreshUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete the item from the cache.
                if (playlist != null) {
                    // Deletion goes to the bound service, or as a DELETE Intent that starts it.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.privator.five_lights.AudioCache.action.DELETE",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports true, even when its guards let nothing happen.
        return true;
    }

    /* ------------------------------------------------------------
     * Permissions
     * ------------------------------------------------------------ */

    private void requestStoragePermission(final int type, final int ringtoneOptionIndex) {
        // Backup our request which we'll pull from on callback
        this.pendingRequestCode = type;
        // The type and index are stored before any dialog or request, because the dialog listeners
        // and onRequestPermissionsResult read them back from the fields.
        this.pendingOption = ringtoneOptionIndex;

        int checkGranted = ContextCompat.checkSelfPermission(this,
                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the request code is the sound type, 1 to 3, which is what
        // onRequestPermissionsResult switches on. A rationale dialog comes first when the platform
        // asks for one.
        if (checkGranted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingOption = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pendingRequestCode is used because the listener may
                                // run after the fields have been set again by another request.
                                ActivityCompat.requestPermissions(Audio535280.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingOption = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingOption = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     listener,
                                     cancelListener);
                return;
            }
            // Just request the grant.
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              type);
            return;
        }

        // The permission has been granted. We can proceed with the normal flow.
        switch (type) {
            // With the permission already granted the sound is set right away, and the pending
            // fields are cleared below.
            case 1: {
                setAsSound(ringtoneOptionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(ringtoneOptionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(ringtoneOptionIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingOption = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * the back key or tapping outside.
     */
    private void showPermissionDialog(String rationaleMessage,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationaleMessage)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 match the sound types, and pendingOption supplies the playlist index.
     * An empty grantResults, as after an interrupted request, sets nothing. The pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int type, String[] permissions, int[] grantResults) {
        switch (type) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingOption = -1;
    }

    /**
     * Write access to system settings cannot be requested with a runtime dialog, so a positive
     * answer opens the system settings screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int type, final int ringtoneOptionIndex) {
        this.pendingRequestCode = type;
        this.pendingOption = ringtoneOptionIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingOption = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user grant the write settings permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.privator.five_lights"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingOption = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingOption = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) there is no runtime check, so settings count as writable.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /* ------------------------------------------------------------
     * Track Info
     * ------------------------------------------------------------ */

    void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metaData) {
        // The pending fields are cleared before posting, so onPrepareDialog case 3 will not start
        // another fetch if the dialog is prepared again. The dialog work is posted to handler so
        // that it runs on the main thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again and runs a new fetch.
                    removeDialog(3);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;

                    // Put up the dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentTrack(item.url);
                }
            });
        }
    }

    /**
     * The metadata branch needs a non-null object that is not the shared empty() instance; the
     * comparison is by reference. With metadata, a non-empty song title is added under the item
     * title after a blank line, and five status lines fill trackInfoShoutcast.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metaData) {
        if (metaData != null && metaData != ShoutcastMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            if (metaData.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine +
                                 metaData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    getString(metaData.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                    metaData.currentListeners, metaData.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, metaData.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // after a fill.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Null urls count as not different, so such live items get the empty-metadata dialog without a
     * fetch.
     */
    private boolean isDifferentTrack(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /* ------------------------------------------------------------
     * Dialogs
     * ------------------------------------------------------------ */

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each id is built once here and kept until removeDialog, and
        // onPrepareDialog runs before every showing. Id 2 is the info view and id 3 the progress
        // dialog during a fetch.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a restore after either
                                // will not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // starts afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For id 2 the dialog is filled from the track info fields; for id 3, preparing the progress
     * dialog is what starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section (artist, album, year, trackInfoShoutcast text, description) is
                // shown only when its text is non-empty; otherwise its heading, rule and text are
                // set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackView.setText(trackInfoTitle);
                        } else {
                            trackView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Hide any sections without any content
                    View headingView;
                    View lineView;
                    TextView textView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restoring the scroll is posted so it runs after the new text has
                            // been laid out; a scroll done earlier would be clamped to the old
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {
                // A live item fetches stream metadata unless its url equals lastBadHtml. An asset
                // item reads its file descriptor, and any other item fetches metadata from its
                // url. Each path sets pendingTask so a cancel can stop it, and each result reaches
                // showTrackInfoDialog through the listener.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isDifferentTrack(item.url)) {
                            // Read the stream's metadata in the background
                            pendingItem = item;
                            HtmlInfoTask client = new HtmlInfoTask(new Audio535280_TrackInfoLoadListener(this, item));
                            pendingTask = client;
                            client.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfoDialog(item, ShoutcastMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    InfoListener callback = new Audio535280_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask local = new AssetInfoTask(callback);
                        pendingTask = local;
                        try {
                            // Asset paths are relative to the playlist's folder
                            String localUrl = item.url;
                            // Asset paths are resolved under the playlist's folder when one is
                            // set. For example, folder "music" and URL "a.mp3" give "music/a.mp3".
                            // Before the playlist is back after a restart, the folder it is built with is used.
                            String applicationFolder = playlist != null ? playlist.folder : "Audio535280/playlist_976081_841869_535280";
                            // An empty or null folder leaves the url as the whole asset path.
                            String assetPath = applicationFolder != null && !"".equals(applicationFolder)
                                    ? applicationFolder + "/" + localUrl : localUrl;
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed; that case still shows the dialog, with empty metadata.
                            local.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamMetadataTask remote = new StreamMetadataTask(callback);
                    pendingTask = remote;
                    remote.execute(new String[]{item.url});
                    return;
                }
                // Without a pending item there is nothing to fetch. The removal is posted so it
                // runs after the dialog has finished being prepared and shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /* ------------------------------------------------------------
     * Activity Results
     * ------------------------------------------------------------ */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the settings screen. resultCode is not used: canWriteSettings
        // is checked directly, and on success the flow continues with the storage check for the
        // stored type and index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingOption != -1) {
                    requestStoragePermission(pendingRequestCode, pendingOption);
                }
            } else {
                pendingRequestCode = -1 ;
                pendingOption = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ------------------------------------------------------------
     * Set as <Ringtone, Notification, Alarm> Handling
     * ------------------------------------------------------------ */

    private boolean hasPhoneService() {
        // Starts from true, so a missing TelephonyManager still counts as having phone service.
        boolean hasPhoneService = true;

        // By default assume we have phone service.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // PHONE_TYPE_NONE is reported, for example, on a Wi-Fi-only tablet.
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Checks mounted external storage, a valid index, a non-live item and, for ringtones, phone
     * service; each failure shows its own toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type, and reports back by broadcast.
     */
    private void setAsSound(int ringtoneOptionIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(ringtoneOptionIndex)) {
                    item = playlist.getItem(ringtoneOptionIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        String stringTemplate = getString(R.string.unable_to_set_live_stream,
                                                          getSoundTypeName(type));
                        Toast.makeText(this, stringTemplate, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without phone service can't use ringtones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent setAsIntent = new Intent(this, SetRingtoneService.class);
                        setAsIntent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", item);
                        setAsIntent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setAsIntent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setAsIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String stringTemplate = getString(R.string.unable_to_set_no_external_storage,
                                              getSoundTypeName(type));
            Toast.makeText(this, stringTemplate, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * The title comes first, then whichever of artist, album and year are non-empty in
     * parentheses, then the url when showUrl allows. For example, title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)". Without a title the url stands alone. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.showUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /* ------------------------------------------------------------
     * Player Controls
     * ------------------------------------------------------------ */

    @Override
    public void onClick(View v) {
        // Play and pause always go to the service. Prev and next go to the service only while it
        // plays this playlist; otherwise they just move the local current index and redraw.
        // Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
        // a toast.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Setup the playlist every time we call play, the service works off a copy.
                    audioService.setPlaylist(playlist);
                    // Play resumes at the local current index, or 0 when there is no playlist.
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null, this, audioService.getClass());
                    playIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                   null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Moving the local index means the next play starts from the new track, even
                    // though nothing is sent to the service.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio535280.this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                   null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio535280.this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the menu already built, the refresh item is expanded and nothing stays pending;
     * otherwise onCreateOptionsMenu starts it later from startProgressPending.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // Show the progress indicator when the options menu is created
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not show a
     * stale indicator.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * With the service playing this playlist, sets the seek range, position, times, title and
     * buttons from the service and starts the ticker while it plays. Otherwise everything returns
     * to the idle state and the list redraws. Nothing at all happens when the layout has no seek
     * bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped or the status is
                    // missing or no_track, so an error message or stream text that is already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The ticker starts only while playing; progressUpdater stops rescheduling
                    // itself once playback stops.
                    if (audioService.isPlaying()) {
                        // start update timer
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek the service, because
                // setProgress calls from the ticker and receiver arrive with fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Idle means no paused blink, so the time view is left visible.
                stopBlinking();

                // Update the icons now that nothing's playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * maxAge goes to the manager in milliseconds. The reply is a PLAYLIST_LOADED broadcast, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        final String fileName = "Audio535280_playlist.json";
        Intent playlistIntent = new Intent("com.privator.five_lights.Audio535280.PlaylistManager.action.LOAD", null,
                                           this, Audio535280_PlaylistManager.class);
        playlistIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", fileName);
        playlistIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Asks the playlist manager to save the current playlist to disk.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static current playlist, which is set before
        // startService; only the file name goes in the Intent.
        final String fileName = "Audio535280_playlist.json";
        Intent saveIntent = new Intent("com.privator.five_lights.Audio535280.PlaylistManager.action.SAVE", null,
                                       this, Audio535280_PlaylistManager.class);
        saveIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", fileName);
        Audio535280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateControls(boolean playing) {
        // Only playback of this playlist shows the pause button; when the service plays another
        // list, this screen still offers play.
        boolean isPlayingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hide the play button if we're playing
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Show the pause button if we're playing
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in dimColor. Shuffle keeps the drawable already on the
     * button and only changes its tint to normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
                switch (mode) {
                    case SEQUENTIAL:
                        shuffleButton.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case SHUFFLE:
                        shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                        break;

                    default:
                        shuffleButton.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS ends with the plain repeat drawable in normalColor, as bright as
                // ONE_TRACK, which is told apart by its repeat-one drawable.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty messages are ignored. The single Toast is created on first use and then only gets new
     * text.
     */
    private void showToast(String message) {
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the later
     * no_track comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops only once the time view has been found, and leaves it visible whatever phase the blink
     * was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cache service maps the cached path to a file location. Without the service, or with an
     * empty path, the file counts as missing.
     */
    private boolean fileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
               new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Used on Stopped broadcasts; it looks the seek bar up again if onStop cleared it, and resets
     * the time even without a seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Keeps the service's playlist position in sync when the playlist is replaced.
     */
    private void onPlaylistReplaced(Playlist newPlaylist) {
        // If the service's list is not equal to the new one but matches it, the service's current
        // track is found again in the new list. The service's index is used unless it is -1 or
        // points at a different item; then the list is searched by item and then by url. For
        // example, a track playing at index 3 that sits at index 5 in the new list gives current
        // index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A service list that does not match belongs to another playlist; returning
                    // here leaves the service untouched.
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows draw the right play
                // or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /* ------------------------------------------------------------
     * Broadcast Receivers
     * ------------------------------------------------------------ */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both the success and error broadcasts from SetRingtoneService are received and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privator.five_lights.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to show when the sound was set
            } else if ("com.privator.five_lights.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, takes
     * the preference modes, is synced to the service's current track and redraws the list.
     * NOT_LOADED starts an expansion, and only expansion errors stop the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setNewPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // This is decided against the old playlist before the field is replaced, so a
                    // service that held this screen's previous list receives the new one below.
                    if (audioPlaylist == null || audioPlaylist.matches(playlist)) {
                        setNewPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio535280_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    onPlaylistReplaced(playlist);

                    updateList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Refresh it on disk
                    savePlaylist();

                    // setNewPlaylist is set only while audioService is non-null, so this
                    // dereference follows that check.
                    if (setNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Sync up the buttons and kick off updates if needed
                    refreshPlaybackUi();

                    // A paused service resumes blinking, just as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setNewPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.matches(playlist)) {
                        setNewPlaylist = true;
                    }
                }

                // Get the persisted repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unlike a load, an expansion is not saved again here, because the expand Intent
                // already asked the manager to save afterwards.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio535280_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    onPlaylistReplaced(playlist);

                    updateList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator stops even when the manager had no playlist to hand over.
                stopRefreshing();
            } else if ("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.privator.five_lights.Audio535280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs a PlaylistStatus name; only ERROR_EXPANDING changes anything,
                    // since it ends the refresh started by expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service broadcast is ignored unless the service plays this playlist, so another
     * screen's playback never changes these controls. STATE_CHANGED updates the controls and
     * redraws the rows; the other actions update the position, the title or an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.privator.five_lights.broadcast.STATE_CHANGED".equals(action)) {

                String playbackState = intent.getStringExtra("com.privator.five_lights.extra.STATE");
                intent.getIntExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows the pause button and resets the progress so the new track
                    // starts at 0:00 before its duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi sets the range and restarts the one-second ticker for
                        // the now-playing track.
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts blinking the current time; the next
                        // Preparing, Playing or Stopped state stops the blink.
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Update our icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privator.five_lights.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is held; after onStop the
                // field is null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.privator.five_lights.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.privator.five_lights.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change
            } else if ("com.privator.five_lights.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
                // A service error replaces the title; statusText keeps the message.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /* ------------------------------------------------------------
     * Cache State Updates
     * ------------------------------------------------------------ */

    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Set before execute. doInBackground reads the playlist and both services from this
         * activity on a worker thread.
         */
        Audio535280 activity;

        /**
         * Reconciles each tracked url's cache entry with the files on disk and the settings.
         * Pinned entries whose file is gone, or whose caching is off, are unpinned; downloaded
         * entries are pinned or reset to NONE. With the service connected it also starts queued
         * downloads, stops stale playing entries and mirrors the player's state onto the current
         * track. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowKeepCached = CacheSettings.isCacheEnabled();
                boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // On a different playlist the empty item stands in for the current track, so
                    // no row counts as current.
                    AudioItem selectedItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(selectedItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // It's supposed to be in the cache, check it still is
                                    if (!(allowKeepCached && activity.fileExists(cacheItem.path))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowKeepCached && activity.fileExists(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded only while auto download is on, and
                                // never for live or non-cacheable items.
                                if (allowAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                           (!isSamePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player's state for the current track
                            if (isSamePlaylist && isCurrentItem) {
                                // Playing maps to STREAMING or PLAYING depending on the service. A
                                // paused service maps to PAUSED, and any other state skips the
                                // update without counting a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(url,
                                        CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the pinning rules run; the playback states
                    // are left as they are.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (allowKeepCached && activity.fileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowKeepCached && activity.fileExists(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the task ran to the end and changed some entry.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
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
}
