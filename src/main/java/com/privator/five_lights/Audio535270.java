/*
 * Shows one audio playlist as a RecyclerView list with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives a bound AudioService for playback and a bound AudioCacheService
 * for downloaded copies. A static playlist is built at once in onCreate from the Audio535270
 * resource arrays. An expandable one is loaded or expanded by Audio535270_PlaylistManager, which
 * hands its result over through its static current playlist plus a local PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. onStart binds both services and registers three local receivers,
 * and onStop saves the playlist and releases all of them, so the service fields are only live
 * between those calls. Most playback UI is gated on isPlayingThisPlaylist, so the controls mirror
 * the service only while it plays a playlist matching this one, and a per-track context menu
 * offers track info, sharing, or setting the track as a ringtone, notification or alarm sound
 * after a permission sequence.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action on this screen arrives
 * at a method of this class.
 */
public class Audio535270 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen and survives configuration
     * changes.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes entirely from the shared checker, called with this activity and the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Supplies the base activity with the class names listed in the activity_000_classes
        // resource array.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title string is set on the toolbar in onCreate, so the toolbar and the
        // analytics label stay in step.
        return getString(R.string.Audio535270_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain a view with id recycler, because onCreate uses it
        // without a null check; the other views it looks up are optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // A true value makes the base activity show the toolbar whose title and swatch colour this
        // screen later sets.
        return true;
    }

    /**
     * Overridden with an empty body and no super call, so leaving the app through Home runs no
     * extra handling from the base class.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Nothing to do
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppConfig.getAppNameIndex, and the share
     * actions use it to name the app when no track text is available.
     */
    int appLabelId = -1;

    /**
     * Null until built in onCreate (static lists) or delivered by the playlist manager (expandable
     * lists); onServiceConnected may also swap it for the service's own matching copy so both
     * share one current index.
     */
    private Playlist playlist;
    /**
     * Kept across rotation through the bundle key NeedRefreshAction, and read by
     * onCreateOptionsMenu when the menu is built.
     */
    private boolean needRefresh;             // whether to show the refresh menu item

    /**
     * These four flags are only read here, never reassigned; each one gates both adding its entry
     * in onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True shows the share item as an always-visible toolbar action with its own icon; false
     * removes it from the menu altogether.
     */
    private boolean shareActionVisible = true;
    private boolean playlistExpandable;     // whether the playlist has to be expanded
    private boolean refreshAnimationPending;// whether to start the refresh animation once the action item exists
    private MenuItem refreshMenuItem;       // the "Refresh" action item
    private boolean playlistPending;        // whether to auto-play one of this activity's
                                            // playlists after it gets loaded and expanded

    private int autoPlayTrackIndex = -1;    // the track index to auto-play

    /**
     * Receivers registered with this manager only hear broadcasts sent inside this app process,
     * which is how the audio, ringtone and playlist-manager services talk back to the screen.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Found in onCreate; populateTrackList attaches the adapter and restores the saved scroll
     * position through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog is up; its OK button and cancel clear it. It is saved in
     * the bundle so that a restored screen reloads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live item's url to decide whether a new HtmlInfoTask is worth starting;
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastFetchedHtml;

    // Fields for maintaining track info state across Activity configuration changes
    // or Activity stop/start
    AudioItem trackInfoItem;
    /**
     * The trackInfo strings are filled by setTrackInfoFromStats and read by onPrepareDialog, where
     * a null or empty value hides that section of the dialog; all of them round-trip through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Taken from the dialog's scroll view when state is saved, reset to 0 whenever new info
     * arrives, and re-applied by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Cancelled with interruption in onDestroy and when the progress dialog is cancelled;
     * onTrackInfoReceived and the asset failure path clear it.
     */
    AudioLoadTask infoLoadTask;             // the task to load track info
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog and onSaveInstanceState
     * look the dialog's child views up inside it.
     */
    private View trackInfoView;

    /**
     * Kept only when the base activity reports a swatch other than -1, and used as the background
     * of the music controls bar.
     */
    private int swatchColor;

    /**
     * These view fields are looked up lazily on first use and may stay null when the layout lacks
     * the view; onStop drops seekBar and trackTitleView so they are looked up again after a
     * restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds whatever setTrackTitle last wrote, so later code can tell whether the title line still
     * shows the no_track text.
     */
    private String statusText;

    /**
     * -1 in both fields means no request is pending. They are set before a permission or
     * write-settings request and cleared once it is granted and handled, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks it for null, since the
     * binding may not have completed yet.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once onServiceConnected runs; serviceBinding covers the gap between
     * bindService and that callback, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set when the cache service connects; CacheUpdateTask and the cache context actions call it
     * directly and fall back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceHolder cacheBinding;

    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A non-null receiver means it is currently registered; onStop unregisters each one and sets
     * it back to null, so onStart can register it afresh.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created each time the cache service connects; onStop cancels it so the background pass stops
     * touching the activity's playlist.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * True from onRetainCustomNonConfigurationInstance (a configuration change is under way) until
     * the next onPause.
     */
    private boolean configChanging;

    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick alternates the current-time label between visible and invisible, which makes the
     * paused position blink; stopBlinking halts it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // A tick that starts with blinkVisible false hides the label, and the next one
                // shows it again, so two ticks make one full blink.
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playback is running; it re-posts itself only
     * while isPlaying is true, so it stops on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet. setProgress(-1) is clamped
                    // to 0 by the progress bar, and the time label falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posting through the seek bar ties the next poll to that view's message
                    // queue; refreshPlaybackUi restarts the loop when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class presumably selects the layout through setContentView(), since the
        // findViewById calls below rely on it.
        super.onCreate(savedInstanceState);

        // Fetched before any receiver is registered, since onStart registers all three receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Local flag that is true when the restored state was showing track info or still fetching
        // it; it selects a max age of 0 for the playlist load below.
        boolean showingInfo = false;

        setToolbarTitle(R.string.Audio535270_activity_title);

        // The play controls stub might be missing from the layout
        ViewStub playControls = (ViewStub)findViewById(R.id.music_controls);
        // The controls bar is an optional ViewStub; when present it is inflated with
        // music_controls before the buttons are looked up, because they live inside that layout.
        if (playControls != null)
        {
            playControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout rather than take the
            // stub's id.
            playControls.setInflatedId(View.NO_ID);
            if (playControls.inflate() == null)
            {
                playControls.setVisibility(View.GONE);
            }
        }

        // On a fresh instance the button fields are null, so each one is looked up here; a layout
        // without that button leaves the field null and the listener unset.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // The prev, next, shuffle and repeat buttons are optional too; each one found is routed to
        // onClick, which tells them apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change, which happens on each notifyDataSetChanged below.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share actions later pass it to AppConfig.getAppName.
        if (appLabelId == -1)
        {
            appLabelId = AppConfig.getAppNameIndex(this);
        }

        // Restores the fields that onSaveInstanceState wrote; the keys must match that method
        // exactly.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track-info fetch was in progress, so the screen counts as
            // showing info and reloads its playlist without an age limit.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle both stores statusText and writes the title view, so the restored text
            // is shown immediately.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A refresh animation requested before the menu existed is carried across rotation and
            // started once onCreateOptionsMenu finds the refresh item.
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for and handle intent options
        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Starts false on every creation, including re-creation after a rotation.
        playlistPending = false;

        // When the manager is already loading or expanding this screen's playlist, nothing new is
        // started; the broadcast it sends when done fills in playlist.
        if (!Audio535270_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check to see if the playlist is dynamic and needs to be refreshed
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio535270_track_types, R.array.Audio535270_track_files);
            // An expandable playlist is loaded from its saved JSON file, and the manager answers
            // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a fresh launch passes 86400000 as the max age, while re-creation during
                // a track-info dialog or fetch passes 0.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 86400000L);
            }
            else
            {
                // The playlist is static, so build it right now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This folder must match the one in requestPlaylistExpand. isPlayingThisPlaylist and
                // the service hand-over compare playlists by the id set below.
                builder.folder = "Audio535270/playlist_976081_841869_535270";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                    R.array.Audio535270_track_files,
                    R.array.Audio535270_track_titles,
                    R.array.Audio535270_track_descriptions,
                    R.array.Audio535270_track_types);
                // Modes come from the audio preferences, so shuffle and repeat chosen earlier
                // apply to the rebuilt list.
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is the fully qualified class name, com.privator.five_lights.Audio535270,
                // and requestPlaylistExpand sets the same value.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // audioService is still null on a new instance, because binding starts in onStart,
                // so populateTrackList only attaches the adapter here; auto-play is handled later
                // in onServiceConnected.
                populateTrackList();
            }
        }
        else
        {
            // On this path playlist stays null until the manager's broadcast arrives; the
            // expandable flags are only recomputed when there is no bundle to restore them from.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio535270_track_types, R.array.Audio535270_track_files);
            }
            // An expansion already in flight gets its animation restarted, since the new menu has
            // no running action view.
            if (Audio535270_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Start keeping track of the display's rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is stored in lastRotation for later comparison; a null display leaves it at
        // -1.
        Display disp = wm.getDefaultDisplay();
        if (disp != null)
        {
            lastRotation = disp.getRotation();
        }

        // Update the theme colors
        applyThemeColors(-1);
    }

    /**
     * -1 means derive the active colour from the toolbar theme's primary text colour; any other
     * value is used as given. The inactive colour is then the theme's secondary variant of the
     * active one, or the active colour itself when the theme attribute is missing.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int attributeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (attributeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, attributeId));
            }
        }
        else
        {
            activeColor = color;
        }

        // Defaults inactive to active, so without a toolbar theme the shuffle and repeat icons
        // look the same as the other controls.
        inactiveColor = activeColor;
        int attributeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (attributeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, attributeId), activeColor);
        }

        // Play, pause, title, current time, prev, next and total time take the active tint;
        // shuffle and repeat start inactive until updateShuffleIcon and updateRepeatIcon retint
        // them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Called by the base class once the toolbar swatch is known; the text colour it passes becomes
     * the controls' active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, so the bar keeps its current background.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventTag()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Binds both services and registers all receivers each time the screen becomes visible; onStop
     * undoes every step, so the two must stay symmetric.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindService is asynchronous, so serviceBinding marks the request and stops a second
        // onStart from binding again before onServiceConnected has run.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and a
            // PLAYER_TYPE of 0 travel with the bind intent.
            Intent intent = new Intent("com.privator.five_lights.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // When the cache service connects, its callback loads the cache files and launches
        // CacheUpdateTask.
        if (!cacheServiceBound)
        {
            bindService(new Intent("com.privator.five_lights.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Listen for service broadcasts
        if (audioServiceReceiver == null)
        {
            // These are the five actions that AudioServiceReceiver dispatches on.
            IntentFilter filter = new IntentFilter("com.privator.five_lights.broadcast.STATE_CHANGED");
            filter.addAction("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privator.five_lights.broadcast.POSITION_CHANGED");
            filter.addAction("com.privator.five_lights.broadcast.TRACK_CHANGED");
            filter.addAction("com.privator.five_lights.broadcast.ERROR");
            // Adding the DEFAULT category lets broadcasts that carry that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Usually runs before the service connects, so it shows the idle "no track" state;
        // onServiceConnected calls it again with live data.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists need work here: an EXPANDED status triggers a fresh expansion, a
     * SAVED one a reload from file, and any other status nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio535270_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Receives the playback service's local broadcasts and mirrors them into the controls and list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // This method is always called on the UI thread
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's are dropped, so another audio
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.privator.five_lights.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.privator.five_lights.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // valueOf accepts nothing else.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState)
                {
                    // Preparing already shows the pause button and resets the position to 0:00, so
                    // the controls react before audio starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title line is blanked unless it already shows the no_track text,
                        // which is left in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi re-reads duration and position and restarts the
                    // once-a-second progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause starts the blinker so the frozen position blinks until the next
                    // state change calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the adapter can show the new state of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.privator.five_lights.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service pushes its position here as well, so the label also moves while the
                // polling runnable is idle.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.privator.five_lights.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text while the service is
                // Stopped becomes "" unless the title already shows no_track, which matches how
                // the Stopped state clears the title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.privator.five_lights.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.privator.five_lights.broadcast.ERROR".equals(action))
            {
                // An error broadcast without a message leaves the title untouched.
                String errorMessage = intent.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list position and playback state are written on every pause, including before a
     * rotation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown runs in a fixed order: save the playlist, cancel the cache pass, unbind both
     * services, unregister the receivers, then drop the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // While the manager is saving or expanding, saving now could overlap its own write, so
            // the save is skipped.
            boolean plbDontSave = Audio535270_PlaylistManager.isSavingOrExpanding(this);
            if (!plbDontSave)
            {
                savePlaylistState();
            }
        }

        // cancel(true) interrupts the worker; doInBackground also checks isCancelled on each loop
        // pass and stops early.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding also covers a bind still waiting for onServiceConnected, since bindService
        // registered the connection as soon as it was called.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these forces a fresh lookup after the next onStart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view while the screen is hidden.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running when the activity is destroyed is cancelled, so its listener has
        // less to deliver into a dead screen.
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;
        // Clearing the reference makes every later null-checked use of the service a no-op.
        audioService = null;
        // The paused-time blink ticks on the main looper; it ends with the screen.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is in progress before delegating to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Maintain activity state during screen orientation changes
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // trackInfoItem is stored only when a fetch is running, so a missing key on restore means
        // no fetch was in progress.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo",
                trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
            trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            refreshAnimationPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion: the manager gets an empty playlist shell carrying this screen's folder,
     * id and modes, plus the resource ids of the track arrays, and later answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand()
    {
        Intent expandPlaylist = new Intent("com.privator.five_lights.Audio535270.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio535270_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same folder and id as the static playlist built in onCreate.
        builder.folder = "Audio535270/playlist_976081_841869_535270";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The shell must be in place before the service starts, because the manager works from its
        // current playlist.
        Audio535270_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylist.putExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio535270_track_files);
        expandPlaylist.putExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio535270_track_titles);
        expandPlaylist.putExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio535270_track_descriptions);
        expandPlaylist.putExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio535270_track_types);
        expandPlaylist.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME",
            "Audio535270_playlist.json");
        expandPlaylist.putExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        // SAVE_AFTER_EXPANDING is true, so the expanded list is also written to
        // Audio535270_playlist.json for the next loadPlaylist call.
        startService(expandPlaylist);
        startRefreshAnimation();
    }

    //-- UI playlist support --//
    private void populateTrackList()
    {
        // Binds playlist to the list, scrolls back to the saved position, and may start auto-play;
        // it returns early while the view or the service is missing.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio535270));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by savePlaybackState; without a saved value the list scrolls to
        // position 0.
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service; onServiceConnected handles the
        // request when the service arrives later.
        if (playlist == null || audioService == null)
        {
            return;
        }

        boolean playThis;
        // Example: with autoPlayTrackIndex 3, a stopped service plays track 3, a service paused on
        // another playlist plays track 3, but a service already playing is left alone. The index
        // is consumed either way.
        if (autoPlayTrackIndex >= 0)
        {
            playThis = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playThis))
            {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
        }
        else if (playlistPending)
        {
            playThis = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playThis))
            {
                playTrack(0);
            }
        }
        else
        {
            return;
        }
        // Reached only by the auto-play and pending paths; the plain case returned above without
        // touching the flag.
        playlistPending = false;
    }

    /**
     * Runs once the playback service is bound: it stores the service, refreshes the controls, and
     * reconciles the service's playlist with this screen's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The later steps check audioService for null rather than assume the reference
            // returned an instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blinking position the Paused
            // broadcast would have started.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches is adopted, so the screen and the
                // service share one object and one current index.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopt the service's copy of the same playlist
                        playlist = servicePlaylist;
                        // startIndex 0 and no auto start mean the service waits for an explicit
                        // play command.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    // An empty or missing service playlist receives this screen's playlist; a
                    // non-empty service playlist that does not match is left playing as it is.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Here the auto-play request runs without populateTrackList's stopped-or-paused
                // test, so a track that is playing can be replaced.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    playlistPending = false;
                }
                else if (playlistPending)
                {
                    playTrack(0);
                    playlistPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache service is bound: it loads the shared cache file, selects this screen's
     * file, and starts the background reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The shared cache file is merged and this screen's file selected once bound.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // Set before the service calls, so onStop unbinds even if those calls fail.
            cacheServiceBound = true;
            // audio_cache.dat is loaded before Audio535270_cache.dat is selected; this order
            // follows the service's load-then-select calls.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.selectFile("Audio535270_cache.dat");
            // The task reads the activity through its activity field, so that field must be set
            // before execute.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio535270.this;
            cacheUpdateTask.execute();
        }

        // cacheBinding is also cleared here, alongside the bound flag.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Before the menu exists there is no item to expand, so the request is parked in
     * refreshAnimationPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimationPending = false;
        }
        else
        {
            refreshAnimationPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not start
     * an animation that has already finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimationPending = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service; with no service, or one playing
     * another playlist, it shows the idle no_track state and disables seeking.
     */
    private void refreshPlaybackUi()
    {
        // Always looked up again, because onStop dropped the field; a layout without a seek bar
        // skips the whole refresh.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // Seeking is enabled only when the service plays this playlist.
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced with the service text only when no title view is cached yet or
            // it shows nothing or no_track, so a title already written by a broadcast is kept.
            if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Position and duration both use -1 for unknown and fall back to 0:00.
            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTimeText(TimeFormat.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }
            // Starts the once-a-second polling; the runnable stops itself when playback stops.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A new listener is set on every refresh. Only user drags are handled, and they seek the
        // service only while it plays this playlist; otherwise just the time label follows the
        // thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Runs after the listener is set, so the play and pause buttons always end up matching
        // isPlaying.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True only with a bound service, a playlist, and a match between the two by Playlist.matches.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load Audio535270_playlist.json if it is no older than maxAgeMillis; the
     * reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.privator.five_lights.Audio535270.PlaylistManager.action.LOAD",
            null, this, Audio535270_PlaylistManager.class);
        intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME",
            "Audio535270_playlist.json");
        intent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves its current playlist, so this screen's playlist is handed over before the
     * SAVE action starts.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.privator.five_lights.Audio535270.PlaylistManager.action.SAVE",
            null, this, Audio535270_PlaylistManager.class);
        intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME",
            "Audio535270_playlist.json");
        Audio535270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state and
     * current track, in the activity's private preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // the restore scroll stays valid.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons; either may be missing from the layout.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: playing true while the service plays another screen's playlist still shows the
        // play button here.
        boolean shownPlaying = playing && isPlayingThisPlaylist();

        // The buttons are optional in the layout
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (shownPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (shownPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether the ringtone option is offered and allowed.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable with the inactive tint; SHUFFLE
     * keeps the current drawable and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    icon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(
                        this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Starting tints, used until applyThemeColors resolves colours from the theme or the toolbar
     * swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * One Toast is reused, so fast shuffle or repeat toggles replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds the list position and playback state.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.privator.five_lights.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference,
     * then toasts the message if there is one; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageString != null && messageString.length() > 0)
        {
            showToast(messageString);
        }
    }

    /**
     * Sets the mode on both the local and the service playlist. Turning shuffle on reshuffles the
     * local list and redraws the rows, and the service list is reshuffled only when needed.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String messageString)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service playlist is updated even when the local playlist is null.
        Playlist servicePlaylist = audioService == null ?
            null : audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reads as (playlist != null && !sameOrder) || playlist == null, so the service
                // list is reshuffled when its order differs from the local one or there is no
                // local list.
                if (playlist != null && !servicePlaylist.hasSameOrder(playlist) ||
                    playlist == null)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (messageString != null && messageString.length() > 0)
        {
            showToast(messageString);
        }
    }

    /**
     * The stored name defaults to OFF and goes through valueOf, which never returns null, so the
     * playlist or service fallback below is reached only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            // valueOf accepts only exact constant names, so the file must hold a name written by
            // setRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode :
                audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as default; onCreate, the click handlers and
     * the menu all read the mode through here.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null)
        {
            playlistMode = playlist != null ? playlist.shuffleMode :
                audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * These setters look their view up lazily and skip the write when the layout lacks the view.
     */
    private void setTotalTimeText(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when there is no title view, so later no_track checks still see
     * the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise it halts the blinker
     * and leaves the label visible.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Returns whether the file of a cache entry exists
    private boolean isCachedFilePresent(String fileName)
    {
        // Needs a bound cache service and a non-empty file name before checking the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the service's selection when the service plays the same playlist
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while carrying over the service's current track and
        // playback state, but leaves a service that plays an unrelated playlist untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.prepare runs before any of the comparisons below.
                Playlist.prepare();
                // playlist already holds newPlaylist when the receivers call this, so equality
                // means the service has nothing to reconcile.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playlist that does not match the new one belongs to another list,
                    // so nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the current item is searched for in the new list.
                    int serviceSelectionIndex = servicePlaylist.getCurrentIndex();
                    if (serviceSelectionIndex == -1 ||
                        !AudioItem.areSameTrack(servicePlaylist.getItem(serviceSelectionIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service's index is -1, but its current item's url sits
                            // at index 5 of the new list, so the lookup by url gives 5 and the new
                            // list's selection becomes 5.
                            serviceSelectionIndex = newPlaylist.indexOf(currentItem);
                            if (serviceSelectionIndex == -1)
                            {
                                serviceSelectionIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            serviceSelectionIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceSelectionIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceSelectionIndex);
                    }
                }
                // Copying the state keeps paused or playing status consistent in the new list
                // object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Row taps start playback at the tapped index.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indices, such as a row without an adapter position, are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track, hands this screen's playlist to the service and sends the play action
     * with TRACK_INDEX; nothing is sent when the service is missing or the adapter has no item at
     * that index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item is fetched only to confirm the index points at a real row.
        AudioItem clickedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (clickedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When the service is not bound, the play intent is also bound, so
                // onServiceConnected refreshes the controls; otherwise they are refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Dispatches all control buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and resumes at its current index, or 0 without a
        // playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventTag();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist it handles previous; otherwise only the local
            // selection moves and the rows are redrawn, with no playback started.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Next works the same way; MANUAL tells the playlist that the user, not the end of
                // a track, caused the move.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode())
            {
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

    /**
     * Called when the system write-settings screen returns; the pending ringtone request resumes
     * only if the permission is now granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent returnedIntent)
    {
        // The result code is not checked; canWriteSettings asks the system directly.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Permission request succeeded
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // A refusal drops the pending request, so nothing is retried later.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // This method is always called on the UI thread
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.privator.five_lights.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.privator.five_lights.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes in the playlist manager's results: loaded and expanded lists replace this screen's
     * playlist, a failed load triggers a fresh expansion, and errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // This method is always called on the UI thread
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local list.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Read from preferences before the swap, so the user's modes override those stored
                // in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Take over the playlist of the Audio535270_PlaylistManager when it has one
                Playlist loaded = Audio535270_PlaylistManager.getCurrentPlaylist();
                // The result comes from the manager's static current playlist; a broadcast with
                // nothing there leaves the screen as it was.
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Runs before the list is repopulated, so the service keeps its selection when
                    // it was already playing this list.
                    updateServicePlaylist(playlist);

                    populateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved straight back, which also resets the manager's
                    // current playlist to this object.
                    savePlaylistState();
                    // A service that had no playlist, or one matching the old local list, is
                    // pointed at the new object.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the controls, then restarts blinking if the service is paused on
                    // this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // Expand the playlist anew
                requestPlaylistExpand();
            }
            else if ("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same takeover as the loaded case, but without saving, because the expand request
                // already asked the manager to save.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Take over the playlist of the Audio535270_PlaylistManager when it has one
                Playlist expanded = Audio535270_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    updateServicePlaylist(playlist);

                    populateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no expanded list was delivered.
                stopRefreshAnimation();
            }
            else if ("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.privator.five_lights.Audio535270.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must name a PlaylistStatus constant for valueOf; only expansion errors
                // change the UI here.
                String status = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Declared here, but never registered in the shown lifecycle.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Final step of the ringtone flow once permissions are in place; it validates the track and
     * starts SetRingtoneService, whose results come back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the requested
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An invalid index leaves item null, which is reported as an error rather than
                // throwing.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Live streams have no finite file to install as a sound, so they are refused.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasPhone = hasPhoneService();

                    // Example: on a device whose phone type is NONE, TYPE_RINGTONE is refused,
                    // while TYPE_NOTIFICATION and TYPE_ALARM go ahead.
                    boolean canSetRingtone = hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                    if (!canSetRingtone)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        // The service gets the item, the playlist folder it was built from, and
                        // the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; the only callers pass ringtone, notification or
     * alarm.
     */
    private String getSoundTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other type throws, so a new sound type must be added here first.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Inflates the options menu and decides which optional items stay, then hands the menu to the
     * base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a parked animation request
        // is replayed now that the item exists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; a false result passes the item on to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the service's current track, else the local selection, else
            // just the app name inside the listening_to string.
            case R.id.share:
                String intentString = "";
                // Example: a service playing "Song" whose item shows its url gives the
                // listening_to text for Song, followed by a space and the url.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        intentString = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl())
                    {
                        if (intentString.length() > 0)
                        {
                            intentString += " ";
                        }
                        intentString += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a playing service, the local selection's text is built by
                    // buildNowPlayingText.
                    AudioItem currentItem = playlist.getCurrentItem();
                    intentString = buildNowPlayingText(currentItem);
                }
                // Empty text falls back to the app name, so the share intent never carries an
                // empty message.
                if (intentString.length() == 0)
                {
                    intentString = getString(R.string.listening_to,
                        AppConfig.getAppName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intentString);
                startActivity(shareIntent);
                break;
            // Saves the list position first, then expands the playlist again, with the refresh
            // animation shown until the broadcast arrives.
            case R.id.refresh:
                {
                    savePlaybackState();
                    requestPlaylistExpand();
                    getEventTag();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // These mode changes return false, so the base class also sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Repeat changes from the menu need a playlist; without one the item goes on to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;

            default:
                result = false;
        }
        // Unhandled and pass-through items reach the base class implementation.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a track's context menu: the group id says which action, the item id carries the track
     * index, and every entry uses order 0.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // An invalid index gets an empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                int trackInfoMenuOrder = 0;
                // Group 6 is track info, shown only when the playlist returns an item for the
                // index.
                menu.add(6, trackIndex, trackInfoMenuOrder,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            int menuOrder = 0;

            // Groups 1 to 4 are ringtone, notification, alarm and share; ringtone also needs a
            // phone.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, trackIndex, menuOrder,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, trackIndex, menuOrder,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, trackIndex, menuOrder,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, trackIndex, menuOrder,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reverses the encoding from onCreateItemContextMenu: the item id is the track index and the
     * group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        // Items with id -1 carry no track index and go to the base class.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId())
        {
            // The sound actions first need write-settings permission and then storage permission;
            // each step stores the request code and track index so it can resume after the system
            // UI returns.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_CODE_SET_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
                    }
                }
                break;
            // Shares the selected track's text, not the one playing; the intent starts only when a
            // text was built.
            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            String intentString = nowPlayingText;
                            if (nowPlayingText.length() == 0)
                            {
                                intentString = getString(R.string.listening_to,
                                    AppConfig.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS_GET_INFO);
                    }
                }
                break;
            // Group 11 caches a track and then plays it. The play intent is wrapped in a
            // PendingIntent that the cache service fires after downloading, and it carries a load
            // intent so the service can rebuild the playlist by itself.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable())
                        {
                            if (!audioItem.source.isLive())
                            {
                                // Each PendingIntent gets a new request code from IdGenerator,
                                // since PendingIntents that differ only in extras would otherwise
                                // be merged.
                                int intentId = IdGenerator.nextId();
                                Playlist selectedPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playServiceIntent = new Intent("com.privator.five_lights.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playServiceIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", trackIndex);
                                playServiceIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
                                if (selectedPlaylist != null)
                                {
                                    playServiceIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_ID",
                                        selectedPlaylist.id);
                                }
                                // The manager's action prefix and the playlist id let the play
                                // handler tell which playlist the index belongs to.
                                playServiceIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio535270_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playServiceIntent.putExtra("com.privator.five_lights.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio535270_PlaylistManager.createLoadIntent(this,
                                    "Audio535270_playlist.json");
                                playServiceIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    intentId, playServiceIntent, 0);
                                if (playPendingIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise the
                                    // download starts through a DOWNLOAD intent with AUTOPLAY true
                                    // and the same play PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent(
                                            "com.privator.five_lights.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                                        cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventTag();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Group 12 only downloads, with the same cacheable and not-live checks, and AUTOPLAY
            // false on the intent path.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the track through playTrack.
            case 14:
                playTrack(trackIndex);
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the service plays this playlist and the index is its current
            // track.
            case 16:
            {
                boolean isCurrentTrack = audioService != null &&
                    playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                if (isCurrentTrack)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17:
            {
                boolean isCurrentTrack = audioService != null &&
                    playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                if (isCurrentTrack)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Group 18 resets progress: the current track also seeks to 0, and any track's stored
            // cache progress is set to 0, after which the rows are redrawn.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updatedItem = false;

                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.setProgress(uri, 0);
                        }
                        updatedItem = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String uri = playlist.getUri(trackIndex);
                        audioCacheService.setProgress(uri, 0);
                        updatedItem = true;
                    }
                    if (updatedItem)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.privator.five_lights.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class; every handled group returns true even if it did
            // nothing.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Second step of the sound flow: ensures WRITE_EXTERNAL_STORAGE, explaining first when the
     * system advises it, then sets the sound either directly or from onRequestPermissionsResult.
     */
    private void requestSoundPermission(final int requestCode, final int menuItemId)
    {
        // Stored first, because the rationale dialog and the permission result read the request
        // from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuItemId;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first; the permission is requested once the user agrees
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, so the result is routed
                                // by the request saved when the dialog opened.
                                ActivityCompat.requestPermissions(Audio535270.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button clears the pending request as well.
                DialogInterface.OnCancelListener onCancelListener = new
                    DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed -- just request the permission
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case REQUEST_CODE_SET_RINGTONE:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and branches on which; back or outside-touch
     * cancellation goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Sets the sound only when the first result is a grant; an empty result array means the
     * request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields are cleared on every path, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * 50 is kept apart from the request codes 1 to 3 so onActivityResult can recognise the
     * write-settings round trip.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Settings.System.canWrite is available only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of the sound flow when settings are not writable: explains the need, then opens
     * the system write-settings page for this package and resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuItemId;
        // Show an explanation first; the settings screen is opened once the user agrees
        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app directly instead
                        // of a list of apps.
                        intent.setData(Uri.parse("package:com.privator.five_lights"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new
            DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            onClickListener, onCancelListener);
    }

    /**
     * Delivers fetched track info, which may come from a worker; the UI steps are posted to the
     * handler, which was created on the main thread with the activity.
     */
    void onTrackInfoReceived(final AudioItem item, final ShoutcastMetadata stats)
    {
        // Cleared before posting, so a later cancel of the progress dialog finds no task to
        // cancel.
        infoLoadTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // so the two never appear together.
                    removeDialog(DIALOG_PROGRESS_GET_INFO);
                    setTrackInfoFromStats(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastFetched(item.url);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastFetchedHtml.
     */
    private boolean isNotLastFetched(String url)
    {
        return url != null && !url.equals(lastFetchedHtml);
    }

    /**
     * Fills the trackInfo fields from a track item plus optional Shoutcast statistics; null or
     * empty statistics leave just the item's title and description.
     */
    private void setTrackInfoFromStats(AudioItem item, ShoutcastMetadata stats)
    {
        // empty() is compared by reference, so only the exact instance it returns counts as no
        // statistics.
        if (stats != null && stats != ShoutcastMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Show" with song title "Live Set" becomes "Show", two line
            // separators, then "Live Set".
            if (stats.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline, current and unique listeners, peak listeners,
            // max listeners and bitrate, each from a formatted string resource.
            trackInfoShoutcast = new StringBuilder()
                .append(getString(stats.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so those dialog sections stay hidden for
        // every item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refills them before each
     * show, and removeDialog discards one so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS_GET_INFO:
            {
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling cancels the fetch task and removes the dialog; if the task
                        // has already finished, the cancel only closes the dialog.
                        if (infoLoadTask != null)
                        {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_GET_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog before each show and starts the fetch when the progress dialog
     * is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Each section below follows one pattern: a non-empty value shows its heading, divider
            // and text; an empty or null one hides all three.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the scroll position, as it is the part
                // that can grow long.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the scroll view has no laid-out height yet
                        // while the dialog is being prepared.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the previous scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS_GET_INFO)
        {
            // Chooses a fetch path by item kind: live streams use HtmlInfoTask, assets use
            // AssetInfoTask on a file descriptor, and other urls use StreamMetadataTask; all
            // report back through listeners.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A live url equal to lastFetchedHtml skips the fetch and shows the dialog at
                    // once with empty statistics.
                    if (isNotLastFetched(item.url))
                    {
                        trackInfoItem = item;
                        HtmlInfoTask statsTask = new HtmlInfoTask(new Audio535270_TrackInfoLoadListener(this, item));
                        infoLoadTask = statsTask;
                        statsTask.execute(new String[] {item.url});
                        return;
                    }
                    onTrackInfoReceived(item, ShoutcastMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                InfoListener tagsListener = new Audio535270_TrackInfoListener(this, item);
                // Asset tracks are read from the app's bundled assets through a file descriptor.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    infoLoadTask = assetTask;
                    try
                    {
                        String uri = item.url;
                        // Before the playlist is back after a restart, the folder it is built with is used.
                        String folder = playlist != null ? playlist.folder : "Audio535270/playlist_976081_841869_535270";
                        // Example: folder "Audio535270/playlist_976081_841869_535270" with url
                        // "a.mp3" opens "Audio535270/playlist_976081_841869_535270/a.mp3"; a null
                        // or empty folder opens the url as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened this way, for
                        // example when it does not exist.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the info dialog still appears, filled from the item alone as
                        // when no statistics exist.
                        e.printStackTrace();
                        infoLoadTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS_GET_INFO);
                                    setTrackInfoFromStats(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its metadata read from its url.
                StreamMetadataTask urlTask = new StreamMetadataTask(tagsListener);
                infoLoadTask = urlTask;
                urlTask.execute(new String[] {item.url});
                return;
            }
            // With no item to fetch, the progress dialog is just removed again.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS_GET_INFO);
                    }
                });
            }
        }
    }

    /**
     * Builds the share text: the title with an optional "(artist, album, year)" suffix listing
     * only the parts present, then the url when the item shows it, all wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String itemTitle = item.title;
            // Without a title the text is just the url; with neither, listening_to gets an empty
            // string.
            if (itemTitle != null && itemTitle.length() > 0)
            {
                nowPlaying = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " ";
                    nowPlaying += "(";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", ";
                            nowPlaying += album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // The url is appended after a space only for items whose showUrl is true.
                if (item.showUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.url;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Set in onCreate from the display rotation; -1 until then or when there is no display.
     */
    private int lastRotation = -1;

    /**
     * Background pass that reconciles the cache service's entries with this playlist and the
     * service's current track. Because it reads the activity's fields off the main thread, it is
     * cancelled in onStop.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Must be set before execute; the pass reads the playlist and both services through it.
         */
        Audio535270 activity;

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Runs on the main thread and redraws the rows only when the pass changed something
            // and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // pass returns false.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // autoDownload comes from CacheSettings.isCacheEnabled and downloadFullQueue from
                // CacheSettings.isAutoDownloadEnabled; both are read once per pass.
                boolean autoDownload = CacheSettings.isCacheEnabled();
                boolean downloadFullQueue = CacheSettings.isAutoDownloadEnabled();
                // With a playback service the pass also updates per-track play states; without one
                // it only checks pins.
                if (activity.audioService != null)
                {
                    boolean matchesServicePlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item becomes
                    // AudioItem.empty() for the isSameTrack tests below.
                    AudioItem currentItem = matchesServicePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isActiveTrack = item.isSameTrack(currentItem);
                            // Pin rule: a pinned entry stays pinned only while autoDownload is on
                            // and its file exists. A downloaded unpinned entry is pinned under the
                            // same conditions, and otherwise reset to NONE.
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (!(autoDownload && activity.isCachedFilePresent(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoDownload && activity.isCachedFilePresent(cacheItem.path))
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With downloadFullQueue, queued entries for cacheable non-live
                                // items start downloading.
                                if (downloadFullQueue && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!matchesServicePlaylist || !isActiveTrack))
                                {
                                    // An entry marked playing or streaming that is no longer the
                                    // service's active track is set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The active track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves it
                            // unchanged through the continue.
                            if (matchesServicePlaylist && isActiveTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the pin rule runs; entries that already
                    // satisfy it are skipped by the continue statements.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (autoDownload && activity.isCachedFilePresent(cacheItem.path))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (autoDownload && activity.isCachedFilePresent(cacheItem.path))
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // Return true to refresh the list
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Ids for showDialog and removeDialog; they only need to differ from each other and from any
     * ids the base class uses.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GET_INFO = 3;

    /**
     * Created when the activity is constructed, on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
}
