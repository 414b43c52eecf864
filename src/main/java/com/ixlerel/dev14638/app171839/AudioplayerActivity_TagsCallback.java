/*
 * Fills the player's track fields from a tag lookup and then opens the track info dialog. Title
 * and description come from the item, artist, album and year from the lookup result, and the
 * comment is always blank.
 */
package com.ixlerel.dev14638.app171839;

final class AudioplayerActivity_TagsCallback implements TrackInfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity_TagsCallback(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo mp3FileInfo) {
        // The progress dialog is removed and loading is stopped before any field is written.
        this.player.removeDialog(AudioplayerActivity.PROGRESS_DIALOG_ID);
        this.player.stopTrackInfoLoading();
        this.player.trackTitle = this.item.title;
        // A null result blanks artist, album and year, so values left from an earlier lookup are
        // not shown.
        if (mp3FileInfo != null) {
            this.player.trackArtist = mp3FileInfo.artist;
            this.player.trackAlbum = mp3FileInfo.album;
            this.player.trackYear = mp3FileInfo.year;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackYear = "";
        }
        this.player.trackComment = "";
        this.player.trackDescription = this.item.description;
        this.player.updateTrackInfo();
        // The fields and the ready flag are set before prepareTrackInfoDialog and showDialog
        // run.
        this.player.trackInfoReady = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(AudioplayerActivity.TRACK_INFO_DIALOG_ID);
    }
}
