package com.privator.five_lights;

final class Audio535277$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio535277.access$4500(audio);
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
        Audio535277.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio535277.access$4700(audio);
        audio.showDialog(2);
    }

    final Audio535277 audio;
    final AudioItem item;

    Audio535277$17(Audio535277 audio535277, AudioItem audioitem)
    {
        audio = audio535277;
        item = audioitem;
    }
}
