/*
 * Drives each screen found in the build through its activity under Robolectric. The test starts
 * the screen, runs the queued service intents, advances the main looper, and reads rows, texts,
 * menus and dialogs as a user would see them. setUp sends temp files to the app cache, clears the
 * cache service's static maps, runs AsyncTasks inline, gives every media source a fixed 60 s
 * length and starts the media server. tearDown destroys both services, stops the server and
 * restores the temp directory. Most tests call open() first, then act with tap, click, menu or
 * rowCommand, each of which ends in settle().
 */
package com.privator.five_lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every screen in the build, driven as a user drives it: the screen started by Robolectric, its
 * services run by ServiceHost, its data served by the media stand-in on localhost:8765.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenTest {
    private static final String MEDIA_URL = "http://localhost:8765/";

    /** The screens 69 to 83 that are in the build. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Class.forName with initialize false only checks that the screen class exists without
        // running its static initializers. Screens that are absent are left out of the parameter
        // list rather than failing.
        List<Object[]> screens = new ArrayList<>();
        for (String nn : "69 70 72 73 74 75 77 78 79 80 82 83".split(" ")) {
            try {
                Class.forName("com.privator.five_lights.Audio5352" + nn, false, ScreenTest.class.getClassLoader());
                screens.add(new Object[] { "Audio5352" + nn });
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are made bindable so the screen can bind to them. The cache service is also
     * reached through its START action, and tests fetch either service back with host.service.
     */
    private final ServiceHost host = new ServiceHost().bindable(AudioService.class)
            .bindable(new Intent("com.privator.five_lights.AudioCache.action.START", null, app, AudioCacheService.class));
    private MediaServer server;
    private String tmpdir;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The original temp directory is saved so tearDown can put it back.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Temp files created during the test now land in the app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // cacheMaps is static, so it is cleared to stop downloads from one test from showing up in
        // the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Running AsyncTasks on the calling thread makes their results visible as soon as the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source gets a 60000 ms duration and a 100 ms prepare delay. The duration is why
        // the total time reads "1:00", and settle's 500 ms idle covers the delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @After
    public void tearDown() {
        // The services are destroyed directly so they release the player and cache before the next
        // test runs.
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        server.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Starts the screen as the launcher does, before its services ran. */
    private void launch() throws Exception {
        launch(-1);
    }

    /** Starts the screen with an "AutoPlayTrack" extra (-1 for none). */
    private void launch(int autoPlayTrack) throws Exception {
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // launch does.
        controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        activity = controller.get();
    }

    /** Recreates the screen as a rotation does. */
    private void rotate() {
        // recreate() saves the instance state and builds a new activity, so the activity field
        // must be refreshed.
        controller.recreate();
        activity = controller.get();
    }

    /** Starts the screen and lets it open its playlist. */
    private void open() throws Exception {
        launch();
        settle();
    }

    /** Lets the services run their intents and the player and the views catch up. */
    private void settle() {
        // The second delivery runs the intents that the player and the view callbacks sent during
        // the 500 ms idle.
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.deliver();
    }

    /** Lets the services run until the condition holds (downloads run on their own thread). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This polls up to 1000 times at 10 ms, about ten seconds, and delivers intents on each
        // pass so that service callbacks go on.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.deliver();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private String[] array(String suffix) {
        // Resource names are the screen class name plus the suffix; for example, "Audio535283" and
        // "_track_types" give the Audio535283_track_types array.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName()));
    }

    private int firstOfType(String type) {
        // The match is exact, and the result is -1 when the screen has no track of that type.
        return Arrays.asList(array("_track_types")).indexOf(type);
    }

    private View row(int position) {
        // findViewByPosition returns null for a row that is not laid out, so callers use positions
        // near the top.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private void tap(int position) {
        row(position).performClick();
        settle();
    }

    /** The titles on the list's rows, as shown. */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only the children the RecyclerView has attached are counted, that is, the rows on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private MenuItem menuItem(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu is prepared before the item is read, so checked and visible states match the
        // screen's current state.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(menuItem(id));
        settle();
    }

    /** Long-presses the row and picks the command from its context menu. */
    private void rowCommand(int position, int title) {
        row(position).performLongClick();
        // The long press shows the row's context menu as an AlertDialog, and its list entries are
        // compared with the localized command title.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            items.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
        // On failure, the message lists the entries that were offered.
        assertTrue(items + " lack " + activity.getString(title), items.contains(activity.getString(title)));
        shadowOf(menu).clickOnItem(items.indexOf(activity.getString(title)));
        settle();
    }

    /** A text of the dialog on top. */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensAndListsTheExpandedPlaylist() throws Exception {
        open();
        String feed;
        try (InputStream in = new URL(MEDIA_URL + "podcast.xml").openStream()) {
            feed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> expected = new ArrayList<>();
        String[] titles = array("_track_titles");
        for (int i = 0; i < titles.length; i++) {
            // For a track list [a, b, podcast, c], the expected rows are a, b, then each feed
            // item's title in feed order, then c. The podcast entry's own title is never listed.
            if (i != firstOfType("podcast"))
                expected.add(titles[i]);
            // The loop runs only at the podcast index and takes the title that directly follows
            // each <item>.
            for (Matcher m = Pattern.compile("<item>\\s*<title>([^<]*)<").matcher(feed); i == firstOfType("podcast") && m.find(); )
                expected.add(m.group(1));
        }
        assertEquals(expected, rows());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals(rows().get(1), text(R.id.track_title));
        // Playback has just started, so the elapsed time reads "0:00", while the total comes from
        // the 60000 ms length.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aRequestedTrackPlaysOnceAndNotAgainAfterARotation() throws Exception {
        // The AutoPlayTrack extra asks for track 1, and the first settle plays it.
        launch(1);
        settle();
        assertEquals(rows().get(1), text(R.id.track_title));
        menu(R.id.stop);
        // The recreated activity still carries the same intent extra, so the Stopped state shows
        // that the request is not acted on a second time.
        rotate();
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
    }

    @Test
    public void pauseAndPlay() throws Exception {
        open();
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPrevious() throws Exception {
        open();
        tap(0);
        click(R.id.next);
        assertEquals(rows().get(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(rows().get(0), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreAppliedAndRemembered() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        // The rows follow the screen's list as soon as it is shuffled.
        Playlist shuffled = ReflectionHelpers.getField(activity, "playlist");
        List<String> order = new ArrayList<>();
        for (int i = 0; i < shuffled.size(); i++)
            order.add(shuffled.getItem(i).title);
        assertEquals(order, rows());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // The screen is fully destroyed and opened again, so checked menu items can only come from
        // state saved outside the activity.
        controller.pause().stop().destroy();
        open();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    }

    /** Gives the first asset track an artist and a year tag. */
    private void tagFirstAsset() throws Exception {
        // "Audio" is five letters, so screen.substring(5) keeps the number; for example,
        // Audio535283 gives 535283.
        AssetFileDescriptor asset = app.getAssets().openFd(screen + "/playlist_976081_841869_" + screen.substring(5)
                + "/" + array("_track_files")[0]);
        // Keying file descriptor sources by offset alone lets this source match the one the screen
        // builds when it opens the same asset again.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tag Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        open();
        tagFirstAsset();
        rowCommand(0, R.string.audio_context_menu_track_info);
        assertEquals(rows().get(0), dialogText(R.id.title_text));
        assertEquals("The Tag Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoWaitRestoredBeforeThePlaylistArrivesFinishesTheLookup() throws Exception {
        open();
        tagFirstAsset();
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks started by the command are collected and never run, so the lookup they began
        // stays unfinished.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        rowCommand(0, R.string.audio_context_menu_track_info);
        // Inline running is restored before the rotation, so the recreated screen's own tasks
        // complete.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rotate();
        // Android restores the wait dialog (id 3) right after onStart, before the playlist is back.
        activity.showDialog(3);
        settle();
        // The held tasks never ran, so the artist can only appear if the recreated screen
        // completes the lookup itself.
        assertEquals("The Tag Band", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsListeners() throws Exception {
        open();
        HttpURLConnection listener = (HttpURLConnection) new URL(MEDIA_URL + "stream").openConnection();
        try {
            // Reading one byte keeps a connection open on the stream while the track info is
            // requested.
            listener.getInputStream().read();
            rowCommand(firstOfType("stream"), R.string.audio_context_menu_track_info);
            assertTrue(dialogText(R.id.shoutcast_text),
                    dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open();
        tap(0);
        menu(R.id.share);
        // getNextStartedActivity returns the intent the share menu sent to startActivity.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, rows().get(0)), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsTheNotificationSound() throws Exception {
        open();
        // External storage is mounted and both permissions are granted, so the screen can go ahead
        // and write the sound and change the setting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        rowCommand(0, R.string.audio_context_menu_notification_sound);
        try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION), new String[] { MediaStore.MediaColumns.TITLE }, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals(rows().get(0), sound.getString(0));
        }
    }

    @Test
    public void downloadThenDeleteFromTheContextMenu() throws Exception {
        open();
        int remote = firstOfType("url");
        String url = array("_track_files")[remote];
        AudioCacheService cache = host.service(AudioCacheService.class);
        rowCommand(remote, R.string.audio_context_menu_download);
        // The download runs on its own thread, so the test polls until the cache marks the item
        // DOWNLOADED.
        waitFor(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(cache.getItem(url).path));
        assertTrue(file.getPath(), file.isFile());
        rowCommand(remote, R.string.audio_context_menu_delete_download);
        // Deletion is checked by the file's absence, polled the same way.
        waitFor(() -> !file.exists());
    }

    @Test
    public void refreshReExpandsWithTheSpinner() throws Exception {
        open();
        List<String> listed = rows();
        MenuItem refresh = menuItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Straight after selection, before any intent is delivered, the refresh item shows its
        // spinner as an expanded action view.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        // Once the expand has run, the spinner collapses and the rows are the same as before.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(listed, rows());
    }

    @Test
    public void stopStops() throws Exception {
        open();
        tap(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        // A stop resets the elapsed time to "0:00" and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoWithNoPendingItemEndsTheWait() throws Exception {
        open();
        // The wait dialog (id 3) as Android restores it after a restart, with no lookup pending.
        activity.showDialog(3);
        settle();
        // getDialogById returns null once the dialog has been removed.
        assertEquals(null, shadowOf(activity).getDialogById(3));
        // 70, 74, 77, 78 and 80 only close it, as written (gaps/trackinfo.md 4); the others also toast.
        boolean closesOnly = Arrays.asList("Audio535270", "Audio535274", "Audio535277", "Audio535278", "Audio535280").contains(screen);
        assertEquals(closesOnly ? 0 : 1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareWithNothingPlayedNamesTheApp() throws Exception {
        // settle() is skipped, so the menu is used before any playlist reaches the screen.
        launch();
        // Before the playlist has arrived.
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
