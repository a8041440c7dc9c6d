/*
 * Runnable that shows dialog 2 on an Audio535277 instance for one AudioItem without fetched track
 * info. It clears trackInfoTask and trackInfoItem, takes title and description from the item,
 * blanks artist, album, year and shoutcast, and resets trackInfoScrollY.
 */
package com.privator.five_lights;

final class Audio535277_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio535277 audio;
    final AudioItem item;

    Audio535277_ShowTrackInfoRunnable(Audio535277 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
