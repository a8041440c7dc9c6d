package com.privator.five_lights;

final class Audio535269_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio535269 this$0;
  final AudioItem val$item;

  Audio535269_ShowTrackInfoRunnable(Audio535269 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * Same end state as a successful lookup, but only the item's title and description are kept; the
   * other track fields are emptied.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.pendingInfoTask = null;
    this$0.pendingInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
