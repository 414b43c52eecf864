package com.ixlerel.dev14638.app171839;

/**
 * Shows the track-info dialog with only the item's own title and description, leaving artist,
 * album, year and the Shoutcast field blank.
 */
final class Audioplayer_1581669744_2d99658bc7_NoStationInfo
        implements Runnable {
    final Audioplayer_1581669744_2d99658bc7 outer;

    Audioplayer_1581669744_2d99658bc7_NoStationInfo(Audioplayer_1581669744_2d99658bc7 paramActivity, AudioItem paramAudioItem) {
        this.outer = paramActivity;
        val$a = paramAudioItem;
    }

    @Override
    public final void run() {
        // Same steps as the tags callback, except that prepareTrackInfoDialog runs here
        // before the fields are filled.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = val$a.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = val$a.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final AudioItem val$a;
}
