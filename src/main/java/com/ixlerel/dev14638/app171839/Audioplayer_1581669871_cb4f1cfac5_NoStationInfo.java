package com.ixlerel.dev14638.app171839;

/**
 * Used when no remote info is available. The title and description come from the item and the
 * other fields are blank, before the track-info dialog opens.
 */
final class Audioplayer_1581669871_cb4f1cfac5_NoStationInfo implements Runnable
{
	final Audioplayer_1581669871_cb4f1cfac5 player;
	final AudioItem item;

	Audioplayer_1581669871_cb4f1cfac5_NoStationInfo(Audioplayer_1581669871_cb4f1cfac5 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(Audioplayer_1581669871_cb4f1cfac5.DIALOG_TRACK_INFO_WAIT);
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
		this.player.showDialog(Audioplayer_1581669871_cb4f1cfac5.DIALOG_TRACK_INFO);
	}
}
