/*
 * Keeps per-URL download status for the audio cache and saves it to a versioned binary file. Each
 * setter creates the entry on first use, changes one field under the object's lock and, after
 * releasing it, passes the entry's state to statusListener only if a value really changed. Readers
 * get copies through getItem and snapshot, so no caller holds a live CacheItem. read and write
 * share one field order, and mergeFrom folds a newer map in without telling listeners.
 */
package com.privator.five_lights;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map from a track's URL to its CacheItem. Screens' sync tasks call the setters from
 * background threads and the saver reads the map on its worker, so every method locks the map;
 * the status listener is called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Told when a file deletion started for an entry has finished.
     */
    public interface MapDeleteCallback {
        void onDeleted(String key, String file, boolean result);
    }

    /**
     * Version written at the head of the map file.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Shared empty map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set only by the constructor; EMPTY and maps built by read have it null.
     */
    MapDeleteCallback deleteCallback;
    /**
     * notifyChanged reads it once into a local, so a change made between its null check and the
     * call cannot null it.
     */
    ServiceHolder.StatusListener statusListener;

    /**
     * LinkedHashMap keeps first-insertion order, which write, snapshot and mergeFrom follow;
     * guarded by this object's monitor.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapDeleteCallback cb) {
        deleteCallback = cb;
    }

    /**
     * True even for an entry still in state NONE, since any setter on a key creates its entry.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry's file is kept in the cache.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An unknown key counts as not cached.
        return item != null && item.pinned;
    }

    /**
     * A copy of the entry, so later changes to the map do not show in it; a blank item for an
     * unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The stored path, or "" when the key has no entry.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public void setState(String key, CacheItem.CacheState state) {
        // Stays null unless the state really changes, which makes notifyChanged do nothing;
        // setting the same state twice notifies only the first time.
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.state != state) {
                item.state = state;
                changed = state;
            }
        }
        // Called after the lock is released, so the listener's work never holds up other threads
        // using the map.
        notifyChanged(key, changed);
    }

    public void setPinned(String key, boolean pinned) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.pinned != pinned) {
                item.pinned = pinned;
                // The listener gets the entry's current state, so a pin change is reported as an
                // event carrying the unchanged state.
                changed = item.state;
            }
        }
        notifyChanged(key, changed);
    }

    public void setPath(String key, String path) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entry(key);
            // Compared with equals, so passing an equal path string again reports nothing.
            if (!item.path.equals(path)) {
                item.path = path;
                changed = item.state;
            }
        }
        notifyChanged(key, changed);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.progress != progress) {
                item.progress = progress;
                changed = item.state;
            }
        }
        notifyChanged(key, changed);
    }

    /**
     * The folder that downloads go to. Android points java.io.tmpdir at the app's cache folder
     * when the process starts, and the map is made before any Context reaches it.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The download path for a URL: the hex MD5 of the URL plus the extension of its last path
     * segment, so the same URL always goes to the same file.
     */
    public String createPath(String uri) {
        String name;
        try {
            // The digest gives a 32-character hex name whatever the URL's length.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(uri.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero of each byte, so every byte adds exactly two
                // characters.
                hex.append(String.format("%02x", b));
            }
            name = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback when MD5 is unavailable: the hex of String.hashCode, at most 8 characters,
            // which different URLs can share.
            name = Integer.toHexString(uri.hashCode());
        }

        // The last path segment excludes any query, so for a path ending in song.mp3 the name gets
        // .mp3.
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            // Rejects a trailing dot, so a segment such as track. adds nothing, as does a segment
            // with no dot.
            if (dot >= 0 && dot < segment.length() - 1) {
                name += segment.substring(dot);
            }
        }
        return getDirectory() + "/" + name;
    }

    /**
     * Copies the entries of the newer map other into this one. For a key in both, other's state
     * and progress win, and this map's path and pin stay unless other's entry has a path. No
     * listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's snapshot is taken before this map is locked, so the two locks are never held
        // together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> newer = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
                CacheItem incoming = e.getValue();
                CacheItem item = items.get(e.getKey());
                if (item == null) {
                    // The snapshot entry is already a fresh copy, so it can be stored without
                    // tying this map to other.
                    items.put(e.getKey(), incoming);
                } else {
                    item.state = incoming.state;
                    item.progress = incoming.progress;
                    // An empty incoming path keeps this map's path and pin: incoming path "" and
                    // pinned over a stored path and unpinned leaves the entry unpinned with its
                    // old path.
                    if (incoming.path.length() > 0) {
                        item.path = incoming.path;
                        item.pinned = incoming.pinned;
                    }
                }
            }
        }
    }

    /**
     * Reads a map written by write. A wrong version or a short file throws IOException; an
     * unknown state name reads as NONE.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // readInt throws EOFException, an IOException, when the file is too short.
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown cache map version " + version);
        }
        int count = in.readInt();
        // Only a negative count is rejected here; a count larger than the file holds fails later
        // with EOFException inside the loop.
        if (count < 0) {
            throw new IOException("Bad cache map size " + count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            // Entries are put in file order, which is write's order, so the LinkedHashMap order
            // survives a round trip; a repeated key keeps its first position but the last values.
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            String state = in.readUTF();
            // States are matched by name rather than ordinal, so reordering CacheState constants
            // does not change how a saved file reads.
            for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
                if (s.name().equals(state)) {
                    item.state = s;
                }
            }
            // Field order must stay identical to write, or every later entry is misread.
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the map: int version, int count, then per entry UTF key, UTF path, UTF state name,
     * boolean pinned and int progress.
     */
    public void write(OutputStream stream) throws IOException {
        // Copied under the lock first, so the lock is not held while bytes go to the stream.
        Map<String, CacheItem> entries = snapshot();
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes, such as a
        // very long URL.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
        // Flushes the buffer but leaves the stream open; closing it belongs to the caller.
        out.flush();
    }

    /**
     * Copies of all entries, taken under the lock.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copies.put(e.getKey(), copy(e.getValue()));
        }
        return copies;
    }

    /**
     * The entry for a key, created blank on first use. Called under the lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        // Creating here is why any setter on an unknown key adds an entry with CacheItem's
        // defaults.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        ServiceHolder.StatusListener listener = statusListener;
        // A null state means the setter changed nothing.
        if (state != null && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Copies field by field; path is an immutable String and state an enum constant, so the copy
     * shares nothing mutable with the entry.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.pinned = item.pinned;
        copy.path = item.path;
        copy.progress = item.progress;
        return copy;
    }
}
