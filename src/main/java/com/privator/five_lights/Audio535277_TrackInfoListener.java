/*
 * Receives a TrackInfo for one AudioItem, copies it into the Audio535277 track info fields, then
 * shows dialog 2. Artist, album and year come from the TrackInfo, or are blanked when it is null;
 * title and description come from the bound item. trackInfoTask is cleared first and trackInfoItem
 * just before the dialog is shown.
 */
package com.privator.five_lights;

final class Audio535277_TrackInfoListener
    implements InfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, even when track info is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }

    final Audio535277 audio;
    final AudioItem item;

    Audio535277_TrackInfoListener(Audio535277 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
