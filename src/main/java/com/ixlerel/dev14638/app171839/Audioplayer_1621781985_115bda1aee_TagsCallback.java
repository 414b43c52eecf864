/*
 * Turns the tags found for one item into the player's track-info fields and opens the track-info
 * dialog. The title and description always come from the item, the shoutcast field is always
 * blank, and artist, album and year come from the tags. The wait dialog goes first and the
 * progress dialog just before the track-info dialog.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1621781985_115bda1aee_TagsCallback
        implements TrackInfoCallback {

    Audioplayer_1621781985_115bda1aee_TagsCallback(Audioplayer_1621781985_115bda1aee player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The wait dialog is removed before the track-info dialog is shown.
        player.removeDialog(Audioplayer_1621781985_115bda1aee.DLG_GETTING_TRACK_INFO);
        player.resetTrackInfo();
        player.trackInfoTitle = item.title;
        // With no tags, artist, album and year become empty strings, so the dialog still opens,
        // showing only the item's title and description.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoDisplay();
        // Set before showDialog, so the state is already marked when the dialog is built.
        player.showingTrackInfo = true;
        // The progress dialog is dismissed after the display update, just before the track-info
        // dialog is shown.
        player.dismissRadioInfoProgressDialog();
        player.showDialog(Audioplayer_1621781985_115bda1aee.DLG_TRACK_INFO);
    }

    private final Audioplayer_1621781985_115bda1aee player;
    private final AudioItem item;
}
