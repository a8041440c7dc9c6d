/*
 * Receives a TrackInfo for one AudioItem, fills the Audio535273 track info fields from it, then
 * shows dialog 2 after removing dialog 3. A null TrackInfo blanks artist, album and year so values
 * from an earlier track never remain; title and description always come from the item.
 */
package com.privator.five_lights;

final class Audio535273_TrackInfoListener implements InfoListener {
    final Audio535273 audio;
    final AudioItem item;

    Audio535273_TrackInfoListener(Audio535273 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.privator.five_lights.InfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always emptied, even when track info is present.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingInfoItem is cleared only after every field is written, just before the dialog is
        // shown.
        this.audio.pendingInfoItem = null;
        this.audio.showDialog(2);
    }
}
