/*
 * Checks each screen's playlist manager, loaded by reflection from the screen number, as a service
 * that reports results by local broadcast. Before every test the media server is started on port
 * 8765, the manager class and its action prefix are found, and the receiver is registered for its
 * result actions. The receiver keeps the last dotted segment of each action in received, so a test
 * compares the order of its broadcasts as one string. The current-playlist slot and the status are
 * read through static methods, and two screens name these differently. Each test queues intents
 * with startService and runs them with host.deliver().
 */
package com.privator.five_lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each screen's PlaylistManager (near copies, each its own code): EXPAND with
 * SAVE_AFTER_EXPANDING, then LOAD of the saved file gives the expanded playlist back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersRoundTripTest {

    /**
     * The pattern names each run after its manager class; for example, row "69" reads
     * "Audio535269_PlaylistManager". Each row's single string is passed to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio5352{0}_PlaylistManager")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"69"}, {"70"}, {"72"}, {"73"}, {"74"}, {"75"}, {"77"},
                {"78"}, {"79"}, {"80"}, {"82"}, {"83"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final StringBuilder received = new StringBuilder();
    /**
     * Each broadcast adds its action's tail and a space. An action ending ".PLAYLIST_SAVED" adds
     * "PLAYLIST_SAVED ", so an expand that then saves reads "PLAYLIST_EXPANDED PLAYLIST_SAVED"
     * once trimmed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            received.append(action.substring(action.lastIndexOf('.') + 1)).append(' ');
        }
    };
    private MediaServer server;
    private Class<?> manager;
    private String prefix;

    public PlaylistManagersRoundTripTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        server = MediaServer.start(8765, new File("stubs/media"));
        // Every intent action below is built on the prefix from getActionPrefix, which is invoked
        // with a null receiver because it is static.
        manager = Class.forName("com.privator.five_lights.Audio5352" + screen + "_PlaylistManager");
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        // The receiver is registered before any intent is queued, so the first result broadcast
        // can't be missed.
        LocalBroadcastManager.getInstance(PlaylistManagerTest.freshBroadcasts(app)).registerReceiver(receiver,
                PlaylistManagerTest.results(prefix));
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // MediaServer.start is the first step of start(), so if it threw, server is still null
        // here.
        if (server != null) {
            server.stop();
        }
    }

    /** The manager's shared playlist slot; screen 77's manager names it "last". */
    private Method slot(String verb) throws NoSuchMethodException {
        // getDeclaredMethod finds only methods declared on the manager class itself, so the names
        // must match exactly.
        String noun = screen.equals("77") ? "LastPlaylist" : "CurrentPlaylist";
        return verb.equals("set") ? manager.getDeclaredMethod("set" + noun, Playlist.class)
                : manager.getDeclaredMethod("get" + noun);
    }

    /** The status the manager keeps; screen 75's manager reads it with readStatus. */
    private PlaylistStatus status() throws Exception {
        // The method is static and is invoked with app, which is accepted as a ContextWrapper
        // because Application extends it.
        return (PlaylistStatus) manager.getDeclaredMethod(screen.equals("75") ? "readStatus" : "getStatus",
                ContextWrapper.class).invoke(null, app);
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnce() throws Exception {
        ServiceHost host = new ServiceHost();
        // The slot is filled first so that the expand has a playlist to work on.
        slot("set").invoke(null, PlaylistManagerTest.skeleton(app, screen));
        // CANCEL is queued ahead of EXPAND, and host.deliver() runs them in that order. The one
        // ERROR broadcast shows that the pending cancel stopped the expand and was reported once.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
        app.startService(PlaylistManagerTest.expandIntent(app, screen, manager, prefix));
        host.deliver();
        assertEquals("ERROR", received.toString().trim());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void loadOfAFileThatDoesNotParseIsALoadError() throws Exception {
        ServiceHost host = new ServiceHost();
        try (FileOutputStream out = app.openFileOutput("Audio5352" + screen + "_playlist.json", Context.MODE_PRIVATE)) {
            // The file is a JSON document cut off after its opening array, so reading it fails
            // with a parse error.
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        Intent load = new Intent(prefix + "action.LOAD", null, app, manager);
        load.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio5352" + screen + "_playlist.json");
        app.startService(load);
        host.deliver();
        assertEquals("PLAYLIST_NOT_LOADED", received.toString().trim());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandAndSaveThenLoadGivesTheExpandedPlaylistBack() throws Exception {
        ServiceHost host = new ServiceHost();
        slot("set").invoke(null, PlaylistManagerTest.skeleton(app, screen));
        app.startService(PlaylistManagerTest.expandIntent(app, screen, manager, prefix));
        host.deliver();
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received.toString().trim());
        Playlist expanded = (Playlist) slot("get").invoke(null);
        // Two assets, a remote file, the stream and the feed's three episodes.
        assertEquals(7, expanded.size());

        // This drops the expand's broadcasts, so the next assertion sees only what the load
        // reports.
        received.setLength(0);
        // The cast makes invoke pass one null Playlist and not a null argument array. Emptying the
        // slot means the playlist read afterwards can only have come from the file.
        slot("set").invoke(null, (Playlist) null);
        Intent load = new Intent(prefix + "action.LOAD", null, app, manager);
        load.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio5352" + screen + "_playlist.json");
        // 86400000 ms is 24 hours.
        load.putExtra(PlaylistManagerTest.EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        app.startService(load);
        host.deliver();

        assertEquals("PLAYLIST_LOADED", received.toString().trim());
        Playlist loaded = (Playlist) slot("get").invoke(null);
        // The loaded playlist must be a new object that describes the same items as the expanded
        // one.
        assertNotSame(expanded, loaded);
        assertEquals(PlaylistManagerTest.describe(expanded), PlaylistManagerTest.describe(loaded));
    }
}
