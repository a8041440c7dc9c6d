/*
 * Exercises AudioCacheService end to end against a MediaServer on a free local port. Each test
 * starts from the clean process state that setUp creates. It sends the screens' intents through
 * send, which starts the service and lets the ServiceHost deliver them. It then waits with
 * waitFor, which runs the main looper so local broadcasts reach the receiver and collect in
 * broadcasts. Assertions read the service's cache items, files under the cache folder and the
 * private map files. tearDown destroys the service, stops the server and restores java.io.tmpdir
 * for later tests.
 */
package com.privator.five_lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens use it: the row commands' DOWNLOAD and DELETE intents, the
 * cache files a screen selects when it connects, and downloads from the local media stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.privator.five_lights.AudioCache.action.";
    private static final String BROADCAST = "com.privator.five_lights.AudioCache.broadcast.";
    private static final String EXTRA = "com.privator.five_lights.extra.";
    /**
     * The server serves this folder, and the tests compare downloaded bytes with its files.
     */
    private static final File MEDIA = new File("stubs/media");
    private static final String TRACK = "middle-tone.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received since setUp or the last clear(), in arrival order; received() scans
     * it from the start.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Not final: the restart test replaces the host to start a second service instance.
     */
    private ServiceHost host = new ServiceHost();
    private MediaServer server;
    private String tmpdir;

    @Before
    public void setUp() throws IOException {
        // A new process: Android points java.io.tmpdir at the app's cache folder, and no cache
        // map is registered yet.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Clears the static field that holds the service's maps, so no map from an earlier test
        // carries over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Port 0 lets the system choose a free port; url() reads it back from the server.
        server = MediaServer.start(0, MEDIA);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED"}) {
            filter.addAction(BROADCAST + event);
        }
        // Listed so broadcasts carrying CATEGORY_DEFAULT match, since an intent matches only a
        // filter that contains each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The service is destroyed before the server it downloads from is stopped.
        host.service(AudioCacheService.class).onDestroy();
        server.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void downloadKeepsThePinnedFileAndStartsTheAutoplayIntent() throws Exception {
        String url = url("/files/" + TRACK);
        Intent play = new Intent("com.privator.five_lights.audio.action.PLAY");
        play.setComponent(new ComponentName(app, "com.privator.five_lights.AudioService"));
        // Index 2 is checked after the download to show that this exact intent was started.
        play.putExtra(EXTRA + "TRACK_INDEX", 2);

        // IdGenerator gives a fresh request code, so this PendingIntent is not merged with an
        // earlier one for an equal intent; extras alone do not tell PendingIntents apart.
        send("DOWNLOAD", url, PendingIntent.getService(app, IdGenerator.nextId(), play, 0));
        Intent downloaded = await("DOWNLOADED", url);

        AudioCacheService cache = host.service(AudioCacheService.class);
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A download through the row command pins the item.
        assertTrue(item.pinned);
        File file = new File(cache.getFilePath(item.path));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Downloads are kept in audio_cache under the app's cache folder.
        assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(MEDIA, TRACK).toPath()), Files.readAllBytes(file.toPath()));
        // The autoplay PendingIntent was sent once the download finished, so it appears as a
        // started service with its extras intact.
        Intent autoplay = shadowOf(app).getNextStartedService();
        assertEquals("com.privator.five_lights.audio.action.PLAY", autoplay.getAction());
        assertEquals(2, autoplay.getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    @Test
    public void aDownloadOfAFileAlreadyCachedLeavesNoDownloadNotification() throws Exception {
        String url = url("/files/" + TRACK);
        send("DOWNLOAD", url, null);
        await("DOWNLOADED", url);
        // The second request is delivered without waiting: a file already cached must finish
        // without leaving a notification behind.
        send("DOWNLOAD", url, null);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void deleteRemovesTheFileAndThePin() throws Exception {
        String url = url("/files/" + TRACK);
        send("DOWNLOAD", url, null);
        await("DOWNLOADED", url);
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(cache.getItem(url).path));
        assertTrue(file.exists());

        send("DELETE", url, null);
        await("DELETED", url);

        // The delete clears the file, the pin and the cached state, while the item itself stays
        // tracked.
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).pinned);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aScreensCacheFileIsSavedAndLoadedBackWithTheSharedFileMerged() throws Exception {
        String shared = url("/files/shared.mp3");
        String queued = url("/files/queued.mp3");
        // One downloaded, pinned entry with progress 5000; these are the values checked after the
        // restart.
        writeMapFile("audio_cache.dat", 1, shared, "/data/shared.mp3", "DOWNLOADED", true, 5000);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // As a screen's onServiceConnected: the shared file, then the screen's own.
        cache.load("audio_cache.dat");
        // Selecting the screen's file merges the shared entries into it, and deliver() runs the
        // work the selection queued.
        cache.selectFile("Audio535283_cache.dat");
        host.deliver();
        cache.setState(queued, CacheItem.CacheState.QUEUED);
        // Another screen selects its own file, which saves the outgoing one.
        cache.selectFile("Audio535280_cache.dat");
        host.deliver();
        waitFor(() -> !app.getFileStreamPath("audio_cache.dat").exists());

        // The process ends; a new service selects the screen's file again.
        cache.onDestroy();
        host.deliver();
        // Clearing the static maps and creating a new host mimics a fresh process, so only what
        // reached disk can come back.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = new ServiceHost();
        broadcasts.clear();
        AudioCacheService restarted = host.service(AudioCacheService.class);
        // The shared file is gone by now, so everything asserted below comes from the screen's own
        // file.
        restarted.load("audio_cache.dat");
        restarted.selectFile("Audio535283_cache.dat");
        host.deliver();
        // Waits for LOADED so the assertions read the map only after the file has been read back.
        await("LOADED", null);

        CacheItem item = restarted.getItem(shared);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals("/data/shared.mp3", item.path);
        assertEquals(5000, item.progress);
        assertEquals(CacheItem.CacheState.QUEUED, restarted.getItem(queued).state);
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void aDownloadEndingAfterTheScreenSwitchedIsWrittenToItsOwnCacheFile() throws Exception {
        String url = url("/files/" + TRACK);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectFile("Audio535283_cache.dat");
        host.deliver();
        // The bound screen's download, then another screen's file is selected before it ends.
        cache.download(url);
        cache.selectFile("Audio535280_cache.dat");
        host.deliver();
        // Waits until the download's broadcast arrives or a service start is pending; the deliver
        // after it runs any such start before the final wait.
        waitFor(() -> received("DOWNLOADED", url) != null || shadowOf(app).peekNextStartedService() != null);
        host.deliver();
        await("DOWNLOADED", url);

        // The entry belongs to the first screen's map, so the map now selected does not track it.
        assertFalse(cache.isTracked(url));
        // Reads the first screen's file straight from disk to show that the finished download was
        // written there.
        CacheItem item = AudioCacheMap.read(app.openFileInput("Audio535283_cache.dat")).getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertTrue(new File(item.path).exists());
    }

    @Test
    public void failedAndCancelledDownloadsLeaveNoFile() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String missing = url("/files/missing.mp3");
        send("DOWNLOAD", missing, null);
        // A 404 reply is reported with its status text in the FILE extra and leaves the item in
        // ERROR.
        assertEquals("HTTP 404", await("ERROR", null).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);

        broadcasts.clear();
        String page = url("/7.html");
        send("DOWNLOAD", page, null);
        // The HTML page is refused by its content type, so the error text names text/html.
        assertTrue(await("ERROR", null).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);

        String stream = url("/stream");
        send("DOWNLOAD", stream, null);
        // Waits for DOWNLOADING so the cancel hits a running transfer rather than a queued one.
        awaitStatus(stream, "DOWNLOADING");
        // The row command "cancel download" of a bound screen.
        cache.cancelDownload(stream);
        host.deliver();
        awaitStatus(stream, "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(stream).state);

        // None of the three attempts may leave a partial file in the cache folder.
        assertEquals(0, new File(app.getCacheDir(), "audio_cache").list().length);
    }

    @Test
    public void aCorruptMapFileLoadsAsError() throws Exception {
        String url = url("/files/a.mp3");
        // The header tells of two entries but only one follows.
        writeMapFile("Audio535283_cache.dat", 2, url, "", "READY", false, 0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectFile("Audio535283_cache.dat");
        host.deliver();

        // A map file that runs short is reported as ERROR with no LOADED, and none of its entries
        // are kept.
        assertNotNull(received("ERROR", null));
        assertNull(received("LOADED", null));
        assertFalse(cache.isTracked(url));
    }

    private String url(String path) {
        // Builds URLs on the port the server actually bound.
        return "http://localhost:" + server.port() + path;
    }

    /** Starts the service with a row command's intent as the screens send it, and delivers it. */
    private void send(String action, String url, PendingIntent autoplay) {
        // Addressed to the service class explicitly, with the action and extras the screens use.
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        if (action.equals("DOWNLOAD")) {
            // AUTOPLAY is always set for downloads, true only when a PendingIntent is given.
            intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
            if (autoplay != null) {
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
            }
        }
        app.startService(intent);
        // Runs the started intent now, so the caller can wait for its broadcasts.
        host.deliver();
    }

    /** The first received broadcast of the event, for the URL if one is given. */
    private Intent received(String event, String url) {
        for (Intent intent : broadcasts) {
            // A null url matches any broadcast of the event, whatever its FROM_URI.
            if (intent.getAction().equals(BROADCAST + event)
                    && (url == null || url.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String event, String url) throws InterruptedException {
        waitFor(() -> received(event, url) != null);
        // Scans again once the wait has succeeded, returning the first match.
        return received(event, url);
    }

    private void awaitStatus(String url, String status) throws InterruptedException {
        waitFor(() -> {
            for (Intent intent : broadcasts) {
                // Status broadcasts name the URL in the FILE extra, not FROM_URI, so they are
                // matched here instead of through received().
                if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE")
                        && url.equals(intent.getStringExtra(EXTRA + "FILE"))
                        && status.equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Runs the main looper (the services' broadcasts) until the condition holds, for 10 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the 10 s bound; time spent idling the looper adds to
        // it.
        for (int i = 0; i < 1000; i++) {
            // Idling the main looper delivers the local broadcasts that the service's threads
            // posted.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // A real sleep lets the service's background threads progress between checks.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A map file in the format of the cache (version 1) with the given count and one entry. */
    private void writeMapFile(String name, int count, String key, String path, String state,
            boolean pinned, int progress) throws IOException {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE))) {
            // The format is version 1, then the entry count, then each entry's key, path, state
            // name, pinned flag and progress. A count larger than the number of entries written
            // makes the reader run out of data.
            out.writeInt(1);
            out.writeInt(count);
            out.writeUTF(key);
            out.writeUTF(path);
            out.writeUTF(state);
            out.writeBoolean(pinned);
            out.writeInt(progress);
        }
    }
}
