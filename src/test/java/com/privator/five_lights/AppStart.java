/*
 * Drives every launcher screen through a full start under Robolectric and records what it shows.
 * start prepares the process, the simulated media player and a ServiceHost that serves the
 * screens' service bindings. For each screen it builds the screen, lets run() deliver queued
 * service intents and advance the main looper, taps the first row, runs again and draws the window
 * to a PNG. The media server is stopped in finally, whatever a screen does.
 */
package com.privator.five_lights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start on its host here, Robolectric (not a test; README's Commands run it): starts the
 * media stand-in on localhost:8765, launches every screen from its launcher entry, lets it open
 * its playlist, plays the first track and saves a screenshot to target/screens/&lt;Screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Points temporary files at the app's cache folder, as on a device, so anything written
        // there lands in the app's storage.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Runs each AsyncTask inline, so loads finish within the looper time that run() advances.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source the player opens reports 180 seconds of audio and a 100 ms preparation
        // delay, so playback starts without decoding real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
        // Screens bind AudioService directly and AudioCacheService through its START intent; the
        // host serves both.
        ServiceHost host = new ServiceHost().bindable(AudioService.class)
                .bindable(new Intent("com.privator.five_lights.AudioCache.action.START", null, app, AudioCacheService.class));
        File screens = new File("target/screens");
        screens.mkdirs();
        MediaServer server = MediaServer.start(8765, new File("stubs/media"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                String name = entry.activityInfo.name;
                // setup() takes the screen through create, start and resume and makes it visible,
                // so its list is laid out before the first run.
                Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                        new Intent(launcher).setClassName(app, name)).setup().get();
                run(host);
                RecyclerView list = screen.findViewById(R.id.recycler);
                // Taps row 0, which reaches the screen's click listener for the first track.
                list.getLayoutManager().findViewByPosition(0).performClick();
                run(host);
                View window = screen.getWindow().getDecorView();
                // NATIVE graphics mode makes draw() render real pixels into this window-sized
                // bitmap.
                Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(shot));
                // Names the file after the simple class name, so a.b.Player is saved as
                // Player.png.
                File file = new File(screens, name.substring(name.lastIndexOf('.') + 1) + ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality of 100 has no effect on the output.
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println(name + ": " + list.getAdapter().getItemCount() + " tracks, screenshot " + file);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the services run the screen's intents, and the player and the views catch up. */
    private static void run(ServiceHost host) {
        // Delivers the intents the screen queued while it started or was tapped.
        host.deliver();
        // Advances the paused main looper by 3 s of simulated time, running the messages and
        // timers due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Delivers again because the looper time can queue further service intents.
        host.deliver();
    }
}
