package com.privator.five_lights;

/**
 * Receives the tags that a tag reader ({@link AssetInfoTask}, {@link StreamMetadataTask}) read.
 */
interface InfoListener {
    /**
     * @param info the track's tags, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
