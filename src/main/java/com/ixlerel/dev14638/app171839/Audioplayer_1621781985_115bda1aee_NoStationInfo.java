/*
 * Fills the player's track-info fields for an item that has no station data and opens the
 * track-info dialog. It first removes the wait and progress dialogs and resets track info. The
 * title and description come from the item, and every other field is blank.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1621781985_115bda1aee_NoStationInfo implements Runnable {

    Audioplayer_1621781985_115bda1aee_NoStationInfo(Audioplayer_1621781985_115bda1aee player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1621781985_115bda1aee.DLG_GETTING_TRACK_INFO);
        // Reset runs before the assignments, so the values set below are what
        // updateTrackInfoDisplay shows.
        player.resetTrackInfo();
        player.dismissRadioInfoProgressDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoDisplay();
        // Set before showDialog, as in the callback path.
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1621781985_115bda1aee.DLG_TRACK_INFO);
    }

    private final Audioplayer_1621781985_115bda1aee player;
    private final AudioItem item;
}
