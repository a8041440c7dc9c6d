/*
 * Checks the asynchronous lookups that fill in track details: HtmlInfoTask fetching a stream's
 * status page, and StreamMetadataTask and AssetInfoTask reading tags through the
 * MediaMetadataRetriever shadow. The setup makes AsyncTask background work run on the calling
 * thread, so execute returns with the background step done and only the result callback left on
 * the main looper, which each check then idles. Status fetches go to local servers: a throwaway
 * HttpServer for the error cases and MediaServer for a live stream. Tag lookups succeed only
 * because addTags registers metadata for the same DataSource the task opens.
 */
package com.privator.five_lights;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track-info lookups: a live stream's 7.html status and a track's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
  /**
   * Set by the tag tasks' callbacks; null until the main looper has run them.
   */
  private TrackInfo tags;

  @Before
  public void runTasksInline() {
    // With an inline executor the background step has finished by the time execute returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /** Runs an HtmlInfoTask on the URL; returns onError's url and code, then onLoaded's result. */
  private static List<Object> fetch(String url, boolean cancel) {
    // onError adds two entries and onLoaded one, so a failed fetch that still ends in
    // onLoaded(null) yields [url, code, null] and a cancelled one yields nothing.
    final List<Object> calls = new ArrayList<>();
    HtmlInfoTask task = new HtmlInfoTask(new HtmlInfoTask.LoadListener() {
      @Override public void onLoaded(ShoutcastMetadata metadata) {
        calls.add(metadata);
      }

      @Override public void onError(String failedUrl, int code) {
        calls.add(failedUrl);
        calls.add(code);
      }
    });
    task.execute(url);
    if (cancel) {
      // The background step has already run inline, so cancelling here only affects which result
      // callback runs.
      task.cancel(true);
    }
    // Runs the result callback, which the paused main looper holds until now.
    ShadowLooper.idleMainLooper();
    return calls;
  }

  /** Starts a server on a free port that answers /7.html with the page, or 404 when it is null. */
  private static HttpServer server(String page) throws Exception {
    // Port 0 lets the system pick a free port; tests read it back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // A null page registers no context, so every path gets the server's default 404.
    if (page != null) {
      server.createContext("/7.html", exchange -> {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        // The body length is sent in the headers, so the client reads a fixed-length body.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
    }
    server.start();
    return server;
  }

  @Test
  public void statusFetchErrorsAreReportedBeforeANullResult() throws Exception {
    HttpServer missing = server(null);
    HttpServer welcome = server("<html><body>Welcome, stranger</body></html>");
    int closedPort;
    // The port was free a moment ago and is closed once the socket closes, so a connection to it
    // is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    try {
      // Every path on this server answers 404, reported as code -1; a refused connection gives -2
      // and a page that is not a status line gives -3.
      String notFound = "http://localhost:" + missing.getAddress().getPort() + "/;stream.mp3";
      assertEquals(Arrays.asList(notFound, -1, null), fetch(notFound, false));
      String refused = "http://localhost:" + closedPort + "/stream";
      assertEquals(Arrays.asList(refused, -2, null), fetch(refused, false));
      String notStatus = "http://localhost:" + welcome.getAddress().getPort() + "/stream";
      assertEquals(Arrays.asList(notStatus, -3, null), fetch(notStatus, false));
      // The same URL, cancelled: neither callback runs.
      assertTrue(fetch(notStatus, true).isEmpty());
    } finally {
      missing.stop(0);
      welcome.stop(0);
    }
  }

  /** Registers the tags of a source with the retriever's stand-in. */
  private static void addTags(DataSource source) {
    // The retriever shadow returns these values only for a source equal to the one passed here.
    addMetadata(source, METADATA_KEY_TITLE, "Morning");
    addMetadata(source, METADATA_KEY_ARTIST, "Five Lights");
    addMetadata(source, METADATA_KEY_ALBUM, "Live");
    addMetadata(source, METADATA_KEY_YEAR, "2014");
  }

  private void assertTags() {
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("Morning", "Five Lights", "Live", "2014"),
        Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
  }

  @Test
  public void streamMetadataTaskReadsTheTagsOfAUrl() {
    // Nothing has to listen on this port, since the retriever shadow answers from registered
    // metadata.
    String url = "http://localhost:8765/files/song.mp3";
    addTags(DataSource.toDataSource(url));
    new StreamMetadataTask(info -> tags = info).execute(url);
    assertTags();
  }

  @Test
  public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
    AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audio535270/playlist_976081_841869_535270/first-track.mp3");
    // Makes the descriptor's key depend on its offset alone, so the source built here and the one
    // the task builds from the same asset compare equal.
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
    addTags(DataSource.toDataSource(
        asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
    new AssetInfoTask(info -> tags = info).execute(asset);
    assertTags();
  }

  @Test
  public void htmlInfoTaskGivesTheStreamsStatus() throws Exception {
    // Port 0 takes a free port; the folder path is relative to the working directory the tests run
    // in.
    MediaServer media = MediaServer.start(0, new File("stubs/media"));
    String stream = "http://localhost:" + media.port() + "/stream";
    HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
    try {
      // Reading one byte waits until the server has counted this connection, so current, peak and
      // unique listeners are all 1 when the status is fetched.
      listener.getInputStream().read();
      ShoutcastMetadata status = (ShoutcastMetadata) fetch(stream, false).get(0);
      assertEquals(Arrays.asList(1, 1, 1, MediaServer.MAX_LISTENERS, 1, MediaServer.BITRATE),
          Arrays.asList(status.currentListeners, status.online, status.peakListeners,
              status.maxListeners, status.uniqueListeners, status.bitrate));
      // The song depends on the station clock, so any of the folder's titles is accepted; the
      // assertion message shows the title on failure.
      assertTrue(status.getSongTitle(),
          Arrays.asList("High tone", "Low tone", "Middle tone").contains(status.getSongTitle()));
    } finally {
      listener.disconnect();
      media.stop();
    }
  }
}
