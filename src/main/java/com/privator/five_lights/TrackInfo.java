/*
 * Wraps the four tags a MediaMetadataRetriever reports for one source. Instances are built only
 * through read, and release hides the retriever's checked exception from callers.
 */
package com.privator.five_lights;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags; each is null when the file has no such tag.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the source lacks, so callers must check each
        // field.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Releases the retriever (whose release declares an IOException in recent SDKs).
     */
    static void release(MediaMetadataRetriever retriever) {
        // Lets callers release the retriever in a finally block without handling or declaring
        // IOException.
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
