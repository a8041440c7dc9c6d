/*
 * Drives AudioService the way a screen does: setUp binds it through ServiceHost, gives it a
 * two-asset playlist, and records every local broadcast in events as "ACTION value" strings, which
 * the tests compare with expected sequences. Robolectric's main looper only moves when send, idle
 * or finishTrack advance it, so those calls decide how far simulated playback has gone.
 * ShadowMediaPlayer gives every source 100 ms of preparing and 10 s of playback, and only
 * BROKEN_URL fails. setUp must finish before any test runs, because service is assigned only when
 * the bind callback runs during idle(0).
 */
package com.privator.five_lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback service as a screen uses it: bound, handed the screen's playlist, sent the
 * screen's intents, and followed through its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * send appends an action name such as "PLAY" to form the intent action the service receives.
     */
    private static final String ACTION = "com.privator.five_lights.audio.action.";
    /**
     * Id of the playlist built in setUp; the last test names it in PLAYLIST_ID so the service must
     * switch from another playlist to this one.
     */
    private static final String ID = "com.privator.five_lights.Audio535283";
    /**
     * Folder given to every playlist the helper builds, including the one saved and reloaded in
     * the last test.
     */
    private static final String FOLDER = "Audio535283/playlist_976081_841869_535283";
    /**
     * Compared by the media info provider to pick the failing MediaInfo; because it contains
     * "://", the playlist helper types it "url".
     */
    private static final String BROKEN_URL = "http://localhost:8765/files/broken.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is a broadcast suffix plus an extra's value, e.g. "STATE_CHANGED Playing"; tests
     * clear it to check only later broadcasts.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceHost host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source plays for 10 s after 100 ms of preparing; BROKEN_URL fails half a second in.
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 100);
        // The error is scheduled at a playback offset of 500 ms, so this source first reaches
        // Playing and fails only after about 100 ms of preparing plus 500 ms of play.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Every other data source, assets included, gets a new 10000/100 MediaInfo; only an exact
        // DataSource match with BROKEN_URL gets the failing one.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(BROKEN_URL))
                ? broken : new ShadowMediaPlayer.MediaInfo(10000, 100));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" })
            filter.addAction("com.privator.five_lights.broadcast." + action);
        // The default category is added so broadcasts carrying it still match this filter; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the broadcast prefix leaves short names, so entries read like "ERROR
                // Unable to play ...".
                String action = intent.getAction().substring("com.privator.five_lights.broadcast.".length());
                String[] extras = { "STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE" };
                // One broadcast can add several entries, one for each of these extras it carries,
                // always in this order.
                for (String extra : extras) {
                    String value = intent.getStringExtra("com.privator.five_lights.extra." + extra);
                    if (value != null)
                        events.add(action + " " + value);
                }
            }
        }, filter);

        // The host is prepared for AudioService before binding; send later calls host.deliver() to
        // hand started intents to the service.
        host = new ServiceHost().bindable(AudioService.class);
        Intent bindIntent = new Intent(ACTION + "START", null, app, AudioService.class);
        app.bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's serviceReference gives the service instance itself, so the tests
                // can call its methods and read its state directly.
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the queued bind callback; without it service would still be null when setPlaylist
        // is called below.
        idle(0);

        // Baseline for every test: two asset tracks, start at index 0, and auto-start off so
        // nothing plays until a test sends PLAY.
        playlist = playlist(ID, "first-track.mp3", "second-track.mp3");
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    /**
     * Titles are "Track " plus the file, and the type is "url" when the file contains "://", else
     * "asset"; e.g. "missing.mp3" becomes an asset titled "Track missing.mp3".
     */
    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + files[i];
            types[i] = files[i].contains("://") ? "url" : "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        builder.folder = FOLDER;
        // Descriptions are passed as an array of nulls of the same length as files.
        return builder.addTracks(files, titles, new String[files.length], types).build();
    }

    /** Sends an action as the screens do (a TRACK_INDEX of -1 is left out) and lets it run. */
    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out entirely, as NEXT, PREVIOUS, PAUSE and STOP are
        // sent.
        if (index >= 0)
            intent.putExtra("com.privator.five_lights.extra.TRACK_INDEX", index);
        intent.putExtra("com.privator.five_lights.extra.PLAYER_TYPE", 0);
        app.startService(intent);
        // Delivery passes the intent to the service; the 200 ms idle then covers the 100 ms
        // prepare, so a PLAY has reached Playing before the test asserts.
        host.deliver();
        idle(200);
    }

    private static void idle(long millis) {
        // Advances the simulated clock and runs every task that falls due, including
        // ShadowMediaPlayer's completion and error events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the current track to its end and lets the next one (if any) get prepared. */
    private static void finishTrack() {
        // 10000 ms is each source's length, so the track completes; the further 200 ms covers the
        // next track's 100 ms prepare.
        idle(10000);
        idle(200);
    }

    @Test
    public void playOfAnAssetTrackPreparesAndPlaysIt() {
        send("PLAY", 0);

        // Text first, then Preparing, then Playing: the order the screens see on a fresh start.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Track first-track.mp3",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals(10000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pauseThenPlayResumes() {
        send("PLAY", 0);
        idle(3000);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // About 3200 ms have played by now (3000 idled plus send's 200), hence the check below
        // that pausedAt is at least 3000.
        int pausedAt = service.getPosition();
        events.clear();

        // Sending the current index asks for a resume; the test expects only a Playing broadcast,
        // with no new text and no Preparing.
        send("PLAY", playlist.getCurrentIndex());

        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
        assertTrue(service.getPosition() >= pausedAt && pausedAt >= 3000);
    }

    @Test
    public void nextAndPreviousPlayTheNeighbour() {
        send("PLAY", 0);

        send("NEXT", -1);
        assertEquals("Track second-track.mp3", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send("PREVIOUS", -1);
        assertEquals("Track first-track.mp3", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopStopsAndClearsTheItem() {
        send("PLAY", 0);

        send("STOP", -1);

        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals("No track", service.getNowPlayingText());
        // With no current item, the position reads -1.
        assertEquals(-1, service.getPosition());
        // The shadow records that the service stopped itself after STOP.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        send("PLAY", 0);
        // The first completion moves from index 0 to 1; the second, at the last track, stops
        // playback under the default mode.
        finishTrack();
        assertEquals("OFF goes on to the next track", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue("OFF stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Restarting at the last index makes its completion wrap to index 0 under ALL_TRACKS.
        send("PLAY", 1);
        finishTrack();
        assertEquals("ALL_TRACKS starts over", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // Completion under ONE_TRACK restarts index 0 from scratch, so the full text, Preparing,
        // Playing sequence is broadcast again.
        finishTrack();
        assertEquals("ONE_TRACK plays it again", 0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Track first-track.mp3",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
    }

    @Test
    public void aFailingDataSourceReportsAnErrorAndStops() {
        // Index 0 is an asset name the app does not ship, so PLAY fails at once; index 1 is
        // BROKEN_URL, which fails only during playback.
        service.setPlaylist(playlist(ID, "missing.mp3", BROKEN_URL));

        send("PLAY", 0);
        assertTrue(service.isStopped());
        // The failure ends with a Stopped state followed by an ERROR naming the track's title.
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));
        assertTrue(events.get(events.size() - 1).startsWith("ERROR Unable to play Track missing.mp3: "));

        events.clear();
        send("PLAY", 1);
        // send's 200 ms plus 1000 more passes the 100 ms prepare and the 500 ms error offset.
        idle(1000);
        assertTrue(service.isStopped());
        assertTrue(events.get(events.size() - 1).startsWith("ERROR Unable to play Track " + BROKEN_URL));
    }

    @Test
    public void playForAPlaylistNotHeldStartsWhenItsManagerLoadsIt() throws Exception {
        // Writes the main playlist, with id ID, to the manager's file so a LOAD can bring it back.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio535283_playlist.json");
        // The service now holds a playlist with another id, so PLAYLIST_ID below does not match
        // what it holds.
        service.setPlaylist(playlist("com.privator.five_lights.Audio535280", "first-track.mp3"));
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra("com.privator.five_lights.extra.TRACK_INDEX", 1);
        play.putExtra("com.privator.five_lights.extra.PLAYLIST_ID", ID);
        Intent load = Audio535283_PlaylistManager.createLoadIntent(app, "Audio535283_playlist.json");
        // The service gets the manager's LOAD intent as a PendingIntent; the test expects it to be
        // fired and index 1 of the loaded playlist to play.
        play.putExtra("com.privator.five_lights.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, IdGenerator.nextId(), load, 0));

        // The download's PendingIntent fires the PLAY; the manager's LOAD it sends is delivered too.
        PendingIntent.getService(app, IdGenerator.nextId(), play, 0).send();
        host.deliver();
        idle(200);

        // The playlist now held is the reloaded one, and the requested index 1 plays.
        assertEquals(ID, service.getPlaylist().id);
        assertEquals("Track second-track.mp3", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
