/*
 * Holds an ordered track list with a current index and the screen's mode settings, and offers two
 * ways to obtain one. PlaylistBuilder turns string-array resources into AudioItems, replacing each
 * podcast entry with the episodes of its RSS feed fetched over HTTP; an atomic state lets another
 * thread cancel it during the download. PlaylistLoader writes a playlist to a private JSON file
 * and reads it back, and its volatile state keeps a cancel from being overwritten by moveTo.
 * Navigation changes only currentIndex and the item order, and no method adds or removes items
 * after construction.
 */
package com.privator.five_lights;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of AudioItems plus the screen's settings. Made only by
 * {@link PlaylistBuilder#build()} and {@link PlaylistLoader#createPlaylist(Context)}.
 * Index = position in the list, as shown by the adapter and sent to the AudioService.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    private static final String TAG = "Playlist";

    /** Identity compared by {@link #matches(Playlist)}; the screens set their class name. */
    public String id;
    public String name;
    /** Assets sub-folder of the local tracks. */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Runtime state copied from the AudioService; not saved. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Always a list created by build or load for this playlist alone, so shuffle reorders nothing
     * outside it.
     */
    private final List<AudioItem> items;
    /**
     * Is -1 only when the list is empty. Otherwise it stays within 0..size-1, because
     * setCurrentIndex validates its argument and advance and previous wrap around.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * @return true when the arrays hold a non-empty podcast entry, which the screen's
     * PlaylistManager expands; otherwise the screen builds its playlist from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter of the two arrays. An entry whose file is null or empty is skipped
        // even when it is typed as a podcast.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (files[i] != null && files[i].length() > 0
                    && typeOf(types[i], files[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is handed to the AudioService. There is no shared state to prepare,
     * so it does nothing.
     */
    public static void prepare() {
    }

    /**
     * A track_types entry by TrackType name, ignoring case; an unknown or missing one is a URL when
     * the file has a scheme, else an asset.
     */
    private static AudioItem.TrackType typeOf(String type, String file) {
        if (type != null) {
            for (AudioItem.TrackType t : AudioItem.TrackType.values()) {
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        return file.contains("://") ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
    }

    /**
     * @return the item at index i, or null when out of range.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * @return the selected index, -1 when none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Ignored for an invalid index.
     */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        // The -1 check keeps an empty playlist, whose current index is -1, from reporting -1 as
        // its current index.
        return i != -1 && i == currentIndex;
    }

    /**
     * @return the url of the item at index i (the cache key), or null.
     */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    /**
     * @return the first index holding the same track, else -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.areSameTrack, not by identity, so an equivalent item from
            // another playlist is found too.
            if (AudioItem.areSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the first index whose item has this url, else -1.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true when other is the same screen's playlist (equal id).
     */
    public boolean matches(Playlist other) {
        // Two playlists with null ids also match, because TextUtils.equals treats two nulls as
        // equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * @return true when o is this very object.
     */
    public boolean isEqualTo(Object o) {
        return this == o;
    }

    /**
     * @return true when other holds the same urls in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares urls only, so items whose titles or tags differ still count as the same
            // order.
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reorders the items randomly in place; the current index follows the current item.
     */
    public void shuffle() {
        // Captured before shuffling and then looked up by identity, so a second item with the same
        // url cannot take its place. With an empty list, current is null and the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        for (int i = 0; current != null && i < items.size(); i++) {
            if (items.get(i) == current) {
                currentIndex = i;
                break;
            }
        }
    }

    /**
     * Moves to the next index, wrapping at the end.
     */
    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // For example, with three items the index goes 0, 1, 2 and then back to 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /**
     * Moves to the previous index, wrapping at the start.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // For example, with three items index 0 goes to 2 and index 2 goes to 1.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /**
     * Makes a playlist from the screens' string arrays. A podcast entry is fetched over HTTP and
     * replaced by its episodes when {@link #build()} runs, so managers build on their worker thread
     * and may {@link #cancel()} from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * Matches the first standalone four-digit run in the text. A pubDate without one gives an
         * empty year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String id;
        public String name;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Entries as added. A podcast entry stays a single placeholder until build expands it.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * build moves PENDING to RUNNING and then to DONE or FAILED, always by compareAndSet from
         * RUNNING. As a result, a CANCELLED written by cancel is never replaced.
         */
        private final AtomicReference<PlaylistLoader.LoaderState> state =
                new AtomicReference<>(PlaylistLoader.LoaderState.PENDING);
        /** The feed connection being read, so that cancel() can close it. */
        private volatile HttpURLConnection connection;

        /**
         * For the screens; they set the fields and add the tracks from their resources.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * For the managers, from the track-less playlist a screen left with them.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one entry per file; the other arrays are index-aligned with it, and a missing title
         * or description is empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            for (int i = 0; i < files.length; i++) {
                // The files array sets the count, and shorter titles, descriptions or types arrays
                // simply run out.
                entries.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        typeOf(i < types.length ? types[i] : null, files[i])));
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when a feed could not be fetched or
         * parsed.
         */
        public Playlist build() {
            // Reading the state and then compareAndSet from that same value makes a cancel that
            // lands between the two fail the swap. build then returns null instead of overwriting
            // CANCELLED with RUNNING.
            PlaylistLoader.LoaderState begin = state.get();
            if (begin == PlaylistLoader.LoaderState.CANCELLED
                    || !state.compareAndSet(begin, PlaylistLoader.LoaderState.RUNNING)) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Checked before every entry, so a cancel between two feeds stops the build
                // without another request.
                if (isCancelled()) {
                    return null;
                }
                if (entry.source != AudioItem.TrackType.PODCAST) {
                    items.add(entry);
                    continue;
                }
                try {
                    List<AudioItem> episodes = readFeed(entry.url);
                    // readFeed returns null only when it saw a cancel.
                    if (episodes == null) {
                        return null;
                    }
                    items.addAll(episodes);
                } catch (IOException | XmlPullParserException e) {
                    // After a cancel, the disconnect itself may cause the exception. It is then
                    // not logged and the state stays CANCELLED; otherwise it becomes FAILED.
                    if (!isCancelled()) {
                        Log.w(TAG, "Cannot read the feed " + entry.url, e);
                        state.compareAndSet(PlaylistLoader.LoaderState.RUNNING,
                                PlaylistLoader.LoaderState.FAILED);
                    }
                    return null;
                }
            }
            // Episodes take the position of their podcast entry, so the order of the arrays is
            // kept.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A cancel that arrives after the last entry still wins: the swap fails and the
            // finished playlist is discarded.
            return state.compareAndSet(PlaylistLoader.LoaderState.RUNNING,
                    PlaylistLoader.LoaderState.DONE) ? playlist : null;
        }

        /**
         * Stops a running build (closing the feed connection); a cancel stays even after the build
         * ended.
         */
        public void cancel() {
            // Set unconditionally, even over DONE or FAILED, so isCancelled reports true from then
            // on.
            state.set(PlaylistLoader.LoaderState.CANCELLED);
            // Reads the volatile field once, so the null check and disconnect use the same
            // connection even if readFeed clears it meanwhile.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state.get() == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Created, build() not started. */
        public boolean isPending() {
            return state.get() == PlaylistLoader.LoaderState.PENDING;
        }

        /** Inside build(). */
        public boolean isRunning() {
            return state.get() == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * @return the feed's episodes, or null when cancelled.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before connecting, so a cancel during the connect or the read can
            // disconnect it.
            connection = c;
            try {
                c.connect();
                // A cancel that came before the connection was made could not close it.
                if (isCancelled()) {
                    return null;
                }
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // A non-200 status becomes an IOException, which build logs and records as
                    // FAILED.
                    throw new IOException("HTTP " + code);
                }
                try (InputStream in = c.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    return parseFeed(parser);
                }
            } catch (RuntimeException e) {
                // Closing the connection in the middle of a request can also fail this way.
                if (isCancelled()) {
                    return null;
                }
                // Other runtime failures that were not caused by a cancel are rethrown.
                throw e;
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Each RSS item with an enclosure becomes a URL item: enclosure url, title, description,
         * year of pubDate, itunes:author or author as artist, the channel title as album.
         */
        private List<AudioItem> parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // nextTag skips the declaration and whitespace. require throws XmlPullParserException
            // when the root element is not rss, which build treats as a failed feed.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "rss");
            List<AudioItem> episodes = new ArrayList<>();
            String album = "";
            AudioItem episode = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Checked on every event, so a cancel stops even a long feed without reading the
                // rest of it.
                if (isCancelled()) {
                    return null;
                }
                String tag = parser.getName();
                // An item is kept only if its enclosure gave a non-empty url. Items without an
                // enclosure are dropped.
                if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                    if (episode.url.length() > 0) {
                        episodes.add(episode);
                    }
                    episode = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(tag)) {
                    // Fields start empty, and later tags inside the item fill them. A repeated tag
                    // overwrites the earlier value, so whichever author tag comes last wins.
                    episode = new AudioItem("", "", "", AudioItem.TrackType.URL);
                } else if (episode == null) {
                    // rss > channel > title; an image's title lies deeper.
                    if ("title".equals(tag) && parser.getDepth() == 3) {
                        // nextText moves to the matching END_TAG, which the loop then skips as a
                        // non-start event.
                        album = parser.nextText().trim();
                    }
                } else if ("enclosure".equals(tag)) {
                    String url = parser.getAttributeValue(null, "url");
                    episode.url = url == null ? "" : url.trim();
                } else if ("title".equals(tag)) {
                    episode.title = parser.nextText().trim();
                } else if ("description".equals(tag)) {
                    episode.description = parser.nextText().trim();
                } else if ("pubDate".equals(tag)) {
                    Matcher m = YEAR.matcher(parser.nextText());
                    episode.year = m.find() ? m.group(1) : "";
                } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                    episode.artist = parser.nextText().trim();
                }
            }
            // Applied after the loop, so a channel title that appears after the items still
            // becomes the album.
            for (AudioItem e : episodes) {
                e.album = album;
            }
            return episodes;
        }
    }

    /**
     * Reads and writes a screen's playlist file (JSON) in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Managers write CANCELLED here from the main thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** After load, the file's save time (ms since epoch); 0 if absent. After save, now. */
        public long timestamp;

        /**
         * The playlist given to save, or the one that load read.
         */
        private Playlist playlist;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a read error an
         * IOException; content that cannot be parsed leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled beforehand does nothing, so createPlaylist keeps returning null.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            // FileNotFoundException is an IOException, so a missing file is also marked FAILED and
            // then rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the same charset that save writes.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // A cancel during parsing returns without setting playlist, so createPlaylist
                    // returns null.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    // type is required. A missing type throws JSONException and an unknown name
                    // throws IllegalArgumentException from valueOf, and both are caught below.
                    AudioItem item = new AudioItem(string(o, "url"), string(o, "title"),
                            string(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.folder = string(json, "folder");
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The stored index is applied only when it is valid for the loaded items;
                // otherwise it stays 0, or -1 for an empty list.
                p.setCurrentIndex(json.optInt("currentIndex", p.currentIndex));
                // A file without a timestamp gives 0.
                timestamp = json.optLong("timestamp", 0L);
                playlist = p;
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Cannot parse the playlist file " + filename, e);
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * @return the playlist that load read, or null unless the load is done.
         */
        public Playlist createPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            long now = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                // Each item's fields are written under the same keys that load reads back.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("url", nullable(item.url))
                            .put("title", nullable(item.title))
                            .put("description", nullable(item.description))
                            .put("type", item.source.name())
                            .put("album", nullable(item.album))
                            .put("artist", nullable(item.artist))
                            .put("year", nullable(item.year)));
                }
                // The settings are stored by enum name, so load's valueOf can restore them.
                JSONObject json = new JSONObject()
                        .put("timestamp", now)
                        .put("id", nullable(playlist.id))
                        .put("name", nullable(playlist.name))
                        .put("folder", nullable(playlist.folder))
                        .put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // Indented by 2 spaces and encoded as UTF-8.
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            // Reached only after the stream has been written and closed without error, so
            // timestamp reflects a saved file.
            timestamp = now;
            moveTo(LoaderState.DONE);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** A cancel is never overwritten. */
        private void moveTo(LoaderState next) {
            // Keeps CANCELLED final for this loader, so a cancel written from the main thread
            // during load or save survives.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        private static Object nullable(String s) {
            // org.json's put with a null value removes the key, so JSONObject.NULL is stored
            // instead and the key is kept.
            return s == null ? JSONObject.NULL : s;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSONObject.NULL, so either one reads
            // back as null instead of throwing.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
