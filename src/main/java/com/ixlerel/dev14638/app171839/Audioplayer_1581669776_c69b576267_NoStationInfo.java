/*
 * Fills the player's track-info fields from the item alone, with artist, album, year and Shoutcast
 * left blank, then swaps the progress dialog for the track-info dialog.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669776_c69b576267_NoStationInfo implements Runnable {
    final Audioplayer_1581669776_c69b576267 player;
    final AudioItem item;

    Audioplayer_1581669776_c69b576267_NoStationInfo(Audioplayer_1581669776_c69b576267 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1581669776_c69b576267.PROGRESS_DIALOG_ID);
        player.resetTrackInfo();
        // This is called before the fields are set here, whereas the tags callback calls it after
        // refreshing the views.
        player.prepareTrackInfo();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackShoutcast = "";
        player.trackDescription = item.description;
        player.refreshTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1581669776_c69b576267.TRACK_INFO_DIALOG_ID);
    }
}
