/*
 * Hands the outcome of an HtmlInfoTask back to one Audio535277 screen. The item is captured at
 * construction because onLoaded receives only the metadata, so each lookup needs its own listener
 * bound to the item it was started for.
 */
package com.privator.five_lights;

/**
 * Forwards loaded track data, together with the captured item, to the activity.
 */
final class Audio535277_TrackInfoLoadListener
    implements HtmlInfoTask.LoadListener
{

    @Override
    public final void onLoaded(ShoutcastMetadata trackdata)
    {
        audio.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onError(String html, int error)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
        if(error == -3 || error == -1)
            audio.lastBadHtml = html;
    }

    final Audio535277 audio;
    final AudioItem item;

    Audio535277_TrackInfoLoadListener(Audio535277 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
