/*
 * Runnable that clears the pending track info request on Audio535273 and shows dialog 2 with only
 * the item's title and description. The artist, album, year and shoutcast fields are blanked and
 * the scroll position reset to 0.
 */
package com.privator.five_lights;

final class Audio535273_ShowTrackInfoRunnable implements Runnable {
    final Audio535273 audio;
    final AudioItem item;

    Audio535273_ShowTrackInfoRunnable(Audio535273 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // Runnable
    public final void run() {
        this.audio.removeDialog(3);
        // Both pending references are cleared before the fields are filled.
        this.audio.pendingInfoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
