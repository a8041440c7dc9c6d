/*
 * Reads the tags of a packaged asset in the background with MediaMetadataRetriever. The resulting
 * TrackInfo, or null on failure, goes to the listener from onPostExecute.
 */
package com.privator.five_lights;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset shipped with the app and hands them to its listener.
 */
final class AssetInfoTask extends AudioLoadTask<AssetFileDescriptor, TrackInfo> {
    private final InfoListener listener;

    AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the tags of the first descriptor and closes it.
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's byte range inside the file the descriptor
            // belongs to.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A retriever failure yields null, which onPostExecute passes on unchanged.
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                // The descriptor is closed in every case, after the retriever has been released.
                fd.close();
            } catch (IOException e) {
                // the tags are read already
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
