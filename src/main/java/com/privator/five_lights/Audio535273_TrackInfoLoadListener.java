/*
 * Connects an HtmlInfoTask to the Audio535273 instance: a successful load calls showTrackInfo with
 * the bound item and the metadata, and an error may store the html text in metadataError.
 */
package com.privator.five_lights;

/**
 * Bound to one AudioItem; results for that item are passed back to the activity.
 */
final class Audio535273_TrackInfoLoadListener implements HtmlInfoTask.LoadListener {
    final Audio535273 audio;
    final AudioItem item;

    Audio535273_TrackInfoLoadListener(Audio535273 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // HtmlInfoTask.LoadListener
    public final void onLoaded(ShoutcastMetadata shoutcastMetadata) {
        // The item passed is the one given at construction; the metadata is forwarded unchanged.
        this.audio.showTrackInfo(this.item, shoutcastMetadata);
    }

    @Override // HtmlInfoTask.LoadListener
    public final void onError(String html, int error) {
        // Only errors -3 and -1 record html; -2 and any other error leave metadataError
        // unchanged.
        switch (error) {
            case -3:
            case -1:
                this.audio.metadataError = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
