/*
 * Connects an HtmlInfoTask for one item back to its Audio535279 screen. The item is captured at
 * construction because the task's success callback carries only the metadata, and error strings
 * may end up in the screen's lastBadHtml.
 */
package com.privator.five_lights;

final class Audio535279_TrackInfoLoadListener implements HtmlInfoTask.LoadListener {
   final Audio535279 audio;
   final AudioItem item;

   Audio535279_TrackInfoLoadListener(Audio535279 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastMetadata metadata) {
      // Passes the metadata on to the activity together with the item it was requested for.
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int error) {
      // Only codes -3 and -1 keep the URL. Other codes leave the previous lastBadHtml in place.
      if(error == -3 || error == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
