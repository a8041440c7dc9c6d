/*
 * Extracts a track's tags for one URL and hands the result, or null on failure, to the listener
 * given at construction.
 */
package com.privator.five_lights;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its URL (remote or a file) and hands them to its listener.
 */
final class StreamMetadataTask extends AudioLoadTask<String, TrackInfo> {
    private final InfoListener listener;

    StreamMetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs go through the overload that takes a header map, here empty; anything
            // else is passed as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
