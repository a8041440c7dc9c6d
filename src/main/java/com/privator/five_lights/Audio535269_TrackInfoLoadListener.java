package com.privator.five_lights;

final class Audio535269_TrackInfoLoadListener
  implements HtmlInfoTask.LoadListener
{
  final Audio535269 this$0;
  final AudioItem val$item;

  Audio535269_TrackInfoLoadListener(Audio535269 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * Passes the loaded metadata on, together with the item captured at creation.
   */
  @Override
  public final void onLoaded(ShoutcastMetadata paramShoutcastMetadata)
  {
    this$0.showTrackInfo(val$item, paramShoutcastMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep their message.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.loadErrorMessage = paramString;
  }
}
