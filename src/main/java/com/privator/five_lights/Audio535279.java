/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService keeps track of downloaded copies and Audio535279_PlaylistManager loads,
 * expands and saves the playlist in the background. onCreate either builds the playlist at once
 * from parallel resource arrays or, when those arrays are expandable, asks the playlist manager to
 * load a saved copy. The manager answers with local broadcasts that PlaylistManagerReceiver
 * handles: it adopts the new playlist, syncs it into the service and redraws the list. The
 * services are bound and three local receivers are registered in onStart, and all of them are
 * released in onStop, so service updates reach the screen only while it is started. Fields such as
 * playlist, audioService, pendingInfoItem and the pending permission request carry state between
 * these callbacks, and the context menu routes per-track actions through permission prompts,
 * dialogs and background tasks.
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

public class Audio535279 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker, passing this activity and a fixed key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio535279_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio535279_activity_title);

		// The transport bar lives in a ViewStub. Inflating it here is what puts the play, pause,
		// prev, next, shuffle and repeat views into the hierarchy before the lookups below find
		// them.
		ViewStub transport = (ViewStub) findViewById(R.id.music_controls);
		if (transport != null)
		{
			transport.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps whatever id its own layout gives it.
			transport.setInflatedId(View.NO_ID);
			View inflated = transport.inflate();
			// If nothing was inflated, the stub is hidden so it takes no space.
			if (inflated == null)
			{
				transport.setVisibility(View.GONE);
			}
		}

		// Lookups happen only when the field is still null. updatePlayButtons looks these buttons
		// up the same lazy way, so either place may be first.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Every control uses this activity as its listener, and onClick dispatches on the view id.
		// Any control the layout lacks is simply skipped.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since it is used here and in later methods
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId starts at -1 and is filled once from app config. Share actions later use it to
		// name the app when there is no track text.
		if (stationId == -1)
		{
			stationId = AppConfig.getAppNameIndex(this);
		}

		// Set when the restored state shows the info dialog open or a fetch pending. In that case
		// the load below passes 0 as the max age instead of 86400000 ms (24 hours).
		boolean gettingExtraTrackInfo = false;

		// Restores the fields written by onSaveInstanceState. The keys, including "LastBad7Html",
		// must stay identical in both places.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the info dialog was open or an info fetch had started for an item.
			gettingExtraTrackInfo = showingTrackInfo || (pendingInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title goes into the view at once, so it shows before the service connects
			// and updatePlayerUi runs.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play track is read only on a fresh launch. After recreation autoPlayTrack keeps
		// its default of -1, so refreshAdapter and onServiceConnected do not start it a second
		// time.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Nothing needs syncing yet. playlistNeedsSync only makes refreshAdapter or
		// onServiceConnected play track 0 once it is set.
		playlistNeedsSync = false;
		// If the manager is already loading or expanding, the running job's broadcast will deliver
		// the playlist. Otherwise it is either requested from the manager or built inline here.
		if (Audio535279_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// The type and file arrays decide whether the playlist must be expanded by the manager
			// or can be built directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio535279_track_types, R.array.Audio535279_track_files);

			if (playlistExpandable)
			{
				// Keeps the refresh item when onCreateOptionsMenu builds the menu.
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo == false && gettingExtraTrackInfo == false) ? 86400000L : 0L);
			}
			else
			{
				// The playlist is built synchronously from four parallel resource arrays (files,
				// titles, descriptions, types), under the asset folder that track paths are
				// resolved against.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio535279/playlist_976081_841869_535279";

				builder = builder.addTracks(this,
						R.array.Audio535279_track_files,
						R.array.Audio535279_track_titles,
						R.array.Audio535279_track_descriptions,
						R.array.Audio535279_track_types);

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences written by setShuffleMode
				// and setRepeatMode, so the user's last choice holds across launches.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				// audioService is still null here because binding starts in onStart, so this call
				// only attaches the adapter and restores the scroll position.
				refreshAdapter();
			}
		}
		else
		{
			// A manager job is running. On a fresh start the expandable flags are worked out
			// again; after recreation they already came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio535279_track_types, R.array.Audio535279_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While expanding, the refresh progress is shown. If the menu does not exist yet,
			// showRefreshItem records the request in startProgressWhenReady instead.
			if (Audio535279_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks updateControlColors to derive the accent from the toolbar theme.
		updateControlColors(-1);
	}

	/**
	 * Colors the transport bar. play, pause, prev, next, the title and both times use accentColor,
	 * while shuffle and repeat use the softer tintColor until updateShuffleIcon or
	 * updateRepeatIcon marks them active.
	 */
	private void updateControlColors(int accent)
	{
		// -1 is the sentinel for "derive from theme". It is also the int value of opaque white
		// (0xFFFFFFFF), so passing white takes this branch. If no toolbar theme resolves,
		// accentColor keeps its last value, which starts as 0xDFFFFFFF.
		if (accent == -1)
		{
			int themeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResourceId != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeResourceId));
			}
		}
		else
		{
			accentColor = accent;
		}

		// With no toolbar theme, tint falls back to the accent itself.
		tintColor = accentColor;

		int themeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResourceId != 0)
		{
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, themeResourceId), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat begin in the tint color; the icon updaters switch to accent only for
		// active modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int theme, int accent)
	{
		// A theme of -1 means no swatch color, so the bar background is left alone while the text
		// and icon colors still update.
		if (theme != -1)
		{
			themeColor = theme;

			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null)
			{
				music_controls.setBackgroundColor(themeColor);
			}
		}

		updateControlColors(accent);
	}

	private static String getEventKey()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read fresh on every start, so a changed preference applies the next time the screen
		// becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first one is still pending. serviceBound is
		// set only once onServiceConnected runs.
		if (serviceBound == false)
		{
			if (bindRequested == false)
			{
				bindRequested = true;

				Intent intent = new Intent("com.privator.five_lights.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
		}
		// Binds the cache service on each start while it is unbound. Its connection callback loads
		// the cache index and starts CacheStateTask.
		if (cacheServiceBound == false)
		{
			bindService(new Intent("com.privator.five_lights.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so registrations and unregistrations stay paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.privator.five_lights.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.privator.five_lights.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.privator.five_lights.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.privator.five_lights.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Before the service connects, this shows the disabled "no track" state.
		// onServiceConnected calls it again once audioService is set.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are reloaded here. EXPANDED starts a new expansion, SAVED
		// reloads the file with a one-day max age, and any other status leaves the playlist alone.
		if (playlistExpandable == true)
		{
			AdManager.resume();

			PlaylistStatus status = Audio535279_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and the playback state each time the screen leaves the
		// foreground.
		savePrefs();

		// Cleared here and set again in onRetainCustomNonConfigurationInstance during a
		// configuration change.
		retainedInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Writes the playlist back through the manager, but not while the manager is itself saving
		// or expanding.
		if (playlistExpandable == true)
		{
			if (Audio535279_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}

		// Cancels the cache reconcile. Its loops check isCancelled before each item, and
		// onPostExecute skips the redraw once cancelled.
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// bindRequested is included so that a bind issued but not yet connected is also released.
		// Both flags are cleared so the next onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped views are looked up again by setTrackTitle and updatePlayerUi after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info fetch so it cannot reach this activity after it is
		// destroyed.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		// The paused-time blink ticks on the main looper; it ends with the screen.
		blinkController.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is going through a configuration change rather than finishing.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stored only when a fetch was pending; onCreate reads a missing key back as null.
		if (pendingInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live dialog only while it is showing. Otherwise the
		// key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Sent to the manager with the application context, so the request does not depend on this
		// activity instance.
		Intent intent = new Intent("com.privator.five_lights.Audio535279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio535279_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio535279/playlist_976081_841869_535279";

		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The manager gets an empty playlist carrying this screen's folder, modes and id, to be
		// filled from the resource arrays whose ids travel in the intent.
		Audio535279_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535279_track_files);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535279_track_titles);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535279_track_descriptions);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535279_track_types);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535279_playlist.json");
		// The manager saves to the named JSON file after expanding. The result comes back as
		// PLAYLIST_EXPANDED, which PlaylistManagerReceiver adopts before hiding the progress.
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the refresh progress at once, or defers it until the menu is built.
		showRefreshItem();
	}

	private void refreshAdapter()
	{
		// Attaches the adapter, restores the saved scroll position, then, once the service is
		// bound, carries out a pending auto-play or sync request.
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and after that only gets the new playlist, which keeps its
		// listeners in place.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535279));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex comes from the activity-private preferences that savePrefs writes, and
		// defaults to the top.
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			int index = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist == null)
		{
			return;
		}

		// Without the service, the auto-play and sync requests stay pending for
		// onServiceConnected.
		if (audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			// && binds tighter than ||, so this plays when the service is stopped, or when it is
			// paused on another playlist. Example: paused on this playlist means no restart, and
			// playing anything means no interruption.
			boolean playingThis = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() == true) && (playingThis == false))
			{
				// service has no current track, or one of a different playlist
				playTrack(autoPlayTrack);
			}

			// The auto-play request is used up here whether or not playback started.
			autoPlayTrack = -1;
		}
		else if (playlistNeedsSync)
		{
			boolean playingThis = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() == true) && (playingThis == false))
			{
				// service has no current track, or one of a different playlist
				playTrack(0);
			}
		}
		else
		{
			// No request is pending, so playlistNeedsSync is already false.
			return;
		}

		// Reached after either request path, so the sync runs at most once.
		playlistNeedsSync = false;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		// The local current index is set even when the service is not bound, so the list reflects
		// the choice.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The item is taken from the adapter, so the position must be one the adapter shows. A
		// null item aborts before anything reaches the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}

		if (item == null)
		{
			return;
		}

		if (audioService == null)
		{
			return;
		}

		// The service gets this playlist and starts from index 0 without auto-start; the actual
		// track travels as TRACK_INDEX in the play intent.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", position);

		startService(intent);

		trackTitleView = null;	// force update after new service sets initial title

		// If not bound yet, this binds with the same play intent. onServiceConnected then
		// refreshes the UI, while a bound service is refreshed right away.
		if (serviceBound == false)
		{
			bindRequested = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updatePlayerUi();
		}
	}

	private SharedPreferences getPrefs()
	{
		// One preferences file shared by every audio screen holds the shuffle and repeat modes.
		// listIndex lives separately in getPreferences.
		return getSharedPreferences("com.privator.five_lights.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode goes to both the service and the local playlist, then to the icon and the
		// preferences, so all four stay consistent.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEATMODE, mode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		// Menu selections pass null, so only the transport buttons show a toast.
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// Turning shuffle on reorders the local playlist at once and redraws the list. Turning
			// it off only changes the mode here.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service copy is shuffled only when there is no local playlist or its order
				// differs from the freshly shuffled local one.
				if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLISTMODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Saved preference first, defaulting to OFF. Playlist.RepeatMode.valueOf throws
		// IllegalArgumentException for a stored name that matches no constant.
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode mode = null;

		if (prefs != null)
		{
			String name = prefs.getString(PREF_REPEATMODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		// mode is null only when the preferences could not be opened. Then the local playlist, the
		// service and finally OFF are tried in turn.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode mode = null;

		if (prefs != null)
		{
			String name = prefs.getString(PREF_PLAYLISTMODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePrefs()
	{
		// Saved only when the layout manager exists. The index is the first fully visible row.
		int listIndex = 0;

		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) occurs when no row is completely visible, for example an empty list
			// or one row taller than the screen, and is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// The playback state and current index are stored only while a playlist
					// exists.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Sharing is forced into the toolbar with its own icon; otherwise the item is removed.
		if (showShareAction == true)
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

		// The refresh item is kept only for expandable playlists. A progress request that arrived
		// before the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// refreshMenuItem is set just above, so showRefreshItem can expand it and clear the
			// deferred flag.
			if (startProgressWhenReady == true)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu shuffleSubMenu = modeItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem modeSubItem = shuffleSubMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeSubItem != null)
				{
					modeSubItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu shuffleSubMenu = modeItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				// OFF and any other value check the "off" entry.
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem modeSubItem = shuffleSubMenu.findItem(id);
				if (modeSubItem != null)
				{
					modeSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when a menu item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int itemId = item.getItemId();

		// Item ids select the action. handled decides whether super sees the item too.
		switch (itemId)
		{
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle choices leave handled false, so super also receives them.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat choices apply only while a playlist exists; otherwise they fall through
				// to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Saves the scroll position before the list is rebuilt from the expanded playlist.
				savePrefs();

				expandPlaylist();

				handled = true;
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				// Share text, from best to worst source: the service's now-playing text plus the
				// item URL when it allows one, then the local current item, then the app name.
				String playing = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null)
					{
						if (trackTitle.length() > 0)
						{
							// The placeholder "no track" text is not worth sharing, so it is
							// skipped.
							if (!trackTitle.equals(getString(R.string.no_track)))
							{
								playing = getString(R.string.listening_to, trackTitle);
							}
						}
					}

					// Example: now-playing "Song" and an item that shows URL U give the
					// listening_to text for "Song", a space, then U.
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.showUrl())
					{
						if (playing.length() > 0)
						{
							playing += " ";
						}
						playing += currentItem.url;
					}
				}
				else if (playlist != null)
				{
					// -1 means no current item, so the fallback below applies.
					if (playlist.getCurrentIndex() != -1)
					{
						playing = describeItem(playlist.getCurrentItem());
					}
				}

				// Nothing usable was found, so the text names the app looked up by stationId.
				if (playing.length() == 0)
				{
					// fall back to the station name
					playing = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(sharingIntent);
				handled = true;
				break;
			}

			default:
				break;
		}

		if (handled == true)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private static final String PREF_REPEATMODE = "REPEAT_MODE";
	private static final String PREF_PLAYLISTMODE = "PLAYLIST_MODE";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Toolbar refresh item, null until the menu is built or when the menu has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was asked for before refreshMenuItem existed; onCreateOptionsMenu then
	 * applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists; keeps the refresh item in the menu.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list. It may be replaced by the service's object or the manager's
	 * result.
	 */
	private Playlist playlist;
	private ServiceHolder pendingPlaylistTask;
	/**
	 * True when the playlist comes from the manager rather than being built inline.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshAdapter or onServiceConnected plays track 0 once.
	 */
	private boolean playlistNeedsSync;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStateTask cacheStateTask;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 until onCreate fills it.
	 */
	int stationId = -1;
	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_TRACK_INFO) and cleared
	 * when the result or an error arrives.
	 */
	AudioItem pendingInfoItem;
	AudioLoadTask pendingInfoTask;
	/**
	 * volatile makes a write from another thread visible to the UI thread's next read.
	 */
	volatile String lastBadHtml;

	/**
	 * Pending permission request code and track index. Both are -1 when nothing waits, and every
	 * prompt path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Set during a configuration change, cleared in onPause.
	 */
	private boolean retainedInstance;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int themeColor;
	/**
	 * ARGB: near-opaque white (alpha 0xDF of 0xFF), used until a theme color resolves.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView, timeTotalView;

	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop. It stops duplicate binds while the connection is
	 * pending.
	 */
	private boolean bindRequested = false;

	private AudioService audioService;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;

	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Which visibility the next blink tick applies.
	 */
	private boolean timerBlinkOn = false;
	String statusText;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track to play once the service is bound, or -1. It is set only from the launching intent.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service from the binder, refreshes the UI, then reconciles the playlists and
		// carries out any pending play request.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; the service comes from its reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			updatePlayerUi();

			// Resumes the paused-time blink when the service is paused on this playlist.
			if ((audioService != null) && isServicePlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null)
					{
						blinkController.start();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty service gets this playlist without auto-start.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					else
					{
						// When the service holds an equivalent playlist, the activity adopts the
						// service's object and the adapter shows it, keeping order and current
						// index in step.
						if (playlist.matches(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// Pending auto-play takes priority over the sync request; both flags are
					// cleared once one of them runs.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playlistNeedsSync = false;
					}
					else if (playlistNeedsSync)
					{
						playTrack(0);
						playlistNeedsSync = false;
					}
				}
			}

			// Icons are redrawn from the saved modes now that the service may hold different ones.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Loads the shared cache index, then selects this screen's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Load before select, so the selected file works against the loaded index.
			audioCacheService.load("audio_cache.dat");
			audioCacheService.selectFile("Audio535279_cache.dat");
			// The task gets its activity through a field. onStop cancels it through
			// cacheStateTask.
			cacheStateTask = new CacheStateTask();
			cacheStateTask.activity = Audio535279.this;
			cacheStateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingPlaylistTask = null;
		}
	};

	/**
	 * Updates the transport bar from the service's local broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a different playlist are ignored, so another screen's playback does
			// not change this one.
			if (!isServicePlayingThisPlaylist())
			{
				return;
			}

			if ("com.privator.five_lights.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.privator.five_lights.extra.STATE");
				intent.getIntExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState)
				{
					// A new track is loading: the title is refreshed, pause is shown, the blink
					// stops and the time resets to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// The seek bar may have been dropped in onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// The title is cleared unless it already shows the "no track" text.
						// Example: "Song" becomes "", while the "no track" text stays.
						if (statusText != null)
						{
							if (statusText.equals(getString(R.string.no_track)) == false)
							{
								setTrackTitle("");
							}
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					// Paused shows play and starts the current-time blink.
					case Paused:
						updatePlayButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;

					default:
						break;
				}

				// Each state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.privator.five_lights.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are shown only while the seek bar reference exists.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.privator.five_lights.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			}
			else if ("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty title becomes the "no track" text. A real title that arrives while
				// stopped is blanked unless the "no track" text is currently shown.
				String title = intent.getStringExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT");
				if ((title != null) && (title.length() != 0))
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								if (statusText.equals(getString(R.string.no_track)) == false)
								{
									title = "";
								}
							}
						}
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			}
			else if ("com.privator.five_lights.broadcast.ERROR".equals(action))
			{
				// Errors replace the title; a broadcast without a message changes nothing.
				String msg = intent.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's set and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.privator.five_lights.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.privator.five_lights.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Drives the paused-time blink. The runnable flips the current-time view between visible and
	 * invisible on each run and flips timerBlinkOn for the next run.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing while the current-time view has not been looked up yet.
			if (timeCurrentView != null)
			{
				if (timerBlinkOn == true)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				timerBlinkOn = !timerBlinkOn;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reposts itself every 1000 ms while the service plays; the chain ends once playback stops or
	 * the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means no position. setProgress clamps it to the bar's range, and the time
					// reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		// Dispatches the transport bar clicks by view id.
		if (v == null)
		{
			return;
		}

		if (v.getId() == R.id.play)
		{
			if (audioService == null)
			{
				return;
			}

			// Hands this playlist to the service and plays its current index. With no playlist,
			// index 0 is sent.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// getCurrentIndex can be -1 when no track is current; that value is sent as is.
			intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);

			startService(intent);

			getEventKey();
			getActivityTitleForAnalytics();
		}
		else if (v.getId() == R.id.pause)
		{
			if (audioService == null)
			{
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (v.getId() == R.id.stop)
		{
			if (audioService == null)
			{
				return;
			}

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (v.getId() == R.id.prev)
		{
			// When the service plays this playlist, it moves the track. Otherwise only the local
			// cursor moves and the list redraws.
			if (isServicePlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Moves the local cursor back without starting playback.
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
		else if (v.getId() == R.id.next)
		{
			if (isServicePlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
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
		else if (v.getId() == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (v.getId() == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (mode)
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
	 * True when the bound service holds a playlist matching this one, whether or not it is
	 * playing.
	 */
	private boolean isServicePlayingThisPlaylist()
	{
		if (audioService == null)
		{
			return false;
		}

		if (playlist == null)
		{
			return false;
		}

		// The match is decided by Playlist.matches against the service's playlist.
		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.matches(servicePlaylist);
	}

	/**
	 * Each entry's item id is the track index and its group id the action, so
	 * onContextItemSelected can recover both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		AudioItem item;

		if (playlist == null)
		{
			return;
		}

		// Invalid indices get no menu.
		if (playlist.isValidIndex(index) == false)
		{
			return;
		}

		item = playlist.getItem(index);

		// group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on devices with a phone radio.
		if (canSetRingtone)
		{
			if (hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (canSetNotificationSound)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (canSetAlarmSound)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (canShare)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index; -1 goes to super.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;

		switch (item.getGroupId())
		{
			// track info
			case 6:
				// Stores the item and opens the progress dialog; onPrepareDialog starts the
				// matching fetch.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.source.isLive();
						pendingInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO);
					}
				}
				break;

			// ringtone
			case 1:
				if (canSetRingtone)
				{
					// The write-settings permission is needed first; after it, the storage
					// permission leads to setAsSound.
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE, index);
					}
				}
				break;

			// notification sound
			case 2:
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_NOTIFICATION_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
					}
				}
				break;

			// alarm sound
			case 3:
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_ALARM_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
					}
				}
				break;

			// share
			case 4:
				if (canShare)
				{
					// Shares one track's description, or the app name when the description is
					// empty.
					Intent intent = null;

					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String playing = describeItem(audioItem);
							if (playing.length() == 0)
							{
								playing = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playing);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

			// download and play when ready
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					// Only cacheable, non-live items can be downloaded.
					if ((audioItem != null) && (audioItem.isCacheable()) && (audioItem.source.isLive() == false))
					{
						// Fresh request codes keep each PendingIntent distinct. PendingIntent
						// reuses an existing one when the request code and intent match.
						int requestCode = IdGenerator.nextId();

						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Builds the play intent for this track, tagged with the playlist id and
						// the manager's action prefix.
						Intent intent = new Intent("com.privator.five_lights.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", index);
						intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							intent.putExtra("com.privator.five_lights.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						// Carries the manager's action prefix with the play intent.
						intent.putExtra("com.privator.five_lights.extra.PLAYLIST_MANAGER_PREFIX", Audio535279_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.privator.five_lights.extra.TITLE", title);
						}

						// A pending load of the saved playlist file travels with the play intent.
						Intent playlistLoadBroadcastIntent = Audio535279_PlaylistManager.createLoadIntent(this, "Audio535279_playlist.json");
						intent.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadBroadcastIntent, 0));

						// The wrapped play intent goes to the cache service as the autoplay
						// intent, either directly when bound or in a DOWNLOAD intent.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the request is
							// started as a service intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// download
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					// Same eligibility as download-and-play, but no autoplay intent is attached.
					if ((audioItem != null) && (audioItem.isCacheable()) && (audioItem.source.isLive() == false))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
						}
						else
						{
							Intent downloadIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// cancel download
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (audioCacheService != null))
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(index);

				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(index);

				getEventKey();
				getActivityTitleForAnalytics();
				break;

			// pause
			case 16:
				// Pause applies only when the service plays this playlist and this row is its
				// current track.
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			// stop
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// rewind
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					// changed records whether anything was reset, so the list redraws only then.
					boolean changed = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						// Rewinding the current track seeks to 0. For any track, the cache
						// position is reset to 0 when the cache service is bound.
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}

					// Redraws the rows so cache progress displays update.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// delete cached file
			case 19:
				// A bound cache service deletes directly; otherwise a DELETE intent carries the
				// URL.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if ((audioItem != null))
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.privator.five_lights.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.privator.five_lights.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;

			// Unknown groups go to super; every handled group returns true.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Stores the request first, so the permission result and the rationale dialog can find the
	 * track later.
	 */
	private void requestStoragePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Already granted means the action runs at once and the pending request is cleared.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the system wants a rationale, the user sees it before the request. Declining or
			// cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Requests with the stored code, so onRequestPermissionsResult
								// picks the matching sound type.
								ActivityCompat.requestPermissions(Audio535279.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				// Dismissing the dialog without a button clears the request too.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Maps request codes to RingtoneManager types; an unknown code does nothing.
			switch (requestCode)
			{
				case REQUEST_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared after the immediate action.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Acts on the stored track index only when the first result is a grant.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				// An empty grantResults array, which occurs when the request is interrupted,
				// counts as a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and switches on which.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int requestCode, final int index)
	{
		// Stored so onActivityResult can continue with the storage step.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen for granting this package write-settings access.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.privator.five_lights"));
						// REQUEST_NOTIFICATION marks the result in onActivityResult.
						startActivityForResult(intent, REQUEST_NOTIFICATION);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		// Cancelling the prompt drops the pending request.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) this permission is granted at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		// From API 23 the user grants it in system settings.
		return Settings.System.canWrite(this);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata trackData)
	{
		// Cleared first so the progress dialog's cancel listener no longer cancels anything.
		pendingInfoTask = null;
		pendingInfoItem = null;

		// Posting to the main-thread handler lets the caller be on any thread; dialogs and fields
		// are then touched on the UI thread.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO);

					// empty() is compared by identity as the "no metadata" value.
					if ((trackData != null) && (trackData != ShoutcastMetadata.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");

						// With a song title, the title reads as the track title, a blank line,
						// then the song title.
						if (trackData.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackData.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Five lines: online status, current and unique listeners, peak, max and
						// bitrate.
						trackInfoShoutcast = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, trackData.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, trackData.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog is removed above, and the info dialog then reads these
					// fields in onPrepareDialog.
					showDialog(DIALOG_WEB_INFO);

					isNewTrackInfo(item.url);
				}
			});
		}
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; null gives false.
	 */
	private boolean isNewTrackInfo(String html)
	{
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Both dialogs are created on first showDialog and reused, with content refreshed in
		// onPrepareDialog.
		switch (id)
		{
			case DIALOG_WEB_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				// Confirming or cancelling clears showingTrackInfo, so a later save does not
				// reopen the dialog.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } }).
					setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; } }).
					create();
				break;

			case DIALOG_TRACK_INFO:
				ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops a running fetch and removes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Does nothing when no task is pending, for example after showTrackInfo
						// has cleared it.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;

		// Fills the info dialog. Each section's heading, divider and text are shown only when its
		// value is non-empty.
		if (id == DIALOG_WEB_INFO)
		{
			// Skipped when the dialog is not meant to show info or its view is missing.
			if (showingTrackInfo && (trackInfoView != null))
			{
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Example: artist "" hides the heading, the line and the text together.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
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

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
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

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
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

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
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

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored in a post, so it runs after the text has been
						// laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Uses trackInfoScrollY as restored in onCreate, or 0 after
							// showTrackInfo.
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

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO)
		{
			// Starts the fetch matching the item's kind: live stream, bundled asset or other
			// stream.
			final AudioItem item = pendingInfoItem;
			if (item != null)
			{
				// Live items use HtmlInfoTask unless their URL equals lastBadHtml; in that case
				// empty metadata is shown at once.
				if (item.source.isLive() == true)
				{
					// The listener receives the result later; the return leaves the progress
					// dialog up until then.
					if (isNewTrackInfo(item.url))
					{
						pendingInfoItem = item;
						HtmlInfoTask task = new HtmlInfoTask(new Audio535279_TrackInfoLoadListener(this, item));
						pendingInfoTask = task;
						task.execute(new String[] { item.url });
						return;
					}

					// Opens the info dialog straight away with only the item's own fields.
					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}

				pendingInfoItem = item;
				// Asset and stream items report back through the same listener.
				InfoListener listener = new Audio535279_TrackInfoListener(this, item);

				// Assets are opened as file descriptors from the APK.
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingInfoTask = task;

					try
					{
						// Example: folder "Audio535279/playlist_976081_841869_535279" and url
						// "a.mp3" give "Audio535279/playlist_976081_841869_535279/a.mp3".
						String path = item.url;
						// Before the playlist is back after a restart, the folder it is built with is used.
						String directory = playlist != null ? playlist.folder : "Audio535279/playlist_976081_841869_535279";

						if ((directory != null) && !"".equals(directory))
						{
							path = directory + "/" + path;
						}

						// openFd throws IOException for a missing asset or one stored compressed
						// in the APK.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// On failure the pending state is cleared, and the dialog is removed and
						// an error shown on the UI thread.
						e.printStackTrace();
						pendingInfoTask = null;
						pendingInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_TRACK_INFO);
									Toast.makeText(Audio535279.this, getString(R.string.error_getting_track_metadata), Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}

				// Any other item has its metadata read from its URL.
				StreamMetadataTask task = new StreamMetadataTask(listener);
				pendingInfoTask = task;
				task.execute(new String[] { item.url });
				return;
			}

			// No pending item, for example after the fetch was cancelled: the progress dialog is
			// removed with an error toast.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_TRACK_INFO);
						Toast.makeText(Audio535279.this, R.string.getting_track_info_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Request codes 1–3 serve both runtime permission requests and the stored pendingRequestCode;
	 * 50 marks the write-settings screen result.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_NOTIFICATION = 50;

	// dialogs
	private static final int DIALOG_WEB_INFO = 2;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen continues with the storage step if access was
		// granted.
		if (requestCode == REQUEST_NOTIFICATION)
		{
			if (canWriteSettings())
			{
				// Continues only when a request is still pending.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Access not granted ends the request.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}

		return true;
	}

	private void setAsSound(int index, int soundType)
	{
		// Needs mounted external storage; otherwise a toast names the sound type.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index) == true)
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					// Live streams cannot become device sounds.
					if (item.source.isLive() == true)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones also need a phone radio; notification and alarm sounds do not.
					if ((hasTelephony() == false) && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService does the work from the item, its folder and the sound
					// type; results come back as local broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", soundType);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundLabel(int soundType)
	{
		String soundLabel = null;

		// Maps RingtoneManager types to labels. Any other value throws IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundLabel = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundLabel = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundLabel = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundLabel;
	}

	private String describeItem(AudioItem item)
	{
		// Builds the text for sharing one item, always wrapped in the listening_to string.
		String text = "";
		String title;
		String uriString;

		if (item != null)
		{
			title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Details go in parentheses, comma separated, in album, artist, year order.
				// Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum == true)
					{
						title += album;

						if (hasArtist == true)
						{
							title += ", " + artist;
						}

						if (hasYear == true)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasArtist == true)
						{
							title += artist;

							if (hasYear == true)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear == true)
							{
								title += year;
							}
						}
					}

					title += ")";
				}

				text = title;

				// The URL is added only when the item allows it.
				if (item.showUrl() == true)
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.url;
				}
			}
			else
			{
				// Without a title the URL alone is used; if that is empty too, the text stays "".
				uriString = item.url;
				if ((uriString != null) && (uriString.length() > 0))
				{
					text = item.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void showRefreshItem()
	{
		// With a menu, the progress shows at once. Without one, the request is held until
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Held until the refresh item exists.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Clears any deferred request as well.
		startProgressWhenReady = false;
	}

	private void updatePlayerUi()
	{
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// A bound service on this playlist enables seeking; otherwise everything resets to the "no
		// track" state.
		if ((audioService != null) && isServicePlayingThisPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when the view was dropped, nothing is stored yet, or
				// it shows "no track", so it does not overwrite a newer title.
				if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// -1 from getPosition or getDuration displays as 0:00.
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTime(TimeFormat.format(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				// Starts the one-second progress updates while playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is attached again on each call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only while the service plays this playlist;
					// programmatic setProgress calls do not seek.
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isServicePlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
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

			updatePlayButtons(audioService.isPlaying());
		}
		else
		{
			// Resets to the idle state and redraws rows that may show old playback.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED leads to
		// expandPlaylist.
		Intent intent = new Intent("com.privator.five_lights.Audio535279.PlaylistManager.action.LOAD", null, this, Audio535279_PlaylistManager.class);

		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535279_playlist.json");
		// Max age in milliseconds, passed through for the manager to apply.
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.privator.five_lights.Audio535279.PlaylistManager.action.SAVE", null, this, Audio535279_PlaylistManager.class);

		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535279_playlist.json");

		// The playlist goes through the manager's static slot before the save request is started.
		Audio535279_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updatePlayButtons(boolean blnPlaying)
	{
		// Pause shows only when playing this playlist; otherwise play shows. Exactly one of them
		// is visible once both exist.
		boolean blnIsThisPlaylist = blnPlaying && isServicePlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (blnIsThisPlaylist)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (blnIsThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			// SHUFFLE keeps the current drawable and turns it accent; the other cases reset the
			// drawable and use the tint.
			switch (mode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// ONE_TRACK has its own drawable. ALL_TRACKS uses the plain icon in accent, and OFF
			// uses the tint.
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The later setColorFilter call sets the filter that stays in effect.
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg)
	{
		// Empty or null messages show nothing.
		if ((msg != null) && (msg.length() > 0))
		{
			// A single Toast instance is reused, with its text updated on each call.
			if (toast == null)
			{
				toast = Toast.makeText(Audio535279.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTime(String msg)
	{
		// Looked up lazily and cached, like the current-time view.
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(msg);
		}
	}

	private void setCurrentTime(String msg)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(msg);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText mirrors the title so it survives recreation and can be compared with the "no
		// track" text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void stopBlinking()
	{
		if (blinkController != null)
		{
			// Acts only once the current-time view exists, and leaves it visible.
			if (timeCurrentView != null)
			{
				blinkController.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isCachedFileValid(String path)
	{
		// Valid means a non-empty path whose file, as mapped by the cache service, exists on disk.
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
	}

	// Hands the given playlist to the service, carrying over its current track and playback state.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers set playlist to newPlaylist first, so the equality check below compares the
		// service's playlist with the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds this same playlist, no index is carried over;
				// only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// The service is playing a different playlist, so nothing is handed over.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's index is kept if it still points at the playing item.
					// Otherwise the item is looked up in the new playlist, first as an item, then
					// by URL.
					int index = servicePlaylist.getCurrentIndex();
					// -1 or a mismatch triggers the search below.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is not found stays -1 and fails this check, so the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service ends up with the new playlist, starting from index 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles each track's cache entry with the files on disk and the service's playback, off
	 * the main thread; onPostExecute redraws the list if anything changed.
	 */
	final class CacheStateTask extends AsyncTask
	{
		Audio535279 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			// Skips the redraw after cancellation or once the view is gone.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Works through the activity reference set by cacheServiceConnection.
			boolean blnChanged = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Caching and auto-download settings are read once per run.
				boolean blnCacheEnabled = CacheSettings.isCacheEnabled();
				boolean blnAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The current item is taken only when the service plays this playlist.
					boolean blnIsCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// The placeholder from AudioItem.empty() does no harm, since blnIsCurrentUri
					// is only used together with blnIsCurrentPlaylist.
					AudioItem currentItem = blnIsCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					blnChanged = false;

					// Stops early once the task is cancelled.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean blnIsCurrentUri = item.isSameTrack(currentItem);

							// Only tracks the cache service already tracks are reconciled.
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Pinned entries are unpinned when caching is off or the file is gone.
								if (cacheItem.pinned)
								{
									// A pinned entry stays pinned only while caching is enabled
									// and its file exists.
									if (!(blnCacheEnabled && activity.isCachedFileValid(cacheItem.path)))
									{
										// file no longer valid
										activity.audioCacheService.setPinned(uri, false);
										blnChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry with a valid file becomes pinned;
									// otherwise it resets to NONE. Either way the row changes.
									if (blnCacheEnabled && activity.isCachedFileValid(cacheItem.path))
									{
										// file cache is still valid
										activity.audioCacheService.setPinned(uri, true);
									}
									else
									{
										// file is no longer valid
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									blnChanged = true;
								}

								// State read again after the updates above, for the queue and
								// playback checks.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded when auto-download is on and the
								// item is cacheable and not live.
								if (blnAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.audioCacheService.download(item.url);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!blnIsCurrentPlaylist || !blnIsCurrentUri))
								{
									// An entry marked playing or streaming that is no longer the
									// current track becomes STOPPED.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									blnChanged = true;
								}
							}

							// The current track's entry mirrors the service state: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (blnIsCurrentPlaylist && blnIsCurrentUri)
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
									// Neither playing nor paused: the entry is left alone and not
									// counted as changed.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								blnChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the service, only the pin and download reconciliation runs.
					int count = activity.playlist.size();
					blnChanged = false;

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A valid pin is skipped; an invalid one is unpinned.
								if (cacheItem.pinned)
								{
									if (blnCacheEnabled && activity.isCachedFileValid(cacheItem.path))
									{
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								}
								else
								{
									// Only DOWNLOADED entries change: pinned if the file is valid,
									// reset to NONE if not.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (blnCacheEnabled && activity.isCachedFileValid(cacheItem.path))
									{
										activity.audioCacheService.setPinned(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								blnChanged = true;
							}
						}
					}
				}
			}

			// Boxed for onPostExecute.
			return new Boolean(blnChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts: adopts loaded or expanded playlists, expands
	 * when no saved copy exists, and hides the progress after an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			String action = intent.getAction();

			if ("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: the new playlist goes back to the
				// service only if the service had none or held one matching the old one.
				boolean blnIsServicePlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					blnIsServicePlaylist = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// The manager's static slot holds the result; a null there leaves the screen
				// unchanged.
				Playlist tempPlaylist = Audio535279_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Applies the saved modes first, then syncs the service's index and state into
					// the new playlist.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded playlist back through the manager.
					savePlaylist();

					// The service receives the new object only if it was using this screen's
					// playlist.
					if (blnIsServicePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
					if ((audioService != null) && isServicePlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// if not there, expand now
				expandPlaylist();
			}
			else if ("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as PLAYLIST_LOADED but with no save here, since the expand request
				// asks the manager to save.
				boolean blnIsServicePlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					blnIsServicePlaylist = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio535279_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (blnIsServicePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the refresh progress whether or not a playlist came back.
				hideRefreshItem();
			}
			else if ("com.privator.five_lights.Audio535279.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						// Only an expansion error changes the UI, by ending the progress shown for
						// it.
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
