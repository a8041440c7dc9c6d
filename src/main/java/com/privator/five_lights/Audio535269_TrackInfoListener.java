/*
 * An InfoListener that remembers one AudioItem and one Audio535269 activity, so a tag lookup's
 * result can be merged into the activity's track info fields: the item supplies title and
 * description, and the TrackInfo, when present, supplies artist, album and year.
 */
package com.privator.five_lights;

final class Audio535269_TrackInfoListener
  implements InfoListener
{
  final Audio535269 audio;
  final AudioItem item;

  Audio535269_TrackInfoListener(Audio535269 activity, AudioItem item)
  {
    audio = activity;
    this.item = item;
  }

  /**
   * A null result still completes: artist, album and year become empty, and dialog 3 gives way to
   * dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);
    // The task reference is dropped as soon as the result arrives, while pendingInfoItem is
    // cleared only at the end, just before dialog 2 is requested.
    audio.pendingInfoTask = null;
    audio.trackInfoTitle = item.title;
    if (info != null)
    {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    // Set only after every track field has been assigned.
    audio.showingTrackInfo = true;
    audio.pendingInfoItem = null;
    audio.showDialog(2);
  }
}
