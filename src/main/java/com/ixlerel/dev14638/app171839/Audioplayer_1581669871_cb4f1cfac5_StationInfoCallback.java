/*
 * Receives the outcome of a remote track-info download for one audio item. A result is handed,
 * together with the item, to the player's showTrackInfo, which does the display work; an error
 * only records the failing url on the player for two specific codes.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669871_cb4f1cfac5_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback
{
	final Audioplayer_1581669871_cb4f1cfac5 player;
	final AudioItem item;

	Audioplayer_1581669871_cb4f1cfac5_StationInfoCallback(Audioplayer_1581669871_cb4f1cfac5 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult data)
	{
		this.player.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Keeps the url only for codes -3 and -1. Other codes leave lastFailedUrl as it
		// was.
		if ((code == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE) || (code == RemoteTrackInfoTask.ERROR_UNREADABLE))
			this.player.lastFailedUrl = url;
	}
}
