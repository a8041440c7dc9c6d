/*
 * Plays one playlist at a time with a single MediaPlayer and reports to screens through local
 * broadcasts. Commands arrive as start intents, and playback then goes on asynchronously.
 * startTrack resets and prepares the player, onPrepared starts it, and onCompletion picks the next
 * index from the repeat mode. onError and data-source failures both go through fail. Every state
 * change goes through setState, which copies the state into the shared Playlist and broadcasts it.
 * A static instance lets the PlaylistManagers' worker-thread hooks post work onto the main thread.
 */
package com.privator.five_lights;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that plays the tracks of one playlist with a MediaPlayer. Screens bind to it, hand it
 * their playlist, send it the PLAY / PAUSE / STOP / NEXT / PREVIOUS actions, and follow its local
 * broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * State of the player. The names travel in the STATE extra and are read back with valueOf.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The action strings are private; screens get them through the get...Action methods.
     */
    private static final String ACTION_PLAY = "com.privator.five_lights.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.privator.five_lights.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.privator.five_lights.audio.action.STOP";
    private static final String ACTION_NEXT = "com.privator.five_lights.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.privator.five_lights.audio.action.PREVIOUS";

    /**
     * Extras of a PLAY intent. TRACK_INDEX picks the track and PLAYLIST_ID names the playlist.
     * PLAYLIST_LOAD_INTENT is a PendingIntent that starts loading a playlist the service does not
     * hold.
     */
    private static final String EXTRA_TRACK_INDEX = "com.privator.five_lights.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.privator.five_lights.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running instance, so that the static hooks the PlaylistManagers call can reach it.
     * Set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Index of the track that a pending auto-start plays.
     */
    public int startIndex;

    /**
     * A pending auto-start waits for onPlaylistLoaded of the playlist with pendingPlaylistId. It
     * is armed only by a PLAY for a playlist the service does not hold.
     */
    private boolean autoStart;
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Changed only through setState, so the playlist's copy and the STATE_CHANGED broadcast always
     * follow it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * One player serves the whole life of the service. It is reset between tracks and released
     * only in onDestroy.
     */
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the PlaylistManagers on their worker thread after a fresh load. A pending
     * auto-start for this playlist hands it to the player and plays startIndex, on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The field is read once, so the null check and the posted Runnable use the same instance
        // even if onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // This check runs on the main thread. A PLAY for another playlist, or
                // setAutoStart(false), that arrives after the load but before this runs still
                // takes effect. autoStart is cleared first, so a second load of the same playlist
                // does not start playback again.
                if (service.autoStart && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoStart = false;
                    service.setPlaylist(loaded);
                    service.play(service.startIndex);
                }
            }
        });
    }

    /**
     * Called by the PlaylistManagers on their worker thread after an expansion, with the playlist
     * as it was before. The expanded playlist reaches the service through the screen's
     * setPlaylist, so the track-less source is not used here.
     */
    public static void onPlaylistExpanded(Playlist sourceBeforeExpansion) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Tied to the main looper, so onPlaylistLoaded's posts from worker threads run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Set last, after handler and player exist, because onPlaylistLoaded uses service.handler
        // as soon as it sees the instance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so an instance set by a later onCreate is kept.
        if (instance == this)
            instance = null;
        // Drops posted auto-starts, so none runs after the player is released.
        handler.removeCallbacksAndMessages(null);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * A restart without an intent would have no playlist, so the service is not sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX, the playlist's current index is used, or 0 when no playlist is
            // held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without PLAYLIST_ID, or for the held playlist, plays at once. With no
            // playlist held, such a PLAY does nothing.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Download then play of a playlist the service does not hold: its manager loads
                // it and the load ends in onPlaylistLoaded, which plays startIndex.
                startIndex = index;
                pendingPlaylistId = playlistId;
                autoStart = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent, the auto-start stays armed and waits for a load started
                // elsewhere. A cancelled PendingIntent disarms it, since no load will follow.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoStart = false;
                    }
                }
            } else if (playlist != null) {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Acts only while Playing, so a track that is still Preparing is not paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // STOP resets the player, clears the now-playing text and stops the service. The
            // playlist field stays as it is.
            player.reset();
            setCurrentItem(null);
            setState(PlaybackState.Stopped);
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // advance and previous move the playlist's index by their own rules. startTrack
                // then always starts from the beginning, even when the index did not change.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the item at index. When it is the item already in the player, a paused track resumes
     * and a playing one keeps playing; restarting it is an explicit seekTo(0).
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // Example: paused on index 2, a PLAY for index 2 resumes with start(). While playing or
        // preparing that track it does nothing. When Stopped, even the same item starts fresh.
        if (state != PlaybackState.Stopped && item.isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Starts the item at index from the beginning: it becomes the current item and the player
     * prepares it asynchronously; onPrepared starts it.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The index and current item are set before preparing, so TRACK_CHANGED receivers already
        // see the new track.
        playlist.setCurrentIndex(index);
        setCurrentItem(item);
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.privator.five_lights.broadcast.TRACK_CHANGED"));

        // reset puts the player back in the idle state that setDataSource needs, whatever state
        // the previous track left it in.
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (item.isAsset()) {
                // An asset is opened as a descriptor range inside the app package. The descriptor
                // is closed once setDataSource has returned.
                AssetFileDescriptor afd = getAssets().openFd(assetPath(playlist.folder, item.url));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared or onError follows later on the player's callbacks.
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    /**
     * Path of an asset track: in the playlist's assets folder, or at the top without one.
     */
    static String assetPath(String folder, String url) {
        // Example: folder "songs" and url "a.mp3" give "songs/a.mp3". A null or empty folder gives
        // "a.mp3".
        return folder == null || folder.isEmpty() ? url : folder + "/" + url;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat mode: ONE_TRACK plays the same index again, otherwise the
     * next index follows; after the last one ALL_TRACKS starts over and OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example with 3 tracks, finishing index 2: ONE_TRACK replays 2 and ALL_TRACKS goes to 0.
        // OFF sets Stopped and keeps the current item.
        int index = playlist.getCurrentIndex();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(index);
        } else if (index < playlist.size() - 1) {
            startTrack(index + 1);
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            startTrack(0);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("com.privator.five_lights.broadcast.POSITION_CHANGED");
        intent.putExtra("com.privator.five_lights.extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * Stops on a playback error and reports it after the state, so the message stays shown.
     */
    private void fail(String reason) {
        // reset leaves the player idle for the next startTrack. currentItem is kept, so the
        // message below names the track that failed.
        player.reset();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent("com.privator.five_lights.broadcast.ERROR");
        intent.putExtra("com.privator.five_lights.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText(), reason));
        broadcast(intent);
    }

    private void setCurrentItem(AudioItem item) {
        currentItem = item;
        Intent intent = new Intent("com.privator.five_lights.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.privator.five_lights.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    /**
     * Sets the state, copies it into the held playlist (the screens share that instance) and
     * broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent("com.privator.five_lights.broadcast.STATE_CHANGED");
        intent.putExtra("com.privator.five_lights.extra.STATE", newState.name());
        // PLAYER_TYPE carries PlayerType.STREAM's ordinal, so receivers compare ordinals, and a
        // reorder of PlayerType changes what they read.
        intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only stores the playlist; the playing track keeps playing and a pending auto-start is not
     * fired.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Arms or disarms the pending auto-start; the screens pass false to cancel anything pending.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true when a prepared track is in the player, so duration and position are valid.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * @return the track's length in ms, -1 when unknown.
     */
    public int getDuration() {
        // Only Playing or Paused, so MediaPlayer is never asked for duration or position while
        // idle or preparing.
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * @return the position in ms, -1 without a track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the seek completes.
     */
    public void seekTo(int ms) {
        // A seek while Preparing or Stopped is dropped, not saved for later.
        if (hasTrack())
            player.seekTo(ms);
    }

    /**
     * @return the item in the player, null when none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the current item's title (its URL when the title is empty), or "no track".
     */
    public String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        // A null or empty title falls back to the url, so an untitled stream shows its address.
        return currentItem.title == null || currentItem.title.isEmpty() ? currentItem.url : currentItem.title;
    }

    /**
     * @return true when the current track plays from a network URL rather than an asset.
     */
    public boolean isStreaming() {
        // True for URL, STREAM and PODCAST items alike.
        return currentItem != null && !currentItem.isAsset();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
