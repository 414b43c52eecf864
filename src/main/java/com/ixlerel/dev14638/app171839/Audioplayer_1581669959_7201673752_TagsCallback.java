package com.ixlerel.dev14638.app171839;

/**
 * Fills the track-info fields for the item and shows dialog 2 after closing dialog 3.
 */
final class Audioplayer_1581669959_7201673752_TagsCallback implements TrackInfoCallback {
    final Audioplayer_1581669959_7201673752 outer;
    final AudioItem item;

    Audioplayer_1581669959_7201673752_TagsCallback(Audioplayer_1581669959_7201673752 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Reset first so no value from an earlier track survives.
        Audioplayer_1581669959_7201673752.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result shows blank artist, album and year rather than null text.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // This path has no Shoutcast data, so the field is always cleared.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Views are refreshed before the dialog is prepared and shown, so it opens with the new
        // values.
        Audioplayer_1581669959_7201673752.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1581669959_7201673752.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
