package com.privator.five_lights;

final class Audio535279$16 implements HtmlInfoTask.LoadListener {
   final Audio535279 audio;
   final AudioItem item;

   Audio535279$16(Audio535279 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(ShoutcastMetadata metadata) {
      // Passes the metadata on to the activity together with the item it was requested for.
      Audio535279.access$2900(this.audio, this.item, metadata);
   }

   @Override
   public final void onHtmlResult(String html, int code) {
      // Only codes -3 and -1 keep the HTML. Other codes leave the previous lastBadHtml in place.
      if(code == -3 || code == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
