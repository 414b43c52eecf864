/*
 * Shows the track info dialog for an item that has no station information. It closes the progress
 * dialog, resets and prepares the track info, fills only the title and description from the item
 * with the other fields blank, then refreshes the views, marks the info as showing and shows the
 * dialog.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669959_7201673752_NoStationInfo implements Runnable {
    final Audioplayer_1581669959_7201673752 player;
    final AudioItem item;

    Audioplayer_1581669959_7201673752_NoStationInfo(Audioplayer_1581669959_7201673752 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1581669959_7201673752.PROGRESS_DIALOG_ID);
        this.player.resetTrackInfo();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1581669959_7201673752.TRACK_INFO_DIALOG_ID);
    }
}
