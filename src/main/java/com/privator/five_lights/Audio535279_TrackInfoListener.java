/*
 * InfoListener bound to one item of an Audio535279 screen. When the lookup finishes, it removes
 * dialog 3 and drops the pending task and item. It copies the item's title and description, plus
 * any artist, album and year from the TrackInfo, into the screen's fields. It then sets the
 * showing flag and opens dialog 2 at scroll offset 0.
 */
package com.privator.five_lights;

final class Audio535279_TrackInfoListener implements InfoListener {
   final Audio535279 audio;
   final AudioItem item;

   Audio535279_TrackInfoListener(Audio535279 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown with the new fields.
      this.audio.removeDialog(3);
      this.audio.pendingInfoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null info clears artist, album and year, so values from an earlier track are not shown.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared here, whatever info holds.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingInfoItem = null;
      this.audio.showDialog(2);
   }
}
