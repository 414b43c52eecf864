/*
 * Callback that shows fetched tag info for one AudioItem in the player's track info dialog, taking
 * the title and description from the item and the artist, album and year from the TrackInfo.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669744_2d99658bc7_TagsCallback implements TrackInfoCallback {

    final Audioplayer_1581669744_2d99658bc7 player;

    Audioplayer_1581669744_2d99658bc7_TagsCallback(Audioplayer_1581669744_2d99658bc7 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The wait dialog is removed before the info dialog shows the fetched details.
        this.player.removeDialog(Audioplayer_1581669744_2d99658bc7.DIALOG_TRACK_INFO_WAIT);
        this.player.resetTrackInfo();
        this.player.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
            this.player.trackInfoYear = info.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // Shoutcast is always blanked here, whatever the info holds.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        // The dialog is prepared only after the fields and views are set, and is then shown.
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(Audioplayer_1581669744_2d99658bc7.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
}
