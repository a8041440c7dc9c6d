/*
 * Fixed switches for the audio cache; the private constructor keeps the class from being
 * instantiated.
 */
package com.privator.five_lights;

/**
 * The audio cache's settings. No Context reaches the code that reads them, so they are fixed.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Whether tracks are downloaded into the cache and kept there.
     */
    public static boolean isCacheEnabled() {
        // Both switches always return true, so code guarded by them always runs.
        return true;
    }

    /**
     * Whether entries left QUEUED are sent to download again by the screens' sync tasks.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
