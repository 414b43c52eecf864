/*
 * Turns tag data read for one item into the player's track-info fields. The title and description
 * always come from the item, and only artist, album and year come from the tags; the Shoutcast
 * field is always blank.
 */
package com.ixlerel.dev14638.app171839;

/**
 * Fills the track-info fields for the item and shows the track info dialog after closing the
 * progress dialog.
 */
final class Audioplayer_1581669959_7201673752_TagsCallback implements TrackInfoCallback {
    final Audioplayer_1581669959_7201673752 player;
    final AudioItem item;

    Audioplayer_1581669959_7201673752_TagsCallback(Audioplayer_1581669959_7201673752 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(Audioplayer_1581669959_7201673752.PROGRESS_DIALOG_ID);
        this.player.resetTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }

        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set and the views refreshed, the
        // reverse of the no-station runnable, which prepares it before filling the fields.
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(Audioplayer_1581669959_7201673752.TRACK_INFO_DIALOG_ID);
    }
}
