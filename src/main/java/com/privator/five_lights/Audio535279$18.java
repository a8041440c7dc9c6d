package com.privator.five_lights;

final class Audio535279$18 implements Runnable {
   final Audio535279 audio;
   final AudioItem item;

   Audio535279$18(Audio535279 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Same fields as onInfoLoaded with no info, except that access$4700 runs before the fields are
    * set rather than after access$4300.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio535279.access$4500(this.audio);
      Audio535279.access$4700(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio535279.access$4300(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
