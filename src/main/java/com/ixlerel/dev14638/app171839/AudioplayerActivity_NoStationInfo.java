/*
 * Fills the player's track fields for an item without station details and shows the track info
 * dialog. Only the item's title and description are used; artist, album, year and comment are set
 * to empty strings. The progress dialog is removed and loading stopped first.
 */
package com.ixlerel.dev14638.app171839;

final class AudioplayerActivity_NoStationInfo implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    /**
     * The item is fixed at construction, so the dialog reflects the item the request was made for.
     */
    AudioplayerActivity_NoStationInfo(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(AudioplayerActivity.PROGRESS_DIALOG_ID);
        this.player.stopTrackInfoLoading();
        // Unlike the info callback, this calls prepareTrackInfoDialog before the track fields are
        // assigned.
        this.player.prepareTrackInfoDialog();
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackYear = "";
        this.player.trackComment = "";
        this.player.trackDescription = this.item.description;
        // updateTrackInfo runs only after all six fields are assigned, and trackInfoReady is set
        // before showDialog.
        this.player.updateTrackInfo();
        this.player.trackInfoReady = true;
        this.player.showDialog(AudioplayerActivity.TRACK_INFO_DIALOG_ID);
    }
}
