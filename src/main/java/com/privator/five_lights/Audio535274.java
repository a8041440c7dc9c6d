/*
 * Shows one playlist of audio tracks with player controls, and drives three services: AudioService
 * plays the tracks, AudioCacheService downloads and tracks cached copies, and
 * Audio535274_PlaylistManager loads, expands and saves the playlist as a JSON file. onCreate
 * either builds the playlist from four parallel resource arrays or asks the manager for it.
 * onStart binds both services and registers local broadcast receivers, and onStop saves, unbinds
 * and unregisters them. The connection callbacks and PlaylistManagerReceiver reconcile the
 * activity's playlist with the one the service holds, while AudioServiceReceiver and
 * progressUpdater keep the seek bar, title, times and buttons in step with the player. The
 * track-info dialog, the pending permission pair and the refresh flags are fields that survive
 * recreation through the saved-state Bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the player buttons, and as the item-click and context-menu
 * listener for PlaylistAdapter, so list rows and controls both end up in playTrack or
 * onContextItemSelected.
 */
public class Audio535274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed dialogs; showDialog with DIALOG_GETTING_TRACK_INFO only shows a spinner,
	 * and the metadata fetch itself is started from onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups.
	private static final int RINGTONE_CONTEXT_MENU = 1;
	/**
	 * The ringtone, notification and alarm group ids double as runtime-permission request codes,
	 * so onRequestPermissionsResult can map a request code straight back to a RingtoneManager
	 * type.
	 */
	private static final int NOTIFICATION_SOUND_CONTEXT_MENU = 2;
	private static final int ALARM_SOUND_CONTEXT_MENU = 3;
	private static final int SHARING_CONTEXT_MENU = 4;
	private static final int TRACK_INFO_CONTEXT_MENU = 6;
	/**
	 * The MENU_ values are matched as group ids in onContextItemSelected, where the menu item id
	 * carries the track index the action applies to.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_LAUNCH = 14;
	private static final int MENU_START = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	// Request code used when asking for the write settings permission.
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean sEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the parent screen.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour last received from onToolbarSwatchReady; it is also painted onto the music
	 * controls bar.
	 */
	private int toolbarColor;
	// Current status displayed above the seekbar.
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can be non-null while
	 * unbound; every use is guarded with a null check because it is null until the first bind
	 * completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	/**
	 * Bound cache service; when it is null, the download and delete actions fall back to sending
	 * intents through startService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created anew on each cache-service connection and cancelled in onStop; it reads this
	 * activity's fields from a background thread.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it in, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	// Contents of the track info dialog.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null only while the spinner dialog is up, and
	 * saved as a Parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch task for pendingItem; cancelled when the spinner is cancelled and in onDestroy.
	 */
	AudioLoadTask pendingTask;
	/**
	 * URL of the last live stream whose HTML metadata came back null; it is written from a task
	 * callback, hence volatile, and blocks repeat fetches for that URL.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the manager service (loaded or expanded) instead of being
	 * built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected or refreshPlaylistAdapter starts track 0; onCreate clears it,
	 * and each of those paths clears it once the start has been handled.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in every onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and also null when the menu has no refresh item;
	 * showRefreshing then only records a request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner should start once the menu exists; it is saved in the
	 * Bundle so the request survives rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; the OK and cancel handlers clear it, and
	 * onCreate uses it to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	private Playlist playlist; // The content to be displayed.
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHolder cacheHelper;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate resolves it with AppConfig.getAppNameIndex; the share text uses it to look
	 * up the app name.
	 */
	int contentId = -1;
	/**
	 * Pair that records which context option (1, 2 or 3) and which track position are waiting on a
	 * permission; both are -1 when nothing is waiting, and each permission path resets them to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionResult = -1;
	/**
	 * Defaults to STREAM and is re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One reused Toast, so quick repeated taps replace the text instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * ARGB tints with alpha 0xdf; applyToolbarColors replaces both once the toolbar theme or
	 * swatch is known.
	 */
	private int activeTintColor = 0xdfffffff;
	private int inactiveTintColor = 0xdfffffff;

	/**
	 * bindingInProgress stops onStart from binding a second time before the connection callback
	 * arrives; onStop unbinds if either flag is set and clears both together.
	 */
	private boolean audioServiceBound = false;
	private boolean bindingInProgress = false;

	/**
	 * These flags are fixed at true here; they gate the context-menu entries and whether the share
	 * item is shown as an action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the blink: when false, the next tick hides the current time, and when true it shows
	 * it.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the thread that builds the activity, so posting to it moves callbacks from
	 * background tasks onto the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is used
	 * once, by onServiceConnected or by refreshPlaylistAdapter.
	 */
	private int autoPlayTrackIndex = -1;

	// Connection to the audio service.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; the code below still checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			// Make sure everything is updated.
			updatePlaybackUi();

			// If we are paused on our own playlist, start the blink timer.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Make sure the player and the content match.
			if (playlist != null && audioService != null) {

				// Playlist the service is currently using; it is null or empty when nothing has
				// configured the service yet.
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0) {
					// The playlists are the same so use the service's copy.
					if (playlist.matches(serviceList)) {
						// Adopting the service's instance means later edits here (current index,
						// shuffle) act on the very list the service plays, and the adapter is
						// switched to it as well.
						playlist = serviceList;
						// A start index of 0 with auto-start off makes handing over a playlist
						// never start playback by itself; playback starts only through explicit
						// play intents.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has not been configured. Initialize it but do not start playing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// If the caller specified which track to play then play it now.
				if (autoPlayTrackIndex >= 0) {
					// The explicit index wins over autoPlayPending; both are cleared so the
					// request runs only once, even if the service reconnects.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Without an explicit index, a pending auto-play starts from the first track.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Repaints the shuffle and repeat icons from the stored preferences now that the
			// service is available.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy, which is
			// why users also call isPlayingThisPlaylist.
			audioServiceBound = false;
		}
	};

	// Connection to the AudioCacheService.
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			// Loads the shared cache index first and then selects this screen's own cache file.
			audioCacheService.load("audio_cache.dat");
			audioCacheService.selectFile("Audio535274_cache.dat");
			// A new sync task runs after each connection, so cache states are checked against the
			// files again every time this screen starts.
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio535274.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Cleared together with the bound flag when the cache service goes away.
			cacheHelper = null;
		}
	};

	// Toggles the visibility of the current time.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the time if the flag is set and hides it otherwise, then flips the
			// flag; starting from false, the first tick hides the time and the second shows it.
			if (timeCurrentView != null) {
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Update the progress bar.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Returns quietly when the service or the seek bar is gone, because onStop drops
			// seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the position is unknown, so the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Reschedules itself once per second only while playing, so the loop ends by
					// itself on pause or stop; updatePlaybackUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker, passing this activity and the fixed key "material".
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio535274_activity_title);
	}

	@Override
	protected void setContentView() {
		// This layout must contain the music_controls stub, the recycler, the seek bar and the ad
		// container looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up only after super.onCreate, which requires the layout to be in place
		// by the time it returns.
		super.onCreate(savedInstanceState);

		// Every receiver in this activity goes through this local manager, so only broadcasts from
		// inside the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio535274_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Without the stub, the controls are already inflated or absent; each view found later is
		// null-checked either way.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated root has in its own layout instead of giving it
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields, so setControlsVisibility can toggle
		// them without a lookup each time.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept when it is already set, so the index is resolved only once.
		if (contentId == -1)
			contentId = AppConfig.getAppNameIndex(this);

		// True when the track info dialog is shown or being prepared.
		boolean trackInfoRequested;
		// The keys read here must match those written in onSaveInstanceState, including the key
		// "LastBad7Html" exactly as spelled.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pendingItem means a fetch was running; trackInfoRequested then makes the
			// playlist load below pass a max age of 0.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoRequested = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back into the title view straight away, before the service
			// reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		// Allow the caller to request a specific track.
		Intent startingIntent = getIntent();
		// Read only on a fresh launch, so a rotation does not replay the auto-play request.
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Set up the list.
		if (!Audio535274_PlaylistManager.isLoadingOrExpanding(this)) {
			// Runs only when the manager is idle; if it is busy, the playlist arrives later
			// through PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio535274_track_types,
					R.array.Audio535274_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks for the saved file with a one-day max age, or with 0 when a track-info
				// dialog is shown or being prepared.
				loadPlaylistFile(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Builds the list directly from four parallel resource arrays of files, titles,
				// descriptions and types, all stored under this folder.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio535274/playlist_976081_841869_535274";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio535274_track_files,
						R.array.Audio535274_track_titles,
						R.array.Audio535274_track_descriptions,
						R.array.Audio535274_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from preferences, so the last choice carries over
				// between launches.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id, the same id expandPlaylist uses.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh launch the flags are computed here; after a restore they were already
				// read from the Bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio535274_track_types,
						R.array.Audio535274_track_files);
			}

			// If the service is busy, show the progress indicator.
			if (Audio535274_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an advertisement.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation is read once here; nothing shown in this class updates it later.
			lastRotation = display.getRotation();
		}

		// -1 means that the color is taken from the toolbar theme.
		applyToolbarColors(-1);
	}

	// Adjust the colors to match the toolbar.
	private void applyToolbarColors(int toolbarColor) {

		// -1 selects the theme's primary text colour; because -1 is also the int value of opaque
		// white 0xFFFFFFFF, a white foreground colour takes the theme path too.
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
			}
		} else {
			activeTintColor = toolbarColor;
		}
		// The inactive tint defaults to the active one and is replaced by the theme's secondary
		// colour when a toolbar theme resolves.
		inactiveTintColor = activeTintColor;

		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarTheme), activeTintColor);
		}

		// Every control gets the active tint except shuffle and repeat, which start inactive;
		// updateShuffleIndicator and updateRepeatIndicator apply their real state.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeTintColor);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(activeTintColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(activeTintColor);
	}

	@Override
	protected void onToolbarSwatchReady(int backGroundColor, int foreGroundColor) {

		// -1 means the swatch gave no background colour, so only the foreground tints change.
		if (backGroundColor != -1) {
			toolbarColor = backGroundColor;

			// The same id as the stub, so this lookup finds the inflated controls bar.
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Set the color on the rest of the items.
		applyToolbarColors(foreGroundColor);
	}

	private static String getEventName() {
		// Yields "audio_event", since "Audio" is lowercased before the suffix is appended.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start, so a change made in the preferences screen applies when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!audioServiceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent serviceIntent = new Intent("com.privator.five_lights.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately, and its connection callback starts the sync task.
		if (!audioCacheBound) {
			bindService(new Intent("com.privator.five_lights.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for audio service events.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.broadcast.STATE_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.POSITION_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.TRACK_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Listen for set ringtone events.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Listen for PlaylistManager events.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes the controls at once from whatever service reference is still held, before the
		// new bind completes.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is managed by the manager, so only it needs checking when
		// the activity comes back from being stopped.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio535274_PlaylistManager.getStatus(this);
			// An expansion that finished while stopped is run again so this screen receives its
			// result; returning skips the file reload.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// A saved file is reloaded with a one-day max age so the list picks up what was
				// saved while stopped.
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

		// Save the list position and the current track.
		savePlaylistPosition();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes of the same file
		// do not overlap.
		if (playlistExpandable && !Audio535274_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Shut down the cache synchronization task if it is running.
		if (cacheSyncTask != null) {
			// cancel(true) interrupts the background scan, and the loop also checks isCancelled
			// between items.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds also while a bind is still pending, because bindService has already registered
		// the connection.
		if (audioServiceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingInProgress = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the views forces updatePlaybackUi and setTrackTitle to look them up again, and
		// a null title view makes updatePlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any deferred request to show it.
		hideRefreshing();
	}

	@Override
	protected void onDestroy() {

		// Cancel any track info task that is still running.
		if (pendingTask != null) {
			// The task is cancelled so its callback cannot post a dialog to a destroyed activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// Clearing the reference here, not in onStop, lets onStart and onRestart still see the
		// last service.
		audioService = null;

		// The paused-time blink ticks on the main looper; it ends with the screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets the flag before the superclass builds its retained instance.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Starts a playlist expansion operation.
	private void expandPlaylist() {

		// Uses the application context, so the manager's work is not tied to this activity
		// instance.
		Intent serviceIntent = new Intent("com.privator.five_lights.Audio535274.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio535274_PlaylistManager.class);

		// The builder adds no tracks; it only carries the folder, the modes and the id for the
		// manager to fill with tracks from the resource arrays passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio535274/playlist_976081_841869_535274";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio535274_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio535274_track_files);
		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio535274_track_titles);
		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio535274_track_descriptions);
		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio535274_track_types);
		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535274_playlist.json");
		// Asks the manager to save after expanding, which is why PLAYLIST_EXPANDED does not call
		// savePlaylist itself.
		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshing();
	}

	// Update the playlist adapter with the current version of the playlist.
	private void refreshPlaylistAdapter() {

		// Called from receivers that can run after views are gone, so a missing list simply
		// returns.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap the playlist inside it.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535274));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position of the list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start playing a requested track if the player is not busy with this playlist.
		if (playlist != null && audioService != null) {
			// An explicit index is used only once: it plays when the player is stopped, or paused
			// on a different playlist, and is then cleared either way.
			if (autoPlayTrackIndex >= 0) {
				boolean hasSamePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this is stopped, or paused with a non-matching
				// playlist; a paused player on this same list is not disturbed.
				if (audioService.isStopped() || audioService.isPaused() && !hasSamePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without an explicit index and without a pending flag, nothing starts and the
				// flag is left as it is.
				if (!autoPlayPending) {
					return;
				}
				boolean hasSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !hasSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int id) {

		// Negative positions are ignored before playTrack can index the playlist.
		if (id < 0)
			return;

		// The same track may already be playing; playTrack still sends a new play intent for it.
		playTrack(id);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Starts playing the selected track.
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			// The list's current index moves even when the service is not bound, so the choice is
			// kept for later.
			playlist.setCurrentIndex(trackIndex);
		}

		// Plays only when the adapter has an item at that index and the service is known;
		// otherwise the call only moves the current index.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {

			audioService.setPlaylist(playlist);
			// The index to play travels in the TRACK_INDEX extra below, not in startIndex.
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The index travels in the TRACK_INDEX extra while startIndex is zeroed, so the
			// service starts from this track.
			serviceIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// Nulling the title view makes updatePlaybackUi fetch the new now-playing text.
			trackTitleView = null;

			if (!audioServiceBound) {
				// If the service is unbound, binding with the same intent makes onServiceConnected
				// update the UI, so the direct update is skipped.
				bindingInProgress = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Returns the private preferences for this player.
	private SharedPreferences getPrefs() {
		// A named preferences file holds the shuffle and repeat modes, separate from the
		// activity-private file that holds the scroll position.
		return getSharedPreferences("com.privator.five_lights.AudioActivity", Context.MODE_PRIVATE);
	}

	// Changes the repeat mode.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {

		// The service, the playlist, the icon and the stored preference are all updated, so every
		// path that reads the mode agrees.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Store the new state.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		// Mode changes from the options menu pass null and show no toast; the toggle button passes
		// a message.
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	// Changes the shuffle mode.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles the list and redraws the rows in the new order;
			// switching to SEQUENTIAL only changes the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// The service's list is shuffled only when it does not already have the same order as
			// this screen's list, so two separate shuffles of one order do not happen.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Store the new state.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	// Returns the current repeat mode.
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result;
		if (prefs != null) {
			// The stored name defaults to OFF; Enum.valueOf throws if the stored string names no
			// constant.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			result = null;
		}

		// Assign the default value if necessary.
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

	// Returns the current shuffle mode.
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result;
		if (prefs != null) {
			// The same pattern as getRepeatMode, with SEQUENTIAL as the default, stored under
			// "PLAYLIST_MODE".
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			result = null;
		}

		// Assign the default value if necessary.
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

	// Saves the current scroll position of the list along with the last track played.
	private void savePlaylistPosition() {

		if (layoutManager != null) {

			// -1 means no row is completely visible (an empty list, for example), so position 0 is
			// stored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The playback state and current index are saved alongside, under the keys
					// "playerState" and "currentTrack".
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, the share item is forced onto the toolbar as an icon; otherwise it
		// is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a deferred spinner request
		// is honoured now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater to the superclass overload, which adds its own items.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Update the shuffle mode menu.
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null) {
			SubMenu subMenu = modeMenu.getSubMenu();
			if (subMenu != null) {
				// Exactly one of the two shuffle radio items is checked, chosen from the stored
				// mode.
				MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		// Update the repeat mode menu.
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// OFF and any unlisted mode map to the repeat-off item.
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = subMenu.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// Always shows the no-current-track message and never scrolls the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// Saves the scroll position before the expansion replaces the list.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.repeat_mode_all:
				// Without a playlist, the repeat items return false and fall through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.share: {
				String subject = "";
				// Prefers the service's now-playing text, but not when it is empty or equals the
				// no-track string.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, trackTitle);
					}

					// Append the URL, if there is one.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showUrl()) {
						// A space separates the URL from the text; with no text, the subject is
						// just the URL.
						if (subject.length() > 0) {
							subject = subject + " ";
						}
						subject = subject + audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a playing track, the local current item is formatted with
					// buildNowPlayingText.
					subject = buildNowPlayingText(playlist.getCurrentItem());
				}

				// An empty subject falls back to the listening text built around the app name.
				String message = subject.length() == 0
						? getString(R.string.listening_to, AppConfig.getAppName(this, contentId)) : subject;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items return false after acting, so the superclass also sees them.
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop goes to the service as an intent; with no service nothing happens, and
					// the item is still reported as handled.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's list matches this one; the controls and the broadcast
		// handling act only on this.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {

		// The menu item id is the track index and the group id selects the action, which is how
		// onContextItemSelected decodes the choice.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_CONTEXT_MENU, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio, so devices without telephony never offer it.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(RINGTONE_CONTEXT_MENU, id, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(NOTIFICATION_SOUND_CONTEXT_MENU, id, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(ALARM_SOUND_CONTEXT_MENU, id, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(SHARING_CONTEXT_MENU, id, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int tappedItem = item.getItemId();
		// -1 carries no track index, so the superclass handles it.
		if (tappedItem == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {

			case TRACK_INFO_CONTEXT_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tappedItem);
					if (audioItem != null) {
						audioItem.source.isLive();
						// Storing the item before showDialog lets onPrepareDialog pick it up and
						// start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case RINGTONE_CONTEXT_MENU:
				if (ringtoneMenuEnabled) {
					// Write-settings access is checked first; storage permission is requested only
					// once it is granted, and onActivityResult continues the chain after the
					// settings screen.
					if (canWriteSettings()) {
						ensureStoragePermission(RINGTONE_CONTEXT_MENU, tappedItem);
						break;
					}
					ensureWriteSettingsPermission(RINGTONE_CONTEXT_MENU, tappedItem);
				}
				break;

			case NOTIFICATION_SOUND_CONTEXT_MENU:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(NOTIFICATION_SOUND_CONTEXT_MENU, tappedItem);
						break;
					}
					ensureWriteSettingsPermission(NOTIFICATION_SOUND_CONTEXT_MENU, tappedItem);
				}
				break;

			case ALARM_SOUND_CONTEXT_MENU:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(ALARM_SOUND_CONTEXT_MENU, tappedItem);
						break;
					}
					ensureWriteSettingsPermission(ALARM_SOUND_CONTEXT_MENU, tappedItem);
				}
				break;

			case SHARING_CONTEXT_MENU:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(tappedItem);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// Falls back to the app-name text when the formatted text is empty.
							String message = text.length() == 0
									? getString(R.string.listening_to, AppConfig.getAppName(this, contentId)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tappedItem);
					// Only cacheable, non-live items can be downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so
						// distinct downloads do not collapse into one PendingIntent.
						int requestCode = IdGenerator.nextId();
						Playlist targetPlaylist = playlist;
						String title = audioItem.title;

						// Intent that plays the item once it has been downloaded.
						Intent playItemIntent = new Intent("com.privator.five_lights.audio.action.PLAY", null,
								this, AudioService.class);
						playItemIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", tappedItem);
						playItemIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
						if (targetPlaylist != null) {
							playItemIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_ID", targetPlaylist.id);
						}
						// The play intent carries the manager prefix and a PendingIntent that
						// reloads the playlist file, so the service can rebuild the list when the
						// download finishes.
						playItemIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_MANAGER_PREFIX",
								Audio535274_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playItemIntent.putExtra("com.privator.five_lights.extra.TITLE", title);
						}

						Intent loadIntent = Audio535274_PlaylistManager.createLoadIntent(this,
								"Audio535274_playlist.json");
						playItemIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playItemIntent, 0);
						if (pendingIntent != null) {
							// When bound, the cache service is called directly; otherwise the same
							// request is sent as a DOWNLOAD intent with autoplay set.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
								serviceIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tappedItem);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							// A plain download with no PendingIntent to play afterwards.
							audioCacheService.download(audioItem.url);
						} else {
							Intent serviceIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
							serviceIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound service; with none, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(tappedItem);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			case MENU_LAUNCH:
				playTrack(tappedItem);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_START:
				playTrack(tappedItem);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_PAUSE:
				// Pause and stop act only when this list is the one playing and the tapped row is
				// its current track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(tappedItem)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_STOP:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(tappedItem)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_RESTART:
				if (audioService != null && playlist != null) {
					// The list refreshes only when the player was rewound or a cached position was
					// reset.
					boolean handled = false;
					// Rewinding the live player applies only to the current track of the playing
					// list; any other track only has its cached position reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(tappedItem)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(tappedItem), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(tappedItem), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tappedItem);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent serviceIntent = new Intent("com.privator.five_lights.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
							startService(serviceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its conditions meant nothing happened.
		return true;
	}

	// Ensures that the user has granted the external storage permission.
	private void ensureStoragePermission(int optionId, int position) {

		// The option and position are stored first, because the rationale dialog and the
		// permission result arrive later and need them.
		pendingPermissionRequest = optionId;
		pendingPermissionResult = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// With a rationale, the request is made from the dialog's positive button using
			// pendingPermissionRequest as the request code; otherwise it is made directly with
			// optionId.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionResult = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio535274.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									return;
								default:
									pendingPermissionRequest = -1;
									pendingPermissionResult = -1;
									return;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionResult = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, optionId);
			return;
		}

		// With the permission already granted, the action runs at once and the pair is cleared.
		switch (optionId) {
			case RINGTONE_CONTEXT_MENU:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_CONTEXT_MENU:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_CONTEXT_MENU:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case RINGTONE_CONTEXT_MENU:
				// An empty result array, as when the request is interrupted, is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_CONTEXT_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_CONTEXT_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pair is cleared whatever the outcome, so a later request starts clean.
		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	// Asks the user to allow this app to modify the system settings.
	private void ensureWriteSettingsPermission(int optionId, int position) {

		// Stores the pair so onActivityResult can continue to the storage check after the settings
		// screen closes.
		pendingPermissionRequest = optionId;
		pendingPermissionResult = position;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionResult = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings page for this app directly.
							intent.setData(Uri.parse("package:com.privator.five_lights"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							return;
						}
						default:
							pendingPermissionRequest = -1;
							pendingPermissionResult = -1;
							return;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionResult = -1;
				}
			});
	}

	// Check if the application has permission to write settings.
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for this, so it is treated as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// Shows the track info dialog once the metadata has been retrieved.
	private void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata shoutcast) {

		// The pending fields are cleared at once; the dialog work is posted because the callback
		// may not run on the UI thread.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, shoutcast);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Runs after showDialog; its result is not used.
					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}

	private boolean isDifferentFromLastHtml(String uri) {
		// False for a null URI or for the URL that last failed, in which case onPrepareDialog
		// skips the network fetch and shows empty metadata.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// A new view is inflated each time the dialog is created, so trackInfoView always
				// refers to the dialog being shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// OK and cancel both clear the flag, so a later rotation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			// Shown while the track details are being retrieved.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner stops the fetch and removes the dialog, so the
						// next showDialog creates a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when the dialog is not meant to be showing or its view is gone.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// A missing or empty title is shown as the track-has-no-title string.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			String text = trackInfoArtist;
			// Each optional field shows its heading, divider and text only when non-empty;
			// otherwise all three are hidden.
			if (text != null && text.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(text);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			text = trackInfoAlbum;
			if (text != null && text.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(text);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			text = trackInfoYear;
			if (text != null && text.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(text);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			text = trackInfoShoutcast;
			if (text != null && text.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(text);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			text = trackInfoDescription;
			if (text != null && text.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(text);
					textView.setVisibility(View.VISIBLE);

					// Scroll to the saved position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The restore is posted so it runs after layout; it happens only when a
						// description is shown.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Runs every time the spinner dialog is shown, including after recreation with a
			// restored pendingItem, so the fetch restarts.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried for HTML metadata; everything else is read from the
				// file's own tags.
				if (item.source.isLive()) {
					// Query the stream metadata unless the stream failed before.
					if (isDifferentFromLastHtml(item.url)) {
						pendingItem = item;
						HtmlInfoTask htmlTask = new HtmlInfoTask(new HtmlInfoTask.LoadListener() {
							@Override
							public void onError(String url, int code) {}

							@Override
							public void onLoaded(ShoutcastMetadata metadata) {
								if (metadata == null) {
									// A null result records the URL, so the next request for it
									// skips the fetch.
									lastBadHtml = item.url;
								}
								onTrackInfoLoaded(item, metadata);
							}
						});
						pendingTask = htmlTask;
						htmlTask.execute(new String[]{item.url});
						return;
					}
					// A stream that failed before goes straight to the dialog with empty metadata.
					onTrackInfoLoaded(item, ShoutcastMetadata.empty());
					return;
				}

				pendingItem = item;
				InfoListener listener = new InfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// A null info yields null fields, and the title then falls back to the
						// item's own title.
						final String title = info != null ? info.title : null;
						final String album = info != null ? info.album : null;
						final String artist = info != null ? info.artist : null;
						final String year = info != null ? info.year : null;
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									// Empty stream text and the item's description complete the
									// dialog contents.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String uri = item.url;
						// Before the playlist is back after a restart, the folder it is built with is used.
						String folder = playlist != null ? playlist.folder : "Audio535274/playlist_976081_841869_535274";
						// The asset path joins folder and file name, for example
						// "Audio535274/playlist_976081_841869_535274" and "song.mp3" give
						// "Audio535274/playlist_976081_841869_535274/song.mp3"; an empty folder
						// leaves just the file name.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									// Show the information that is already known.
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Files that are neither live nor assets are read through the stream metadata
				// task.
				StreamMetadataTask streamTask = new StreamMetadataTask(listener);
				pendingTask = streamTask;
				streamTask.execute(new String[]{item.url});
				return;
			}

			// With no pending item, as after a fetch already finished, the spinner is simply
			// removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	// Continues a pending ringtone request after returning from the settings screen.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Returning from settings with access granted continues to the storage permission
				// for the stored option and position.
				if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionResult);
				}
			} else {
				// Without access the request is dropped.
				pendingPermissionRequest = -1;
				pendingPermissionResult = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager teleMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return teleMan == null || teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(int position, int ringtoneType) {

		// The checks run in order: mounted storage, a playlist, a valid index, a non-live item,
		// then a phone radio for ringtones; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start the ringtone service.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					// The item, its folder and the type go to SetRingtoneService, which reports
					// back through the RINGTONE_SET or ERROR broadcast.
					serviceIntent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}

	private String getRingtoneTypeLabel(int ringtoneType) {

		// Alarm is checked first; any type other than ringtone, notification or alarm throws
		// IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(R.string.alarm_sound);
	}

	private String buildNowPlayingText(AudioItem item) {

		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Extra info is appended in brackets: title "Song", album "Album" and artist
				// "Band" give "Song (Album, Band)"; with only the artist, "Song (Band)".
				if (hasAlbum || hasArtist || hasYear) {
					String extraInfo = title + " (";
					if (hasAlbum) {
						extraInfo += album;
						if (hasArtist) {
							extraInfo += ", " + artist;
						}
						if (hasYear) {
							extraInfo += ", " + year;
						}
					} else if (hasArtist) {
						extraInfo += artist;
						if (hasYear) {
							extraInfo += ", " + year;
						}
					} else if (hasYear) {
						extraInfo += year;
					}
					title = extraInfo + ")";
				}
				// When the item shows its URL, it is appended after a space.
				text = item.showUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				// Without a title, the URL alone is used.
				String uri = item.url;
				if (uri != null && uri.length() > 0)
					text = item.url;
			}
		}

		// The text is always wrapped in the listening-to string, even when empty.
		return getString(R.string.listening_to, text);
	}

	// User tapped one of the player controls.
	@Override
	public void onClick(View v) {
		if (v != null) {
			int tappedId = v.getId();
			if (tappedId == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and asks it to start at the list's
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (tappedId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (tappedId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (tappedId == R.id.prev) {
				// Previous and next go to the service only when it is playing this list; otherwise
				// they move the local cursor and redraw the rows.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (tappedId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (tappedId == R.id.indicator_shuffle) {
				// Toggle shuffle mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (tappedId == R.id.indicator_repeat) {
				// Cycle the repeat modes.
				switch (getRepeatMode()) {
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

	// Shows the refresh progress, or remembers to show it once the menu item exists.
	private void showRefreshing() {
		// With the menu item present, the spinner is shown at once and the deferred flag cleared;
		// otherwise the flag asks onCreateOptionsMenu to show it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Makes sure that the indicators and status match the current state of the player.
	private void updatePlaybackUi() {

		// The seek bar is looked up again on each call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The controls are live only when the service is playing this playlist; any other
			// state resets them below.
			if (audioService != null && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					// The seek bar's max is the track duration, in the same units as getPosition
					// and seekTo.
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed when the view was dropped, when nothing is stored, or
					// when it shows no-track; otherwise the current text is kept.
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

					// The one-second updater is started only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek when the user moves the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				setControlsVisibility(audioService.isPlaying());
				return;
			}

			// Otherwise the controls are disabled and reset, blinking stops, and the rows are
			// redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setControlsVisibility(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	// Load the playlist that is stored in a file.
	private void loadPlaylistFile(long maxAgeInMilliseconds) {

		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		Intent serviceIntent = new Intent("com.privator.five_lights.Audio535274.PlaylistManager.action.LOAD", null, this,
				Audio535274_PlaylistManager.class);
		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535274_playlist.json");
		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(serviceIntent);
	}

	// Write the current playlist to disk.
	private void savePlaylist() {

		Intent serviceIntent = new Intent("com.privator.five_lights.Audio535274.PlaylistManager.action.SAVE", null, this,
				Audio535274_PlaylistManager.class);
		serviceIntent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535274_playlist.json");
		// The playlist is handed to the manager through static state before the intent starts, so
		// the manager can read it.
		Audio535274_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// Shows either the play or the pause button.
	private void setControlsVisibility(boolean showPlayerControls) {

		boolean inPlaylist;
		// Pause shows only when playing and on this playlist; in every other case play shows.
		if (showPlayerControls && isPlayingThisPlaylist()) {
			inPlaylist = true;
		} else {
			inPlaylist = false;
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (inPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (inPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					return;
				// SHUFFLE only changes the tint and keeps whichever drawable is already set.
				case SHUFFLE:
					button.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					// ONE_TRACK switches to the repeat-one icon; the other modes use the plain
					// repeat icon.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// Each setColorFilter call replaces the previous filter, so the active tint is
					// what shows.
					imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and its text replaced on later calls.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Set the total time.
	private void setTotalTime(String format) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(format);
		}
	}

	// Set the current time.
	private void setCurrentTime(String format) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(format);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so it is saved in the Bundle and
		// restored.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Stops the blinking and leaves the current time visible.
	private void stopBlinking() {
		// Only stops when the time view is known, and then leaves it visible so it does not stay
		// hidden mid-blink.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(String path) {
		// False when the cache service is unbound or the path is empty; otherwise the file is
		// checked on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	// Fills in the track info fields from the item and the stream metadata.
	private void setTrackInfo(AudioItem item, ShoutcastMetadata shoutcast) {
		// ShoutcastMetadata.empty() is compared by reference; it counts the same as having no
		// metadata.
		if (shoutcast != null && shoutcast != ShoutcastMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			if (shoutcast.getSongTitle().length() > 0) {
				// The stream's song title goes on its own paragraph under the item title.
				trackInfoTitle = item.title + newLine + newLine + shoutcast.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// One line each for online status, listeners, peak, max and bitrate, separated by the
			// system line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(shoutcast.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(shoutcast.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(shoutcast.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Also looks the seek bar up if onStop dropped it, then zeroes it and the time.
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

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Carries the playback position of the service over to the new playlist and hands it to the service.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// Index carry-over is skipped when the service list equals the current one;
				// otherwise the new list must match the service's, or nothing is handed over.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// Keeps the service's index if it still points at the playing item; otherwise
					// searches the new list for that item, then for its URL.
					if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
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
					// An index that is not valid in the new list, such as -1, leaves its current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateIndicators() {
		// Both icons are drawn from the stored preferences, not from the service.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {}

	// Receives broadcast messages from SetRingtoneService.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.privator.five_lights.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.privator.five_lights.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives broadcast messages from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Is the service using the same playlist?
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Keep the current repeat and shuffle modes.
				Playlist.RepeatMode repeat = getRepeatMode();
				// The modes are read from preferences before the swap, so the user's choice
				// overrides what the file held.
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio535274_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateIndicators();
					// The loaded list is saved back, so the file reflects the merged modes and
					// index.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					// If we are paused on our own playlist, start the blink timer.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// There was no saved version of the file. Expand the original file.
				expandPlaylist();

			} else if ("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same flow as a load, without the save, since the manager saves after expanding.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist expandedPlaylist = Audio535274_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hides the spinner even when no playlist came back.
				hideRefreshing();

			} else if ("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action needed.
			} else if ("com.privator.five_lights.Audio535274.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status string names no PlaylistStatus constant.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							// Only an expansion error hides the spinner; save and load errors
							// return without touching the UI.
							hideRefreshing();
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

	// Updates the display when the audio service sends a broadcast message.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Ignore events unless we are playing our own playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.privator.five_lights.broadcast.STATE_CHANGED".equals(action)) {

				String playbackStateValue = intent.getStringExtra("com.privator.five_lights.extra.STATE");
				intent.getIntExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);

				// The state extra is a PlaybackState name, converted with valueOf.
				switch (AudioService.PlaybackState.valueOf(playbackStateValue)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setControlsVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						setControlsVisibility(false);
						stopBlinking();
						// A stop clears the title unless it already shows the no-track string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						setControlsVisibility(true);
						stopBlinking();
						break;
					case Paused:
						setControlsVisibility(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so their per-track icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.privator.five_lights.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar and the time follow a position pushed by the service,
					// defaulting to 0.
					int seekPosition = intent.getIntExtra("com.privator.five_lights.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
				return;
			}

			if ("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT");
				// New text is blanked while the player is stopped and a title is already shown;
				// missing text becomes no-track.
				if (newText != null && newText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				} else {
					newText = getString(R.string.no_track);
				}
				setTrackTitle(newText);
				return;
			}

			// True only for ERROR; a TRACK_CHANGED broadcast does nothing here.
			if (!"com.privator.five_lights.broadcast.TRACK_CHANGED".equals(action)
					&& "com.privator.five_lights.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the background step reads this activity's fields through it.
		 */
		Audio535274 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean requiresRefresh = (Boolean) result;
			// Redraws only when not cancelled, something changed and the list still exists.
			if (!isCancelled() && requiresRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Nothing is checked without a playlist and a bound cache service; the result is then
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.empty() is used as the current item when the service plays another
					// list.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled each turn, so onStop can stop a long scan
					// part-way.
					for (int id = 0; id < playlistSize && !isCancelled(); id++) {
						AudioItem item = activity.playlist.getItem(id);
						if (item != null) {
							String uri = item.url;
							boolean matchesCurrentItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned item stays pinned only while caching is on and its file
								// exists; otherwise it is unpinned.
								if (cacheItem.pinned) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded, unpinned item is pinned when its file is
									// usable and reset to NONE when it is not; either way the rows
									// need redrawing.
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download allowed, queued cacheable non-live items are
								// sent for download.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									// Send queued items off to be downloaded.
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !matchesCurrentItem)) {
									// Only the current item can be playing.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Make sure the state agrees with the player.
							if (isSamePlaylist && matchesCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the pin and download checks run.
					int playlistSize = activity.playlist.size();
					changed = false;
					for (int id = 0; id < playlistSize && !isCancelled(); id++) {
						AudioItem item = activity.playlist.getItem(id);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag is boxed for onPostExecute's Boolean cast.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}
	}
}
