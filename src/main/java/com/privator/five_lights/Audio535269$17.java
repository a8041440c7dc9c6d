package com.privator.five_lights;

final class Audio535269$17
  implements InfoListener
{
  final Audio535269 this$0;
  final AudioItem val$item;

  Audio535269$17(Audio535269 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * A null result still completes: artist, album and genre become empty, and dialog 3 gives way to
   * dialog 2.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audio535269.access$4500(this$0);
    this$0.trackTitle = val$item.title;
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackDetails = "";
    this$0.trackUrl = val$item.url;
    Audio535269.access$4300(this$0);
    // Set only after every track field has been assigned.
    this$0.trackInfoReady = true;
    Audio535269.access$4700(this$0);
    this$0.showDialog(2);
  }
}
