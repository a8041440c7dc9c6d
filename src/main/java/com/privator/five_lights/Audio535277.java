package com.privator.five_lights;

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

public class Audio535277 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
	 * the "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created once by showToast and reused, so a new message replaces the text of the toast
	 * already on screen instead of queuing another one.
	 */
	private Toast toast = null;

	/**
	 * This starting value stands until applyColors runs from onCreate and replaces it when the
	 * toolbar theme attribute resolves to a nonzero id, or when a swatch colour arrives through
	 * onToolbarSwatchReady.
	 */
	private int primaryTint = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their idle state; applyColors derives it from
	 * primaryTint, and updateShuffleButton and updateRepeatButton switch an indicator to
	 * primaryTint when its mode is active.
	 */
	private int secondaryTint = -536870913;
	/**
	 * Foreground swatch colour, which onToolbarSwatchReady paints as the music controls
	 * background.
	 */
	private int swatchColor;

	/**
	 * Both service references come from the binders in the connection callbacks and stay null
	 * until then, so every use below checks them first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound is set when the connection arrives; serviceBinding is set whenever bindService
	 * is called and is cleared only in onStop. Together they stop onStart from binding twice and
	 * tell onStop that an unbind is owed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These flags are read both when the context menu is built and again when one of its items is
	 * handled, so a disabled entry is also ignored if its group id arrives anyway.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Flipped on every BlinkTimer tick to alternate the current-time label between shown and
	 * hidden.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * screen; showTrackInfo and onPrepareDialog use it to touch dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * One refresh task per cache-service connection; onStop cancels it because it reads this
	 * activity's fields from a background thread.
	 */
	private CacheRefreshTask cacheTask;
	private boolean cacheConnected;

	/**
	 * -1 means not yet looked up; onCreate fills it from AppConfig and the share paths pass it to
	 * AppConfig.getAppName as a fallback message.
	 */
	int appNameIndex = -1;
	/**
	 * While a permission is outstanding these hold the context menu group (1, 2 or 3) and the
	 * track position it applies to; both go back to -1 when the request is finished, refused or
	 * cancelled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when startRefreshing runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner once the item is there, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; true only for an expandable playlist,
	 * and kept in the saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private int lastRotation = -1;
	/**
	 * Track requested by the launching intent, or -1. It is consumed once, when both the playlist
	 * and the service exist, in onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows; after a hand-over in onServiceConnected it can be the very
	 * object the service holds.
	 */
	private Playlist playlist;
	/**
	 * Last text given to setStatusText, kept even when no title view exists yet so it can be saved
	 * and compared with the no-track placeholder.
	 */
	private String statusText;

	/**
	 * Null until the options menu is built and also when the refresh item was removed, in which
	 * case startRefreshing only records a flag.
	 */
	private MenuItem refreshMenuItem;

	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;

	private ServiceHolder selectedTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState to fill the fields and read the scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings are the content of dialog 2; they are saved in onSaveInstanceState and
	 * restored in onCreate so a recreated dialog shows the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * The lookup running for dialog 3 and the item it is about. The item is saved as a parcelable,
	 * so after recreation onCreate sees a lookup in progress and treats the screen as recreated.
	 */
	AudioLoadTask trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * A live item whose uri equals this skips the HtmlInfoTask lookup. It is kept across
	 * recreation under LastBad7Html.
	 */
	volatile String lastBadHtml;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	    	// The binder exposes a reference to the service; everything below checks audioService
	    	// for null before using it, so an empty reference is tolerated.
	    	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	    	serviceBound = true;

		    updateSeekBar();
		    // Resumes the blinking time label when the service is paused on this screen's list,
		    // since the blink state does not survive the screen being rebuilt.
		    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		    	startTimeBlink();
		    }

		    // Three outcomes: a non-empty service list that matches ours replaces the local list
		    // so both sides and the adapter share one object; a null or empty service list is
		    // given ours; a non-empty list that does not match is left alone, so the service keeps
		    // playing another list.
		    if (playlist != null && audioService != null) {
				Playlist audioServiceList = audioService.getPlaylist();
				if (audioServiceList != null && audioServiceList.size() != 0) {
					if (playlist.matches(audioServiceList)) {
						playlist = audioServiceList;
						// startIndex is set to 0 here, as at every other hand-over in this class.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServiceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the intent wins over autoPlayPending, and both are
				// cleared so the auto-play happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
		    }

			// Refreshes the shuffle and repeat indicators from the stored modes now that the
			// service is available.
			updateModeButtons();
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
	    	serviceBound = false;
	    }
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	    	// The cache index file is loaded first and this screen's cache file selected before
	    	// the refresh task starts, because the task reads cache records for every playlist
	    	// item.
	    	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	    	cacheConnected = true;
	    	cacheService.load("audio_cache.dat");
	    	cacheService.selectFile("Audio535277_cache.dat");
	    	cacheTask = new CacheRefreshTask();
	    	cacheTask.activity = Audio535277.this;
	    	cacheTask.execute();
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
	    	cacheConnected = false;
	    	selectedTask = null;
	    }
	};

	// Toggles the current time label to make it blink while paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

	    @Override
	    public final void run() {
	        // Each tick flips visibility; timeBlinkVisible starts false, so the first tick hides
	        // the label, the second shows it, and so on until resetTimeBlink forces it visible.
	        if (currentTimeView != null) {
	            if (timeBlinkVisible) {
	            	currentTimeView.setVisibility(View.VISIBLE);
	            } else {
	            	currentTimeView.setVisibility(View.INVISIBLE);
	            }
	            timeBlinkVisible = !timeBlinkVisible;
	        }
	    }
	});

	private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
		    // The runnable re-posts itself every 1000 ms only while the service reports playing,
		    // so pausing or stopping ends the loop without an explicit cancel.
		    if (audioService != null) {
			    if (seekBar != null) {
			        int position = audioService.getPosition();

				    // A position of -1 means the service has none; the label then shows 0:00
				    // instead of a formatted time.
				    if (position != -1) {
		                seekBar.setProgress(position);
				        setCurrentTime(TimeFormat.format(position));
				    } else {
			            seekBar.setProgress(position);
	                    setCurrentTime("0:00");
				    }
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater, 1000L);
	                }
			    }
		    }
        }
	};

	/**
	 * Background reconciliation of each playlist item's cache record with the files on disk and
	 * with what the service is playing; it returns whether any record changed so the UI thread can
	 * redraw the list. The activity field must be set before execute, as the cache connection
	 * does.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
		Audio535277 activity;

		@Override
		protected final void onPostExecute(Boolean refreshNeeded) {
			// Skipped once cancelled, because onStop cancels the task and the list may no longer
			// be on screen.
			if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
		        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			}
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentList = activity.playlist;
			boolean refreshNeeded = false;

			if (currentList != null && activity.cacheService != null) {
				// Caching disabled means pinned files are treated as missing; when auto-download
				// is enabled, queued items are sent for download below.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cleanQueue = CacheSettings.isAutoDownloadEnabled();

				// With a service present, playback states are also reconciled; without one, only
				// the pinned and downloaded records are checked.
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a list the service is not playing, AudioItem.empty() stands in as the
					// current item so no row compares as the current track.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listCount = activity.playlist.size();
					for (int i = 0; i < listCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String itemUri = audioItem.url;
						boolean isCurrentItem = audioItem.isSameTrack(currentItem);

						if (activity.cacheService.isTracked(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							// Example: a pinned record whose file is gone, or any pinned record
							// while caching is off, is unpinned; a downloaded record with its file
							// present is pinned, and without its file is reset to NONE. Each of
							// these marks the list for redraw.
							if (cacheItem.pinned) {
								if (!(cacheEnabled && activity.isCachedPathExists(cacheItem.path))) {
									activity.cacheService.setPinned(itemUri, false);
									refreshNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedPathExists(cacheItem.path)) {
									activity.cacheService.setPinned(itemUri, true);
								} else {
									activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
								}
								refreshNeeded = true;
							}
							CacheItem.CacheState dlState = cacheItem.state;
							// Queued items start downloading only when cacheable and not live; a
							// PLAYING or STREAMING record that is not the service's current track
							// on this list is moved to STOPPED.
							if (cleanQueue && dlState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.source.isLive()) {
									activity.cacheService.download(audioItem.url);
								}
							} else if ((dlState == CacheItem.CacheState.PLAYING
									|| dlState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentItem)) {
								activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
								refreshNeeded = true;
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing, or
						// PAUSED while paused; in any other state the continue skips both the
						// write and the redraw flag.
						if (isCurrentList && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) continue;
								activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
							}
							refreshNeeded = true;
						}
					}
				} else {
					// Without a service only the pinning rules run; each continue leaves a record
					// that already agrees with the disk untouched and does not request a redraw.
					int listCount = activity.playlist.size();
					for (int i = 0; i < listCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String itemUri = audioItem.url;

						if (activity.cacheService.isTracked(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							if (cacheItem.pinned) {
								if (cacheEnabled && activity.isCachedPathExists(cacheItem.path)) continue;
								activity.cacheService.setPinned(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (cacheEnabled && activity.isCachedPathExists(cacheItem.path)) {
									activity.cacheService.setPinned(itemUri, true);
								} else {
									activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
								}
							}
							refreshNeeded = true;
						}
					}
				}
			}

			return new Boolean(refreshNeeded);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Posted to the handler so the dialog switch runs on the activity's thread: dialog 3, the
	 * progress spinner, is removed and dialog 2 is shown with the fields set here. The task and
	 * item are cleared first so a finished lookup is not saved and restarted on recreation.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata data) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);

					// ShoutcastMetadata.empty() is compared by identity and treated like null: the title
					// is shown alone, with no listener block.
					if (data != null && data != ShoutcastMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// Example: a track titled "Song" whose stream reports "Live Set" gets
						// "Song", two line separators, then "Live Set"; an empty stream title
						// leaves the track title alone.
						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + data.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The listener block is one string joined by the platform line separator:
						// online or offline status, current and unique listeners, peak, maximum
						// and bitrate.
						trackInfoShoutcast = getString(data.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners),
										Integer.valueOf(data.uniqueListeners))
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners))
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners))
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared because this path has no such data, and
					// onPrepareDialog hides any empty section.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields must be set before showDialog, because onPrepareDialog builds the
					// dialog's views from them.
					showDialog(2);
					isNewTrack(item.url);
				}
			});
		}
	}

	/**
	 * Returns "audio_event", built from the activity type name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Answers whether a live item's uri should be looked up: false for a null uri or one equal to
	 * lastBadHtml, true otherwise.
	 */
	private boolean isNewTrack(String lastHtml) {
		if (lastHtml == null) return false;
		if (lastHtml.equals(lastBadHtml)) return false;

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio535277_activity_title);

		// The stub is swapped for the music controls layout; NO_ID lets the inflated view keep the
		// id from its own layout instead of taking one from the stub.
		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View inflated = musicControlsView.inflate();
			if (inflated == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields and found lazily again by
		// setPlayPauseVisible, since other code paths can reach them before or without this
		// lookup.
		if (playButton == null) {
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

		// There is no null check here: the layout must contain R.id.recycler, because many methods
		// below dereference recyclerView directly.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameIndex == -1) {
			appNameIndex = AppConfig.getAppNameIndex(this);
		}

		boolean recreated;
		// recreated becomes true when the track info dialog was showing or a lookup was in flight;
		// loadPlaylist below then passes a maximum age of 0 instead of one day.
		if (savedInstanceState != null) {
			recreated = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = recreated;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				recreated = true;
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
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			recreated = false;
		}

		Intent intent = getIntent();
		// The launching extras are read only on a fresh start, so a screen rebuilt after rotation
		// does not auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Three cases: manager idle and list expandable, load the saved JSON; manager idle and not
		// expandable, build the list straight from resource arrays; manager busy, wait for its
		// broadcast, restoring the spinner if it is expanding.
		if (!Audio535277_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio535277_track_types, R.array.Audio535277_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start passes 86400000 ms, one day, as the maximum age; a
				// recreation while the info dialog is up or a lookup is pending passes 0.
				loadPlaylist(!showingTrackInfo && !recreated
						? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The asset folder path must match the one used by expandPlaylist and by the asset
				// lookup in onPrepareDialog, which all open files relative to it.
				builder.folder = "Audio535277/playlist_976081_841869_535277";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio535277_track_files,
						R.array.Audio535277_track_titles, R.array.Audio535277_track_descriptions,
						R.array.Audio535277_track_types);
				// Shuffle and repeat come from the shared preferences, so every fresh list starts
				// in the modes the user last chose.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On recreation the saved expandable and refresh flags stand; only a fresh start
			// recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio535277_track_types, R.array.Audio535277_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio535277_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

		// Passing -1 makes applyColors take the tints from the toolbar theme until a swatch
		// arrives.
		applyColors(-1);
	}

	// -1 takes the tint from the toolbar theme
	private void applyColors(int primary) {
		if (primary == -1) {
			int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryTint = ThemeUtils
						.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeId));
			}
		} else {
			primaryTint = primary;
		}

		// The secondary tint starts equal to the primary and is replaced by the theme's secondary
		// colour derived from that primary when the toolbar theme resolves.
		secondaryTint = primaryTint;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this,
					themeId), primaryTint);
		}

		// Buttons and labels take the primary tint, while the shuffle and repeat indicators take
		// the secondary tint as their idle colour.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryTint);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchFgColor, int swatchBgColor) {
		// A foreground value of -1 means no swatch colour, leaving the controls background as it
		// was; a background of -1 passed on makes applyColors fall back to the theme.
		if (swatchFgColor != -1) {
			swatchColor = swatchFgColor;
		    LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
		    if (layout != null) {
		    	layout.setBackgroundColor(swatchColor);
		    }
		}
		applyColors(swatchBgColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio535277_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when no binding is active or pending; PLAYER_TYPE 0 is sent with the start
		// action.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.privator.five_lights.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, matching the unconditional
		// unbind in onStop.
		bindService(new Intent("com.privator.five_lights.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so every start and stop pair registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.privator.five_lights.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.privator.five_lights.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.privator.five_lights.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.privator.five_lights.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.privator.five_lights.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.privator.five_lights.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		// At this point the service may not be connected yet; onServiceConnected calls
		// updateSeekBar again once it is.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from the stopped state: an expansion the manager finished meanwhile is
		// reapplied by expanding again, and a saved list is reloaded with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio535277_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written on every pause, so refreshList can
        // restore the scroll position later.
        savePlaylistState();
        configChanging = false;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The save is skipped while the manager reports it is saving or expanding, so a second
			// job is not started over one already running.
			if (!Audio535277_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The refresh task is cancelled before the cache service is unbound, because it
		// dereferences cacheService from its background thread.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A binding still connecting is undone too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);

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
		// Dropping the cached title view forces the next updateSeekBar to rewrite the status text
		// from the service, and the seek bar is found again on the next start.
		titleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		// A track info lookup still running is cancelled so it cannot report to a destroyed
		// screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// The paused-time blink ticks on the main looper; it ends with the screen.
		blinkController.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being rebuilt for a configuration change; onPause resets the
		// flag.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item under lookup is saved only while a lookup is pending; onCreate takes its
		// presence as a sign of recreation.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view and written only while the
		// info dialog is showing; otherwise onCreate restores the default of 0.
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

	/**
	 * Asks the playlist manager to load the saved JSON if it is younger than the given age; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.privator.five_lights.Audio535277.PlaylistManager.action.LOAD",
				null, this, Audio535277_PlaylistManager.class);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535277_playlist.json");
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.privator.five_lights.Audio535277.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio535277_PlaylistManager.class);
		// The manager's static slot is seeded with a track-less list carrying this screen's
		// folder, modes and id, and the intent carries the resource array ids to fill it from; the
		// result comes back as PLAYLIST_EXPANDED and is then saved to the JSON file.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio535277/playlist_976081_841869_535277";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio535277_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535277_track_files);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535277_track_titles);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535277_track_descriptions);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535277_track_types);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535277_playlist.json");
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner until the expansion broadcast or an expansion error stops it.
		startRefreshing();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's list, so another
			// list's playback never moves these controls.
			if (!isCurrentPlaylist()) return;

			if ("com.privator.five_lights.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.privator.five_lights.extra.STATE");
				intent.getIntExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);

				// The state name is parsed with Enum.valueOf, so a missing or unknown name throws
				// instead of reaching the default case.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					setPlayPauseVisible(false);
					resetTimeBlink();
					// Stopping clears the status line unless it already shows the no-track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;
				case Playing:
					updateSeekBar();
					setPlayPauseVisible(true);
					resetTimeBlink();
					break;
				case Paused:
					setPlayPauseVisible(false);
					startTimeBlink();
					break;
				default:
					break;
				}

				// Every state change redraws the rows so their per-track playback indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.privator.five_lights.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.privator.five_lights.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows the no-track placeholder; a non-empty text while
				// the service is stopped and the status holds something other than the placeholder
				// becomes blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setStatusText(text);
			}
			else if ("com.privator.five_lights.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.privator.five_lights.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.privator.five_lights.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.privator.five_lights.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the list shown before replacement: true when a service exists
				// and its list is null or matches ours, false when there is no service or it holds
				// a different list.
				boolean isCurrentList = audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)) ? false : true;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is handed over through the manager's static slot rather than the
				// broadcast intent.
				Playlist audioServiceList = Audio535277_PlaylistManager.getLastPlaylist();

				if (audioServiceList != null) {
					playlist = audioServiceList;
					// The stored shuffle and repeat modes override whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeButtons();
					// The freshly loaded list is written back through the manager, which also
					// refreshes the saved file.
					savePlaylist();
					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				    updateSeekBar();
				    if (audioService != null && isCurrentPlaylist()
				    		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				    	startTimeBlink();
				    }
				}
			} else if ("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from resources by expansion.
				expandPlaylist();
			} else if ("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentList = audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)) ? false : true;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist audioServiceList = Audio535277_PlaylistManager.getLastPlaylist();

				if (audioServiceList != null) {
					playlist = audioServiceList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeButtons();
					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops after an expansion broadcast whether or not a list was found
				// in the slot.
				stopRefreshing();
			} else if ("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.privator.five_lights.Audio535277.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.privator.five_lights.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// The status name is parsed with Enum.valueOf; only an expansion error stops
					// the spinner, while save and load errors return with no visible change.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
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

	private boolean hasTelephony() {
		boolean result;
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Without a TelephonyManager the device is assumed to have telephony; otherwise any phone
		// type other than NONE counts.
		if (telephonyMgr == null) {
			result = true;
		} else {
			if (telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	private String getRingtoneTypeName(int type) {
        String typeName = "";

        // Accepts exactly 1, 2 and 4, the values setRingtone receives; any other value throws
        // IllegalArgumentException.
        switch (type) {
        case 1:
            typeName = getString(R.string.ringtone);
            break;

        case 2:
            typeName = getString(R.string.notification_sound);
            break;

        case 4:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop drops the cached
		// reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

	    if (seekBar != null) {
		    if (audioService != null && isCurrentPlaylist()) {
			    seekBar.setEnabled(true);
			    if (audioService.hasTrack()) {
			    	seekBar.setMax(audioService.getDuration());

				    // The status is refreshed from the service when the title view has not been
				    // found since onStop or playTrack dropped it, when there is no status yet, or
				    // when it shows the no-track placeholder.
				    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				    	setStatusText(audioService.getNowPlayingText());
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
				    // Starts the progress loop only while playing; the runnable then keeps itself
				    // going each second.
				    if (audioService.isPlaying()) {
				    	seekBar.postDelayed(progressUpdater, 1000L);
				    }
			    } else {
			    	seekBar.setProgress(0);
			    }
			    // A new listener replaces the old one on every call; only user drags seek, and
			    // only on the service's current list, while the time label follows any user drag.
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    	@Override
			    	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	                    if (fromUser && audioService != null) {
	                    	if (isCurrentPlaylist()) {
	                    		audioService.seekTo(progress);
	                    	}
	                    	setCurrentTime(TimeFormat.format(progress));
	                    }
	                }

			    	@Override
	                public final void onStartTrackingTouch(SeekBar bar) {
	                }

			    	@Override
	                public final void onStopTrackingTouch(SeekBar bar) {
	                }
			    });
			    // Shows pause while the service plays this list, play otherwise.
			    setPlayPauseVisible(audioService.isPlaying());
		    } else {
			    // With no service, or a service playing another list, every control is reset and
			    // the rows are redrawn without playback indicators.
			    seekBar.setEnabled(false);
			    seekBar.setProgress(0);
			    setPlayPauseVisible(false);
			    setCurrentTime("0:00");
			    setTotalTime("0:00");
			    setStatusText(getString(R.string.no_track));
			    resetTimeBlink();
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
		    }
	    }
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when no row is fully visible; refreshList
			// scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", index);
	    			if (playlist != null) {
	    				editor.putString("playerState", playlist.playbackState.name());
	    				editor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
	    			editor.commit();
	    		}
	    	}
		}
    }

    private void savePlaylist() {
		Intent intent = new Intent("com.privator.five_lights.Audio535277.PlaylistManager.action.SAVE",
				null, this, Audio535277_PlaylistManager.class);
		intent.putExtra("com.privator.five_lights.PlaylistManager.extra.FILENAME", "Audio535277_playlist.json");
		// The list travels to the manager through its static slot, not the intent, so the slot is
		// filled before the service is started.
		Audio535277_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
    }

	private boolean isCurrentPlaylist() {
		// False when either side is null; otherwise Playlist.matches decides whether the service
		// is working on this screen's list.
		boolean result = audioService == null || playlist == null ?
				false : playlist.matches(audioService.getPlaylist());

		return result;
	}

	private void setPlayPauseVisible(boolean playing) {
		// Example: playing on this list shows pause and hides play; playing another list, paused
		// or stopped shows play and hides pause.
		boolean onCurrentTrack = false;

		if (playing) {
			if (isCurrentPlaylist()) {
				onCurrentTrack = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (onCurrentTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (onCurrentTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    boolean result = true;

	    // Share is pinned to the toolbar with its own icon when enabled and removed otherwise.
	    if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
	    } else {
	    	menu.removeItem(R.id.share);
	    }
		// Once the refresh item exists, a spinner requested earlier by startRefreshing is started
		// now.
		if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) startRefreshing();
		} else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}

	    // The base class adds its own items; both its result and this one must be true for the
	    // menu to show.
	    result = super.onCreateOptionsMenu(inflater, menu, true) && result;

	    return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null) {
		        // Check marks are taken from the stored modes, so they match the indicators even
		        // before a playlist exists.
		        MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
		        		R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (selectedItem != null) {
		            selectedItem.setChecked(true);
		        }
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem selectedItem;
				int selectedId = R.id.repeat_mode_off;

				// Any repeat mode other than ONE_TRACK and ALL_TRACKS leaves the off entry
				// checked.
				switch (mode) {
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
		        selectedItem = repeatMenu.findItem(selectedId);
		        if (selectedItem != null) {
		            selectedItem.setChecked(true);
		        }
			}
		}
	    boolean result = super.onPrepareOptionsMenu(menu);

	    return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;

	    switch (item.getItemId()) {
	    // This entry always answers with the no-current-track message.
	    case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
	    case R.id.refresh:
	    	// A manual refresh saves the scroll position first, then rebuilds the list by
	    	// expansion with the spinner running.
	    	savePlaylistState();
	    	expandPlaylist();
	    	getEventName();
	    	getActivityTitleForAnalytics();
			result = true;
			break;
	    case R.id.repeat_mode_all:
	    	// Repeat changes need a playlist; without one the item falls through to the base
	    	// class.
	    	if (playlist == null) break;
	    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    	result = true;
	        break;
	    case R.id.repeat_mode_off:
	    	if (playlist == null) break;
	    	setRepeatMode(Playlist.RepeatMode.OFF, null);
	    	result = true;
	        break;
	    case R.id.repeat_mode_single:
	    	if (playlist == null) break;
	    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    	result = true;
	        break;
	    case R.id.share:
			String message = "";

			// A prepared service supplies the now-playing text plus a shareable uri. Otherwise the
			// playlist's current item is described. An empty message falls back to the app
			// name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					// Example: now-playing text "Song" with a visible url gives the listening_to
					// text for "Song", a space, then the url.
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showUrl()) {
					if (message.length() > 0) message += " ";
					message += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}
			String text = message.length() == 0
					? getString(R.string.listening_to, AppConfig.getAppName(this, appNameIndex)) : message;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
	    	break;
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	// Shuffle changes are applied here and still reported as unhandled, so the base class
	    	// sees the item as well.
	    	result = false;
	        break;
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	result = false;
	        break;
		case R.id.stop:
			if (audioService != null) {
				// Stopping goes through the service's own stop action so the service handles its
				// own shutdown.
				Intent audioIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());

				startService(audioIntent);
			}

			result = true;
			break;
	    default:
	    	result = false;
	    	break;
	    }

	    // Anything not handled above goes to the base class.
	    if (!result) {
	    	result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position means no row and is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The local index moves first, so the selection survives even when no service is
			// connected.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The service is told only when the adapter has an item at this position and a service
		// exists; the service gets this list and the play intent carries the position.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view forces updateSeekBar to rewrite the status from the new
			// track.
			titleView = null;
			// If the connection has not arrived, the play intent is also bound; updateSeekBar then
			// runs from onServiceConnected instead of here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The item id is the track position and the group id encodes the action: 6 info, 1
		// ringtone (offered only with telephony), 2 notification sound, 3 alarm sound, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			int theId = position;

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, theId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, theId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, theId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, theId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, theId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int theId = item.getItemId();

		// An id of -1 carries no track position and goes straight to the base class.
		if (theId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem theItem = playlist.getItem(theId);
				if (theItem != null) {
					theItem.source.isLive();
					// Dialog 3 is the progress spinner; its onPrepareDialog starts the lookup for
					// this item.
					trackInfoItem = theItem;
					showDialog(3);
				}
			}
			return true;
		}

	    switch (groupId) {
	    case 1:
	    	if (ringtoneMenuEnabled) {
		    	// The permission chain runs write-settings first, which onActivityResult
		    	// continues, and storage second; the menu group travels as the pending request.
		    	if (canWriteSettings()) {
					checkStoragePermission(1, theId);
		    	} else {
		    		checkWriteSettingsPermission(1, theId);
		    	}
	    	}
	        break;
	    case 2:
	    	if (notificationMenuEnabled) {
		    	if (canWriteSettings()) {
					checkStoragePermission(2, theId);
		    	} else {
		    		checkWriteSettingsPermission(2, theId);
		    	}
	    	}
	        break;
	    case 3:
	    	if (alarmMenuEnabled) {
		    	if (canWriteSettings()) {
					checkStoragePermission(3, theId);
		    	} else {
		    		checkWriteSettingsPermission(3, theId);
		    	}
	    	}
	        break;
	    case 4:
	    	if (shareMenuEnabled) {
		    	Intent intent = null;
		    	if (playlist != null) {
		    		AudioItem theItem = playlist.getItem(theId);
		    		if (theItem != null) {
		    			// The shared text is the item's description wrapped in the listening_to
		    			// text, with the app name as fallback when it is empty.
		    			String description = describeItem(theItem);
		    			String text = description.length() == 0
		    					? getString(R.string.listening_to, AppConfig.getAppName(this, appNameIndex))
		    					: description;
		    			intent = new Intent(Intent.ACTION_SEND);
		    			intent.setType("text/plain");
		    			intent.putExtra(Intent.EXTRA_TEXT, text);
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
	    case 11:
	    	// Play a remote track once it has been downloaded to the cache
    		if (playlist != null) {
		    	AudioItem theItem = playlist.getItem(theId);
		    	if (theItem != null && theItem.isCacheable() && !theItem.source.isLive()) {
	    			// Each PendingIntent gets a fresh request code from IdGenerator, so two
	    			// requests with otherwise equal intents stay distinct instead of replacing
	    			// each other.
	    			int eventId = IdGenerator.nextId();
	    			Playlist sourceList = playlist;
	    			String title = theItem.title;
					Intent serviceIntent = new Intent("com.privator.five_lights.audio.action.PLAY", null, this, AudioService.class);

		    		serviceIntent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", theId);
					serviceIntent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
					if (sourceList != null) {
						serviceIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_ID", sourceList.id);
					}
					serviceIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_MANAGER_PREFIX",
							Audio535277_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						serviceIntent.putExtra("com.privator.five_lights.extra.TITLE", title);
					}
					// A nested PendingIntent that reloads the playlist JSON travels with the play
					// intent, together with the playlist id and the manager's action prefix.
					Intent loadIntent = Audio535277_PlaylistManager.createLoadIntent(this, "Audio535277_playlist.json");
					serviceIntent.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
		    		PendingIntent pendingIntent = PendingIntent.getService(this, eventId, serviceIntent, 0);
		    		if (pendingIntent != null) {
						// A bound cache service starts the download directly with the play intent;
						// otherwise the cache service is started with a DOWNLOAD intent carrying
						// the same intent as AUTOPLAY_INTENT.
						if (cacheService != null) {
				    		cacheService.startDownload(theItem.url, false, true, pendingIntent);
						} else {
			    			Intent cacheIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD",
			    					null, getApplicationContext(), AudioCacheService.class);
				    		cacheIntent.putExtra("com.privator.five_lights.extra.FROM_URI", theItem.url);
				    		cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", true);
				    		cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT", pendingIntent);
				    		startService(cacheIntent);
						}
		                getEventName();
						getActivityTitleForAnalytics();
		    		} else {
		    			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    		}
		    	}
    		}
	        break;
	    case 12:
	    	// Downloads without playing afterwards; live and non-cacheable items are skipped.
	    	if (playlist != null) {
		    	AudioItem theItem = playlist.getItem(theId);
		    	if (theItem != null && theItem.isCacheable() && !theItem.source.isLive()) {
		    		if (cacheService != null) {
		    			cacheService.download(theItem.url);
		    		} else {
		    			Intent cacheIntent = new Intent("com.privator.five_lights.AudioCache.action.DOWNLOAD",
		    					null, getApplicationContext(), AudioCacheService.class);
		    			cacheIntent.putExtra("com.privator.five_lights.extra.FROM_URI", theItem.url);
		    			cacheIntent.putExtra("com.privator.five_lights.extra.AUTOPLAY", false);
		    			startService(cacheIntent);
		    		}
		    	}
	    	}
	    	break;
	    case 13:
	    	// Cancelling needs the bound cache service; without one nothing happens.
	    	if (playlist != null && cacheService != null) {
				AudioItem theItem = playlist.getItem(theId);
				if (theItem != null) {
		    		cacheService.cancelDownload(theItem.url);
				}
	    	}
			break;
		case 14:
			playTrack(theId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(theId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
	    case 16:
	    	// Pause and stop act only when the chosen row is the current track of the list the
	    	// service is playing.
	    	if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
	    			&& playlist.isCurrentIndex(theId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
	    case 17:
	    	if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
	    			&& playlist.isCurrentIndex(theId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
	    case 18:
	    	// Seek to start
	    	if (audioService != null && playlist != null) {
	    		boolean reset = false;

	    		// For the service's current track the player seeks to 0 and any cached progress is
	    		// reset; for another track only the stored progress is reset, and only with a
	    		// bound cache service. The rows are redrawn only when something was reset.
	    		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(theId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(theId), 0);
					}
					reset = true;
				} else if (cacheService != null) {
		    		cacheService.setProgress(playlist.getUri(theId), 0);
		    		reset = true;
				}
		    	if (reset) {
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null) adapter.notifyDataSetChanged();
		    	}
	    	}
	    	break;
	    case 19:
	    	if (playlist != null) {
		    	AudioItem theItem = playlist.getItem(theId);
		    	// Deletion goes through the bound cache service when there is one, otherwise
		    	// through a DELETE intent to the same service.
		    	if (theItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(theItem.url);
					} else {
						Intent cacheIntent = new Intent("com.privator.five_lights.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.privator.five_lights.extra.FROM_URI", theItem.url);
						startService(cacheIntent);
					}
		    	}
	    	}
			break;
	    default:
	    	return super.onContextItemSelected(item);
	    }

	    return true;
	}

	private void checkStoragePermission(int ringtoneType, int index) {
		// The pending pair is recorded before any dialog or request, because the callbacks read it
		// back instead of receiving it.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				// OK requests the permission with the menu group as request code; Cancel clears
				// the pending pair.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				    @Override
				    public final void onClick(DialogInterface dialog, int which) {
				        switch (which) {
				        case DialogInterface.BUTTON_POSITIVE:
				        	ActivityCompat.requestPermissions(Audio535277.this,
				        			new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				        			pendingPermissionRequest);
				            return;

				        default:
				        	pendingPermissionRequest = -1;
				        	pendingPermissionIndex = -1;
				        	return;
				        }
				    }
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				    @Override
				    public final void onCancel(DialogInterface dialog) {
				    	pendingPermissionRequest = -1;
				    	pendingPermissionIndex = -1;
				    }
				};
				showPermissionDialog(message, listener, cancelListener);
				return;
            }

            // The request code is the ringtone type and comes back in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

		// Menu group 3 maps to ringtone type 4, the alarm value getRingtoneTypeName accepts;
		// groups 1 and 2 pass through unchanged.
		switch (ringtoneType) {
		case 1:
			setRingtone(index, 1);
			break;
		case 2:
			setRingtone(index, 2);
			break;
		case 3:
			setRingtone(index, 4);
			break;
		default:
			break;
		}

		// Cleared after a direct call so a later permission result cannot replay this request.
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this).setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result entry is checked, since a single permission is requested;
                // request code 3 maps to ringtone type 4 as in checkStoragePermission.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingPermissionIndex, 4);
                }
                break;
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }

    	// The pending pair is cleared on every outcome, including codes passed on to the base
    	// class.
    	pendingPermissionRequest = -1;
    	pendingPermissionIndex = -1;
	}

	private boolean canWriteSettings() {
	    boolean result = true;

	    // Before API 23 writing system settings needs no runtime grant, so the check is treated as
	    // passed.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	result = Settings.System.canWrite(this);
	    }

	    return result;
	}

	// Asks the user for the system settings permission
	private void checkWriteSettingsPermission(int ringtoneType, int index) {
	    pendingPermissionRequest = ringtoneType;
	    pendingPermissionIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		        case DialogInterface.BUTTON_POSITIVE:
	            	// OK opens the system write-settings screen for this package; request code 50
	            	// brings the answer back to onActivityResult.
	            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	            	intent.setData(Uri.parse("package:com.privator.five_lights"));
	            	startActivityForResult(intent, 50);
		            return;

		        default:
		        	pendingPermissionRequest = -1;
		        	pendingPermissionIndex = -1;
		        	return;
		        }
		    }
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		    @Override
		    public final void onCancel(DialogInterface dialog) {
		    	pendingPermissionRequest = -1;
		    	pendingPermissionIndex = -1;
		    }
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// Dialog 2 shows the collected track info; OK or cancel both mark it as no longer showing,
		// so it is not restored after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface di, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			// Dialog 3 is an indeterminate spinner; cancelling it stops a running lookup and
			// removes the dialog so the next showDialog(3) builds a fresh one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// The dialog is filled only while showingTrackInfo is set and the view exists; each
			// section below is shown only when its text is non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						// An empty or null title shows the track_has_no_title string.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out its text;
							// scrolling before layout would have nothing to scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		} else if (id == 3) {
			// Three lookups: live items use HtmlInfoTask, assets AssetInfoTask with an opened file
			// descriptor, and everything else StreamMetadataTask; each listener later calls back
			// with the metadata.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live items go to HtmlInfoTask unless their uri equals lastBadHtml. In that
				// case unknown data is shown at once.
				if (item.source.isLive()) {
					if (isNewTrack(item.url)) {
						trackInfoItem = item;
						HtmlInfoTask shoutcastTask = new HtmlInfoTask(new Audio535277_TrackInfoLoadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}
				trackInfoItem = item;
				InfoListener listener = new Audio535277_TrackInfoListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.url;
						// Before the playlist is back after a restart, the folder it is built with is used.
						String folder = playlist != null ? playlist.folder : "Audio535277/playlist_976081_841869_535277";
						// Example: folder "a/b" and uri "x.mp3" open "a/b/x.mp3"; an empty or null
						// folder opens the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				StreamMetadataTask uriTask = new StreamMetadataTask(listener);
				trackInfoTask = uriTask;
				uriTask.execute(new String[]{item.url});
				return;
			}
			// With no item there is nothing to look up; the removal is posted so it runs after the
			// current showDialog call has finished.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    switch (requestCode) {
	        case 50:
	            if (canWriteSettings()) {
	            	// Once write-settings is granted the chain continues with the storage check
	            	// for the recorded group and position; a refusal clears them.
	            	if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
	            		checkStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
	            	}
	            } else {
	            	pendingPermissionRequest = -1;
	            	pendingPermissionIndex = -1;
	            }
	            break;
	    }
	    super.onActivityResult(requestCode, resultCode, intent);
	}

	private void setRingtone(int index, int ringtoneType) {
        // The external storage state must be "mounted" before anything is requested, with a
        // type-specific message otherwise.
        boolean storageReady = "mounted".equals(Environment.getExternalStorageState());

		if (storageReady) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					// Live streams cannot become a ringtone; a phone ringtone, type 1, is also
					// refused on a device without telephony.
					if (item.source.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();

						if (!hasTelephony && ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// type, and reports back through broadcasts to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.privator.five_lights.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.privator.five_lights.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
	}

	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = date != null && date.length() > 0;

				// Example: title "T" with album "A", no artist and year "Y" gives "T (A, Y)"; only
				// an artist gives "T (R)" for artist "R"; with none of the three the title stays
				// bare.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + date;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + date;
							}
						} else {
							if (hasYear) {
								title += date;
							}
						}
					}
					title += ")";
				}
				// A url the item allows to show is appended after a space.
				if (item.showUrl()) {
					if (title.length() > 0) title += " ";
					title += item.url;
				}
				result = title;
			} else {
				// Without a title the url alone is used; with neither, the empty result is still
				// wrapped in the listening_to text.
				String url = item.url;
				if (url != null && url.length() > 0) {
					result = item.url;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
	    	int id = v.getId();

	    	// Play hands this list to the service and starts the current index, or 0 without a
	    	// playlist.
	    	if (id == R.id.play) {
			    if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
			    }
	    	} else if (id == R.id.pause) {
			    if (audioService != null) {
			    	Intent intent = new Intent(audioService.getPauseAction(), null,
			    			this, audioService.getClass());

					startService(intent);
			    }
	    	} else if (id == R.id.stop) {
	    		if (audioService != null) {
			    	Intent intent = new Intent(audioService.getStopAction(), null,
	    					this, audioService.getClass());

					startService(intent);
			    }
	    	} else if (id == R.id.prev) {
	    		if (isCurrentPlaylist()) {
			    	// isCurrentPlaylist is true only with a service, so audioService is non-null
			    	// in this branch.
			    	Intent intent = new Intent(audioService.getPreviousAction(), null,
	    					this, audioService.getClass());

					startService(intent);
		    	} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		    	}
	    	} else if (id == R.id.next) {
		    	if (isCurrentPlaylist()) {
			    	Intent intent = new Intent(audioService.getNextAction(), null,
	    					this, audioService.getClass());
					startService(intent);
		    	} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		    	}
	    	} else if (id == R.id.indicator_shuffle) {
	    		Playlist.ShuffleMode shuffle = getShuffleMode();

	    		// The indicator toggles between sequential and shuffle and toasts the new state.
	    		if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	} else if (id == R.id.indicator_repeat) {
	    		Playlist.RepeatMode repeat = getRepeatMode();

	    		// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
	    		// toasting each new state.
	    		switch (repeat) {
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

	private void startRefreshing() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The flag is cleared whether or not the item existed, so a deferred spinner never starts
		// after a stop.
		startProgressWhenReady = false;
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setStatusText(String message) {
		// The text is recorded even when no title view is found, so it can be saved and compared
		// later.
		statusText = message;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	private void resetTimeBlink() {
	    // Does nothing until the time label has been found; otherwise it stops blinking and leaves
	    // the label visible.
	    if (blinkController != null && currentTimeView != null) {
	    	blinkController.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
	    }
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isCachedPathExists(String path) {
		// Empty or null paths count as missing; the cache service turns the stored path into a
		// file path before the existence check.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// Example: if the service's current index is -1, or its item there differs from
				// the item the service reports, the new list is searched for that item by
				// identity, then by url; an index still -1 leaves the new list's selection alone.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so rows show the correct state for the
				// new list.
				newList.playbackState = audioService.getPlaybackState();
			}
			// The service receives the new list even when it held none before.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	private void updateModeButtons() {
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and afterwards only given the new list, keeping the
		// recycler's state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535277));
		} else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePlaylistState, or row 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				// Example: autoPlayTrack 2 with the service stopped, or paused on another list,
				// plays track 2; if the service is playing, the request is dropped but still
				// cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending auto-play the method returns before clearing anything.
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPrefs() {
    	// Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
    	// per-activity preferences used for the list position.
    	SharedPreferences prefs = getSharedPreferences("com.privator.five_lights.AudioActivity", Context.MODE_PRIVATE);

    	return prefs;
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String textMessage) {
		// Applied to the service, the local list and the indicator, then persisted, so a new list
		// built later starts in the same mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatButton(repeat);

    	SharedPreferences prefs = getAudioPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", repeat.name());
    			editor.commit();
    		}
    	}

		// Indicator clicks pass a message for the toast; menu selections pass null and stay
		// silent.
		if (textMessage != null && textMessage.length() > 0) {
			showToast(textMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffle, String textMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			// Turning shuffle on reshuffles the local list and redraws it; switching to sequential
			// changes only the mode field here.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		Playlist audioServiceList = null;
		if (audioService != null) {
			audioServiceList = audioService.getPlaylist();
		}
		if (audioServiceList != null) {
			audioServiceList.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is reshuffled only when its order differs from the local
					// one, or when there is no local list.
					if (!audioServiceList.hasSameOrder(playlist)) {
						audioServiceList.shuffle();
					}
				} else {
					audioServiceList.shuffle();
				}
			}
		}
		updateShuffleButton(shuffle);

    	SharedPreferences prefs = getAudioPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", shuffle.name());
    			editor.commit();
    		}
    	}

		if (textMessage != null && textMessage.length() > 0) {
			showToast(textMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode result = null;

    	if (prefs != null) {
    		// The stored name, defaulting to OFF, is parsed first; the playlist, then the service,
    		// then OFF are consulted only when that yields null.
    		result = Playlist.RepeatMode.valueOf(
    				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}

    	if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
    	}

    	return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode result = null;

    	if (prefs != null) {
    		// The stored name, defaulting to SEQUENTIAL, is parsed first, with the same fallback
    		// order as getRepeatMode.
    		result = Playlist.ShuffleMode.valueOf(
    				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}

    	if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
    	}

    	return result;
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// Shuffle on only changes the tint to primary and keeps the current drawable.
				shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat
				// icon and is marked active by the primary tint.
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String textMessage) {
		if (textMessage != null && textMessage.length() > 0) {
			// The toast is made once with empty text and reused, so repeated clicks update one
			// toast in place.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(textMessage);
				toast.show();
			}
		}
	}
}
