package com.ixlerel.dev14638.app171839;

final class AudioplayerActivity_TagsCallback implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity_TagsCallback(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo mp3FileInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLoading();
        this.outer.trackTitle = this.item.title;
        if (mp3FileInfo != null) {
            this.outer.trackArtist = mp3FileInfo.artist;
            this.outer.trackAlbum = mp3FileInfo.album;
            this.outer.trackYear = mp3FileInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfo();
        // The fields and the ready flag are set before prepareTrackInfoDialog and showDialog(2)
        // run.
        this.outer.trackInfoReady = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
