/*
 * Adapts HtmlInfoTask's two callbacks for one AudioItem on the Audio535269 activity: a successful
 * load hands the metadata and the captured item to showTrackInfo, and an error can only store the
 * returned text in loadErrorMessage, touching no dialog.
 */
package com.privator.five_lights;

final class Audio535269_TrackInfoLoadListener
  implements HtmlInfoTask.LoadListener
{
  final Audio535269 audio;
  final AudioItem item;

  Audio535269_TrackInfoLoadListener(Audio535269 activity, AudioItem item)
  {
    audio = activity;
    this.item = item;
  }

  /**
   * Passes the loaded metadata on, together with the item captured at creation.
   */
  @Override
  public final void onLoaded(ShoutcastMetadata info)
  {
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int error)
  {
    // Only codes -3 and -1 keep their message.
    if ((error == -3) || (error == -1))
      audio.loadErrorMessage = html;
  }
}
