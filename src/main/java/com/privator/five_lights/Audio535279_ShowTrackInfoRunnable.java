/*
 * Runnable that replaces dialog 3 on an Audio535279 screen with track-info dialog 2, filled from
 * the item alone. The title and description are copied, and the artist, album, year and Shoutcast
 * text are blanked. The pending task and item are cleared first.
 */
package com.privator.five_lights;

final class Audio535279_ShowTrackInfoRunnable implements Runnable {
   final Audio535279 audio;
   final AudioItem item;

   Audio535279_ShowTrackInfoRunnable(Audio535279 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Same fields as onTrackInfo with no info, except that pendingInfoItem is cleared before the
    * fields are set rather than after trackInfoScrollY is reset.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.pendingInfoTask = null;
      this.audio.pendingInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The scroll offset restarts at 0 for every item shown this way.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
