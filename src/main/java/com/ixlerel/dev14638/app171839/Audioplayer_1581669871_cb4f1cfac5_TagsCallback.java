/*
 * Receives tag data read for one audio item and shows it in the track-info dialog. It closes the
 * wait dialog, clears earlier fields, sets artist, album and year from the tags, refreshes the
 * views and marks track info as showing, then prepares and shows the dialog. The Shoutcast field
 * is always left blank.
 */
package com.ixlerel.dev14638.app171839;

/**
 * Fills the track-info fields before the track-info dialog is shown. The title and
 * description always come from the item.
 */
final class Audioplayer_1581669871_cb4f1cfac5_TagsCallback implements TrackInfoCallback
{
	final Audioplayer_1581669871_cb4f1cfac5 player;
	final AudioItem item;

	Audioplayer_1581669871_cb4f1cfac5_TagsCallback(Audioplayer_1581669871_cb4f1cfac5 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.player.removeDialog(Audioplayer_1581669871_cb4f1cfac5.DIALOG_TRACK_INFO_WAIT);
		this.player.resetTrackInfo();
		this.player.trackInfoTitle = this.item.title;
		// With null info, artist, album and year are set to empty strings rather than left null.
		if (info != null)
		{
			this.player.trackInfoArtist = info.artist;
			this.player.trackInfoAlbum = info.album;
			this.player.trackInfoYear = info.year;
		}
		else
		{
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
		}
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.refreshTrackInfoViews();
		this.player.showingTrackInfo = true;
		this.player.prepareTrackInfoDialog();
		this.player.showDialog(Audioplayer_1581669871_cb4f1cfac5.DIALOG_TRACK_INFO);
	}
}
