package com.privator.five_lights;

final class Audio535280_ShowTrackInfoRunnable
  implements Runnable
{
  Audio535280_ShowTrackInfoRunnable(Audio535280 paramAudio535280, AudioItem paramAudioItem)
  {
    owner$ = paramAudio535280;
    item$3 = paramAudioItem;
  }
  
  /**
   * This is the fallback when no info lookup is made: only the item's own title and description
   * are shown, and every other field is blank.
   */
  @Override
  public final void run()
  {
    owner$.removeDialog(3);
    owner$.pendingTask = null;
    owner$.pendingItem = null;
    owner$.trackInfoTitle = item$3.title;
    owner$.trackInfoArtist = "";
    owner$.trackInfoAlbum = "";
    owner$.trackInfoYear = "";
    owner$.trackInfoShoutcast = "";
    owner$.trackInfoDescription = item$3.description;
    owner$.trackInfoScrollY = 0;
    owner$.showingTrackInfo = true;
    owner$.showDialog(2);
  }
      
  final Audio535280 owner$;  // outer instance, Audio535280.this
  final AudioItem item$3;
}
