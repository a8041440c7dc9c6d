package com.privator.five_lights;

final class Audio535269_TrackInfoListener
  implements InfoListener
{
  final Audio535269 this$0;
  final AudioItem val$item;

  Audio535269_TrackInfoListener(Audio535269 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * A null result still completes: artist, album and year become empty, and dialog 3 gives way to
   * dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.pendingInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    // Set only after every track field has been assigned.
    this$0.showingTrackInfo = true;
    this$0.pendingInfoItem = null;
    this$0.showDialog(2);
  }
}
