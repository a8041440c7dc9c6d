/*
 * A plain mutable record for one cache entry. Its public fields start as NONE, unpinned, an empty
 * path and zero progress.
 */
package com.privator.five_lights;

/**
 * One entry of the audio cache map: the state of a track's download or playback, whether its
 * downloaded file is kept, where that file is, and the saved playback position.
 */
public class CacheItem {
    /**
     * The states an entry goes through. The name is what goes into the STATUS extra and the saved
     * map file.
     */
    public enum CacheState {
        /**
         * The names are saved and parsed again, so renaming a constant changes what old map files
         * and STATUS extras can be read as.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean pinned;

    /**
     * Absolute path of the cached file, or "" when there is none.
     */
    public String path = "";

    /**
     * Saved playback position.
     */
    public int progress;

    public CacheItem() {
    }

    /**
     * A fresh blank item, given for keys that have no entry.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing one returned item never shows up in another.
        return new CacheItem();
    }
}
