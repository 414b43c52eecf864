package com.ixlerel.dev14638.app171839;

final class AudioplayerActivity_NoStationInfo implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity_NoStationInfo(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLoading();
        // Unlike the info callback, this calls prepareTrackInfoDialog before the track fields are
        // assigned.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
