package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669744_2d99658bc7_TagsCallback implements TrackInfoCallback {

    final Audioplayer_1581669744_2d99658bc7 outer;

    Audioplayer_1581669744_2d99658bc7_TagsCallback(Audioplayer_1581669744_2d99658bc7 paramActivity, AudioItem paramAudioItem) {
        this.outer = paramActivity;
        val$a = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched details.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = val$a.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = val$a.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }

    final AudioItem val$a;
}
