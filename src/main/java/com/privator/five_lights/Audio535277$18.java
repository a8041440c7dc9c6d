package com.privator.five_lights;

final class Audio535277$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio535277.access$4500(audio);
        Audio535277.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio535277.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio535277 audio;
    final AudioItem item;

    Audio535277$18(Audio535277 audio535277, AudioItem audioitem)
    {
        audio = audio535277;
        item = audioitem;
    }
}
