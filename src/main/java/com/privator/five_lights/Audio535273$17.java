package com.privator.five_lights;

final class Audio535273$17 implements InfoListener {
    final Audio535273 audio;
    final AudioItem item;

    Audio535273$17(Audio535273 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.privator.five_lights.InfoListener
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio535273.access$4500(this.audio);
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio535273.access$4300(this.audio);
        this.audio.refreshTrackInfo = true;
        Audio535273.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
