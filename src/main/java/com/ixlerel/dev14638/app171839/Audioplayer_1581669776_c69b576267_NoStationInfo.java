package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669776_c69b576267_NoStationInfo implements Runnable {
    final Audioplayer_1581669776_c69b576267 outer;
    final AudioItem item;

    Audioplayer_1581669776_c69b576267_NoStationInfo(Audioplayer_1581669776_c69b576267 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1581669776_c69b576267.resetTrackInfo(outer);
        Audioplayer_1581669776_c69b576267.prepareTrackInfo(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audioplayer_1581669776_c69b576267.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
