/*
 * Tests Audio535283_PlaylistManager by sending it intents through startService, delivering them
 * with ServiceHost, and collecting what it sends through LocalBroadcastManager, which actions()
 * sums up as "NAME:STATUS" words. The manager's playlist is static state reached with
 * setCurrentPlaylist and getCurrentPlaylist, so each test sets it, or sets null, before sending.
 * listen resets the broadcast manager before registering and stop unregisters and shuts the media
 * server, so no test sees another's receivers. The static helpers take a screen suffix and a
 * prefix; with "83" they build the skeleton playlist, EXPAND intent and file name the screen uses,
 * and describe flattens a playlist for comparison.
 */
package com.privator.five_lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen 83's PlaylistManager as the screen drives it: intents through startService, results
 * through local broadcasts. The screen's data point the podcast at the media stand-in on
 * localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra, both on intents sent to the manager and on its broadcasts, such as
     * STATUS.
     */
    static final String EXTRA = "com.privator.five_lights.PlaylistManager.extra.";
    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = Audio535283_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audio535283_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps whole intents so actions() can read each one's STATUS extra.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Set only by the expand test; stop() checks for null before stopping it.
     */
    private MediaServer server;

    @Before
    public void listen() {
        // freshBroadcasts must run before getInstance, or the receiver would be added to the
        // manager left by an earlier test.
        LocalBroadcastManager.getInstance(freshBroadcasts(app)).registerReceiver(receiver, results(PREFIX));
    }

    /**
     * A process has one LocalBroadcastManager; here it outlives each test's application, and with
     * it the receivers of screens that earlier tests left open. Each test starts with a new one.
     */
    static Context freshBroadcasts(Context context) {
        // Clearing the static field through reflection makes the next getInstance build a new
        // manager for the given context.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        return context;
    }

    /** The five broadcasts a manager sends, as the screens listen for them. */
    static IntentFilter results(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Each name becomes PREFIX + "broadcast." + name, matching how actions() strips them.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.stop();
        }
    }

    /** The track-less playlist the screen leaves with its manager before EXPAND. */
    static Playlist skeleton(Context context, String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // For screen "83" this gives "Audio535283/playlist_976081_841869_535283", the folder the
        // expand test asserts.
        builder.folder = "Audio5352" + screen + "/playlist_976081_841869_5352" + screen;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // For "83" this is "com.privator.five_lights.Audio535283", the same id AudioServiceTest
        // uses.
        builder.id = "com.privator.five_lights.Audio5352" + screen;
        // The built playlist has no tracks; EXPAND fills them from the resource arrays.
        return builder.build();
    }

    /** The EXPAND intent the screen sends, with its four arrays and SAVE_AFTER_EXPANDING. */
    static Intent expandIntent(Context context, String screen, Class<?> manager, String prefix) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
        for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
            // Looks up array resources by name, e.g. "Audio535283_track_files"; getIdentifier
            // returns 0 when no such resource exists.
            intent.putExtra(EXTRA + extra[0], context.getResources().getIdentifier(
                    "Audio5352" + screen + "_track_" + extra[1], "array", context.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", "Audio5352" + screen + "_playlist.json");
        // With this flag the manager also writes the file and broadcasts PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Every field that the playlist file keeps, for comparing playlists. */
    static String describe(Playlist p) {
        // The header line includes the current index, so a save and load must keep it as well as
        // the playlist's settings.
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.folder + "|" + p.loadMode
                + "|" + p.shuffleMode + "|" + p.repeatMode + "|" + p.getCurrentIndex());
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // One line per item; null fields are appended as "null", so a null that comes back as
            // an empty string still makes the two descriptions differ.
            s.append("\n").append(item.source).append("|").append(item.url).append("|")
                    .append(item.title).append("|").append(item.description).append("|")
                    .append(item.album).append("|").append(item.artist).append("|").append(item.year);
        }
        return s.toString();
    }

    private void send(String action, String filename, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app,
                Audio535283_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // A negative maxAge leaves MAX_AGE_MILLISECS out, as every SAVE here is sent.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        app.startService(intent);
        // Tests read broadcasts right after this returns, so the manager's result must have been
        // broadcast during delivery.
        host.deliver();
    }

    private String actions() {
        StringBuilder s = new StringBuilder();
        for (Intent intent : broadcasts) {
            // Cuts the prefix and "broadcast." and adds ":" plus STATUS when present, e.g.
            // "PLAYLIST_NOT_LOADED:STALE".
            s.append(intent.getAction().substring(PREFIX.length() + "broadcast.".length()))
                    .append(intent.hasExtra(EXTRA + "STATUS") ? ":" + intent.getStringExtra(EXTRA + "STATUS") : "")
                    .append(" ");
        }
        // Clearing makes each call report only the broadcasts since the previous call.
        broadcasts.clear();
        return s.toString().trim();
    }

    @Test
    public void expandReplacesThePodcastByItsEpisodesAndSavesThem() throws Exception {
        // Serves the files in stubs/media on port 8765, where the screen's feed entry points.
        server = MediaServer.start(8765, new File("stubs/media"));
        Audio535283_PlaylistManager.setCurrentPlaylist(skeleton(app, "83"));
        app.startService(expandIntent(app, "83", Audio535283_PlaylistManager.class, PREFIX));
        host.deliver();

        // Expanding is reported before saving, and nothing else is broadcast.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", actions());
        Playlist expanded = Audio535283_PlaylistManager.getCurrentPlaylist();
        // Two assets, a remote file, the stream, then the feed's three episodes.
        assertEquals(7, expanded.size());
        assertEquals("Audio535283/playlist_976081_841869_535283", expanded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(3).source);
        List<String> files = new ArrayList<>();
        // Indices 4 to 6 hold the feed's episodes, after the two assets, the remote file and the
        // stream.
        for (int i = 4; i < 7; i++) {
            AudioItem episode = expanded.getItem(i);
            assertEquals(AudioItem.TrackType.URL, episode.source);
            assertEquals("Local podcast (media)", episode.album);
            assertTrue(episode.year, episode.year.matches("\\d{4}"));
            // Stripping the server's base URL leaves file names to compare with the served
            // directory's listing: one episode per served file.
            files.add(episode.url.replace("http://localhost:8765/files/", ""));
        }
        String[] served = new File("stubs/media").list();
        Arrays.sort(served);
        // Both lists are sorted, so the episodes' order in the playlist is not checked.
        Collections.sort(files);
        assertEquals(Arrays.asList(served), files);

        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
        assertEquals(7, saved.getJSONArray("items").length());
        assertEquals(PlaylistStatus.SAVED, Audio535283_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveThenLoadOfTheFreshFileGivesAnEqualPlaylist() {
        Audio535283_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app)
                .addTracks(new String[] {"a.mp3", "http://localhost:8765/files/b.mp3"},
                        new String[] {"A", "B"}, new String[] {"first", "second"},
                        new String[] {"asset", "url"}).build());
        Playlist saved = Audio535283_PlaylistManager.getCurrentPlaylist();
        // A non-zero index makes the comparison below prove the index survives the file.
        saved.setCurrentIndex(1);
        send("SAVE", FILE, -1);
        assertEquals("PLAYLIST_SAVED", actions());

        // With no playlist held, whatever LOAD yields must come from the file; assertNotSame
        // confirms it is a new object.
        Audio535283_PlaylistManager.setCurrentPlaylist(null);
        // The maximum age is one day: 24 × 3600 × 1000 = 86400000 ms.
        send("LOAD", FILE, 86400000L);

        assertEquals("PLAYLIST_LOADED", actions());
        Playlist loaded = Audio535283_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertEquals(describe(saved), describe(loaded));
        assertEquals(PlaylistStatus.FRESH, Audio535283_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfAStaleMissingOrBrokenFileLoadsNothing() throws Exception {
        // No file has been written yet in this test, so LOAD reports NOT_FOUND.
        send("LOAD", FILE, 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", actions());

        Audio535283_PlaylistManager.setCurrentPlaylist(skeleton(app, "83"));
        send("SAVE", FILE, -1);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The saved timestamp is set 25 hours back, one hour beyond the one-day maximum, so the
        // next LOAD reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        write(file, json.toString());
        // Discards the PLAYLIST_SAVED broadcast from the save so the next check sees only the
        // LOAD's result.
        actions();
        Audio535283_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", FILE, 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", actions());
        // The reload intent that the screens hand the AudioService takes any age.
        app.startService(Audio535283_PlaylistManager.createLoadIntent(app, FILE));
        host.deliver();
        assertEquals("PLAYLIST_LOADED", actions());

        // Content that does not parse is a load error; the screen expands all the same.
        write(file, "{\"items\": [");
        send("LOAD", FILE, 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", actions());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        Audio535283_PlaylistManager.setCurrentPlaylist(null);
        send("SAVE", FILE, -1);
        assertEquals("ERROR:ERROR_SAVING", actions());
        // A failed save leaves no file behind.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsAnExpandWaitingForTheFeed() throws Exception {
        // A feed host that takes the request and never answers.
        CountDownLatch asked = new CountDownLatch(1);
        // Binds port 8765 on loopback with a backlog of one, so the manager's feed request reaches
        // this socket instead of a media server.
        ServerSocket feedHost = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress());
        // Holds the accepted socket so finally can close it if the test fails before the manager
        // hangs up.
        Socket[] client = new Socket[1];
        Thread hostThread = new Thread(() -> {
            try (Socket request = feedHost.accept(); InputStream in = request.getInputStream()) {
                client[0] = request;
                asked.countDown();
                // read returns -1 only when the manager closes the connection, which ends the
                // thread; join and isAlive below depend on that.
                while (in.read() != -1) {
                    // until the manager hangs up
                }
            } catch (IOException ignored) {
                // closed
            }
        });
        hostThread.start();
        try {
            Audio535283_PlaylistManager.setCurrentPlaylist(skeleton(app, "83"));
            // Each intent is taken from the shadow's queue of started services and passed to
            // onStartCommand with its own start id, 1 then 2.
            Audio535283_PlaylistManager manager = host.service(Audio535283_PlaylistManager.class);
            // As the system does, each intent goes to onStartCommand on the main thread; the
            // manager's worker starts on EXPAND at once.
            app.startService(expandIntent(app, "83", Audio535283_PlaylistManager.class, PREFIX));
            manager.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            // Waiting until the feed host has accepted makes CANCEL arrive while EXPAND is blocked
            // on the unanswered request.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            app.startService(new Intent(PREFIX + "action.CANCEL", null, app,
                    Audio535283_PlaylistManager.class));
            manager.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

            // Waits up to 10 s; a thread still alive means the manager never closed the
            // connection.
            hostThread.join(10000);
            assertFalse("the feed connection is still open", hostThread.isAlive());
            // The manager's worker looper is read by reflection and run first, then the main
            // looper, so the cancelled expand's broadcast is delivered before actions() reads it.
            shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("ERROR:CANCELLED_EXPANDING", actions());
            // A cancelled expand writes no file even though SAVE_AFTER_EXPANDING was set.
            assertFalse(new File(app.getFilesDir(), FILE).exists());
        } finally {
            // Closing both sockets frees port 8765 for later tests even when an assertion failed.
            feedHost.close();
            if (client[0] != null) {
                client[0].close();
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so text replaces the whole content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
