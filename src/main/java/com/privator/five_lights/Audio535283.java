/*
 * Runs one audio playlist screen. It builds or loads the playlist, binds to a playback service and
 * a cache service, and mirrors their state in a control bar, a seek bar and a track list.
 * Playlists whose track types make them expandable are loaded, expanded and saved by a separate
 * playlist manager service, which answers with local broadcasts; other playlists are built from
 * string-array resources directly in onCreate. onStart binds both services and registers three
 * receivers, and onStop undoes each of these, so service callbacks and broadcasts only reach the
 * screen between those calls. Most user actions become intents started on the playback service,
 * while track info, ringtone assignment with its permission chain, sharing and cache commands go
 * through dialogs and menu group ids.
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
import android.graphics.Color;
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

import com.privator.five_lights.Playlist.RepeatMode;
import com.privator.five_lights.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and also the item-click and
 * context-menu listener that updateList passes to the PlaylistAdapter for both roles.
 */
public class Audio535283 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean initialized = true;
	/**
	 * One checker is shared by every instance of the screen; isParentReachable asks it about the
	 * parent key "material".
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio535283_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Lower-cases the type name and appends a suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Obtained once in onCreate; all three receivers register on this manager in onStart, so they
	 * only see broadcasts sent through the same in-process manager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The item is written only while a lookup is pending, so on restore getParcelable returns
		// null and onCreate leaves gettingTrackInfo false when nothing was being fetched.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// The scroll offset is read from the live dialog view only while the dialog shows; storing
		// it in the field as well lets a later onPrepareDialog in this instance scroll back to the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// refreshPending is saved under this key so that a spinner requested before the menu
		// existed is still replayed after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The six track-info texts are filled by showTrackInfo and shown by onPrepareDialog, which
	 * hides each section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll position of the track-info dialog, reapplied after its text has been laid
	 * out.
	 */
	int trackInfoScrollY;
	
	/**
	 * The lookup that is fetching track info right now; it is cancelled when the wait dialog is
	 * cancelled or the activity is destroyed, and showTrackInfo clears it when a result arrives.
	 */
	AudioLoadTask trackLoadTask;
	/**
	 * Item whose info should be fetched; onContextItemSelected sets it before showing the wait
	 * dialog, and onPrepareDialog starts the lookup from it.
	 */
	AudioItem pendingItem;
	/**
	 * isTrackChanged compares an item URL with this value; a live item whose URL equals it skips
	 * the HTML lookup and shows empty metadata. Being volatile, each read sees the latest write
	 * from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists yet; updatePlaybackUi
	 * and the receivers check it against the "no track" string.
	 */
	private String statusText;
	/**
	 * True when the track types mark the playlist as one the manager loads and expands; it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retained;
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * The refresh menu item, held only while needRefresh is true; it is null before the options
	 * menu is created, which is why startRefresh may only be able to record a request.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh spinner requested while refreshItem was still null; onCreateOptionsMenu
	 * replays it once the item exists.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh action stays in the options menu; it follows playlistExpandable when the
	 * playlist is set up.
	 */
	private boolean needRefresh;
	
	/**
	 * True from showTrackInfo until the dialog is closed with OK or cancelled; onPrepareDialog
	 * fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	
	private SeekBar seekBar;
	private TextView totalTimeView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * onCreate sets this to false; whenever it is true, updateList and the playback connection
	 * start track 0 and then clear it.
	 */
	private boolean resumePending;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHolder pendingTask;
	/**
	 * Context-menu group (ringtone, notification or alarm) waiting for a permission, with the row
	 * index in pendingPermissionExtra; -1 in both means nothing is pending, and both are reset
	 * together after every outcome.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionExtra = -1;
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy, so every use checks it
	 * for null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private Toast toast = null;
	/**
	 * Both colours start as white with alpha 0xdf and are replaced by applyColors; normalColor
	 * tints the main controls and texts, accentColor tints shuffle and repeat while they are off.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding is set before
	 * bindService so onStart does not bind a second time while a connection is pending; onStop
	 * unbinds when either flag is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flips on each blink tick and decides whether the current-time label is shown or hidden on
	 * the next tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the main
	 * thread even when posted from a lookup callback.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row to play taken from the launching intent's AutoPlayTrack extra, -1 when there is none;
	 * updateList or the playback connection consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Re-read from the podcast preferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Looked up once in onCreate and used to choose the app name for the share text fallback.
	 */
	private int appNameIndex = -1;
	private boolean cacheBound;
	
	/**
	 * Polls the service position once a second while it plays. It reposts itself only while
	 * isPlaying is true, so the loop ends on pause or stop and updatePlaybackUi starts it again. A
	 * position of -1 means none: the bar is then set to -1 and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				
				// The runnable is posted through the seek bar, so it runs on the main thread.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio535283_activity_title);
		
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
		// The play and pause buttons are looked up only if not held yet; setPlayPauseVisible uses
		// the same lazy lookup.
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recycler = (RecyclerView) findViewById(R.id.recycler);
		
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recycler.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		if (appNameIndex == -1)
			appNameIndex = AppConfig.getAppNameIndex(this);
		
		// True when a saved pending item shows a track-info lookup was running; it makes the
		// playlist load below ignore the saved copy's age.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Restores the line shown above the seek bar; setTrackTitle stores it back into
			// statusText.
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// The extras are read only on first creation, so a recreated screen does not auto-play a
		// second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		resumePending = false;
		
		// When the manager is already loading or expanding, no second request is sent: the answer
		// arrives as a broadcast once onStart has registered the receiver, and a running expansion
		// only needs the spinner shown.
		if (Audio535283_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio535283_track_types, R.array.Audio535283_track_files);
				needRefresh = playlistExpandable;
			}
			
			if (Audio535283_PlaylistManager.isExpanding(this))
				startRefresh();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio535283_track_types, R.array.Audio535283_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 × 60 × 60 × 1000 gives 86,400,000 ms, a one-day maximum age for the saved
				// playlist; zero is passed instead while track info was showing or being fetched.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || gettingTrackInfo)
					maxAgeMillis = 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Fixed playlists are built at once; the folder names the asset subfolder that
				// onPrepareDialog and setAsRingtone also use, and the modes come from the shared
				// preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio535283/playlist_976081_841869_535283";
				builder = builder.addTracks(this, R.array.Audio535283_track_files, R.array.Audio535283_track_titles, R.array.Audio535283_track_descriptions, R.array.Audio535283_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				updateList();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			this.rotation = display.getRotation();
		
		// White tells applyColors to take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyColors(Color.WHITE);
	}
	
	// Color.WHITE (-1) means the colour is taken from the toolbar theme
	private void applyColors(int primaryColor) {
		if (primaryColor == Color.WHITE) {
			int themeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			// A resolved id of 0 means no toolbar theme, so normalColor keeps its previous value.
			if (themeAttr != 0) {
				this.normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeAttr));
			}
		} else {
			this.normalColor = primaryColor;
		}
		
		this.accentColor = this.normalColor;
		int themeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, themeAttr), this.normalColor);
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.normalColor);
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.normalColor);
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.normalColor);
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != Color.WHITE) {
			this.toolbarColor = primaryColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		applyColors(secondaryColor);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void onUserLeaveHint() {
	}
	
	private int toolbarColor;
	
	@Override
	protected void onStart(){
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent playIntent = new Intent("com.privator.five_lights.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound turns true only in the connection callback, so this bind is skipped only
		// after a connection has been made.
		if (!this.cacheBound)
			bindService(new Intent("com.privator.five_lights.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.broadcast.STATE_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.POSITION_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.TRACK_CHANGED");
			filter.addAction("com.privator.five_lights.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioServiceReceiver = new AudioServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}
		
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.ringtoneReceiver = new SetRingtoneReceiver();
			this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}
		
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privator.five_lights.Audio535283.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.playlistReceiver = new PlaylistManagerReceiver();
			this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
		}
		
		updatePlaybackUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (this.playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Audio535283_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000; // in 24 hours
				loadPlaylist(maxAgeMillis);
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
		savePlaylistState();
		this.retained = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (this.playlistExpandable) {
			// No save is sent while the manager is already saving or expanding.
			if (Audio535283_PlaylistManager.isSavingOrExpanding(this))
				;
			else
				savePlaylist();
		}
		
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// Clearing these forces the next lookup to find the views again; a null title view also
		// makes updatePlaybackUi rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;
		
		stopRefresh();
	}
	
	@Override
	protected void onDestroy() {
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		// The paused-time blink ticks on the main looper; it ends with the screen.
		this.blinker.stop();
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and to save the result to
	 * Audio535283_playlist.json. The builder carries folder, modes and id but no tracks, and it is
	 * handed to the manager before the service is started. The answer arrives as
	 * PLAYLIST_EXPANDED, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.privator.five_lights.Audio535283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio535283_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio535283/playlist_976081_841869_535283";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio535283_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535283_track_files);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535283_track_titles);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535283_track_descriptions);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535283_track_types);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535283_playlist.json");
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefresh();
	}
	
	/**
	 * Creates the adapter on first use or swaps in the current playlist, scrolls to the row saved
	 * by savePlaylistState, then consumes a pending auto-play or resume if the service is bound.
	 * Example: with autoPlayTrack 2 and the service paused on another playlist, row 2 starts; with
	 * the service playing, nothing starts but the request is still cleared.
	 */
	private void updateList() {
		if (this.recycler == null)
			return;
		
		if (this.recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535283);
			this.recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// getPreferences uses the activity's own private file, separate from the shared file
		// returned by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
		
		if (this.playlist != null && this.audioService != null) {
			// Play this selection
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist).
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				// Cleared even when playback was not started, so a service that is already playing
				// is not interrupted by a later call.
				this.autoPlayTrack = -1;
				this.resumePending = false;
			} else if (this.resumePending) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
					playTrack(0);
				this.resumePending = false;
			}
		}
	}
	
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;
		
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the row current, hands the playlist to the service and starts it with the row index.
	 * Nothing is sent when the adapter has no item at that index or the service is not bound yet.
	 * recycler must already be set, as onCreate does.
	 */
	private void playTrack(int index) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// A null title view makes updatePlaybackUi take the new track's now-playing text.
			this.trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and onServiceConnected then
			// refreshes the controls.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * The shared preferences file holding the shuffle and repeat modes; any code opening the same
	 * name sees the same values.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the icon, stores its name for
	 * getRepeatMode, and shows the toast only when the text is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (this.playlist != null)
			this.playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * Shuffles the local playlist and redraws the list when shuffle is switched on. The service's
	 * playlist is reshuffled only when its order differs from the local one, so a playlist already
	 * in the same order (for example the same object, just shuffled above) is not shuffled a
	 * second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean sameTracks = this.playlist != null ? playlist.hasSameOrder(this.playlist) : false;
				if (!sameTracks)
					playlist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * The stored name defaults to OFF, so mode is null only when no preferences object is
	 * returned; valueOf throws on a stored name that is not a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		
		if (mode == null) {
			if (this.playlist != null)
				mode = this.playlist.repeatMode;
			else if (this.audioService != null)
				mode = this.audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		
		if (mode == null) {
			if (this.playlist != null)
				mode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state and current index, into the activity's own preferences.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			SharedPreferences prefs = null;
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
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
		
		if (this.shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshPending)
				startRefresh();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				boolean sequential = getShuffleMode() == ShuffleMode.SEQUENTIAL;
				MenuItem child = shuffleSubmenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (child != null)
					child.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				MenuItem child = repeatSubmenu.findItem(id);
				if (child != null)
					child.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text when it has a track,
				// otherwise from the local current item, otherwise it names the app. Example: now
				// playing "Song" with a URL to show gives the listening_to text for "Song", a
				// space, then the URL.
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);
					
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.showUrl()) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.url;
					}
				} else if (this.playlist != null) {
					int index = this.playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem audioItem = this.playlist.getCurrentItem();
						text = buildNowPlayingText(audioItem);
					}
				}
				
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameIndex));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				
				result = true;
				break;
			// The shuffle cases leave result false, so the superclass also receives these items.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes are applied only while a playlist exists.
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.stop:
				if (this.audioService != null)
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * True only when both the service and the local playlist exist and the service is playing a
	 * matching playlist; most UI updates are gated on this.
	 */
	private boolean isPlaybackOfPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (this.playlist == null || !this.playlist.isValidIndex(index))
			return;
		
		AudioItem item = this.playlist.getItem(index);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(CMENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (this.ringtoneEnabled && hasTelephony())
			contextMenu.add(CMENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		if (this.notificationEnabled)
			contextMenu.add(CMENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		if (this.alarmEnabled)
			contextMenu.add(CMENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		if (this.shareEnabled)
			contextMenu.add(CMENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
			case CMENU_GROUP_RINGTONE:
				if (this.ringtoneEnabled) {
					if (canWriteSettings())
						requestStoragePermission(CMENU_GROUP_RINGTONE, index);
					else
						requestWriteSettingsPermission(CMENU_GROUP_RINGTONE, index);
				}
				break;
			case CMENU_GROUP_NOTIFICATION:
				if (this.notificationEnabled) {
					if (canWriteSettings())
						requestStoragePermission(CMENU_GROUP_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(CMENU_GROUP_NOTIFICATION, index);
				}
				break;
			case CMENU_GROUP_ALARM:
				if (this.alarmEnabled) {
					if (canWriteSettings())
						requestStoragePermission(CMENU_GROUP_ALARM, index);
					else
						requestWriteSettingsPermission(CMENU_GROUP_ALARM, index);
				}
				break;
			case CMENU_GROUP_SHARE:
				if (this.shareEnabled) {
					Intent shareIntent = null;
					
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameIndex));
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Showing the wait dialog makes onPrepareDialog start the lookup for pendingItem.
			case CMENU_GROUP_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingItem = audioItem;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
				break;
			// Downloads the track and then plays it. The play intent carries the index, player
			// type, playlist id, manager prefix, title and a pending intent that reloads the
			// playlist from its saved file.
			case ROW_GROUP_CACHING:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						int requestCode = IdGenerator.nextId();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						
						Intent playIntent = new Intent("com.privator.five_lights.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_MANAGER_PREFIX", Audio535283_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.privator.five_lights.extra.TITLE", title);
						
						Intent loadIntent = Audio535283_PlaylistManager.createLoadIntent(this, "Audio535283_playlist.json");
						// PendingIntents that differ only in their extras are treated as the same
						// one, so each gets its own request code from IdGenerator; otherwise an
						// earlier request's extras would be reused.
						PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						playIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
						
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same data is started.
							if (this.cacheService != null) {
								this.cacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without auto-play, only for cacheable items that are not live
			// streams.
			case ROW_GROUP_QUEUE:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.url);
						} else {
							Intent downloadIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; no intent is sent otherwise.
			case ROW_GROUP_CANCEL:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
						this.cacheService.cancelDownload(audioItem.url);
				}
				break;
			case ROW_GROUP_PLAY: {
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case ROW_GROUP_PLAY_CACHED: {
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop apply only when the service plays this playlist and this row is its
			// current track.
			case ROW_GROUP_PAUSE: {
				boolean samePlaylist = false;
				if (this.audioService != null && this.playlist != null) {
					Playlist playlist = this.audioService.getPlaylist();
					samePlaylist = this.playlist.matches(playlist) && this.playlist.isCurrentIndex(index);
					if (samePlaylist) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			}
			case ROW_GROUP_STOP: {
				boolean samePlaylist = false;
				if (this.audioService != null && this.playlist != null) {
					Playlist playlist = this.audioService.getPlaylist();
					samePlaylist = this.playlist.matches(playlist) && this.playlist.isCurrentIndex(index);
					if (samePlaylist) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			}
			// For the service's current track this seeks to 0 and resets the cached progress; for
			// any other row only the cached progress is reset, if the cache service is bound. The
			// list is redrawn when either happened.
			case ROW_GROUP_RESTART: {
				boolean touched = false;
				
				boolean samePlaylist = false;
				if (this.audioService != null && this.playlist != null) {
					Playlist playlist = this.audioService.getPlaylist();
					samePlaylist = this.playlist.matches(playlist) && this.playlist.isCurrentIndex(index);
					if (samePlaylist) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						
						touched = true;
						if (this.cacheService != null)
							this.cacheService.setProgress(this.playlist.getUri(index), 0);
					} else if (this.cacheService != null) {
						touched = true;
						this.cacheService.setProgress(this.playlist.getUri(index), 0);
					}
					
					if (touched) {
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file directly or through a DELETE intent when the cache service
			// is not bound.
			case ROW_GROUP_EVICT:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent deleteIntent = new Intent("com.privator.five_lights.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Records the pending action, then asks for storage permission: after an explanation dialog
	 * when the system says a rationale should be shown, otherwise directly. The result arrives in
	 * onRequestPermissionsResult with the group id as request code. If the permission is already
	 * held, the action runs at once.
	 */
	private void requestStoragePermission(int requestCode, int extra) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionExtra = extra;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio535283.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionExtra = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case CMENU_GROUP_RINGTONE:
					setAsRingtone(extra, RingtoneManager.TYPE_RINGTONE);
					break;
				case CMENU_GROUP_NOTIFICATION:
					setAsRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CMENU_GROUP_ALARM:
					setAsRingtone(extra, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The action is done, so nothing stays pending.
			this.pendingPermissionRequest = -1;
			this.pendingPermissionExtra = -1;
		}
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by the button id.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CMENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				break;
			case CMENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CMENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionExtra = -1;
	}
	
	/**
	 * Opens the system screen for modifying system settings for this package; returning lands in
	 * onActivityResult, which continues with the storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int extra) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionExtra = extra;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI is written out literally, so it must equal the
								// installed package name.
								intent.setData(Uri.parse("package:com.privator.five_lights"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionExtra = -1;
					}
				});
	}
	
	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so it counts as
	 * held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}
	
	/**
	 * May be called from a lookup callback; it clears the task and pending item at once, then
	 * builds the dialog texts on the main thread. Example: item title "Radio" with song title
	 * "Song" gives "Radio", two line separators, then "Song"; a non-zero online flag selects the
	 * online status text.
	 */
	void showTrackInfo(AudioItem item, final ShoutcastMetadata data) {
		this.trackLoadTask = null;
		this.pendingItem = null;
		
		if (this.handler != null) {
			final AudioItem finalItem = item;
			this.handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					
					// ShoutcastMetadata.empty() is compared by reference. Only null or that exact instance
					// counts as having no data.
					boolean empty = data == null || data == ShoutcastMetadata.empty();
					if (!empty) {
						String separator = System.getProperty("line.separator");
						
						String trackTitle = data.getSongTitle();
						if (trackTitle.length() > 0)
							trackInfoTitle = finalItem.title + separator + separator + data.getSongTitle();
						else
							trackInfoTitle = finalItem.title;
						
						int statusStringId = data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString(statusStringId);
						trackInfoShoutcast = status + separator +
								getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, data.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, data.maxListeners) + separator +
								getString(R.string.metadata_bitrate, data.bitrate);
					} else {
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isTrackChanged(finalItem.url);
				}
			});
		}
	}
	
	/**
	 * True when the URL is non-null and differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isTrackChanged(String url) {
		if (url != null && !url.equals(this.lastBadHtml))
			return true;
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_WAIT_FOR_TRACK_INFO:
				ProgressDialog waitDialog = new ProgressDialog(this);
				dialog = waitDialog;
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (Audio535283.this.trackLoadTask != null) {
							Audio535283.this.trackLoadTask.cancel(true);
							Audio535283.this.trackLoadTask = null;
							Audio535283.this.pendingItem = null;
							Audio535283.this.removeDialog(Audio535283.DIALOG_WAIT_FOR_TRACK_INFO);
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
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		final int initialVisibility = View.VISIBLE;
		
		// Only fills the dialog while track info should be showing and its view exists.
		if (id == DIALOG_TRACK_INFO && this.showingTrackInfo && this.trackInfoView != null) {
			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleText.setText(trackInfoTitle);
				else
					titleText.setText(getString(R.string.track_has_no_title));
			}
			
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(initialVisibility);
				if (artistLine != null)
					artistLine.setVisibility(initialVisibility);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(initialVisibility);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(initialVisibility);
				if (albumLine != null)
					albumLine.setVisibility(initialVisibility);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(initialVisibility);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(initialVisibility);
				if (yearLine != null)
					yearLine.setVisibility(initialVisibility);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(initialVisibility);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(initialVisibility);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(initialVisibility);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(initialVisibility);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(initialVisibility);
				if (descriptionLine != null)
					descriptionLine.setVisibility(initialVisibility);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(initialVisibility);
					
					// The scroll is posted so it runs after the new text is laid out; scrolling
					// earlier would be limited by the old content height.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
			// Live items get an HTML lookup unless their URL equals lastBadHtml; asset items read
			// metadata from the asset file; other items read metadata from the stream.
			final AudioItem finalItem = this.pendingItem;
			if (finalItem != null) {
				if (finalItem.source.isLive()) {
					if (isTrackChanged(finalItem.url)) {
						this.pendingItem = finalItem;
						HtmlInfoTask task = new HtmlInfoTask(new TrackInfoLoadListener(this, finalItem));
						this.trackLoadTask = task;
						task.execute(new String[]{finalItem.url});
					} else {
						showTrackInfo(finalItem, ShoutcastMetadata.empty());
					}
				} else {
					this.pendingItem = finalItem;
					InfoListener callback = new TrackInfoListener(this, finalItem);
					
					if (finalItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackLoadTask = task;
						try {
							String itemPath = finalItem.url;
							// Before the playlist is back after a restart, the folder it is built with is used.
							String folderPath = this.playlist != null ? this.playlist.folder : "Audio535283/playlist_976081_841869_535283";
							// Example: folder "A/B" and URL "t.mp3" give "A/B/t.mp3"; an empty
							// folder leaves the URL alone.
							String filePath = (folderPath != null && !"".equals(folderPath)) ? folderPath + "/" + itemPath : itemPath;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							this.trackLoadTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public void run() {
										showTrackInfo(finalItem, ShoutcastMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(callback);
						this.trackLoadTask = task;
						task.execute(new String[]{finalItem.url});
					}
				}
			} else {
				// With no pending item there is nothing to look up, so a "no track" toast replaces
				// the wait dialog.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						public void run() {
							Toast.makeText(Audio535283.this, R.string.no_track, Toast.LENGTH_LONG).show();
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (this.pendingPermissionRequest != -1 && this.pendingPermissionExtra != -1)
						requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionExtra);
				} else {
					this.pendingPermissionRequest = -1;
					this.pendingPermissionExtra = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing manager counts as
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}
		return true;
	}
	
	/**
	 * Needs mounted external storage, a valid row and a non-live item; the ringtone type also
	 * needs telephony. It then starts the ringtone service with the item, the playlist folder and
	 * the type, and each failure shows a toast instead.
	 */
	private void setAsRingtone(int index, int type) {
		boolean readable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!readable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (this.playlist != null) {
			AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Callers only pass the three RingtoneManager types handled here; any other value throws.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Example: title "T", album "A", year "Y" gives "T (A, Y)"; artist only gives "T (R)"; showUrl
	 * appends a space and the URL. With no title the URL is used instead. The result is always run
	 * through the listening_to format, with an empty argument when the item is null or has neither
	 * title nor URL.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String title = trackTitle + " (";
					if (hasAlbum) {
						title += trackAlbum;
						if (hasArtist)
							title += ", " + trackArtist;
						if (hasYear)
							title += ", " + trackYear;
					} else if (hasArtist) {
						title += trackArtist;
						if (hasYear)
							title += ", " + trackYear;
					} else if (hasYear) {
						title += trackYear;
					}
					title += ")";
					trackTitle = title;
				}
				
				boolean showUrl = audioItem.showUrl();
				
				if (showUrl) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += audioItem.url;
				}
				
				text = trackTitle;
			} else {
				String itemUrl = audioItem.url;
				if (itemUrl != null && itemUrl.length() > 0)
					text = audioItem.url;
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Plays the playlist's current row, or row 0 when there is no playlist.
					playIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null)
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			} else if (id == R.id.stop) {
				if (this.audioService != null)
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			} else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to the service; otherwise
				// only the local selection moves and the list is redrawn.
				if (isPlaybackOfPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackOfPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	/**
	 * The path is mapped to a file by the cache service and must be non-empty and exist on disk.
	 */
	private boolean isCachedFileValid(String path) {
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
	}
	
	// Hands the given playlist to the service, keeping the track that is currently selected there
	private void syncServicePlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist existing = this.audioService.getPlaylist();
			if (existing != null) {
				Playlist.prepare();
				// When the service's playlist equals the local one, the index is left alone and
				// only the playback state is copied.
				if (!existing.isEqualTo(this.playlist)) {
					// A service playlist that does not match the new one is left in the service
					// unchanged.
					if (!existing.matches(playlist))
						return;
					
					int currentIndex = existing.getCurrentIndex();
					// Example: the existing current index is 3, but the item there is not the
					// service's current item, so that item is looked up in the new playlist, first
					// by item and then by URL; -1 leaves the new playlist's index as it was.
					if (currentIndex == -1 || !AudioItem.areSameTrack(existing.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = playlist.indexOfUrl(currentItem.url);
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex))
						playlist.setCurrentIndex(currentIndex);
				}
				playlist.playbackState = this.audioService.getPlaybackState();
			}
			
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes switch the
	 * play/pause buttons, the blink and the time label and then redraw the list; position,
	 * now-playing text and error broadcasts update the seek bar or the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackOfPlaylist())
				return;
			
			if ("com.privator.five_lights.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.privator.five_lights.extra.STATE");
				intent.getIntExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an exact PlaybackState name, since valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (Audio535283.this.audioService != null) {
							String trackTitle = Audio535283.this.audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						setPlayPauseVisible(true);
						stopBlink();
						if (Audio535283.this.seekBar != null)
							Audio535283.this.seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						setPlayPauseVisible(true);
						stopBlink();
						break;
					// A paused track makes the current-time label blink until another state stops
					// it.
					case Paused:
						setPlayPauseVisible(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopBlink();
						// On stop the title is blanked unless it already shows the "no track"
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.privator.five_lights.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio535283.this.seekBar != null) {
					int position = intent.getIntExtra("com.privator.five_lights.extra.SEEK_POSITION", 0);
					Audio535283.this.seekBar.setProgress(position);
					Audio535283.this.setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; when the service is stopped and the title is not
				// already "no track", the new text is blanked instead.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (Audio535283.this.audioService != null && Audio535283.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					trackTitle = "";
				setTrackTitle(trackTitle);
			} else if (!"com.privator.five_lights.broadcast.TRACK_CHANGED".equals(action)
					&& "com.privator.five_lights.broadcast.ERROR".equals(action)) {
				// Error broadcasts with a message replace the title line.
				String errorMessage = intent.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
	 * started; onReceive only compares the action and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.privator.five_lights.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.privator.five_lights.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED adopt the manager's playlist with the stored modes, reconcile it with
	 * the service and refresh the list and icons; LOADED also saves it and refreshes the controls.
	 * NOT_LOADED falls back to expanding, and an ERROR broadcast stops the spinner only for
	 * expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is taken before the local playlist is replaced, and it is also true
				// when the service has no playlist yet.
				boolean samePlaylist = Audio535283.this.audioService != null &&
						(Audio535283.this.audioService.getPlaylist() == null || Audio535283.this.audioService.getPlaylist().matches(Audio535283.this.playlist));
				RepeatMode repeatMode = Audio535283.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio535283.this.getShuffleMode();
				Playlist playlist = Audio535283_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio535283.this.playlist = playlist;
					Audio535283.this.playlist.repeatMode = repeatMode;
					Audio535283.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Audio535283.this.playlist);
					
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					
					if (samePlaylist) {
						Audio535283.this.audioService.setPlaylist(Audio535283.this.playlist);
						Audio535283.this.audioService.startIndex = 0;
					}
					
					updatePlaybackUi();
					if (audioService != null && isPlaybackOfPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = Audio535283.this.audioService != null &&
						(Audio535283.this.audioService.getPlaylist() == null || Audio535283.this.audioService.getPlaylist().matches(Audio535283.this.playlist));
				RepeatMode repeatMode = Audio535283.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio535283.this.getShuffleMode();
				Playlist playlist = Audio535283_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio535283.this.playlist = playlist;
					Audio535283.this.playlist.repeatMode = repeatMode;
					Audio535283.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Audio535283.this.playlist);
					
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (samePlaylist) {
						Audio535283.this.audioService.setPlaylist(Audio535283.this.playlist);
						Audio535283.this.audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager supplied no playlist.
				stopRefresh();
			} else if (!"com.privator.five_lights.Audio535283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.privator.five_lights.Audio535283.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must be an exact PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefresh();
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
	 * Reconciles each track's cache entry with the files on disk and with playback, on a
	 * background thread, and returns whether anything changed so onPostExecute can redraw the
	 * list. activity must be set before execute, as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio535283 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean hasChanges = false;
			
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (this.activity.audioService != null) {
					boolean playlistUsed = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item means no row is
					// treated as current.
					AudioItem currentItem = playlistUsed ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						
						String url = audioItem.url;
						boolean isCurrentItem = audioItem.isSameTrack(currentItem);
						if (this.activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(url);
							// Pinned entries lose the pin when caching is off or their file is
							// missing; unpinned DOWNLOADED entries become NONE without a valid
							// file and are pinned when the file is valid.
							if (cacheItem.pinned) {
								boolean validFile = cacheEnabled && this.activity.isCachedFileValid(cacheItem.path);
								if (!validFile) {
									hasChanges = true;
									this.activity.cacheService.setPinned(url, false);
								}
							} else {
								CacheItem.CacheState state = cacheItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = cacheEnabled && this.activity.isCachedFileValid(cacheItem.path);
									if (!validFile) {
										hasChanges = true;
										this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									} else {
										hasChanges = true;
										this.activity.cacheService.setPinned(url, true);
									}
								}
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries are downloaded when auto-download is on; PLAYING or
							// STREAMING entries that are not the service's current track become
							// STOPPED.
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.source.isLive())
									this.activity.cacheService.download(audioItem.url);
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playlistUsed || !isCurrentItem) {
									hasChanges = true;
									this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								}
							}
						}
						
						// The current track is marked STREAMING, PLAYING or PAUSED on every run,
						// and each of these sets hasChanges, so the list redraws while a track
						// plays or is paused.
						if (playlistUsed && isCurrentItem) {
							if (this.activity.audioService.isPlaying()) {
								hasChanges = true;
								if (this.activity.audioService.isStreaming())
									this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
								else
									this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
							} else if (this.activity.audioService.isPaused()) {
								hasChanges = true;
								this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
							}
						}
					}
				} else {
					// Without a bound playback service only the file checks run.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						
						String url = audioItem.url;
						if (this.activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(url);
							if (cacheItem.pinned) {
								boolean validFile = cacheEnabled && this.activity.isCachedFileValid(cacheItem.path);
								if (!validFile) {
									hasChanges = true;
									this.activity.cacheService.setPinned(url, false);
								}
							} else {
								CacheItem.CacheState state = cacheItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = cacheEnabled && this.activity.isCachedFileValid(cacheItem.path);
									if (!validFile) {
										hasChanges = true;
										this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									} else {
										hasChanges = true;
										this.activity.cacheService.setPinned(url, true);
									}
								}
							}
						}
					}
				}
			}
			
			return new Boolean(hasChanges);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChanges = (Boolean)result;
			// A task cancelled in onStop does not touch the list.
			if (!isCancelled()) {
				if (hasChanges && this.activity.recycler != null) {
					RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * Takes the service from the binder, refreshes the controls and starts the blink for a paused
	 * track. The service then either receives the local playlist, when it has none or an empty
	 * one, or hands back its matching playlist for the screen to use. A pending auto-play or
	 * resume runs last.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Audio535283.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio535283.this.serviceBound = true;
			
			updatePlaybackUi();
			if (audioService != null && isPlaybackOfPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			
			if (Audio535283.this.playlist != null && Audio535283.this.audioService != null) {
				Playlist playlist = Audio535283.this.audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					Audio535283.this.audioService.setPlaylist(Audio535283.this.playlist);
					Audio535283.this.audioService.startIndex = 0;
					Audio535283.this.audioService.setAutoStart(false);
				} else if (Audio535283.this.playlist.matches(playlist)) {
					// From here the screen and the service hold the same Playlist object, so index
					// changes made by the service appear in the adapter.
					Audio535283.this.playlist = playlist;
					Audio535283.this.audioService.startIndex = 0;
					Audio535283.this.audioService.setAutoStart(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) Audio535283.this.recycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
				
				if (Audio535283.this.autoPlayTrack >= 0) {
					Audio535283.this.playTrack(Audio535283.this.autoPlayTrack);
					Audio535283.this.autoPlayTrack = -1;
					Audio535283.this.resumePending = false;
				} else if (resumePending) {
					Audio535283.this.playTrack(0);
					Audio535283.this.resumePending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			Audio535283.this.serviceBound = false;
		}
	};
	
	/**
	 * Loads the cache index file, selects this screen's own file, then starts a sync task kept in
	 * syncTask so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Audio535283.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio535283.this.cacheBound = true;
			
			Audio535283.this.cacheService.load("audio_cache.dat");
			Audio535283.this.cacheService.selectFile("Audio535283_cache.dat");
			Audio535283.this.syncTask = new CacheSyncTask();
			Audio535283.this.syncTask.activity = Audio535283.this;
			Audio535283.this.syncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio535283.this.cacheBound = false;
			Audio535283.this.pendingTask = null;
		}
	};
	
	/**
	 * Each tick toggles the current-time label between visible and invisible; nothing happens
	 * while the label has not been looked up. Paused states start it, and stopBlink stops it and
	 * shows the label again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					if (blinkOn)
						Audio535283.this.currentTimeView.setVisibility(View.VISIBLE);
					else
						Audio535283.this.currentTimeView.setVisibility(View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
	private CacheSyncTask syncTask;
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise it only records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshPending = false;
		} else {
			this.refreshPending = true;
		}
	}
	
	/**
	 * Collapses the action view if the item exists and drops any recorded request.
	 */
	private void stopRefresh() {
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		this.refreshPending = false;
	}
	
	/**
	 * Re-finds the seek bar. When the service plays this playlist it sets the range, title,
	 * position and total time, starts polling and installs the seek listener; otherwise it resets
	 * the bar, the labels and the buttons to the "no track" state.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlaybackOfPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					int duration = this.audioService.getDuration();
					this.seekBar.setMax(duration);
					
					// The title is rewritten only when no view is held, no text is stored or "no
					// track" is showing, so an error or stream text already shown is kept.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						String trackTitle = this.audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					// The total-time label uses a second read of the duration, with 0:00 when it
					// is -1.
					duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressUpdater, 1000);
				} else {
					this.seekBar.setProgress(0);
				}
				
				// Seeks only when fromUser is true, so progress set by code never moves playback;
				// the label still follows a drag even when another playlist is playing.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio535283.this.audioService != null) {
							if (isPlaybackOfPlaylist())
								Audio535283.this.audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayPauseVisible(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file if it is no older than expireTime; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expireTime) {
		Intent intent = new Intent("com.privator.five_lights.Audio535283.PlaylistManager.action.LOAD", null, this, Audio535283_PlaylistManager.class);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535283_playlist.json");
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
		startService(intent);
	}
	
	/**
	 * The manager is handed the current playlist before the SAVE intent for the same file is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.privator.five_lights.Audio535283.PlaylistManager.action.SAVE", null, this, Audio535283_PlaylistManager.class);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535283_playlist.json");
		Audio535283_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * Name of the shared preferences file and the keys for the shuffle and repeat modes.
	 */
	static final String AUDIO_ACTIVITY_PREFS = "com.privator.five_lights.AudioActivity";
	static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String REPEAT_MODE = "REPEAT_MODE";
	
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * The CMENU values are menu group ids, permission request codes and switch cases at once. They
	 * must stay distinct from each other and from the ROW groups (PlaylistAdapter's row commands).
	 */
	private static final int CMENU_GROUP_RINGTONE = 1;
	private static final int CMENU_GROUP_NOTIFICATION = 2;
	private static final int CMENU_GROUP_ALARM = 3;
	private static final int CMENU_GROUP_SHARE = 4;
	private static final int CMENU_GROUP_TRACK_INFO = 6;
	/**
	 * Public so that code outside this class can create row menu items with these group ids;
	 * onContextItemSelected reads the row index from the item id.
	 */
	public static final int ROW_GROUP_CACHING = 11;
	public static final int ROW_GROUP_QUEUE = 12;
	public static final int ROW_GROUP_CANCEL = 13;
	public static final int ROW_GROUP_PLAY = 14;
	public static final int ROW_GROUP_PLAY_CACHED = 15;
	public static final int ROW_GROUP_PAUSE = 16;
	public static final int ROW_GROUP_STOP = 17;
	public static final int ROW_GROUP_RESTART = 18;
	public static final int ROW_GROUP_EVICT = 19;
	
	/**
	 * The pause button shows only while playing and while the service plays this playlist; exactly
	 * one of the two buttons is visible when both exist.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean showPause = playing;
		if (showPause)
			showPause = isPlaybackOfPlaylist();
		
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null) {
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (showPause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sequential mode resets the icon and uses the accent colour; shuffle keeps the drawable and
	 * switches to the normal colour.
	 */
	private void updateShuffleIcon(ShuffleMode shuffle) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;
		
		switch (shuffle) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the normal colour;
	 * OFF and any other mode use the plain icon in the accent colour.
	 */
	private void updateRepeatIcon(RepeatMode repeat) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView == null)
			return;
		
		switch (repeat) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				
				// The colorPrimary filter set here is replaced by the normalColor filter on the
				// next line, so the icon ends up in normalColor.
				int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				repeatView.setColorFilter(color);
				
				repeatView.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * One Toast is reused and its text replaced, so quick taps update a single message instead of
	 * queuing several.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up once and kept for later calls.
	 */
	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}
	
	/**
	 * The text is stored in statusText even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}
	
	/**
	 * Acts only when the label exists, and forces it visible so it is not left hidden halfway
	 * through a blink.
	 */
	private void stopBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
