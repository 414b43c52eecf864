package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669776_c69b576267_TagsCallback implements TrackInfoCallback {
    final Audioplayer_1581669776_c69b576267 outer;
    final AudioItem item;

    Audioplayer_1581669776_c69b576267_TagsCallback(Audioplayer_1581669776_c69b576267 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        outer.removeDialog(3);
        Audioplayer_1581669776_c69b576267.resetTrackInfo(outer);
        outer.trackTitle = item.title;
        if (tags != null) {
            outer.trackArtist = tags.artist;
            outer.trackAlbum = tags.album;
            outer.trackYear = tags.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audioplayer_1581669776_c69b576267.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1581669776_c69b576267.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
