/*
 * Runnable that switches an Audio535280 screen from dialog 3 to dialog 2 for one item. It clears
 * pendingTask and pendingItem before the text fields are set and resets the scroll offset to 0.
 */
package com.privator.five_lights;

final class Audio535280_ShowTrackInfoRunnable
  implements Runnable
{
  Audio535280_ShowTrackInfoRunnable(Audio535280 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * This is the fallback when no info lookup is made: only the item's own title and description
   * are shown, and every other field is blank.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
      
  final Audio535280 audio;  // the screen that created this
  final AudioItem item;
}
