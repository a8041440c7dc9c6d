package com.privator.five_lights;

final class Audio535269$18
  implements Runnable
{
  final Audio535269 this$0;
  final AudioItem val$item;

  Audio535269$18(Audio535269 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * Same end state as a successful lookup, but only the item's title and URL are kept; the other
   * track fields are emptied.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio535269.access$4500(this$0);
    Audio535269.access$4700(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackDetails = "";
    this$0.trackUrl = val$item.url;
    Audio535269.access$4300(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
