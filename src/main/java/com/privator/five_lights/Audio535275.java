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
 * This activity shows a playlist of audio tracks and lets the user play them
 * through the {@link AudioService}, cache them or set them as sounds
 */
@SuppressWarnings("resource")
public class Audio535275 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	/**
	 * One checker is shared by every instance of this activity because it is static;
	 * isParentReachable asks it with this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Colour taken from the toolbar swatch in onToolbarSwatchReady and used as the background of
	 * the music controls bar, so the bar matches the toolbar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state, and updatePlayerUi and the receivers compare it with the no_track string
	 * to decide whether the shown title may be replaced or cleared.
	 */
	private String statusText;
	/**
	 * Set only by audioConnection when the binding arrives and cleared in onDestroy. Until then it
	 * is null, so playback actions that need it quietly do nothing and the player bar shows its
	 * empty state.
	 */
	private AudioService audioService;
	/**
	 * Registered with the local broadcast manager in onStart and unregistered in onStop; the null
	 * check in onStart keeps a second registration from being made while one is active.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set when the cache binding arrives. Where it is still null, the context menu download and
	 * delete actions fall back to starting AudioCacheService with an intent instead of calling it
	 * directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receives the load, expand, save and error broadcasts of the playlist manager; its lifetime
	 * follows the same onStart/onStop pairing as the audio receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background pass that brings the cache states of the tracks up to date; a new one starts each
	 * time the cache service connects and the running one is cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Root view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll view to keep the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is restored after the description is set
	 * and reset to 0 whenever a new track's info has been loaded.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text shown by the info dialog. populateTrackInfo fills them,
	 * and they are saved and restored through the bundle so the dialog can be rebuilt with the
	 * same text after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. While it is non-null the progress dialog is in use; it is
	 * saved in the bundle so onCreate knows a dialog still has to be shown, and it is cleared when
	 * the load ends, fails or is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running track info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	AudioLoadTask loadTask;

	/**
	 * The URL for the last track that was viewed for info - we use this to see
	 * if a new track is being played
	 */
	volatile String lastTrackUrl;

	/**
	 * True when Playlist.isExpandable reports that the track types need the playlist manager. It
	 * decides whether the list is loaded through the manager, saved in onStop and reloaded or
	 * expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, playback of the first track starts as soon as both the playlist and the audio
	 * service are available, either in loadPlaylistView or in onServiceConnected, and the flag is
	 * then cleared.
	 */
	private boolean autoStartPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh option item, or null while the menu has not been created or refreshing is not
	 * offered; setRefreshPending and hideRefresh expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh indicator that was made before the menu existed, so
	 * onCreateOptionsMenu can apply it once the item is available. It survives recreation through
	 * the bundle.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
	 * saved in the bundle.
	 */
	private boolean canRefresh;
	/**
	 * True while the track info dialog is up; the dialog's OK button and cancel listener clear it,
	 * and onPrepareDialog only fills the dialog while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown in the recycler view. It is replaced by the manager's loaded or expanded
	 * playlist, and by the service's own copy when the service already holds a matching list.
	 */
	private Playlist playlist;

	private ServiceHolder cacheHolder;

	/**
	 * Looked up again on each updatePlayerUi call; onStop sets it to null, which also makes
	 * progressUpdater stop touching the bar.
	 */
	private SeekBar seekBar;

	// Controls on the player bar
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate fills it from AppConfig.getAppNameIndex; it selects the app name
	 * used as the fallback share text.
	 */
	int sourceId = -1;

	/**
	 * Set-as-sound action waiting for a permission (1 ringtone, 2 notification, 3 alarm) and the
	 * track index it applies to; -1 in both means nothing is pending. The action number is also
	 * used as the permission request code.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is kept so that quick successive mode changes replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Colours of the player bar controls; applyColors recomputes both, and the accent falls back
	 * to the normal colour when the theme gives no secondary colour.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBound becomes true when the audio binding arrives; bindPending is set as soon as
	 * bindService is called. Together they stop onStart from binding twice and tell onStop whether
	 * there is a binding to undo.
	 */
	private boolean serviceBound = false;

	private boolean bindPending = false;

	/**
	 * These flags decide which entries the track context menu offers and whether the share action
	 * is shown on the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Blink phase of the elapsed time label; each tick of blinkController shows the label when it
	 * is true and hides it otherwise, then flips it.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread; track info results and error toasts are posted
	 * to it so they run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Activity orientation
	 */
	private int displayRotation = -1;

	/**
	 * Index of track when delaying auto-start until service is bound Set to -1
	 * if not used
	 */
	private int autoPlayTrack = -1;

	/**
	 * Delegates to the shared checker, passing this activity and the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio535275_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Indicates whether the auto colour of the status bar, navigation bar and
	 * toolbar should be handled by the base activity. Set to false if you want
	 * the activity itself to manage them.
	 * @return false
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returning false leaves the status bar, navigation bar and toolbar colours to this
		// activity; onToolbarSwatchReady then paints the music bar to match.
		return false;
	}

	/**
	 * Sets up the player bar and list, restores saved dialog and refresh state, then either starts
	 * loading the playlist through the manager or builds it directly from resources; colours are
	 * applied last so the inflated controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before anything else because onStart registers all receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio535275_activity_title);

		// Immediately inflate the music controls stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by its inflated layout on the first inflate, so a later
		// findViewById on this id finds the inflated root and the stub is null.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id set in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// If we can't show the audio bar then hide it
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields start null, so they are found here; they are kept afterwards so
		// updatePlayButtons does not look them up again.
		if (this.playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain this recycler view; it is used without a null check here and in
		// many handlers below.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Row content changes do not change the size of the list view itself, so the recycler can
		// skip a full relayout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only computed once per instance; a value already set is kept.
		if (sourceId == -1) {
			sourceId = AppConfig.getAppNameIndex(this);
		}

		// Becomes true when a track info load was under way at the time of recreation, so the
		// saved playlist is requested with a maximum age of 0 below.
		boolean trackInfoDialogNeedsDisplay = false;
		// The keys read here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoDialogNeedsDisplay = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is put back on the bar at once, before the service binding arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			canRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startingIntent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not auto-play the
		// same track again.
		if (startingIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// When the manager is not already loading, this activity decides how the list is obtained;
		// otherwise it waits for the manager's broadcast.
		if (!Audio535275_PlaylistManager.isLoading(this)) {
			// If the playlist manager isn't already busy with the playlist,
			// check whether the playlist type is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio535275_track_types,
					R.array.Audio535275_track_files
					);

			if (playlistExpandable) {
				canRefresh = true;

				// The playlist is expandable - so load the previously saved
				// playlist
				long maxAgeMillis = 0;
				// Worked value: without a pending info dialog the age limit is 24 × 60 × 60 × 1000
				// = 86,400,000 ms, one day; with a dialog pending or showing, 0 is passed to the
				// manager instead.
				if (showingTrackInfo || trackInfoDialogNeedsDisplay) {
					maxAgeMillis = 0;
				}
				else {
					// Accept a saved playlist up to 24 hours old
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// The playlist type is not expandable so create the playlist
				// now and fill the view
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio535275/playlist_976081_841869_535275";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio535275_track_files,
						R.array.Audio535275_track_titles,
						R.array.Audio535275_track_descriptions,
						R.array.Audio535275_track_types
						);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat modes come from the stored preferences, so the user's last
				// choice applies to the new list.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				// The activity class name is used as the playlist id, the same id expandPlaylist
				// gives its playlist.
				tracksBuilder.id = getClass().getName();

				this.playlist = tracksBuilder.build();
				loadPlaylistView();
			}
		}
		else {
			// With the manager busy, expandability is recomputed only on a fresh start; after
			// recreation the values restored from the bundle are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio535275_track_types,
						R.array.Audio535275_track_files
						);
				canRefresh = playlistExpandable;
			}
			// An expansion already running shows the refresh indicator, either now or once the
			// menu is created.
			if (Audio535275_PlaylistManager.isExpanding(this)) {
				setRefreshPending();
			}
		}

		// Set the system wide volume controls so they modify the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Look for any ad views requiring on-demand loading
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Ads inside the content layout that load on demand are requested here.
		AdManager.loadAd(this, adLayout);

		// Get the display rotation
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyColors to take the text colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * A textColor of -1 takes the primary text colour of the toolbar theme; if that theme cannot
	 * be resolved, normalColor keeps its previous value. Play, pause, previous, next and the time
	 * and title texts use the normal colour, while the shuffle and repeat indicators use the
	 * accent colour.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
			}
		}
		else {
			normalColor = textColor;
		}

		// Default to the normal color
		accentColor = normalColor;

		// See if they've got an accent color set
		int toolbarTheme = ThemeUtils.resolveThemeRes(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The theme's secondary colour becomes the accent, with the normal colour passed as
			// the value to use when none is set.
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarTheme),
					normalColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
	}

	/**
	 * A swatch of -1 means none was found, so the bar background is left as it is, but the text
	 * colour is still applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			// Set the music controls background to match the toolbar
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}


	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String buildEventName() {
		String result = "Audio";
		return result.toLowerCase() + "_event";
	}


	/**
	 * Binds the audio service unless a binding exists or is under way, binds the cache service on
	 * every start to pair with the unbind in onStop, registers the three local receivers and then
	 * refreshes the player bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindPending) {
			bindPending = true;

			Intent serviceIntent = new Intent(
					"com.privator.five_lights.audio.action.START", null, this,
					AudioService.class);
			// The player type extra is sent as 0 on this start intent.
			serviceIntent.putExtra(
					"com.privator.five_lights.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
			// in audioConnection.
			this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		this.bindService(new Intent("com.privator.five_lights.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


		// Set up the receiver so we can respond to broadcasts from the
		// audio service
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.broadcast.STATE_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.POSITION_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.TRACK_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.ERROR");

			// The default category is added so broadcasts that carry it still match this filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(this.audioReceiver,
					filter);
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(this.ringtoneReceiver,
					filter);
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(this.playlistReceiver,
					filter);
		}

		// Shows the bar for whatever service reference is held now; onServiceConnected runs this
		// again once the binding arrives.
		updatePlayerUi();
	}

	/**
	 * After the activity was stopped, the manager's saved status decides whether the list is
	 * expanded again or reloaded from the saved file with a one-day age limit; fixed playlists
	 * need neither.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// Check whether we need to expand or load the playlist
			AdManager.resume();
			PlaylistStatus status = Audio535275_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day, the same limit onCreate uses.
				final long ONE_DAY = 86400000;
				loadPlaylist(ONE_DAY);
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
	 * Stores the scroll position, playback state and current track each time the activity leaves
	 * the foreground, so they are written even if it is never stopped.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();


		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Saves an expandable playlist, cancels the cache task, undoes both bindings and all three
	 * receivers, drops the cached title and seek bar views and collapses the refresh indicator.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Only expandable playlists are saved, and not while the manager is already saving.
		if (playlistExpandable &&
			// No need to save if the manager is already saving
			!Audio535275_PlaylistManager.isSaving(this)
			) {
			// Save the playlist to an internal cache file so we can refer to it
			// if the app restarts
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// bindService was called in both states, so both need the unbind; the flags are reset so
		// the next onStart binds again.
		if (this.serviceBound || this.bindPending) {
			unbindService(audioConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		// onStart binds the cache service every time, so it is unbound unconditionally here.
		unbindService(cacheConnection);

		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// With titleView null, the next updatePlayerUi looks the view up again and treats the
		// title as not shown, so it is replaced.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefresh();

	}

	/**
	 * Cancels a running track info load and drops the references that tie this activity to the
	 * load and the service before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.gettingTrackInfo = null;
		this.audioService = null;
		// The paused-time blink ticks on the main looper; it ends with the screen.
		this.blinkController.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, title, refresh and expandability state that onCreate reads back under the
	 * same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo",
					this.gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", this.lastTrackUrl);

		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is only read while the info dialog is showing; otherwise the last
		// stored offset is written.
		if (this.showingTrackInfo && trackInfoView != null) {
			// save the current scroll position of the scroll view
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		bundle.putBoolean("NeedRefreshAction", canRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Asks the playlist manager to expand the playlist and shows the refresh
	 * progress indicator
	 */
	private void expandPlaylist() {
		// Hands the manager a new playlist with this section's folder, modes and id but no tracks
		// added here, then asks it through the intent to expand the tracks from the same resource
		// arrays and save the result to the JSON file. The result comes back as a
		// PLAYLIST_EXPANDED or ERROR broadcast, and the refresh indicator is shown meanwhile.
		Intent intent = new Intent("com.privator.five_lights.Audio535275.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio535275_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio535275/playlist_976081_841869_535275";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// The playlist is passed through a static setter because the intent only carries resource
		// ids and the file name.
		Audio535275_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio535275_track_files);
		intent.putExtra(
				"com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio535275_track_titles);
		intent.putExtra(
				"com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio535275_track_descriptions);
		intent.putExtra(
				"com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio535275_track_types);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME",
				"Audio535275_playlist.json");
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		setRefreshPending();
	}

	/**
	 * Called when a new playlist has been loaded and we need to set it up in
	 * the adapter.
	 */
	private void loadPlaylistView() {
		// Attaches the playlist to the list adapter, restores the stored scroll position, then
		// starts any requested auto-play if the service is already bound; otherwise
		// onServiceConnected starts it later.
		if (this.recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio535275));
		}
		else {
			// The recycler adapter may already have been set with a playlist
			// so just change it
			PlaylistAdapter adpt = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adpt != null) {
				adpt.setPlaylist(playlist);
			}
		}

		// Load the last known view scroll position
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}

		// Auto-play only starts a track when the service is stopped, or paused on a different
		// playlist, so a paused session of this same list is not restarted. autoPlayTrack is reset
		// to -1 so the request runs once.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean requestedTrackIsCurrent = playlist.matches(audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused()
								&& !requestedTrackIsCurrent)
						) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else if (this.autoStartPending) {
				boolean requestedTrackIsCurrent = playlist.matches(audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused()
								&& !requestedTrackIsCurrent)
						) {
					this.playTrack(0);
				}
			}
			else {
				// No auto-play request is pending, so the flags are left as they are.
				return;
			}
			this.autoStartPending = false;
		}
	}

	/**
	 * Called when an item in the playlist is selected
	 */
	@Override
	public final void onItemClick(int position) {
		// A negative position means no row was resolved for the click, so nothing is played.
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();


	}

	/**
	 * Moves the local current index, then, if the adapter has an item there and the service is
	 * bound, gives the service this playlist and sends it a play intent with the track index.
	 * Without a bound service nothing is played.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adpt = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adpt != null) {
			item = adpt.getItem(position);
		}
		if (item != null) {
			// If the service is running, assign the newly selected track
			// and notify the service to start playing that track
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				// Resets the service's start index and disables its auto-start so only the track
				// index in the intent decides what plays.
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", position);

				// Start the service regardless of whether we are bound to it
				startService(intent);

				// Force loading of the player controls
				titleView = null;

				// If the service is not bound, connect to it now
				if (!this.serviceBound) {
					// Binding with the same intent; bindPending keeps onStart and onStop in step
					// with this extra binding.
					this.bindPending = true;
					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				}
				else {
					this.updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Named preference file that holds the shuffle and repeat modes; it is separate from the
	 * activity's own preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.privator.five_lights.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Stores the enum name under PLAYLIST_MODE; commit writes it synchronously, so getShuffleMode
	 * reads the new value right away.
	 */
	private void saveShuffleMode(Playlist.ShuffleMode mode) {
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
	}

	/**
	 * Stores the enum name under REPEAT_MODE, committed synchronously like the shuffle mode.
	 */
	private void saveRepeatMode(Playlist.RepeatMode mode) {
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores it;
	 * the toast only appears for a non-empty message, and menu selections pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		saveRepeatMode(mode);
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reshuffles the local list and redraws it when shuffling is turned on, then updates the
	 * service's list. The service list is reshuffled only when its order differs from the local
	 * list, so when the service holds the same list that was just shuffled, it is not shuffled a
	 * second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist == null || !list.hasSameOrder(this.playlist)) {
					list.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		saveShuffleMode(mode);
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The stored name wins; OFF's name is the default when nothing is stored. The stored text must
	 * be a name written by saveRepeatMode, since valueOf throws IllegalArgumentException for any
	 * other text. The playlist and service fallbacks are only reached when no preference file is
	 * available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(val);
		}

		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same order as getRepeatMode: stored name first with SEQUENTIAL as the default, then the
	 * playlist, the service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String val = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(val);
		}

		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Records the first fully visible row, the playback state and the current track in the
	 * activity's own preferences; -1, returned when no row is fully visible, is stored as 0.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			// Save the scroll position so it can be restored if the user
			// returns to this activity
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * Inflates the list menu, shows or removes the share action and the refresh item, and applies
	 * a refresh request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The item is kept so setRefreshPending can expand its action view; a request remembered
		// in refreshPending is applied now.
		if (canRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				setRefreshPending();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	/**
	 * Checks the submenu entry that matches the stored mode each time the menu is about to show.
	 * Any shuffle mode other than SEQUENTIAL checks the "on" entry, and an unknown repeat mode
	 * checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int itemId = R.id.shuffle_mode_off;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Saves the list position before starting expansion, so it can be restored after the list
		// is reloaded.
		case R.id.refresh: {
			// Cache the current list position so we can restore it
			this.savePlaylistState();

			// This starts the expand playlist operation in the playlist
			// manager service
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}

		// Only shows the no_current_track message; the list is not scrolled.
		case R.id.goto_current_track: {
			Toast msg = Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG);
			msg.show();
			handled = true;
			break;
		}

		// The shuffle entries leave handled false, so the base class also sees the selection.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat entries are only handled when a playlist exists; otherwise the selection falls
		// through to the base class.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Sends the service's stop action when it is bound; the item counts as handled either way.
		case R.id.stop: {
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		}

		// The share text is chosen in order: the service's now-playing text plus the track URL
		// when the current item shows it, then the text built from the playlist's current item,
		// and finally the listening_to string formatted with the app name. For example, a title
		// "Song" with a shown URL gives listening_to("Song"), a space, then the URL.
		case R.id.share: {
			String extraText = "";
			if (this.audioService != null && audioService.hasTrack()) {
				// Try to share the track title first
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					extraText = getString(
							R.string.listening_to,
							title
							);
				}
				// If we have an additional URL append that
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showUrl()) {
					if (extraText.length() > 0) {
						// Append a space between the track title and the URL
						extraText = extraText + " ";
					}
					extraText += currentItem.url;
				}
			}
			else if (this.playlist != null &&
					this.playlist.getCurrentIndex() != -1) {
				// The audio service has not yet been bound or has no track
				// so get the current track from the playlist
				extraText = this.buildListeningText(this.playlist.getCurrentItem());
			}

			if (extraText.length() == 0) {
				// Try to share something rather than nothing
				extraText = getString(
						R.string.listening_to,
						AppConfig.getAppName(this, this.sourceId)
						);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		}

		// Anything not marked as handled is passed to the base class.
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Returns true if we are currently playing the loaded playlist, false otherwise
	 */
	private boolean isPlayingPlaylist() {
		boolean result = (this.audioService != null &&
				this.playlist != null &&
				this.playlist.matches(this.audioService.getPlaylist()));
		return result;
	}

	/**
	 * Builds the track's context menu: the group id says which action was chosen and the item id
	 * carries the track index, which onContextItemSelected reads back. Group 6 is track info, and
	 * groups 1 to 4 follow the enable flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if (this.playlist != null && this.playlist.isValidIndex(itemId)) {
			AudioItem item = this.playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6: track info
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// The ringtone entry is only offered on devices that report a phone radio.
				if (isTelephony()) {
					// Group 1: ringtone
					menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				// Group 2: notification sound
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				// Group 3: alarm sound
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				// Group 4: share
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the selection of an item in a track's context menu. The menu
	 * group says which action was chosen and the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in onCreateItemContextMenu, and the group id says
		// which action was chosen.
		int position = item.getItemId();
		// -1 means no track index came with the item, so the base class handles it.
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
				case 1:
					// Ringtone
					if (ringtoneEnabled) {
						// Each sound action needs the system settings write permission first, then
						// the storage permission; without the first, the settings screen is
						// offered and the action resumes from onActivityResult.
						if (canWriteSettings()) {
							this.requestStoragePermissionAndSet(1,
									position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					// Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							this.requestStoragePermissionAndSet(2,
									position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					// Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							this.requestStoragePermissionAndSet(3,
									position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case 4:
					// Share
					if (this.shareEnabled) {
						// The share text comes from buildListeningText, with the app name as
						// fallback; a missing item or playlist shows an error toast instead of
						// starting a share.
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								String extraText = buildListeningText(audioItem);
								if (extraText.length() == 0) {
									// Try to share something rather than nothing
									extraText = getString(R.string.listening_to,
											AppConfig.getAppName(this, this.sourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, extraText);
							}
							else {
								Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								msg.show();
							}
						}
						else {
							Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							msg.show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Builds a pending play intent for the service, carrying the track index, player
				// type, playlist id, the manager's action prefix, the title and a nested pending
				// intent that reloads the saved playlist file, and hands it to the cache service
				// as the action to run once the download finishes. Live sources and items that
				// cannot be cached are skipped.
				case 11:
					// Download the track and play it when ready
					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(position);
						if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.source.isLive()) {
							// A fresh request code per pending intent keeps it from being matched
							// with an earlier pending intent built from an equal intent.
							int reqId = IdGenerator.nextId();

							Playlist targetPlaylist = playlist;
							String trackTitle = mediaItem.title;

							Intent autoplayIntent = new Intent("com.privator.five_lights.audio.action.PLAY", null,
									this, AudioService.class);
							autoplayIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", position);
							autoplayIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
							if (targetPlaylist != null) {
								autoplayIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_ID", targetPlaylist.id);
							}

							autoplayIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_MANAGER_PREFIX",
									Audio535275_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoplayIntent.putExtra("com.privator.five_lights.extra.TITLE", trackTitle);
							}

							Intent playlistIntent = Audio535275_PlaylistManager.createLoadIntent(this,
									"Audio535275_playlist.json");
							autoplayIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, reqId, autoplayIntent, 0);
							if (pendingIntent != null) {
								// With the cache service bound the download starts directly;
								// otherwise the same request is sent as a DOWNLOAD intent with the
								// autoplay flag and pending intent as extras.
								if (this.cacheService != null) {
									cacheService.startDownload(mediaItem.url, false,
											true, pendingIntent);
								}
								else {
									// Start the cache service asynchronously
									Intent intent = new Intent(
											"com.privator.five_lights.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.privator.five_lights.extra.FROM_URI",
											mediaItem.url);
									intent.putExtra(
											"com.privator.five_lights.extra.AUTOPLAY", true);
									intent.putExtra(
											"com.privator.five_lights.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(intent);
								}

								buildEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast msg = Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG);
								msg.show();
							}
						}
					}
					break;

				// Plain download without autoplay; like the previous case it skips live sources
				// and items that cannot be cached.
				case 12:
					// Download the track
					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(position);
						if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.source.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.download(mediaItem.url);
							}
							else {
								// Start the cache service asynchronously
								Intent intent = new Intent(
										"com.privator.five_lights.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.privator.five_lights.extra.FROM_URI",
										mediaItem.url);
								intent.putExtra(
										"com.privator.five_lights.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					// Remove from cache
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 14:
				case 15: {
					// Play
					playTrack(position);

					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause and stop only act when the chosen row is the current track of this
				// playlist inside the service.
				case 16:
					// Pause
					if (this.audioService != null && this.playlist != null
							&& this.playlist.matches(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						this.startService(intent);
					}
					break;

				case 17:
					// Stop
					if (this.audioService != null && this.playlist != null
							&& this.playlist.matches(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						this.startService(intent);
					}
					break;

				// For the current track of the playing list, playback seeks back to 0 and the
				// stored progress is reset; for any other track only the stored progress is reset,
				// which needs the cache service. The rows are redrawn only when something changed.
				case 18: {
					// Mark as not played
					boolean handled = false;
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.matches(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(playlist.getUri(position), 0);
							}
							handled = true;
						}
						else if (this.cacheService != null) {
							this.cacheService.setProgress(playlist.getUri(position), 0);
							handled = true;
						}

						if (handled) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes the cached file directly when the cache service is bound, otherwise
				// through a DELETE intent.
				case 19:
					// Delete the downloaded file
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							}
							else {
								Intent intent = new Intent("com.privator.five_lights.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"com.privator.five_lights.extra.FROM_URI",
										audioItem.url);
								startService(intent);
							}
						}
					}
					break;

				// If we failed to handle it then let the default handler deal with it
				default:
					return super.onContextItemSelected(item);
				}
			}
			else if (this.playlist != null) {
				// Track info
				AudioItem audioItem = this.playlist
						.getItem(position);
				// Storing the item and showing dialog 3 starts the load in onPrepareDialog.
				if (audioItem != null) {
					audioItem.source.isLive();
					this.gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			// Any selection with a track index counts as consumed, even when the action was
			// disabled or found nothing to do.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the action and track, then either sets the sound at once when storage writing is
	 * already granted, or asks for the permission. The action number is the request code, so
	 * onRequestPermissionsResult can tell the three sound types apart.
	 */
	private void requestStoragePermissionAndSet(final int requestType, final int position) {
		this.pendingRequestType = requestType;
		this.pendingItemIndex = position;

		int permissionState = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg,
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request that the user allows us to write
							// to external storage
							ActivityCompat.requestPermissions(Audio535275.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				}
						);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else {
			// With permission already granted the sound is set right away and nothing is left
			// pending.
			switch (requestType) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			this.pendingRequestType = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument; backing
	 * out of the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	// Callback with the request from calling requestPermissions(...)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the action number saved in pendingRequestType; a granted result sets
		// the sound for pendingItemIndex, and the pending values are cleared afterwards in every
		// case.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Distinct from the permission request codes 1 to 3, so onActivityResult can recognise the
	 * settings screen's result.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Always explains first; accepting opens the system screen where the user can let this package
	 * change system settings, and onActivityResult continues with the storage permission once that
	 * is allowed.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int position) {
		this.pendingRequestType = requestType;
		this.pendingItemIndex = position;

		// Show an explanation to the user *asynchronously* -- don't block
		// this thread waiting for the user's response!
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg,
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Request that the user allows us to write
					// to the system settings
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI must name this app's package so the settings screen opens
					// for it.
					intent.setData(Uri.parse("package:com.privator.five_lights"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
				);

	}

	/**
	 * true if the system settings can be changed, false if we need to request
	 * permission to change system settings
	 */
	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings has no runtime grant, so the check
		// passes.
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}
		return result;
	}

	/**
	 * Clears the load state at once, then posts the dialog work to the handler so it runs on the
	 * main thread. The progress dialog is removed so it is created anew for the next load, and the
	 * info dialog is shown with the scroll offset reset to the top.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata metadata) {
		this.loadTask = null;
		this.gettingTrackInfo = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3);

					populateTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isTrackChanged(item.url);
				}
			});
		}
	}

	/**
	 * False for a null URL; otherwise true when the URL differs from lastTrackUrl, which includes
	 * the case where no URL was recorded yet.
	 */
	private boolean isTrackChanged(String url) {
		boolean result = (url != null) ? !url.equals(this.lastTrackUrl) : false;
		return result;
	}

	/**
	 * Creates the info dialog for id 2 and the indeterminate progress dialog for id 3. Dialog 2's
	 * view is inflated once per created dialog, and its text is filled each time it is shown, in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		case 3:
			ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;

			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			// Cancelling while a load runs stops the task and removes the dialog, so the next
			// track info request creates a new one and starts a new load.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// stop loading track info
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For id 2, fills the title and each optional section from the trackInfo fields; for id 3,
	 * starts loading the info for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title still shows the track_has_no_title text, unlike the optional
					// sections below.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional section has a heading, a divider line and a text; all three are
				// shown when the value is non-empty and hidden together otherwise. Artist, album
				// and year follow the same pattern.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll the scrollview to a previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new text is laid out, when the
						// saved offset can be reached.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

		}
		else if (id == 3) {
			final AudioItem item = this.gettingTrackInfo;
			if (item != null) {
				// Live sources fetch page info with HtmlInfoTask only when the URL differs from
				// lastTrackUrl; otherwise the info dialog is shown at once with empty metadata.
				if (item.source.isLive()) {
					if (this.isTrackChanged(item.url)) {
						this.gettingTrackInfo = item;

						HtmlInfoTask htmlTask = new HtmlInfoTask(new Audio535275_TrackInfoLoadListener(this, item));
						loadTask = htmlTask;
						htmlTask.execute(new String[] { item.url });
					}
					else {
						onTrackInfoLoaded(item, ShoutcastMetadata.empty());
					}

				}
				else {
					this.gettingTrackInfo = item;
					InfoListener trackInfoListener = new Audio535275_TrackInfoListener(this, item);

					// Asset tracks are read from the folder the playlist was built with, joined to
					// the item URL; for example folder "music" and URL "a.mp3" give "music/a.mp3",
					// and a null or empty folder uses the URL alone.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						loadTask = assetTask;
						try {
							String trackInfoFile = item.url;
							// Before the playlist is back after a restart, the folder it is built with is used.
							String folder = this.playlist != null ? this.playlist.folder : "Audio535275/playlist_976081_841869_535275";
							String assetPath = folder != null && !"".equals(folder)
									? folder + "/" + trackInfoFile : trackInfoFile;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							this.gettingTrackInfo = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {

										Toast msg = Toast.makeText(
												Audio535275.this,
												getString(R.string.error_unable_to_get_track_info, item.title),
												Toast.LENGTH_LONG);
										msg.show();

									}
								});
							}
						}
					}
					else {
						// Other tracks have their metadata read from the stream URL in the
						// background.
						StreamMetadataTask trackInfoTask = new StreamMetadataTask(trackInfoListener);
						loadTask = trackInfoTask;
						trackInfoTask.execute(new String[] { item.url });
					}

				}
			}
			else {
				// No item to load: the progress dialog is removed and a toast is posted.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {

							removeDialog(3);
							Toast msg = Toast.makeText(Audio535275.this,
									"Audio Item was null",
									Toast.LENGTH_LONG);
							msg.show();

						}
					});
				}
			}
		}
	}

	/**
	 * Callback with the result from starting the settings activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the write settings screen's result is handled here. If settings can now be written
		// and a sound action is still pending, it continues with the storage permission; otherwise
		// the pending action is dropped.
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings()) {
				// Permission granted - try to set the sound
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestType,
							pendingItemIndex);
				}
			}
			else {
				// Permission denied - we can't do anything
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	private boolean isTelephony() {
		// Devices without a TelephonyManager are treated as phones; PHONE_TYPE_NONE means there is
		// no voice radio.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid track index, and refuses live
	 * streams, and ringtones on devices without a phone radio. It then starts SetRingtoneService
	 * with the item, the playlist folder and the sound type; that service reports back through
	 * local broadcasts.
	 */
	private void setAsSound(int position, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {

			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(position)) {
					audioItem = this.playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// The audio item is a streaming item so it can't be used
						String typeName = getRingtoneTypeName(type);
						String msg = getString(R.string.unable_to_set_live_stream, typeName);
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					else if (!isTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
				else {
					Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					msg.show();
				}
			}
			else {
				Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				msg.show();
			}
		}
		else {
			String typeName = getRingtoneTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have names; any other type throws
	 * IllegalArgumentException, and the callers here pass only these three.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Builds "title (album, artist, year)" with only the non-empty parts, appends a space and the
	 * URL when the item shows it, and formats the result into listening_to. For example title
	 * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". An item with no
	 * title uses its URL alone, and a null item formats an empty string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				{
					boolean haveAlbum = (album != null && album.length() > 0);
					boolean haveArtist = (artist != null && artist.length() > 0);
					boolean haveYear = (year != null && year.length() > 0);

					if (haveAlbum || haveArtist || haveYear) {
						String text = title + " (";
						if (haveAlbum) {
							text = text + album;
							if (haveArtist) {
								text = text + ", " + artist;
							}
							if (haveYear) {
								text = text + ", " + year;
							}
						}
						else if (haveArtist) {
							text = text + artist;
							if (haveYear) {
								text = text + ", " + year;
							}
						}
						else if (haveYear) {
							text = text + year;
						}
						text = text + ")";
						title = text;
					}
				}

				boolean haveUrl = audioItem.showUrl();
				if (haveUrl) {
					if (title.length() > 0) {
						// Append a space between the track title and the URL
						title = title + " ";
					}
					title += audioItem.url;
				}

				result = title;
			}
			else {
				String url = audioItem.url;
				if (url != null &&
						url.length() > 0) {
					result = audioItem.url;
				}
			}
		}
		String extraText = getString(R.string.listening_to, result);
		return extraText;
	}

	/**
	 * Dispatches the player bar buttons. Play sends the playlist's current index, or 0 without a
	 * playlist, to the service. Previous and next go to the service only while it plays this
	 * playlist; otherwise they just move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				switch (getRepeatMode()) {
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


	/**
	 * Receiver for broadcasts from the {@link SetRingtoneService}
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		// Called when broadcasts are received
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privator.five_lights.SetRingtoneService.RINGTONE_SET".equals(action)) {


			}
			else if ("com.privator.five_lights.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receiver for broadcasts from the {@link Audio535275_PlaylistManager}
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// Called when broadcasts are received
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each manager broadcast is matched by action; LOADED and EXPANDED install the
			// manager's current playlist, NOT_LOADED falls back to expanding, and ERROR hides the
			// refresh indicator when expansion failed.
			String action = intent.getAction();
			if ("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Only update the service if it has no playlist or is using ours
				boolean updateService = true;
				// && binds tighter than ||, so updateService stays true only when the service is
				// bound and either holds no playlist or holds one that matches ours. The test
				// runs before the playlist field is replaced, so it compares against the previous
				// list, not newPlaylist.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}

				// The stored modes are read before the new list replaces the old one and are
				// applied to it, so the user's choices override those in the loaded file.
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist newPlaylist = Audio535275_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// set the loaded playlist as the current playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merging before the view is loaded lets the list show the track that the
					// service is playing.
					mergePlaylist(playlist);

					loadPlaylistView();
					refreshModeIcons();
					// The loaded list is written back to the file through the manager.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// A paused session of this list resumes the blinking time label.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}

			}
			else if ("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// We didn't get a cached copy - expand the playlist asynchronously
				expandPlaylist();

			}
			else if ("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Only update the service if it has no playlist or is using ours
				boolean updateService = true;
				// Same service test as the loaded case: only a bound service that holds no
				// playlist, or one matching the current list, is given the expanded list.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist newPlaylist = Audio535275_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// switch to the expanded list
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					loadPlaylistView();
					refreshModeIcons();

					if (updateService) {
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}
				}
				// Expansion has finished, so the indicator is hidden even when the manager had no
				// playlist to give.
				hideRefresh();

			}
			else if ("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			}
			else if ("com.privator.five_lights.Audio535275.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// The status extra must be a PlaylistStatus name, since valueOf rejects other
					// text; only an expansion error needs action here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefresh();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Gives the audio service the new playlist, keeping the track that it is
	 * currently playing selected in the new list
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new list. If the service plays a different
		// list that also does not match the new one, the service keeps its list. Otherwise the
		// current index is carried over: when the service's index no longer points at its current
		// item, that item is looked up in the new list first as an item, then by URL. For example,
		// a current item found at 5 makes 5 the new list's current index. The playback state is
		// copied and the new list becomes the service's playlist.
		if (this.audioService != null && newPlaylist != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so rows show the right play
				// or pause state.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Fills the track info fields shown in the track info dialog
	 */
	private void populateTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// Metadata counts as present only when it is not the shared empty instance. The song title
		// is appended below the track title after a blank line, and a status, listener counts and
		// bitrate summary is built from the metadata. Artist, album and year are always emptied,
		// so those sections are hidden, and the description comes from the item.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void refreshModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise remembers the request
	 * for onCreateOptionsMenu.
	 */
	private void setRefreshPending() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * The remembered request is dropped even when there is no menu item to collapse.
	 */
	private void hideRefresh() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Updates the player ui to display the track title, seekbar and time
	 * controls
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop drops the reference.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// If the audio service is playing our playlist, add handlers to
			// allow it to be controlled
			if (this.audioService != null &&
					isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The seek bar range is in the same units as getPosition and seekTo, so
					// progress maps straight to a position.
					this.seekBar.setMax(audioService.getDuration());

					// Don't replace a track title that is already shown
					if (this.titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();

						setTrackTitle(trackTitle);
					}

					// A position of -1 is shown as 0:00 with an empty bar.
					int position = audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						String duration = TimeFormat.format(total);
						setTotalTime(duration);
					}
					else {
						setTotalTime("0:00");
					}

					// Progress updates start one second later and keep rescheduling themselves
					// while the audio plays.
					if (audioService.isPlaying()) {
						// The audio is playing so let's start the progress
						// updates now
						seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				this.seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags move playback, and only while this playlist is the one
						// playing; programmatic progress updates are ignored here.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adpt = this.recyclerView.getAdapter();
				if (adpt != null) {
					adpt.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only within maxAgeMillis; the
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.privator.five_lights.Audio535275.PlaylistManager.action.LOAD",
				null, this,
				Audio535275_PlaylistManager.class);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME",
				"Audio535275_playlist.json");
		intent.putExtra(
				"com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist to save is handed over through the manager's static setter before the intent
	 * starts it, since the intent only names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.privator.five_lights.Audio535275.PlaylistManager.action.SAVE",
				null, this,
				Audio535275_PlaylistManager.class);

		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME",
				"Audio535275_playlist.json");
		Audio535275_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * This is used to update the current position indicator (elapsed time) and
	 * progress bar at short intervals
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}

		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Shows the pause button while our playlist is playing, and the play button
	 * otherwise
	 */
	private void updatePlayButtons(boolean playButtonsVisible) {

		boolean showPauseButton = playButtonsVisible &&
				isPlayingPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the shuffle indicator to match the shuffle mode
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Shuffle on keeps the current drawable and uses the normal colour; any other mode resets
		// the drawable and uses the accent colour, so the state is shown by colour alone.
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				// This is the default - set the base color
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// We still use the shuffle icon, but change the color
				image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Updates the repeat indicator to match the repeat mode
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		// ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the normal
		// colour, while OFF and any other mode use the plain repeat drawable in the accent colour.
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	private void showToast(String msg) {
		// Empty or null messages are ignored, which is how callers ask for no toast.
		if (msg != null && msg.length() > 0) {
			// If we have a toast already, just update it, otherwise create
			// a new one
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Tells the player controls to display the total time
	 */
	private void setTotalTime(String value) {
		// The view is looked up on first use and kept afterwards.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(value);
		}
	}

	/**
	 * Tells the player controls to display the time elapsed
	 */
	private void setCurrentTime(String value) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(value);
		}
	}

	/**
	 * Tell the player controls to display the track title
	 */
	private void setTrackTitle(String value) {
		// The text is stored first so it is kept for the bundle and later comparisons even if the
		// title view is missing.
		this.statusText = value;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(value);
		}
	}

	/**
	 * If the track is currently blinking then this stops it from blinking
	 */
	private void stopBlink() {
		// Leaves the label visible so a blink does not stop with it hidden; nothing happens while
		// the time view has not been looked up yet.
		if (this.blinkController != null && currentTimeView != null) {
			this.blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time label
	 */
	private void startBlink() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	/**
	 * Resets the seek bar and the elapsed time to zero
	 */
	private void resetSeekBar() {
		// The bar is looked up again if onStop dropped it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * @param cachedFilePath
	 *            the path to the file we want to check
	 * @return true if a cached file exists, false if not
	 */
	boolean isCachedFileExisting(String cachedFilePath) {
		// False without a bound cache service or with an empty path; otherwise the cache service
		// maps the path to a file location and the file's existence decides. CacheUpdateTask calls
		// this from its background thread.
		boolean result = true;
		if (this.cacheService == null) {
			result = false;
		}
		else if (cachedFilePath == null || cachedFilePath.length() == 0) {
			result = false;
		}
		else {
			String filePath = cacheService.getFilePath(cachedFilePath);
			File file = new File(filePath);
			result = file.exists();
		}
		return result;
	}

	/**
	 * The {@link ServiceConnection} that binds to the {@link AudioService}
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The reference may yield null, so later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						// Use the service's copy of our playlist
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					// Start the track that was requested before the service
					// was bound
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}

			refreshModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the service reference is kept.
			serviceBound = false;
		}
	};

	/**
	 * The {@link ServiceConnection} that binds to the {@link AudioCacheService}
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.load("audio_cache.dat");
			cacheService.selectFile(
					"Audio535275_cache.dat"
					);
			cacheTask = new CacheUpdateTask();
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * Blinks the current time label while the audio is paused
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Brings the cache states of the playlist's tracks up to date with the
	 * cached files and the player state
	 */
	final class CacheUpdateTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] parms) {
			Playlist list = playlist;
			boolean changed = false;
			if (list != null && cacheService != null) {
				boolean cachingEnabled =
						CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled =
						CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isCurrentList = playlist.matches(audioService.getPlaylist());

					AudioItem currentItem =
							isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					changed = false;
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String filePath = item.url;
						boolean audioIsCurrent = item.isSameTrack(currentItem);
						if (cacheService.isTracked(filePath)) {
							CacheItem mediaItem = cacheService.getItem(filePath);

							// A pinned item whose file is missing, or whose caching is switched
							// off, loses its pin.
							if (mediaItem.pinned) {
								if (!cachingEnabled || !isCachedFileExisting(mediaItem.path)) {
									// The file isn't really cached so clear it
									cacheService.setPinned(filePath, false);
									changed = true;
								}
							}
							else if (mediaItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled &&
										isCachedFileExisting(mediaItem.path)) {
									cacheService.setPinned(filePath, true);
								}
								else {
									// The file isn't here anymore so we need to clear it
									cacheService.setState(filePath, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState mediaItemState = mediaItem.state;
							// Queued items start downloading only when auto-download is enabled
							// and the track is cacheable and not live.
							if (autoDownloadEnabled && mediaItemState ==
									CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLive()) {
									cacheService.download(item.url);
								}
							}
							else if ((mediaItemState == CacheItem.CacheState.PLAYING ||
									mediaItemState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !audioIsCurrent)) {
								cacheService.setState(filePath, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track takes its state from the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused; a stopped current track is left
						// unchanged.
						if (isCurrentList && audioIsCurrent) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setState(filePath,
											CacheItem.CacheState.STREAMING);
								}
								else {
									cacheService.setState(filePath,
											CacheItem.CacheState.PLAYING);
								}
							}
							else {
								if (!audioService.isPaused()) {
									continue;
								}
								cacheService.setState(filePath,
										CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else {
					int count = playlist.size();
					changed = false;
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String filePath = item.url;
						if (cacheService.isTracked(filePath)) {
							CacheItem mediaItem = cacheService.getItem(filePath);
							// Without the service only file consistency is checked: pinned files
							// that still exist are skipped, pins without a file are cleared, and
							// downloaded items are pinned or reset as in the other branch.
							if (mediaItem.pinned) {
								if (cachingEnabled &&
										isCachedFileExisting(mediaItem.path)) {
									// It is a pinned and cached item so it's up to date
									continue;
								}
								// The file isn't really cached so clear it
								cacheService.setPinned(filePath, false);
							}
							else {
								if (mediaItem.state !=
										CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled &&
										isCachedFileExisting(mediaItem.path)) {
									cacheService.setPinned(filePath, true);
								}
								else {
									// The file isn't here anymore so we need to clear it
									cacheService.setState(filePath, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task was not cancelled and something changed.
			if (!this.isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		// Called when broadcasts are received from the audio service
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts are ignored unless the service plays this playlist. State changes update
			// the buttons, blink and title, position changes move the bar, text changes set the
			// title, and errors replace the title with the message.
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				// The service is playing another playlist so we
				// shouldn't take any notice of its changes
				return;
			}

			if ("com.privator.five_lights.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.privator.five_lights.extra.STATE");
				intent.getIntExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name, since valueOf rejects other text.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (Audio535275.this.audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlink();
					// Stopping clears a shown title, but leaves the no_track text as it is.
					if (statusText != null &&
							!statusText.
							equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlayerUi();
					updatePlayButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayButtons(false);
					startBlink();
					break;

				default:
					break;
				}

				// Rows are redrawn so each row's play state follows the service.
				RecyclerView.Adapter adpt =
						recyclerView.getAdapter();
				if (adpt != null) {
					adpt.notifyDataSetChanged();
				}
			}
			else if ("com.privator.five_lights.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// A missing position extra moves the bar to 0.
					int seekPos = intent.getIntExtra("com.privator.five_lights.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormat.format(seekPos));
				}
			}
			else if ("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String value = intent
						.getStringExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; while the player is stopped, a new
				// text clears a shown title instead of replacing it.
				if (value == null ||
						value.length() == 0) {
					value = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					// Clear the title while the player is stopped
					value = "";
				}
				setTrackTitle(value);
			}
			else if ("com.privator.five_lights.broadcast.TRACK_CHANGED"
					.equals(action)) {
			}
			else if ("com.privator.five_lights.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String errorMsg = intent
						.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// Called when broadcasts are received from the cache service
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
