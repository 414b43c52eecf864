package com.ixlerel.dev14638.app171839;

/**
 * Shows only the item's own title and description, with all fetched fields blank.
 */
final class Audioplayer_1581669959_7201673752_NoStationInfo implements Runnable {
    final Audioplayer_1581669959_7201673752 outer;
    final AudioItem item;

    Audioplayer_1581669959_7201673752_NoStationInfo(Audioplayer_1581669959_7201673752 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1581669959_7201673752.resetTrackInfo(this.outer);
        // Unlike the TrackInfoCallback path, the dialog is prepared here before the fields are
        // filled. refreshTrackInfoViews below applies them.
        Audioplayer_1581669959_7201673752.prepareTrackInfoDialog(this.outer);
        outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audioplayer_1581669959_7201673752.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
