package com.privator.five_lights;

final class Audio535273$18 implements Runnable {
    final Audio535273 audio;
    final AudioItem item;

    Audio535273$18(Audio535273 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Audio535273.access$4500(this.audio);
        Audio535273.access$4700(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio535273.access$4300(this.audio);
        this.audio.refreshTrackInfo = true;
        this.audio.showDialog(2);
    }
}
