/*
 * Runnable that closes the wait dialog and shows the track info dialog using only the AudioItem's
 * title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669744_2d99658bc7_NoStationInfo
        implements Runnable {
    /**
     * The player and item are fixed at construction; run reads the item's title and description
     * only when it executes.
     */
    final Audioplayer_1581669744_2d99658bc7 player;

    Audioplayer_1581669744_2d99658bc7_NoStationInfo(Audioplayer_1581669744_2d99658bc7 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the tags callback, except that prepareTrackInfoDialog runs here
        // before the fields are filled.
        this.player.removeDialog(Audioplayer_1581669744_2d99658bc7.DIALOG_TRACK_INFO_WAIT);
        this.player.resetTrackInfo();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1581669744_2d99658bc7.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
}
