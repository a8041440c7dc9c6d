/*
 * A Runnable bound to one Audio535269 activity and one AudioItem. Running it removes dialog 3,
 * drops the pending task and item references, writes the item's text into the activity's track
 * info fields and asks for dialog 2.
 */
package com.privator.five_lights;

final class Audio535269_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio535269 audio;
  final AudioItem item;

  Audio535269_ShowTrackInfoRunnable(Audio535269 activity, AudioItem item)
  {
    audio = activity;
    this.item = item;
  }

  /**
   * Same end state as a successful lookup, but only the item's title and description are kept; the
   * other track fields are emptied.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.pendingInfoTask = null;
    audio.pendingInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The scroll offset restarts at 0, and showingTrackInfo is raised only after every text field
    // is written, just before showDialog(2).
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
